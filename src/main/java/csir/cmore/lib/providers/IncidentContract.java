/*
 * Declares the Incidents table: sixteen columns after the shared three, covering userId,
 * description, picUrl, geometry, position with accuracy, ownerGroupId, commentCount and
 * currentState, each with its cursor index. Two extra sync status strings sit beside the base
 * ones. The constructor registers the columns in index order and calls init.
 */
package csir.cmore.lib.providers;

public class IncidentContract extends BaseContract {

    public static final String COLUMN_REFERENCEMESSAGEID = "referenceMessageId";
    public static final String COLUMN_USERID = "userId";
    public static final String COLUMN_MESSAGETYPE = "messageType";
    public static final String COLUMN_DESCRIPTION = "description";
    public static final String COLUMN_TIMESTAMP = "timestamp";
    public static final String COLUMN_PICURL = "picUrl";
    public static final String COLUMN_GEOMETRY = "geometry";
    public static final String COLUMN_LATITUDE = "latitude";
    public static final String COLUMN_LONGITUDE = "longitude";
    public static final String COLUMN_ALTITUDE = "altitude";
    public static final String COLUMN_ACCURACY = "accuracy";
    public static final String COLUMN_LOCAL = "local";
    public static final String COLUMN_GROUPID = "ownerGroupId";
    public static final String COLUMN_COMMENTCOUNT = "commentCount";
    public static final String COLUMN_CURRENT_STATE = "currentState";
    public static final String COLUMN_DISPLAYNAME = "displayName";

    /**
     * Indexes 3 to 18 match the sixteen addColumn calls in order, so PROJECTION has 19 entries;
     * inserting a column anywhere but the end shifts every later index.
     */
    public static final int NUM_REFERENCEMESSAGEID = 3;
    public static final int NUM_USERID = 4;
    public static final int NUM_MESSAGETYPE = 5;
    public static final int NUM_DESCRIPTION = 6;
    public static final int NUM_TIMESTAMP = 7;
    public static final int NUM_PICURL = 8;
    public static final int NUM_GEOMETRY = 9;
    public static final int NUM_LATITUDE = 10;
    public static final int NUM_LONGITUDE = 11;
    public static final int NUM_ALTITUDE = 12;
    public static final int NUM_ACCURACY = 13;
    public static final int NUM_LOCAL = 14;
    public static final int NUM_GROUPID = 15;
    public static final int NUM_COMMENTCOUNT = 16;
    public static final int NUM_CURRENT_STATE = 17;
    public static final int NUM_DISPLAYNAME = 18;

    /**
     * These are extra syncStatus values; "uploadPicture" matches the string in ChatContract and
     * CommentContract.
     */
    public static final String SYNC_UPLOAD_STARTED = "uploadPicture"; //Image upload started
    public static final String SYNC_DISCARD = "discardIncident"; //Incident must be discarded

    public IncidentContract() {
        LIST_NAME = "Incidents";
        ITEM_NAME= "Incident";

        addColumn(COLUMN_REFERENCEMESSAGEID, dataTypes.integer);
        addColumn(COLUMN_USERID, dataTypes.integer);
        addColumn(COLUMN_MESSAGETYPE, dataTypes.text);
        addColumn(COLUMN_DESCRIPTION, dataTypes.text);
        addColumn(COLUMN_TIMESTAMP, dataTypes.text); //TODO: datetime
        addColumn(COLUMN_PICURL, dataTypes.text);
        addColumn(COLUMN_GEOMETRY, dataTypes.text);
        // Coordinates and accuracy are real, while altitude is integer; geometry is a separate
        // text column beside them.
        addColumn(COLUMN_LATITUDE, dataTypes.real);
        addColumn(COLUMN_LONGITUDE, dataTypes.real);
        addColumn(COLUMN_ALTITUDE, dataTypes.integer);
        addColumn(COLUMN_ACCURACY, dataTypes.real);
        // local, commentCount and currentState are integer columns; the CREATE TABLE statement
        // declares no defaults, so values left unset are NULL.
        addColumn(COLUMN_LOCAL, dataTypes.integer);
        addColumn(COLUMN_GROUPID, dataTypes.integer);
        addColumn(COLUMN_COMMENTCOUNT, dataTypes.integer);
        addColumn(COLUMN_CURRENT_STATE, dataTypes.integer);
        addColumn(COLUMN_DISPLAYNAME, dataTypes.text);

        this.init();
    }
}
