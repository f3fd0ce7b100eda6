/*
 * Describes lookup values for a tag field. Eight columns tie each row to its tag field and lookup
 * and hold sort order, value, picture and media item, and init() runs only after all of them are
 * registered.
 */
package csir.cmore.lib.providers;

public class TagFieldLookupContract extends BaseContract {
	public TagFieldLookupContract(){
		LIST_NAME="TagFieldLookups";
		ITEM_NAME="TagFieldLookup";
		//COLUMN NAMES
		
		addColumn(COLUMN_TAGFIELDID, dataTypes.integer);
		addColumn(COLUMN_SERVERTAGFIELDID, dataTypes.integer);
		addColumn(COLUMN_ORDER, dataTypes.integer);
		addColumn(COLUMN_VALUE, dataTypes.text);
		addColumn(COLUMN_LOOKUPID, dataTypes.integer);
		addColumn(COLUMN_SERVERLOOKUPID, dataTypes.integer);
		addColumn(COLUMN_PICURL, dataTypes.text);
		addColumn(COLUMN_MEDIAITEM, dataTypes.text);

		init();

	}
	
	
	//COLUMNS
	public static final String COLUMN_TAGFIELDID="tagFieldId";
	public static final String COLUMN_SERVERTAGFIELDID="serverTagFieldId";
	public static final String COLUMN_ORDER="sortOrder";
	public static final String COLUMN_VALUE="value";
	public static final String COLUMN_LOOKUPID="lookupId";
	public static final String COLUMN_SERVERLOOKUPID="serverLookupId";
	public static final String COLUMN_PICURL="picUrl";
	public static final String COLUMN_MEDIAITEM="mediaItem";

	// NUM
	public static final int NUM_TAGFIELDID=3;
	public static final int NUM_SERVERTAGFIELDID=4;
	public static final int NUM_ORDER=5;
	public static final int NUM_VALUE=6;
	public static final int NUM_LOOKUPID=7;
	public static final int NUM_SERVERLOOKUPID=8;
	public static final int NUM_PICURL=9;
	public static final int NUM_MEDIAITEM=10;
	
}
