/*
 * Declares the tag-value list, which holds one text value per row, keyed by local and server ids
 * for both the tag field and the message tag.
 */
package csir.cmore.lib.providers;

public class TagValueContract extends BaseContract {
	public TagValueContract(){
		LIST_NAME="TagValues";
		ITEM_NAME="TagValue";
		//COLUMN NAMES
		
		addColumn(COLUMN_TAGFIELDID, dataTypes.integer);
		addColumn(COLUMN_SERVERTAGFIELDID, dataTypes.integer);
		addColumn(COLUMN_MESSAGETAGID, dataTypes.integer);
		addColumn(COLUMN_SERVERMESSAGETAGID, dataTypes.integer);
		addColumn(COLUMN_VALUE, dataTypes.text);
		

		init();

	}
	
	
	//COLUMNS
	public static final String COLUMN_TAGFIELDID="tagFieldId";
	public static final String COLUMN_SERVERTAGFIELDID="serverTagFieldId";
	public static final String COLUMN_MESSAGETAGID="messageTagId";
	public static final String COLUMN_SERVERMESSAGETAGID="serverMessageTagId";
	public static final String COLUMN_VALUE="value";
	
		
	// NUM
	public static final int NUM_TAGFIELDID=3;
	public static final int NUM_SERVERTAGFIELDID=4;
	public static final int NUM_MESSAGETAGID=5;
	public static final int NUM_SERVERMESSAGETAGID=6;
	public static final int NUM_VALUE=7;
	
	
}
