/*
 * Declares the table layout for issue messages. The constructor sets the list and item names,
 * registers five typed columns through the inherited addColumn and calls init(). It then widens
 * the inherited PROJECTION with four more names that are never registered as columns. The string
 * constants name those columns, and the NUM constants give their positions, which must keep
 * matching both the registration order and the projection order.
 */
package csir.cmore.lib.providers;

public class IssueMessageContract extends BaseContract {
	public IssueMessageContract(){
		LIST_NAME="IssueMessages";
		ITEM_NAME="IssueMessage";
		//COLUMN NAMES
		
		addColumn(COLUMN_MESSAGEID, dataTypes.integer);
		addColumn(COLUMN_SERVERMESSAGEID, dataTypes.integer);
		addColumn(COLUMN_ISSUE_TYPE, dataTypes.text);
		addColumn(COLUMN_ISSUE_CATEGORY, dataTypes.text);
		addColumn(COLUMN_ISSUE_PRIORITY, dataTypes.text);
		
		init();
		
		// Four extra slots are added after init() has run. If PROJECTION holds 8 names at that
		// point, the new names land at 8 to 11, which are the values NUM_DESCRIPTION through
		// NUM_COMMENTCOUNT assume.
		String[] newProjection=new String[PROJECTION.length+4];
		for(int i=0;i<PROJECTION.length;i++)
			newProjection[i]=PROJECTION[i];
		newProjection[PROJECTION.length]=COLUMN_DESCRIPTION;
		newProjection[PROJECTION.length+1]=COLUMN_TIMESTAMP;
		newProjection[PROJECTION.length+2]=COLUMN_CURRENT_STATE;
		newProjection[PROJECTION.length+3]=COLUMN_COMMENTCOUNT;
		
		PROJECTION=newProjection;
	}
	
	
	//COLUMNS
	public static final String COLUMN_MESSAGEID="messageId";
	public static final String COLUMN_SERVERMESSAGEID="serverMessageId";
	public static final String COLUMN_ISSUE_TYPE="issueType";
	public static final String COLUMN_ISSUE_CATEGORY="issueCategory";
	public static final String COLUMN_ISSUE_PRIORITY="issuePriority";
	
	// Columns added to the projection only
	public static final String COLUMN_DESCRIPTION = "description";
	public static final String COLUMN_TIMESTAMP = "timestamp";
	public static final String COLUMN_CURRENT_STATE = "currentState";
	public static final String COLUMN_COMMENTCOUNT = "commentCount";
	
	// NUM
	public static final int NUM_MESSAGEID=3;
	public static final int NUM_SERVERMESSAGEID=4;
	public static final int NUM_ISSUE_TYPE=5;
	public static final int NUM_ISSUE_CATEGORY=6;
	public static final int NUM_ISSUE_PRIORITY=7;
	
	public static final int NUM_DESCRIPTION =8;
	public static final int NUM_TIMESTAMP =9;
	public static final int NUM_CURRENT_STATE =10;
	public static final int NUM_COMMENTCOUNT =11;
	
}
