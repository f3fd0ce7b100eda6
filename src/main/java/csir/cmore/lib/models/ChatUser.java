/*
 * Links one user to one chat and tracks the last message that user has read. The group is held
 * twice: mUserGroupId is the local chat row id, and mUserGroupServerId is the server's. loadJson
 * fills only the server group id, so the caller must set the local id with setUserGroupId before
 * saving. Chat.getMembers finds rows through that local id. toJSONObject sends nothing.
 */
package csir.cmore.lib.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import csir.cmore.lib.providers.ChatUserContract;

import org.json.JSONObject;

public class ChatUser extends BaseCmoreEntity {

	private static final String TAG = ChatUser.class.getSimpleName();

	private Long mUserServerId;
	/**
	 * The local chat id, stored in the userGroupId column that Chat.getMembers filters on.
	 */
	private Long mUserGroupId;
	private Long mUserGroupServerId;
	private Long mLastReadMsgServerId;
	private String mFullName;
	private String mLastActivity;

	public ChatUser() {
		super();
	}

	public Long getUserServerId() {
		return mUserServerId;
	}

	public Long getUserGroupId() {
		return mUserGroupId;
	}

	public Long getUserGroupServerId() {
		return mUserGroupServerId;
	}

	public Long getLastReadMsgServerId() {
		return mLastReadMsgServerId;
	}

	public String getFullName() {
		return mFullName;
	}

	public String getLastActivity() {
		return mLastActivity;
	}


	/**
	 * loadJson never sets this, so it must be called before getContentValues for a member parsed
	 * from JSON to be found by its chat.
	 */
	public void setUserGroupId(Long mUserGroupId) {
		this.mUserGroupId = mUserGroupId;
	}
	
	public void setUserGroupServerId(Long mUserGroupServerId) {
		this.mUserGroupServerId = mUserGroupServerId;
	}
	
	@Override
	public void loadEntity(Cursor cursor) {
		super.loadEntity(cursor);
		this.mUserServerId = cursor.getLong(ChatUserContract.NUM_SERVERUSERID);
		this.mUserGroupId = cursor.getLong(ChatUserContract.NUM_USERGROUPID);
		// group server id
		this.mUserGroupServerId = cursor.getLong(ChatUserContract.NUM_SERVERUSERGROUPID);
		// last chat message read
		this.mLastReadMsgServerId = cursor.getLong(ChatUserContract.NUM_LASTREADID);
		this.mFullName = cursor.getString(ChatUserContract.NUM_FULLNAME);
		this.mLastActivity = cursor.getString(ChatUserContract.NUM_LASTACTIVITY);
	}

	public ContentValues getContentValues() {
		ContentValues values = super.getContentValues();
		values.put("userId", this.getUserServerId());
		// Group ID
		values.put("userGroupId", this.getUserGroupId());
		// Kept in its own column because the JSON key "userGroupId" holds the server id, while the
		// row's userGroupId column holds the local id.
		values.put("serverUserGroupId",
				this.getUserGroupServerId());
		values.put("lastChatMessageId",
				this.getLastReadMsgServerId());
		values.put("fullName", this.getFullName());
		values.put("lastActivity", this.getLastActivity());
		return values;
	}

	/**
	 * Returns an empty object every time, so no member data is sent from this class.
	 */
	@Override
	public JSONObject toJSONObject() {
		JSONObject obj = new JSONObject();
		return obj;
	}

	/**
	 * Each key is applied only when present and non-null, so absent keys leave earlier values
	 * unchanged. This lets a JSON update be merged onto a member already loaded from the provider.
	 */
	@Override
	public void loadJson(JSONObject obj) {
		try {
			if (!obj.isNull("id")) {
				this.mServerId = obj.getLong("id");
			}
			if (!obj.isNull("userId")) {
				this.mUserServerId = obj.getLong("userId");
			}
			if (!obj.isNull("lastChatMessageId")) {
				this.mLastReadMsgServerId = obj
						.getLong("lastChatMessageId");
			}
			if (!obj.isNull("fullName")) {
				this.mFullName = obj.getString("fullName");
			}
			if (!obj.isNull("lastActivity")) {
				this.mLastActivity = obj
						.getString("lastActivity");
			}
			if (!obj.isNull("userGroupId")) {
				this.mUserGroupServerId = obj
						.getLong("userGroupId");
			}
		} catch (Exception ex) {
			 Log.e(TAG, "Error" + ex.toString());
		}
	}
}
