/*
 * Declares the ChatUsers table of seven member columns after the shared three, with cursor indexes
 * and two flag strings.
 */
package csir.cmore.lib.providers;

public class ChatUserContract extends BaseContract {

    public static final String COLUMN_USERGROUPID = "userGroupId";
    public static final String COLUMN_SERVERUSERGROUPID = "serverUserGroupId";
    public static final String COLUMN_SERVERUSERID = "userId";
    public static final String COLUMN_LASTREADID = "lastChatMessageId";
    public static final String COLUMN_FULLNAME = "fullName";
    public static final String COLUMN_LASTACTIVITY = "lastActivity";
    public static final String COLUMN_FLAG = "flag";

    public static final String FLAG_REMOVED = "flagRemoveUser";
    public static final String FLAG_ADDED = "flagAddUser";

    /**
     * Indexes follow addColumn order, not declaration order: userId is registered first, so it
     * sits at index 3 and userGroupId at index 4.
     */
    public static final int NUM_SERVERUSERID = 3;
    public static final int NUM_USERGROUPID = 4;
    public static final int NUM_SERVERUSERGROUPID = 5;
    public static final int NUM_LASTREADID = 6;
    public static final int NUM_FULLNAME = 7;
    public static final int NUM_LASTACTIVITY = 8;
    public static final int NUM_FLAG = 9;

    /**
     * init builds the ChatUsers table under the authority
     * "csir.cmore.sync.ChatUserContentProvider", with a PROJECTION of 7 + 3 = 10 names.
     */
    public ChatUserContract() {
        LIST_NAME = "ChatUsers";
        ITEM_NAME= "ChatUser";

        addColumn(COLUMN_SERVERUSERID, dataTypes.integer);
        addColumn(COLUMN_USERGROUPID, dataTypes.integer);
        addColumn(COLUMN_SERVERUSERGROUPID, dataTypes.integer);
        addColumn(COLUMN_LASTREADID, dataTypes.integer);
        addColumn(COLUMN_FULLNAME, dataTypes.text); //displayname
        addColumn(COLUMN_LASTACTIVITY, dataTypes.text); //datetime of last activity
        addColumn(COLUMN_FLAG, dataTypes.text);

        this.init();
    }
}
