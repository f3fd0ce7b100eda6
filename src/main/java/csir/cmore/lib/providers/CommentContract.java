/*
 * Declares the Comments table of eleven comment columns after the shared three, each with its
 * cursor index, plus one extra sync status string. The constructor registers the columns and calls
 * init.
 */
package csir.cmore.lib.providers;

public class CommentContract extends BaseContract {

    public static final String COLUMN_ROOTID = "rootId";
    public static final String COLUMN_SERVERROOTID = "serverRootId";
    public static final String COLUMN_USERNAME = "username";
    public static final String COLUMN_MESSAGETYPE = "messageType";
    public static final String COLUMN_DESCRIPTION = "description";
    public static final String COLUMN_TIMESTAMP = "timestamp";
    public static final String COLUMN_PICURL = "picUrl";
    public static final String COLUMN_MEDIAITEM = "mediaItem";
    public static final String COLUMN_FAILED_UPLOAD_COUNT = "failedUploadCount";
    public static final String COLUMN_DISPLAYNAME = "displayname";
    public static final String COLUMN_USER_ID = "userId";


    /**
     * Indexes 3 to 13 follow the addColumn calls below in order, so PROJECTION has 14 entries and
     * NUM_USER_ID is its last slot.
     */
    public static final int NUM_ROOTID = 3;
    public static final int NUM_SERVERROOTID = 4;
    public static final int NUM_USERNAME = 5;
    public static final int NUM_MESSAGETYPE = 6;
    public static final int NUM_DESCRIPTION = 7;
    public static final int NUM_TIMESTAMP = 8;
    public static final int NUM_PICURL = 9;
    public static final int NUM_MEDIAITEM = 10;
    public static final int NUM_FAILED_UPLOAD_COUNT = 11;
    public static final int NUM_DISPLAYNAME = 12;
    public static final int NUM_USER_ID = 13;

    //Sync Statuses
    public static final String SYNC_UPLOAD_STARTED = "uploadPicture";

    public CommentContract() {
        LIST_NAME = "Comments";
        ITEM_NAME= "Comment";

        addColumn(COLUMN_ROOTID, dataTypes.integer);
        addColumn(COLUMN_SERVERROOTID, dataTypes.integer);
        addColumn(COLUMN_USERNAME, dataTypes.text);
        addColumn(COLUMN_MESSAGETYPE, dataTypes.text);
        addColumn(COLUMN_DESCRIPTION, dataTypes.text);
        addColumn(COLUMN_TIMESTAMP, dataTypes.text);
        addColumn(COLUMN_PICURL, dataTypes.text);
        // mediaItem is declared text, unlike the integer id columns around it.
        addColumn(COLUMN_MEDIAITEM, dataTypes.text);
        addColumn(COLUMN_FAILED_UPLOAD_COUNT, dataTypes.integer);
        addColumn(COLUMN_DISPLAYNAME, dataTypes.text);
        addColumn(COLUMN_USER_ID, dataTypes.integer);

        this.init();
    }
}
