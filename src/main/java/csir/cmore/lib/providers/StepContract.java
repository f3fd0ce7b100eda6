/*
 * Declares the step list, whose three integer columns link a step by id to its workflow and to its
 * current and previous states.
 */
package csir.cmore.lib.providers;

public class StepContract extends BaseContract {

	public StepContract(){
		LIST_NAME="Steps";
		ITEM_NAME="Step";
		//COLUMN NAMES
		
		addColumn(COLUMN_WORKFLOW_ID, dataTypes.integer);
		addColumn(COLUMN_CURRENT_STATE_ID, dataTypes.integer);
		addColumn(COLUMN_PREVIOUS_STATE_ID, dataTypes.integer);
		
		init();

	}
	
	//COLUMNS
	public static final String COLUMN_WORKFLOW_ID="workflowId";
	public static final String COLUMN_CURRENT_STATE_ID="currentStateId";
	public static final String COLUMN_PREVIOUS_STATE_ID="previousStateId";
	
	// NUM
	public static final int NUM_WORKFLOW_ID=3;
	public static final int NUM_CURRENT_STATE_ID=4;
	public static final int NUM_PREVIOUS_STATE_ID=5;
	
}
