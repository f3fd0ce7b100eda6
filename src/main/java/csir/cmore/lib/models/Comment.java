/*
 * Holds one user message and converts it between a database row (loadEntity), ContentValues for
 * writing back (getContentValues) and the server's JSON (toJSONObject, loadJson). Each override
 * calls the superclass version first, so base fields such as mServerId are handled there before
 * the message fields are added. Timestamps are stored locally as strings in the inherited
 * DATE_FORMAT. loadJson converts the server's ISO 8601 dateOccurred into that form and
 * toJSONObject converts it back, so both directions must use the same pattern.
 */
package csir.cmore.lib.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import csir.cmore.lib.providers.CommentContract;
import csir.cmore.lib.support.ISO8601;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A comment message from a user. A comment can be a text based message or
 * a link to a media item (e.g. photo) that was uploaded.
 */
public class Comment extends BaseCmoreEntity {

    private static final String TAG = "Comment";
    private static final CommentContract COMMENT_CONTRACT = new CommentContract();


    private Long mRootId;
    private Long mServerRootId;
    private String mUsername;
    private String mMessageType;
    private String mDescription; //Text, sometimes linked to an image
    private String mTimestamp; //Date that the message was sent
    private String mPicUrl; //Url to the photo uploaded with the message
    private String mMediaItem; //JSON descriptor of the media item, if one exists
	/**
	 * Persisted with the row; loadJson resets it to 0, so a comment freshly received from the
	 * server starts with no recorded failures.
	 */
	private int failedUploadCount;
    private Long mUserId;
    private String mDisplayname;

    public Long getRootId() {
        return mRootId;
    }
    public Long getServerRootId() {
        return mServerRootId;
    }
    public String getUsername() {
        return mUsername;
    }
    public String getMessageType() {
        return mMessageType;
    }
    public String getDescription() {
        return mDescription;
    }
    public String getTimestamp() {
        return mTimestamp;
    }
    public String getPicUrl() {
        return mPicUrl;
    }
    public String getMediaItem() {
        return mMediaItem;
    }
    /**
     * Parses the stored media JSON on each call and returns its mediaItemId as a Long. For
     * example, {"mediaItemId":"42"} gives 42. It returns null when there is no media item, when
     * the id is an empty string, or when the text is not valid JSON or lacks the key; a
     * JSONException is logged.
     */
    public Long getMediaItemId() {
        Long ret = null;
        try {
            if (mMediaItem != null) {
                JSONObject mediaJson = new JSONObject(mMediaItem);
                String mediaId = mediaJson.getString("mediaItemId");
                if (!mediaId.isEmpty()) {
                    ret = Long.parseLong(mediaId);
                }
            }
        } catch (JSONException e){
                Log.e(TAG, e.toString());
        }
        return ret;
    }
    public int getFailedUploadCount(){return this.failedUploadCount;}
    public String getDisplayname() {return mDisplayname;}
    public Long getUserId() {return mUserId;}

    public void setUserId(Long mUserId) {this.mUserId = mUserId;}
    public void setDisplayname(String mDisplayName) {this.mDisplayname = mDisplayName;}
    public void setFailedUploadCount(int failedUploadCount) {this.failedUploadCount = failedUploadCount;}
    public void setRootId(Long id){mRootId = id;}
    public void setServerRootId(Long id){mServerRootId = id;}
    public void setPicUrl(String picUrl){mPicUrl = picUrl;}
    public void setUsername(String username){mUsername = username;}
    public void setDescription(String description){mDescription = description;}

    /**
     * Populates the comment from a database row. The cursor columns must be in the comment table order.
     * @param c Cursor pointing to a Comment row
     */
    @Override
    public void loadEntity(Cursor c){
        // Column positions come from CommentContract constants, so the cursor's projection must
        // follow the comment table order. A NULL rootId or serverRootId column may read back as 0
        // rather than null.
        super.loadEntity(c);
        mRootId = c.getLong(CommentContract.NUM_ROOTID);
        mServerRootId = c.getLong(CommentContract.NUM_SERVERROOTID);
        mUserId = c.getLong(CommentContract.NUM_USER_ID);
        mUsername = c.getString(CommentContract.NUM_USERNAME);
        mDisplayname = c.getString(CommentContract.NUM_DISPLAYNAME);
        mMessageType = c.getString(CommentContract.NUM_MESSAGETYPE);
        mDescription = c.getString(CommentContract.NUM_DESCRIPTION);
        mTimestamp = c.getString(CommentContract.NUM_TIMESTAMP);
        mPicUrl = c.getString(CommentContract.NUM_PICURL);
        mMediaItem = c.getString(CommentContract.NUM_MEDIAITEM);
        failedUploadCount = c.getInt(CommentContract.NUM_FAILED_UPLOAD_COUNT);
    }

