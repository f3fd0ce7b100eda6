/*
 * Holds one user's record against a workflow step for a message, and converts it among three
 * forms. loadEntity reads a database row by column position, getContentValues builds values for
 * writing that row, and loadJson and toJSONObject handle the server's JSON. The JSON side uses
 * server-side ids and an ISO 8601 timestamp, while the stored timestamp is kept in the DATE_FORMAT
 * pattern, so both JSON methods reformat it on the way through. Errors in either JSON method are
 * logged and swallowed, not thrown.
 */
package csir.cmore.lib.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import csir.cmore.lib.providers.MessageStepContract;
import csir.cmore.lib.providers.StepContract;
import csir.cmore.lib.support.ISO8601;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This entity represents the record of a user's interaction with a "Step" in the workflow for a "Message".
 * 
 */
public class MessageStep extends BaseCmoreEntity {
	
	private static final String TAG = "MessageStep";

	private Long mUserId;
	private Long mAssignedUserId;
	/**
	 * Server-side id of the parent message; this, not mMessageId, is what goes into and comes out
	 * of the JSON messageId key.
	 */
	private Long mServerMessageId;
	private Long mMessageId;
	private Long mStepId;
	/**
	 * Kept as text in the DATE_FORMAT pattern; loadJson converts incoming ISO 8601 text into it,
	 * and toJSONObject parses it back.
	 */
	private String mTimestamp;
	private String mComment;
	private static final StepContract STEP_CONTRACT = new StepContract();
	
	/* Getters */

    public Long getMessageId() {
        return mMessageId;
    }
    
    public Long getServerMessageId(){
    	return mServerMessageId;
    }

    public Long getStepId() {
        return mStepId;
    }

    public String getTimestamp() {
        return mTimestamp;
    }
    
    public String getComment(){
    	return mComment;
    }
    
    public Long getUserId(){
    	return mUserId;
    }
    
    public Long getAssignedUserId(){
    	return mAssignedUserId;
    }
    
    /* Setters */
    
    public void setServerMessageId(Long value){
    	mServerMessageId = value;
    }
    
    public void setMessageId(Long value){
    	mMessageId = value;
    }
    
    /* Overrides */

	@Override
	public android.content.ContentValues getContentValues() {
		// Starts from the base entity's values, then adds one key per field; null fields are put
		// as nulls rather than omitted, so a write stores NULL in those columns.
		ContentValues values = super.getContentValues();
		values.put("assignedUserId", getAssignedUserId());
		values.put("comment", getComment());
		values.put("messageId", getMessageId());
		values.put("stepId", getStepId());
		values.put("timestamp", getTimestamp());
		values.put("userId", getUserId());
		values.put("serverMessageId", getServerMessageId());
		return values;
	}

	@Override
	public void loadEntity(Cursor c) {
		super.loadEntity(c);
        // Each column is checked with isNull first, so an empty column leaves a null field.
        mMessageId = (c.isNull(MessageStepContract.NUM_MESSAGE_ID)) ? null : c.getLong(MessageStepContract.NUM_MESSAGE_ID);
        mServerMessageId = (c.isNull(MessageStepContract.NUM_SERVERMESSAGEID)) ? null : c.getLong(MessageStepContract.NUM_SERVERMESSAGEID);
        mStepId = (c.isNull(MessageStepContract.NUM_STEP_ID)) ? null : c.getLong(MessageStepContract.NUM_STEP_ID);
        mTimestamp = (c.isNull(MessageStepContract.NUM_TIMESTAMP)) ? null : c.getString(MessageStepContract.NUM_TIMESTAMP);
        mComment = (c.isNull(MessageStepContract.NUM_COMMENT)) ? null : c.getString(MessageStepContract.NUM_COMMENT);
        mUserId = (c.isNull(MessageStepContract.NUM_USER_ID)) ? null : c.getLong(MessageStepContract.NUM_USER_ID);
        mAssignedUserId = (c.isNull(MessageStepContract.NUM_ASSIGNED_USER_ID)) ? null : c.getLong(MessageStepContract.NUM_ASSIGNED_USER_ID);
	}

	@Override
	public void loadJson(JSONObject json) {
		try {
			// The server id is required. When it is absent, the JSONException below is caught by
			// the outer handler, so no further field is loaded and the rest keep their previous
			// values.
			mServerId = (json.isNull("id")) ? null : json.getLong("id");
			
			if(mServerId == null)
				throw new JSONException("JSON contact missing required 'id' field");
			
			mServerMessageId = (json.isNull("messageId")) ? null : json.getLong("messageId");							
			mTimestamp = (json.isNull("timestamp")) ? null : json.getString("timestamp");
			// A non-empty ISO 8601 value is parsed to a Calendar and re-rendered in DATE_FORMAT. A
			// missing or empty one is replaced with the current time, so once this block completes
			// mTimestamp is never null.
			if (mTimestamp!= null && !mTimestamp.isEmpty()) {
				Calendar calendar = ISO8601.toCalendar(mTimestamp);
				Date date = calendar.getTime();
				SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
				mTimestamp = sdf.format(date);
		} else {
			SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
			mTimestamp = sdf.format(new Date());
		}
			mStepId = (json.isNull("stepId")) ? null : json.getLong("stepId");
			mComment = (json.isNull("comment")) ? null : json.getString("comment");
			mUserId = (json.isNull("userId")) ? null : json.getLong("userId");
			mAssignedUserId = (json.isNull("assignedUserId")) ? null : json.getLong("assignedUserId");
							
		} catch (Exception ex) {
			Log.e("MessageStep", "Error parsing Interest JSON. " + ex.toString());
		}
	}

	@Override
	public JSONObject toJSONObject() {
		JSONObject json = new JSONObject();
		try {
			// mId is the local row id and travels as clientId, while the server id travels as id
			// and is left out while it is null or 0.
			if (mId != null)
				json.put("clientId", mId);
			
			if (mServerId != null && mServerId != 0)
				json.put("id", mServerId);
			
			// The stored DATE_FORMAT text is parsed back and sent as ISO 8601 under dateOccurred.
			// If parsing fails, the ParseException jumps to the catch, so every key after this
			// one, including uploadType, is missing from the returned object.
			if(!TextUtils.isEmpty(mTimestamp)) {
				Calendar calendar = GregorianCalendar.getInstance();
				SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
				java.util.Date date;
				date = sdf.parse(mTimestamp);
				calendar.setTime(date);
				json.put("dateOccurred", ISO8601.fromCalendar(calendar));
			}

            if(!TextUtils.isEmpty(mSyncStatus))
                json.put("syncStatus", mSyncStatus);
			
			if(!TextUtils.isEmpty(mComment))
				json.put("comment", mComment);
			
			// Null and 0 are both treated as unset for the id fields below, so they are omitted
			// rather than sent as 0.
			if(mServerMessageId != null && mServerMessageId != 0)
				json.put("messageId", mServerMessageId);
			
			if((mUserId != null) && (mUserId != 0))
				json.put("userId", mUserId);
			
			// The assigned user goes out under the key assignedUser, while loadJson reads it from
			// assignedUserId.
			if((mAssignedUserId != null) && (mAssignedUserId != 0))
				json.put("assignedUser", mAssignedUserId);
			
			json.put("uploadType", "Mobile");
		} catch (Exception ex) {
			Log.i("MessageStep","Error converting Incident to JSONObject" + ex.toString());
		} 
		
		// Always returns an object, possibly partial, never null.
		return json;
	}
	
}
