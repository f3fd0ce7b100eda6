/*
 * Holds one incident report and converts it between three forms: cursor rows from the incident
 * table (loadEntity), ContentValues for writing back (getContentValues), and server JSON (loadJson
 * in, toJSONObject out). Timestamps are kept locally in the inherited DATE_FORMAT and exchanged
 * with the server as ISO 8601 under dateOccurred. Position is carried both as flat latitude,
 * longitude and altitude and as a GeoJSON geometry string. Comments, message steps and tags are
 * fetched on demand through the content resolver, with tag link rows resolved to Tag objects by
 * TagProcessor. Comments and message steps are cached in fields after their first load.
 */
package csir.cmore.lib.models;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import csir.cmore.lib.process.TagProcessor;
import csir.cmore.lib.providers.CommentContract;
import csir.cmore.lib.providers.IncidentContract;
import csir.cmore.lib.providers.MessageStepContract;
import csir.cmore.lib.providers.MessageTagContract;
import csir.cmore.lib.support.ISO8601;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model that represents a Incident. This is the bridge between the network,
 * local database and content provider.
 */
public class Incident extends BaseCmoreEntity {
    private static final String TAG = "Incident";

    /**
     * Contract instances are built once and shared by every Incident; only their CONTENT_URI and
     * PROJECTION are read here.
     */
    private static final CommentContract COMMENT_CONTRACT
            = new CommentContract();

    private static final MessageStepContract MESSAGE_STEP_CONTRACT
            = new MessageStepContract();

    private static final MessageTagContract MESSAGE_TAG_CONTRACT
            = new MessageTagContract();

    /**
     * Server id of another message this one points to; toJSONObject sends it only when it is above
     * zero.
     */
    private Long mReferenceMessageId;
    private Long mUserId;
    private String mDisplayname;
    private String mMessageType;
    private String mDescription;
    private String mTimestamp;
    private String mPicUrl;
    private String mGeometry;
    /**
     * Latitude and longitude are nullable; when both are exactly 0, toJSONObject treats the
     * incident as having no position and leaves out the geometry.
     */
    private Float mLatitude;
    private Float mLongitude;
    private Integer mAltitude;
    private Float mAccuracy;
    /**
     * loadJson always sets this to false. loadEntity maps a stored 1 to true, any other number to
     * false, and NULL to null.
     */
    private Boolean mLocal;
    private Long mGroupId;
    /**
     * Set to the parsed comment count by loadJson; bumpCommentCount raises it in memory without
     * reloading the comments.
     */
    private int mCommentCount;
    private String mCurrentState;

    /**
     * Lazy caches where null means not loaded yet. loadJson resets mComments to the parsed list or
     * to null, but nothing in this class clears mMessageSteps.
     */
    private List<Comment> mComments;
    private List<MessageStep> mMessageSteps;

    /**
     * Raw tag array from the last server JSON, or null; neither getContentValues nor toJSONObject
     * writes it.
     */
    private JSONArray mTags;

    public JSONArray getTags() {
        return mTags;
    }

