/*
 * Lays out the tag field table. It registers ten typed columns that link a field to its tag, hold
 * its name, data type, picture, media and hint, set its sort order and point to an accepted tag,
 * and then calls init() once all are in place.
 */
package csir.cmore.lib.providers;

public class TagFieldContract extends BaseContract {
	public TagFieldContract(){
		LIST_NAME="TagFields";
		ITEM_NAME="TagField";
		//COLUMN NAMES
		
		addColumn(COLUMN_TAGID, dataTypes.integer);
		addColumn(COLUMN_SERVERTAGID, dataTypes.integer);
		addColumn(COLUMN_NAME, dataTypes.text);
		addColumn(COLUMN_DATATYPE, dataTypes.text);
		addColumn(COLUMN_PICURL, dataTypes.text);
		addColumn(COLUMN_MEDIAITEM, dataTypes.text);
		addColumn(COLUMN_HINT, dataTypes.text);
		addColumn(COLUMN_ORDER, dataTypes.integer);
		addColumn(COLUMN_ACCEPTED_TAG_ID, dataTypes.integer);
		addColumn(COLUMN_ACCEPTED_SERVER_TAG_ID, dataTypes.integer);

		init();

	}
	
	
	//COLUMNS
	public static final String COLUMN_TAGID="tagId";
	public static final String COLUMN_SERVERTAGID="serverTagId";
	public static final String COLUMN_NAME="name";
	public static final String COLUMN_DATATYPE="dataType";
	public static final String COLUMN_PICURL="picUrl";
	public static final String COLUMN_MEDIAITEM="mediaItem";
	public static final String COLUMN_HINT="hint";
	public static final String COLUMN_ORDER="sortOrder";
	/**
	 * The local and server accepted-tag names differ in form (acceptedTagID against
	 * serverAcceptedTagID), so use the constants rather than deriving one name from the other.
	 */
	public static final String COLUMN_ACCEPTED_TAG_ID="acceptedTagID";
	public static final String COLUMN_ACCEPTED_SERVER_TAG_ID="serverAcceptedTagID";
	
	// NUM
	public static final int NUM_TAGID=3;
	public static final int NUM_SERVERTAGID=4;
	public static final int NUM_NAME=5;
	public static final int NUM_DATATYPE=6;
	public static final int NUM_PICURL=7;
	public static final int NUM_MEDIAITEM=8;
	public static final int NUM_HINT=9;
	public static final int NUM_ORDER=10;
	public static final int NUM_ACCEPTED_TAG_ID=11;
	public static final int NUM_ACCEPTED_SERVER_TAG_ID=12;
	
}
