/*
 * Links a tag to a message, holding both a local and a server id for each, and moves that link
 * among a database row, ContentValues and JSON. The JSON side carries only server ids. The local
 * tag and message ids come only from the row or the setters.
 */
package csir.cmore.lib.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import csir.cmore.lib.providers.MessageTagContract;

import org.json.JSONObject;

public class MessageTag extends BaseCmoreEntity {

	private final static String TAG = "MessageTag";
	private Long mTagId;
	private Long mServerTagId;
	private Long mMessageId;
	private Long mServerMessageId;
	
	/* Getters */
	public Long getTagId(){
		return mTagId;
	}
	
	public Long getServerTagId(){
		return mServerTagId;
	}
	
	public Long getMessageId(){
		return mMessageId;
	}
	
	public Long getServerMessageId(){
		return mServerMessageId;
	}
	/* Setters */
	public void setTagId(Long value){
		mTagId = value;
	}
	
	public void setServerTagId(Long value){
		mServerTagId = value;
	}
	
	public void setMessageId(Long value){
		mMessageId = value;
	}
	
	public void setServerMessageId(Long value){
		mServerMessageId = value;
	}

	@Override
	public void loadEntity(Cursor c) {
		super.loadEntity(c);
		// Columns are read with getLong into boxed fields without a null check, so all four id
		// fields are non-null after loading.
		mTagId = c.getLong(MessageTagContract.NUM_TAGID);
		mServerTagId = c.getLong(MessageTagContract.NUM_SERVERTAGID);
		mMessageId = c.getLong(MessageTagContract.NUM_MESSAGEID);
		mServerMessageId = c.getLong(MessageTagContract.NUM_SERVERMESSAGEID);
	}

	@Override
	public ContentValues getContentValues() {
		ContentValues values = super.getContentValues();
		values.put("tagId", getTagId());
		values.put("serverTagId", getServerTagId());
		values.put("messageId", getMessageId());
		values.put("serverMessageId", getServerMessageId());
		return values;
	}

	@Override
	public JSONObject toJSONObject() {
		JSONObject json =  new JSONObject();
		
		try {			
			// Only positive server ids are sent; null, 0 and negative values are omitted. The
			// link's own id goes out under messageTagId, whereas loadJson reads it from id.
			if(mServerId != null && mServerId > 0)
				json.put("messageTagId", mServerId);
			
			if(mServerTagId != null && mServerTagId > 0)
				json.put("tagId", mServerTagId);
			
			if(mServerMessageId != null && mServerMessageId > 0)
				json.put("messageId",mServerMessageId);
		
		}catch(Exception ex){
			Log.i(TAG, "Error converting to JSONObject" + ex.toString());
		}
		
		return json;
	}

	@Override
	public void loadJson(JSONObject json) {
		
		try {
			// Unlike Step and State, a missing id is allowed here and just leaves mServerId null.
			// A parse failure on one key skips the keys after it, which keep their previous
			// values.
			mServerId = (json.isNull("id")) ? null : json.getLong("id");
			mServerTagId = (json.isNull("tagId")) ? null : json.getLong("tagId");
			mServerMessageId = (json.isNull("messageId")) ? null : json.getLong("messageId");
			
		}catch(Exception ex){
			Log.e(TAG, "Error"  + ex.getStackTrace().toString());
		}
		
	}

}
