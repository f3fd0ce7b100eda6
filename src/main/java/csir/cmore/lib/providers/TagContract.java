/*
 * Defines the tag table: six columns (name, domain links, picture, media item and sort order) are
 * registered with their types before init() runs.
 */
package csir.cmore.lib.providers;

public class TagContract extends BaseContract {
	public TagContract(){
		LIST_NAME="Tags";
		ITEM_NAME="Tag";
		//COLUMN NAMES
		
		addColumn(COLUMN_NAME, dataTypes.text);
		addColumn(COLUMN_TAGDOMAINID, dataTypes.integer);
		addColumn(COLUMN_SERVERTAGDOMAINID, dataTypes.integer);
		addColumn(COLUMN_PICURL, dataTypes.text);
		addColumn(COLUMN_MEDIAITEM, dataTypes.text);
		addColumn(COLUMN_ORDER, dataTypes.integer);

		init();

	}
	
	
	//COLUMNS
	public static final String COLUMN_NAME="name";
	public static final String COLUMN_TAGDOMAINID="tagDomainId";
	public static final String COLUMN_SERVERTAGDOMAINID="serverTagDomainId";
	public static final String COLUMN_PICURL="picUrl";
	public static final String COLUMN_MEDIAITEM="mediaItem";
	public static final String COLUMN_ORDER="sortOrder";
		
	// NUM
	public static final int NUM_NAME=3;
	public static final int NUM_TAGDOMAINID=4;
	public static final int NUM_SERVERTAGDOMAINID=5;
	public static final int NUM_PICURL=6;
	public static final int NUM_MEDIAITEM=7;
	public static final int NUM_ORDER=8;
	
}
