/*
 * Declares the state list: an integer end-state column followed by text name and description
 * columns.
 */
package csir.cmore.lib.providers;

public class StateContract extends BaseContract {
	public StateContract(){
		LIST_NAME="States";
		ITEM_NAME="State";
		//COLUMN NAMES
		
		addColumn(COLUMN_END_STATE, dataTypes.integer);
		addColumn(COLUMN_NAME, dataTypes.text);
		addColumn(COLUMN_DESCRIPTION, dataTypes.text);
		
		init();

	}
	
	//COLUMNS
	public static final String COLUMN_END_STATE="endState";
	public static final String COLUMN_NAME="name";
	public static final String COLUMN_DESCRIPTION="description";
	
	// NUM
	public static final int NUM_END_STATE=3;
	public static final int NUM_NAME=4;
	public static final int NUM_DESCRIPTION=5;
	
	
}
