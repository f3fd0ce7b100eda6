/*
 * Declares the Chats table: sixteen chat columns after the three shared ones, a cursor-index
 * constant for each, and a set of status and value strings. The constructor registers the columns
 * and calls init, so one instance carries the finished URI, projection and CREATE TABLE statement.
 */
package csir.cmore.lib.providers;

public class ChatContract extends BaseContract {

    public static final String COLUMN_CHATNAME = "title";
    public static final String COLUMN_CHATTYPE = "groupType";
    public static final String COLUMN_LASTACTIVITY = "timestamp";
    public static final String COLUMN_LASTMESSAGE = "lastChat";
    public static final String COLUMN_ICONURL = "thumbFilePath";
    public static final String COLUMN_CHATUSERS = "chatUsers";
    public static final String COLUMN_LASTMESSAGESTATE = "lastMessageState";
    public static final String COLUMN_UNREAD = "unread";
    public static final String COLUMN_ACKCHATMESSAGEID = "ackChatMessageId";
    public static final String COLUMN_ACTION = "action";
    public static final String COLUMN_MEDIAITEMID = "mediaItemId";
    public static final String COLUMN_ADMINID = "groupAdminUserId";
    public static final String COLUMN_CREATED = "created";
    public static final String COLUMN_ISMUTED = "isMuted";
    public static final String COLUMN_ISARCHIVED = "isArchived";
    public static final String COLUMN_LASTMESSAGEID = "lastMessageId";

    public static final String ACTION_ADD_USER = "AddUser";
    public static final String ACTION_REMOVE_USER = "RemoveUser";
    public static final String ACTION_ARCHIVE = "Archive";
    public static final String CHAT_TYPE_USER = "Chat";
    public static final String CHAT_TYPE_GROUP = "GroupChat";
    public static final String CHAT_TYPE_USERGROUP = "UserGroup";

    /**
     * Each index equals 3 plus the position of its column's addColumn call below; reordering those
     * calls without renumbering here makes cursor reads land on the wrong column.
     */
    public static final int NUM_CHATNAME = 3;
    public static final int NUM_CHATTYPE = 4;
    public static final int NUM_LASTACTIVITY = 5;
    public static final int NUM_LASTMESSAGE = 6;
    public static final int NUM_ICONURL = 7;
    public static final int NUM_CHATUSERS = 8;
    public static final int NUM_LASTMESSAGESTATE = 9;
    public static final int NUM_UNREAD = 10;
    public static final int NUM_ACKCHATMESSAGEID = 11;
    public static final int NUM_ACTION = 12;
    public static final int NUM_MEDIAITEMID = 13;
    public static final int NUM_ADMINID = 14;
    public static final int NUM_CREATED = 15;
    public static final int NUM_ISMUTED = 16;
    public static final int NUM_ISARCHIVED = 17;
    public static final int NUM_LASTMESSAGEID = 18;

    //Sync Statuses
    public static final String SYNC_UPLOAD_STARTED = "uploadPicture";

    public ChatContract() {
        LIST_NAME = "Chats";
        ITEM_NAME= "Chat";

        // timestamp and created are stored as text, while unread, isMuted, isArchived and the id
        // columns are integers.
        addColumn(COLUMN_CHATNAME, dataTypes.text);
        addColumn(COLUMN_CHATTYPE, dataTypes.text);
        addColumn(COLUMN_LASTACTIVITY, dataTypes.text);
        addColumn(COLUMN_LASTMESSAGE, dataTypes.text);
        addColumn(COLUMN_ICONURL, dataTypes.text);
        addColumn(COLUMN_CHATUSERS, dataTypes.text);
        addColumn(COLUMN_LASTMESSAGESTATE, dataTypes.text);
        addColumn(COLUMN_UNREAD, dataTypes.integer);
        addColumn(COLUMN_ACKCHATMESSAGEID, dataTypes.integer);
        addColumn(COLUMN_ACTION, dataTypes.text);
        addColumn(COLUMN_MEDIAITEMID, dataTypes.integer);
        addColumn(COLUMN_ADMINID, dataTypes.integer);
        addColumn(COLUMN_CREATED, dataTypes.text);
        addColumn(COLUMN_ISMUTED, dataTypes.integer);
        addColumn(COLUMN_ISARCHIVED, dataTypes.integer);
        addColumn(COLUMN_LASTMESSAGEID, dataTypes.integer);

        // This call must come after every addColumn call: init sizes PROJECTION to 16 + 3 = 19
        // slots and writes the CREATE TABLE text once, from the columns registered so far.
        this.init();
    }
}