    @Override
    public ContentValues getContentValues() {
        // Keys must match the comment table's column names; null Long and String values are stored
        // as SQL NULL.
        ContentValues values = super.getContentValues();
        values.put("rootId", getRootId());
        values.put("serverRootId",getServerRootId() );
        values.put("userId", getUserId());
        values.put("username", getUsername());
        values.put("displayname", getDisplayname());
        values.put("messageType", getMessageType());
        values.put("description", getDescription());
        values.put("timestamp", getTimestamp());
        values.put("picUrl", getPicUrl());
        values.put("mediaItem", getMediaItem());
        values.put("failedUploadCount", getFailedUploadCount());
        return values;
    }

    /**
     * Returns a JSON representation of the comment instance that is compatible with the server API.
     * @return JSONObject
     */
    @Override
    public JSONObject toJSONObject(){
        JSONObject json=new JSONObject();
        try {
            // Only a positive server root id is sent. Null or 0, as a NULL column can produce,
            // omits rootMessageId.
            if (mServerRootId != null && mServerRootId > 0)
                json.put("rootMessageId", mServerRootId);
            if (!TextUtils.isEmpty(mUsername))
                json.put("username", mUsername);
            if (!TextUtils.isEmpty(mDescription))
                json.put("description", mDescription);
            // Reverses loadJson: parses the local DATE_FORMAT string and emits ISO 8601. If
            // parsing fails, the outer catch logs it and the returned object lacks dateOccurred,
            // picUrl and uploadType.
            if(!TextUtils.isEmpty(mTimestamp)){
                Calendar c = GregorianCalendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
                Date date = sdf.parse(mTimestamp);
                c.setTime(date);
                json.put("dateOccurred", ISO8601.fromCalendar(c));
            }
            if (!TextUtils.isEmpty(mPicUrl))
                json.put("picUrl", mPicUrl);
            json.put("uploadType", "Mobile");
        }
        catch (Exception ex)
        {
            Log.i(TAG, "Error converting Comment to JSONObject" + ex.toString());
        }
        return json;
    }

    /**
     * Load in comment instance from JSON representation.
     * @param input JSONObject representation of the comment as defined by server API
     */
    @Override
    public void loadJson(JSONObject input){


        try{
            // Absent or JSON-null keys become null; mRootId is not touched, so the local link
            // survives a reload.
            mServerId = (input.isNull("messageId")) ? null : input.getLong("messageId");
            mServerRootId = (input.isNull("rootMessageId")) ? null : input.getLong("rootMessageId");
            mUserId = (input.isNull("userId")) ? null : input.getLong("userId");
            mUsername = (input.isNull("username")) ? null : input.getString("username");
            mMessageType = (input.isNull("messageType")) ? null : input.getString("messageType");
            mDescription = (input.isNull("description")) ? null : input.getString("description");
            mTimestamp =  (input.isNull("dateOccurred")) ? null : input.getString("dateOccurred");
            // A missing or empty dateOccurred is replaced by the current time, so a stored comment
            // always has a timestamp. Otherwise the ISO value is re-formatted into DATE_FORMAT. A
            // parse failure jumps to the catch and leaves mMediaItem and failedUploadCount
            // unchanged.
            if(mTimestamp == null || mTimestamp.isEmpty()){
                //set timestamp to now!
                mTimestamp = new SimpleDateFormat(DATE_FORMAT).format(new Date());
            }
            else{
                Calendar c = ISO8601.toCalendar(mTimestamp);
                Date date = c.getTime();
                mTimestamp = new SimpleDateFormat(DATE_FORMAT).format(date);
            }
            // Android's org.json getString returns a nested object as its JSON text, which
            // getMediaItemId can parse again later.
            mMediaItem = (input.isNull("mediaItem")) ? null : input.getString("mediaItem");
            failedUploadCount = 0;
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return;
    }



}
