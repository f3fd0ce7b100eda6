/*
 * Declares the ChatMessages table of nine message columns after the shared three, with matching
 * cursor indexes and string values for its status and type columns.
 */
package csir.cmore.lib.providers;

public class ChatMessageContract extends BaseContract {

    /**
     * These are column names in ChatMessages: "Id" is separate from the shared "_id", and
     * "userGroupId" also names a column in the ChatUsers table.
     */
    public static final String COLUMN_ROOTID = "Id";
    public static final String COLUMN_SERVERROOTID = "userGroupId";
    public static final String COLUMN_USERSERVERID = "userId";
    public static final String COLUMN_DISPLAY_NAME = "displayName";
    public static final String COLUMN_TEXT = "text";
    public static final String COLUMN_TIMESTAMP = "timestamp";
    public static final String COLUMN_NOTIFICATION = "notification";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_TYPE = "type";

    /**
     * Indexes 3 to 11 follow the nine addColumn calls in order, which gives a PROJECTION of 12
     * entries.
     */
    public static final int NUM_ROOTID = 3;
    public static final int NUM_SERVERROOTID = 4;
    public static final int NUM_USERSERVERID = 5;
    public static final int NUM_DISPLAY_NAME = 6;
    public static final int NUM_TEXT = 7;
    public static final int NUM_TIMESTAMP = 8;
    public static final int NUM_NOTIFICATION = 9;
    public static final int NUM_STATUS = 10;
    public static final int NUM_TYPE = 11;

    //Sync Statuses
    public static final String STATUS_CREATED = "Created"; //Created and waiting to be uploaded
    public static final String STATUS_UPLOADED = "Uploaded"; //Uploaded to server
    public static final String STATUS_DELIVERED = "Delivered"; //Ack from other users
    public static final String STATUS_READ = "Read"; //Read by other users


    //TODO: Enumify?
    public static final String TYPE_SENT = "sent";
    public static final String TYPE_RECEIVED = "received";
    public static final String TYPE_NOTIFICATION = "notification";

    public ChatMessageContract() {
        LIST_NAME = "ChatMessages";
        ITEM_NAME= "ChatMessage";

        addColumn(COLUMN_ROOTID, dataTypes.integer);
        addColumn(COLUMN_SERVERROOTID, dataTypes.integer);
        addColumn(COLUMN_USERSERVERID, dataTypes.integer);
        addColumn(COLUMN_DISPLAY_NAME, dataTypes.text);
        addColumn(COLUMN_TEXT, dataTypes.text);
        // timestamp is kept as text, while the id columns and notification are integers.
        addColumn(COLUMN_TIMESTAMP, dataTypes.text);
        addColumn(COLUMN_NOTIFICATION, dataTypes.integer);
        addColumn(COLUMN_STATUS, dataTypes.text);
        addColumn(COLUMN_TYPE, dataTypes.text);

        this.init();
    }
}
