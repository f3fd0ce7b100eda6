/*
 * Declares the workflow list with a text name and a text message type, registered before init()
 * and indexed 3 and 4.
 */
package csir.cmore.lib.providers;

public class WorkflowContract extends BaseContract {
	public WorkflowContract(){
		LIST_NAME="Workflows";
		ITEM_NAME="Workflow";
		//COLUMN NAMES
		
		addColumn(COLUMN_NAME, dataTypes.text);
		addColumn(COLUMN_MESSAGETYPE, dataTypes.text);

		init();

	}
	
	
	//COLUMNS
	public static final String COLUMN_NAME="name";
	public static final String COLUMN_MESSAGETYPE="messageType";
	
		
	// NUM
	public static final int NUM_NAME=3;
	public static final int NUM_MESSAGETYPE=4;
	
	
}
