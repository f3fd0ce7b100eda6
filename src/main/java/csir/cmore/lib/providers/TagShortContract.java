/*
 * Declares a compact tag table of six integer columns that pair local and server ids for the tag,
 * its group and its parent tag, all registered before init() is called.
 */
package csir.cmore.lib.providers;

public class TagShortContract extends BaseContract {
	public TagShortContract(){
		LIST_NAME="TagShorts";
		ITEM_NAME="TagShort";
		//COLUMN NAMES
		
		addColumn(COLUMN_TAGID, dataTypes.integer);
		addColumn(COLUMN_SERVERTAGID, dataTypes.integer);
		addColumn(COLUMN_GROUPID, dataTypes.integer);
		addColumn(COLUMN_SERVERGROUPID, dataTypes.integer);
		addColumn(COLUMN_PARENTTAGID, dataTypes.integer);
		addColumn(COLUMN_SERVERPARENTTAGID, dataTypes.integer);

		init();

	}
	
	
	//COLUMNS
	public static final String COLUMN_TAGID="tagId";
	public static final String COLUMN_SERVERTAGID="serverTagId";
	public static final String COLUMN_GROUPID="groupId";
	public static final String COLUMN_SERVERGROUPID="serverGroupId";
	/**
	 * The parent tag column is stored as parentId, while its server counterpart is stored as
	 * serverParentTagId.
	 */
	public static final String COLUMN_PARENTTAGID="parentId";
	public static final String COLUMN_SERVERPARENTTAGID="serverParentTagId";
		
	// NUM
	public static final int NUM_TAGID=3;
	public static final int NUM_SERVERTAGID=4;
	public static final int NUM_GROUPID=5;
	public static final int NUM_SERVERGROUPID=6;
	public static final int NUM_PARENTTAGID=7;
	public static final int NUM_SERVERPARENTTAGID=8;
	
	
}
