/*
 * Declares the message-tag list: four integer columns pair local and server ids for tags and
 * messages. A joined tag name is added only to the projection, after init() has run.
 */
package csir.cmore.lib.providers;

public class MessageTagContract extends BaseContract {
	public MessageTagContract(){
		LIST_NAME="MessageTags";
		ITEM_NAME="MessageTag";
		//COLUMN NAMES
		
		addColumn(COLUMN_TAGID, dataTypes.integer);
		addColumn(COLUMN_SERVERTAGID, dataTypes.integer);
		addColumn(COLUMN_MESSAGEID, dataTypes.integer);
		addColumn(COLUMN_SERVERMESSAGEID, dataTypes.integer);
		
		init();
		
		// projection-only column for the joined tag name
		String[] newProjection=new String[PROJECTION.length+1];
		// Copies the existing projection and appends the join column last. With seven entries
		// before the copy, it lands at index 7, matching NUM_JOIN_TAG_NAME.
		for(int i=0;i<PROJECTION.length;i++)
			newProjection[i]=PROJECTION[i];
		newProjection[PROJECTION.length]=COLUMN_JOIN_TAG_NAME;

		PROJECTION=newProjection;
	}
	
	
	//COLUMNS
	public static final String COLUMN_TAGID="tagId";
	public static final String COLUMN_SERVERTAGID="serverTagId";
	public static final String COLUMN_MESSAGEID="messageId";
	public static final String COLUMN_SERVERMESSAGEID="serverMessageId";
	public static final String COLUMN_JOIN_TAG_NAME="name";
	
	// NUM
	public static final int NUM_TAGID=3;
	public static final int NUM_SERVERTAGID=4;
	public static final int NUM_MESSAGEID=5;
	public static final int NUM_SERVERMESSAGEID=6;
	public static final int NUM_JOIN_TAG_NAME=7;
}
