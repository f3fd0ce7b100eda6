/*
 * Declares the notification list with a text description and a text timestamp, both registered
 * before init() is called, at indexes 3 and 4.
 */
package csir.cmore.lib.providers;

public class NotificationContract extends BaseContract {

	public static final String COLUMN_DESCRIPTION="description";
	public static final String COLUMN_TIMESTAMP="timestamp";
	
	//Num
	public static final int NUM_DESCRIPTION=3;
	public static final int NUM_TIMESTAMP=4;
	
	public NotificationContract(){
		LIST_NAME="Notifications";
		ITEM_NAME="Notification";
		//COLUMN NAMES
		addColumn(COLUMN_DESCRIPTION, dataTypes.text);
		addColumn(COLUMN_TIMESTAMP, dataTypes.text);
		
		init();
		
	}
}
