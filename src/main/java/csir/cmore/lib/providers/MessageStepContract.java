/*
 * Describes the message step table. The constructor names the list and item, registers seven typed
 * columns in a fixed order, and then calls init() once every column has been added.
 */
package csir.cmore.lib.providers;

public class MessageStepContract extends BaseContract {

	public MessageStepContract(){
		LIST_NAME="MessageSteps";
		ITEM_NAME="MessageStep";
		//COLUMN NAMES
		
		addColumn(COLUMN_MESSAGE_ID, dataTypes.integer);
		addColumn(COLUMN_SERVERMESSAGEID, dataTypes.integer);
		addColumn(COLUMN_STEP_ID, dataTypes.integer);
		addColumn(COLUMN_TIMESTAMP, dataTypes.text);
		addColumn(COLUMN_COMMENT, dataTypes.text);
		addColumn(COLUMN_USER_ID, dataTypes.integer);
		addColumn(COLUMN_ASSIGNED_USER_ID, dataTypes.integer);
		
		init();

	}
	
	//COLUMNS
	public static final String COLUMN_MESSAGE_ID="messageId";
	public static final String COLUMN_SERVERMESSAGEID="serverMessageId";
	public static final String COLUMN_STEP_ID="stepId";
	public static final String COLUMN_TIMESTAMP="timestamp";
	public static final String COLUMN_COMMENT="comment";
	public static final String COLUMN_USER_ID="userId";
	public static final String COLUMN_ASSIGNED_USER_ID="assignedUserId";
		
	// NUM
	public static final int NUM_MESSAGE_ID=3;
	public static final int NUM_SERVERMESSAGEID=4;
	public static final int NUM_STEP_ID=5;
	public static final int NUM_TIMESTAMP=6;
	public static final int NUM_COMMENT=7;
	public static final int NUM_USER_ID=8;
	public static final int NUM_ASSIGNED_USER_ID=9;
	
}