    public Long getReferenceMessageId() {
        return mReferenceMessageId;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getMessageType() {
        return mMessageType;
    }

    public String getTimestamp() {
        return mTimestamp;
    }

    public String getGeometry() {
        return mGeometry;
    }

    public String getPicUrl() {
        return mPicUrl;
    }

    public Float getLatitude() {
        return mLatitude;
    }

    public Float getLongitude() {
        return mLongitude;
    }

    public Integer getAltitude() {
        return mAltitude;
    }

    public Float getAccuracy() {
        return mAccuracy;
    }

    public Boolean getLocal() {
        return mLocal;
    }

    public Long getGroupId() {
        return mGroupId;
    }

    public Long getUserId() {
        return mUserId;
    }

    public String getDisplayname()
    {
        return mDisplayname;
    }


    public int getCommentCount() {
        return mCommentCount;
    }

    public String getCurrentState() {
        return mCurrentState;
    }

    public void setCurrentState(String state) {
        mCurrentState = state;
    }

    /**
     * Only the field changes; the row must be saved with getContentValues for the new count to
     * persist.
     */
    public void bumpCommentCount() {
        mCommentCount++;
    }

    public void setDisplayname(String value)
    {
        mDisplayname = value;
    }

    /**
     * Returns comments whose rootId equals this incident's local id, oldest first. The provider is
     * read only on the first call, and the same list is returned afterwards. If loadJson already
     * filled mComments from the server, that list is returned and the database is not queried. mId
     * must be set, or toString throws.
     */
    public List<Comment> getComments(Context context) {
        if (mComments == null) {
            // Load the comments from the DB
            final String selection = "rootId = ?";
            final String[] selectionArgs = { mId.toString() };
            final ContentResolver cr = context.getContentResolver();
            final Cursor c = cr.query(
                    COMMENT_CONTRACT.CONTENT_URI,
                    COMMENT_CONTRACT.PROJECTION,
                    selection, selectionArgs,
                    "timestamp ASC");

            mComments = new ArrayList<Comment>();
            try {
                // Each row fills a fresh Comment, so the cursor must follow the column order of
                // CommentContract's projection.
                while (c.moveToNext()) {
                    Comment comment = new Comment();
                    comment.loadEntity(c);
                    mComments.add(comment);
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return mComments;
    }

    /**
     * Returns the message steps stored under this incident's server id, ordered by step serverId,
     * and caches them after the first query. A null projection requests every column, so
     * MessageStep.loadEntity depends on the provider's default column order. mServerId must be
     * non-null.
     */
    public List<MessageStep> getMessageSteps(Context context) {
        if (mMessageSteps == null) {
            // Load From Local DB
            final String selection = "serverMessageId = ?";
            final String[] selectionArgs = { mServerId.toString() };
            final ContentResolver cr = context.getContentResolver();
            final Cursor c = cr.query(
                    MESSAGE_STEP_CONTRACT.CONTENT_URI,
                    null,
                    selection, selectionArgs,
                    "serverId ASC");

            mMessageSteps = new ArrayList<MessageStep>();

            try {
                while (c.moveToNext()) {
                    MessageStep messageStep = new MessageStep();
                    messageStep.loadEntity(c);
                    mMessageSteps.add(messageStep);
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return mMessageSteps;
    }

    /**
     * Uses the same filter as getMessageSteps but never caches and orders by local _id. Each call
     * queries again and returns a new list, so it sees steps inserted after the cached list was
     * built.
     */
    public List<MessageStep> getMessageStepsByServerId(Context context) {
        // Load From Local DB
        final String selection = "serverMessageId = ?";
        final String[] selectionArgs = { mServerId.toString() };
        final ContentResolver cr = context.getContentResolver();
        final Cursor c = cr.query(
                MESSAGE_STEP_CONTRACT.CONTENT_URI,
                MESSAGE_STEP_CONTRACT.PROJECTION,
                selection, selectionArgs,
                "_id ASC");

        List<MessageStep> messageSteps = new ArrayList<MessageStep>();

        try {
            while (c.moveToNext()) {
                MessageStep messageStep = new MessageStep();
                messageStep.loadEntity(c);
                messageSteps.add(messageStep);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return messageSteps;
    }

    /**
     * Queries tag link rows for this incident's local id and resolves only the first one, in
     * ascending a.serverId order, through TagProcessor. Returns null when there is no link row;
     * otherwise it returns whatever findById gives.
     */
    public Tag firstTag(Context context)  {

        Tag tag= null;
        // Load the first tag of this incident from the DB
        final String selection = "messageId = ?";
        final String[] selectionArgs = { mId.toString() };
        final ContentResolver cr = context.getContentResolver();
        final Cursor c = cr.query(
                MESSAGE_TAG_CONTRACT.CONTENT_URI,
                MESSAGE_TAG_CONTRACT.PROJECTION,
                selection, selectionArgs,
                "a.serverId ASC");

        try {
            if (c.moveToNext()) {

                // The link row holds only the tag's id; the Tag itself is read through
                // TagProcessor.
                Long id = c.getLong(MessageTagContract.NUM_TAGID);
                TagProcessor mTagProcessor = new TagProcessor(context);
                tag = mTagProcessor.findById(id);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return tag;
    }

    /**
     * Static, so a caller that holds only a server message id can list the tags without an
     * Incident. Unlike firstTag it filters on serverMessageId. One entry is appended for each link
     * row in a.serverId order, so a tag linked twice appears twice.
     */
    public  static List<Tag> tagsOfIncident(Long serverId, Context context)
    {
        List<Tag> tags = new ArrayList<>();
        // Load the tags of the incident from the DB
        final String selection = "serverMessageId = ?";
        final String[] selectionArgs = { serverId.toString() };
        final ContentResolver cr = context.getContentResolver();
        final Cursor c = cr.query(
                MESSAGE_TAG_CONTRACT.CONTENT_URI,
                MESSAGE_TAG_CONTRACT.PROJECTION,
                selection, selectionArgs,
                "a.serverId ASC");

        try {
            while (c.moveToNext()) {
                Long id = c.getLong(MessageTagContract.NUM_TAGID);
                TagProcessor mTagProcessor = new TagProcessor(context);
                tags.add(mTagProcessor.findById(id));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return tags;
    }



    /**
     * Adds the incident columns to the base entity's values; the keys must match the incident
     * table's column names. Null fields go in as null, and local goes in as a Boolean. Tags,
     * comments and message steps are not written here.
     */
    @Override
    public ContentValues getContentValues() {
        ContentValues values = super.getContentValues();

        values.put("accuracy", getAccuracy());
        values.put("messageType", getMessageType());
        values.put("referenceMessageId", getReferenceMessageId());
        values.put("description", getDescription());
        values.put("timestamp", getTimestamp());
        values.put("geometry", getGeometry());
        values.put("picUrl", getPicUrl());
        values.put("latitude", getLatitude());
        values.put("longitude", getLongitude());
        values.put("altitude", getAltitude());
        values.put("local", getLocal());
        values.put("ownerGroupId", getGroupId());
        values.put("userId", getUserId());
        values.put("displayName", getDisplayname());
        values.put("commentCount", getCommentCount());
        values.put("currentState", getCurrentState());

        return values;
    }

    /**
     * Reads columns by fixed IncidentContract indices, so the cursor must use IncidentContract's
     * projection in that order.
     */
    @Override
    public void loadEntity(Cursor c) {
        super.loadEntity(c);

        // Ids and numbers that are not checked with isNull are boxed from primitive getters, so
        // after loading they are never null, even when the column is NULL.
        mReferenceMessageId = c.getLong(IncidentContract.NUM_REFERENCEMESSAGEID);
        mUserId = c.getLong(IncidentContract.NUM_USERID);
        mDisplayname = c.getString(IncidentContract.NUM_DISPLAYNAME);
        mMessageType = c.getString(IncidentContract.NUM_MESSAGETYPE);
        mDescription = c.getString(IncidentContract.NUM_DESCRIPTION);
        mTimestamp = c.getString(IncidentContract.NUM_TIMESTAMP);
        mPicUrl = c.getString(IncidentContract.NUM_PICURL);
        mGeometry = c.getString(IncidentContract.NUM_GEOMETRY);
        // Only latitude, longitude and local keep a NULL column as null; toJSONObject relies on
        // this to skip a missing position.
        mLatitude = !c.isNull(IncidentContract.NUM_LATITUDE) ? c.getFloat(IncidentContract.NUM_LATITUDE) : null;
        mLongitude = !c.isNull(IncidentContract.NUM_LONGITUDE) ? c.getFloat(IncidentContract.NUM_LONGITUDE) : null;
        // Because mAltitude is never null after this, toJSONObject adds a third coordinate every
        // time it builds a Point for a loaded row.
        mAltitude = c.getInt(IncidentContract.NUM_ALTITUDE);
        mAccuracy = c.getFloat(IncidentContract.NUM_ACCURACY);
        mLocal = !c.isNull(IncidentContract.NUM_LOCAL) ? c.getInt(IncidentContract.NUM_LOCAL) == 1 : null;
        mGroupId = c.getLong(IncidentContract.NUM_GROUPID);
        mCommentCount = c.getInt(IncidentContract.NUM_COMMENTCOUNT);
        mCurrentState = c.getString(IncidentContract.NUM_CURRENT_STATE);
    }

    /**
     * Builds the upload body and adds each field only when it is set (and, for ids and numbers,
     * non-zero), so the server sees a missing key rather than a zero. Any exception, such as an
     * unparseable timestamp or a geometry string that is not JSON, is logged. The partly filled
     * object is then returned without the fields after the failing step, uploadType included.
     */
    @Override
    public JSONObject toJSONObject() {

        JSONObject json = new JSONObject();
        try {
            if (mServerId != null && mServerId != 0)
                json.put("messageId", mServerId);

            if (mReferenceMessageId != null && mReferenceMessageId > 0)
                json.put("referenceMessageId", mReferenceMessageId);

            if (mUserId != null && mUserId > 0)
                json.put("userId", mUserId);

            if (!TextUtils.isEmpty(mMessageType))
                json.put("messageType", mMessageType);

            if (!TextUtils.isEmpty(mDescription))
                json.put("description", mDescription);

            // Converts the local DATE_FORMAT string to ISO 8601 through a Calendar in the device's
            // default time zone.
            if (!TextUtils.isEmpty(mTimestamp)) {
                Calendar cal = GregorianCalendar.getInstance();
                java.util.Date d = new SimpleDateFormat(DATE_FORMAT).parse(mTimestamp);
                cal.setTime(d);
                json.put("dateOccurred", ISO8601.fromCalendar(cal));
            }

            // Both coordinates exactly 0 mean no fix. org.json's put with a null value removes the
            // key, so no geometry is sent.
            if(mLatitude!=null && mLongitude!=null && mLatitude==0 && mLongitude==0)
            {
                json.put("geometry", null);
            }
            else
            {
                // A stored geometry string takes priority over the flat coordinates and is sent
                // unchanged, including non-Point shapes.
                if(!TextUtils.isEmpty(mGeometry))
                    json.put("geometry", new JSONObject(mGeometry));
                else
                {
                    // GeoJSON puts longitude first. For example, lat -25.75, lon 28.23 and
                    // altitude 1400 give {"type":"Point","coordinates":[28.23,-25.75,1400]}.
                    if(mLatitude!=null && mLongitude!=null)
                    {
                        JSONArray coo = new JSONArray();
                        coo.put(mLongitude);
                        coo.put(mLatitude);

                        if(mAltitude!=null)
                            coo.put(mAltitude);

                        JSONObject geo = new JSONObject();
                        geo.put("type", "Point");
                        geo.put("coordinates", coo);
                        // Stores the built geometry in the field, so later calls and
                        // getContentValues reuse it instead of rebuilding it.
                        mGeometry = geo.toString();
                        json.put("geometry", geo);
                    }
                }
            }

            if (!TextUtils.isEmpty(mPicUrl))
                json.put("picUrl", mPicUrl);

            // The flat fields are sent alongside the geometry, and zero values are left out.
            if (mLatitude != null && mLatitude != 0)
                json.put("latitude", mLatitude);

            if (mLongitude != null && mLongitude != 0)
                json.put("longitude", mLongitude);

            if (mAltitude != null && mAltitude != 0)
                json.put("altitude", mAltitude);

            if (mAccuracy != null && mAccuracy != 0)
                json.put("accuracy", mAccuracy);

            if(!TextUtils.isEmpty(mSyncStatus))
                json.put("syncStatus", mSyncStatus);

            if(mGroupId!=null)
                json.put("ownerGroupId", mGroupId);

            // Added last, so it is present only if no earlier step threw.
            json.put("uploadType","Mobile");

        } catch (Exception err) {
            Log.i(TAG, "Error converting Incident to JSONObject" + err.toString());
        }

        return json;
    }

    /**
     * Fills the incident from a server JSON object and replaces only the fields it reads; display
     * name, current state and cached message steps are left unchanged. It throws JSONException
     * when messageId is missing or null, after mTags has already been set.
     */
    @Override
    public void loadJson(JSONObject json) throws JSONException {

        mTags = !json.isNull("tags") ? json.getJSONArray("tags") : null;

        mServerId = !json.isNull("messageId") ? json.getLong("messageId") : null;
        if (mServerId == null)
            throw new JSONException("JSON contact missing required 'messageId' field");

        // Optional ids become null when absent, and toJSONObject later leaves them out.
        mUserId = !json.isNull("userId") ? json.getLong("userId") : null;

        mMessageType = !json.isNull("messageType") ? json.getString("messageType") : null;

        mReferenceMessageId = !json.isNull("referenceMessageId") ? json.getLong("referenceMessageId") : null;

        mDescription = !json.isNull("description") ? json.getString("description") : null;

        // The server sends ISO 8601 under dateOccurred, which is rewritten in DATE_FORMAT, the
        // form toJSONObject parses and the database stores. If parsing fails, the stack trace is
        // printed and the raw string is kept.
        mTimestamp = !json.isNull("dateOccurred") ? json.getString("dateOccurred") : null;

        if(mTimestamp!=null && !mTimestamp.isEmpty())
        {
            try {
                Calendar cal = ISO8601.toCalendar(mTimestamp);
                java.util.Date d = cal.getTime();
                mTimestamp = new SimpleDateFormat(DATE_FORMAT).format(d);

            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        else
            mTimestamp = new SimpleDateFormat(DATE_FORMAT).format(new java.util.Date());

        mPicUrl = !json.isNull("picUrl") ? json.getString("picUrl") : null;


        // The geometry must carry a coordinates array with longitude at index 0 and latitude at
        // index 1; nested arrays, as in lines or polygons, make getDouble throw. Without geometry,
        // latitude, longitude and altitude keep their previous values, and only mGeometry is
        // cleared.
        JSONObject geo = !json.isNull("geometry") ? json.getJSONObject("geometry") : null;
        if(geo!=null)
        {
            JSONArray coo = geo.getJSONArray("coordinates");
            mLatitude =(float) coo.getDouble(1);
            mLongitude =(float) coo.getDouble(0);
            // Altitude is truncated toward zero, so 1400.7 becomes 1400; it is null when only two
            // coordinates are given.
            mAltitude = (coo.length() > 2) ? (int) coo.getDouble(2) : null;
            mGeometry = geo.toString();
        }
        else
            mGeometry = null;



        mAccuracy = !json.isNull("accuracy") ? (float) json.getDouble("accuracy") : null;

        // Anything parsed from the server is marked as not local.
        mLocal = false;

        mGroupId = !json.isNull("ownerGroupId") ? json.getLong("ownerGroupId") : null;

        JSONArray commentsArray = !json.isNull("comments") ? json.getJSONArray("comments") : null;

        // Reset so that, for a payload without comments, getComments reads the database;
        // mCommentCount then keeps its old value.
        mComments = null;

        if (commentsArray != null) {
            mComments = new ArrayList<Comment>();
            for (int i = 0; i < commentsArray.length(); i++) {
                Comment comment = new Comment();
                comment.loadJson(commentsArray.getJSONObject(i));
                mComments.add(comment);
            }
            mCommentCount = mComments.size();
        }


    }


}
