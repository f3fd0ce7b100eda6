/*
 * A chat or group that moves between three forms. A provider row is read by loadEntity and written
 * back through getContentValues. A server JSON object is parsed by loadJson, and a smaller JSON
 * body is built by toJSONObject. The preview fields (last message text, its state, last activity
 * and last message id) are refreshed from a ChatMessage through setLastChatMessage. Members are
 * queried from the chat-user provider on the first getMembers call and cached on the instance
 * afterwards. The unread count and action live only in the local row; toJSONObject sends just the
 * server id, title and type.
 */
package csir.cmore.lib.models;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import csir.cmore.lib.providers.ChatContract;
import csir.cmore.lib.providers.ChatMessageContract;
import csir.cmore.lib.providers.ChatUserContract;
import csir.cmore.lib.support.ISO8601;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

public class Chat extends BaseCmoreEntity {

	private static final String TAG = Chat.class.getSimpleName();

	private static final ChatMessageContract CHAT_MESSAGE_CONTRACT = new ChatMessageContract();
	/**
	 * Supplies the URI and projection for the member query. ChatUser.loadEntity reads by fixed
	 * column indices, so this projection's column order is what those indices rely on.
	 */
	private static final ChatUserContract CHAT_USER_CONTRACT = new ChatUserContract();

	// transient properties
	private List<ChatUser> mMembers;

	private String mTitle;
	private String mChatType;
	private String mLastActivity;
	private String mIconUrl;
	private String mLastMessage;
	private Long mAckMessageServerId;
	private Long mLastMessageId;
	private String mChatUsers;
	private Long mAdminServerId;
	private Long mIconServerId;
	private String mCreated;
	/**
	 * These defaults matter because loadJson never sets mute, and getContentValues unboxes both
	 * flags with a conditional, which would fail on null.
	 */
	private Boolean mMuteGroup = false;
	private Boolean mArchived = false;

	// transitional properties
	private Integer mUnread = 0;
	private String mAction;
	/**
	 * Empty string is the same "no state" value that setLastChatMessage writes for notifications
	 * and other users' messages.
	 */
	private String mLastMessageState = "";

	public Chat() {
	}

	public String getTitle() {
		return mTitle;
	}

	public String getChatType() {
		return mChatType;
	}

	public String getLastActivity() {
		return mLastActivity;
	}

	public String getIconUrl() {
		return mIconUrl;
	}

	public String getLastMessage() {
		return mLastMessage;
	}

	public  Long getAckChatMessageServerId() {
		return mAckMessageServerId;
	}

	
	public Long getLastMessageId() {
		return mLastMessageId;
	}

	public String getChatUsers() {
		return mChatUsers;
	}

	public String getAction() {
		return mAction;
	}

	public String getLastMessageState() {
		return mLastMessageState;
	}
	
	public Integer getUnread() {
		return mUnread;
	}

	public Long getAdminServerId() {
		return mAdminServerId;
	}

	public Long getIconServerId() {
		return mIconServerId;
	}

	public String getCreated() {
		return mCreated;
	}

	public Boolean isMuted() {
		return mMuteGroup;
	}

	public Boolean isArchived() {
		return mArchived;
	}

	public void setAckMessageServerId(  Long chatMessageServerId) {
		this.mAckMessageServerId = chatMessageServerId;
	}
	
	/**
	 * A value of 0 counts as absent just like null, so a row that loaded the column as 0 reports
	 * no acknowledged message.
	 */
	public boolean hasAckMessageServerId () {
		return (mAckMessageServerId != null && mAckMessageServerId != 0);
	}
	
	public void clearAckMessageServerId () {
		this.mAckMessageServerId = null;
	}

	public void increaseUnread() {
		this.mUnread++;
	}

	public void clearUnread() {
		this.mUnread = 0;
	}

	public void setAction(String action) {
		this.mAction = action;
	}
	
	public void setLastMessageState(String status) {
		this.mLastMessageState = status;
	}

	/**
	 * The message's timestamp becomes the last activity as-is, so both stay in DATE_FORMAT. An
	 * empty display name plus no notification flag is what selects the own-message branch below.
	 * The display name and this chat's type must be non-null, because equals is called on them.
	 */
	public void setLastChatMessage(ChatMessage lastChatMessage) {
		
		this.mLastActivity = lastChatMessage.getTimestamp();
		this.mLastMessageId = lastChatMessage.getId();
		this.mLastMessage = lastChatMessage.getText();
		if (lastChatMessage.isNotification() || !lastChatMessage.getDisplayName().equals("")) {
			// Notifications and messages from other users carry no state in the preview
			this.mLastMessageState = "";
		} else {
			// Own messages show their status
			this.mLastMessageState = lastChatMessage.getStatus();
		}
		// Only the type "Chat" skips the sender prefix. For example, in a group-type chat a
		// message with display name D and text "hi" gives the preview "D: hi". Notifications and
		// own messages are never prefixed.
		if (!this.getChatType().equals("Chat") && !lastChatMessage.getDisplayName().equals("") && !lastChatMessage.isNotification()) {
			this.mLastMessage = lastChatMessage.getDisplayName() + ": " + this.mLastMessage;
		}
	}

	/**
	 * The filter uses the local id mId, so the chat must already have been loaded from or saved to
	 * the provider. It matches the column where ChatUser.getContentValues stores its local group
	 * id. After the first call the cached list is returned unchanged, so membership changes made
	 * later are not seen by this instance.
	 */
	public List<ChatUser> getMembers(Context context) {
		if (mMembers == null) {
			String selection = "userGroupId = ?";
			String[] selectionArgs = { this.mId.toString() };
			ContentResolver cr = context.getContentResolver();
			Cursor c = cr.query(CHAT_USER_CONTRACT.CONTENT_URI,
					CHAT_USER_CONTRACT.PROJECTION, selection, selectionArgs,
					null);
			// The list is created before iterating, so a chat with no member rows caches an empty
			// list instead of querying again on every call.
			mMembers = new ArrayList<ChatUser>();
			try {
				while (c.moveToNext()) {
					ChatUser member = new ChatUser();
					member.loadEntity(c);
					this.mMembers.add(member);
				}
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}
		return mMembers;
	}

	public void setIconUrl(String iconUrl) {
		this.mIconUrl = iconUrl;
	}

	/**
	 * Booleans are stored as 1 or 0, and loadEntity turns them back with a "!= 0" test. Unread and
	 * action go into the row here but are never part of the JSON.
	 */
	public ContentValues getContentValues() {
		ContentValues values = super.getContentValues();
		values.put("title", this.getTitle());
		values.put("groupType", this.getChatType());
		values.put("timestamp", this.getLastActivity());
		values.put("thumbFilePath", this.getIconUrl());
		values.put("lastChat", this.getLastMessage());
		values.put("chatUsers", this.getChatUsers());
		values.put("unread", this.getUnread());
		values.put("action", this.getAction());
		values.put("groupAdminUserId", this.getAdminServerId());
		values.put("lastMessageState",
				this.getLastMessageState());
		values.put("ackChatMessageId",
				this.getAckChatMessageServerId());
		values.put("mediaItemId", this.getIconServerId());
		values.put("created", this.getCreated());
		values.put("isMuted", this.isMuted() ? 1 : 0);
		values.put("isArchived", this.isArchived() ? 1 : 0);
		values.put("lastMessageId", this.getLastMessageId());
		return values;
	}

	@Override
	public void loadEntity(Cursor cursor) {
		super.loadEntity(cursor);
		// Every field is read by a fixed ChatContract index, so the query projection must list
		// columns in exactly that order.
		this.mTitle = cursor.getString(ChatContract.NUM_CHATNAME);
		this.mChatType = cursor.getString(ChatContract.NUM_CHATTYPE);
		this.mLastActivity = cursor.getString(ChatContract.NUM_LASTACTIVITY);
		this.mIconUrl = cursor.getString(ChatContract.NUM_ICONURL);
		this.mLastMessage = cursor.getString(ChatContract.NUM_LASTMESSAGE);
		this.mChatUsers = cursor.getString(ChatContract.NUM_CHATUSERS);
		this.mLastMessageState = cursor.getString(ChatContract.NUM_LASTMESSAGESTATE);
		this.mIconServerId = cursor.getLong(ChatContract.NUM_MEDIAITEMID);
		this.mUnread = cursor.getInt(ChatContract.NUM_UNREAD);
		this.mAction = cursor.getString(ChatContract.NUM_ACTION);
		this.mAdminServerId = cursor.getLong(ChatContract.NUM_ADMINID);
		this.mAckMessageServerId = cursor.getLong(ChatContract.NUM_ACKCHATMESSAGEID);
		this.mCreated = cursor.getString(ChatContract.NUM_CREATED);
		this.mMuteGroup = cursor.getLong(ChatContract.NUM_ISMUTED) !=0;
		this.mArchived = cursor.getLong(ChatContract.NUM_ISARCHIVED) !=0;
		this.mCreated = cursor.getString(ChatContract.NUM_CREATED);
		this.mLastMessageId = cursor.getLong(ChatContract.NUM_LASTMESSAGEID);
	}

	/**
	 * Fields are added only when meaningful, so a chat with no server id (null or 0) is sent
	 * without userGroupId. Any exception is logged and whatever was added before it is still
	 * returned.
	 */
	@Override
	public JSONObject toJSONObject() {
		JSONObject obj = new JSONObject();
		try {
			if (mServerId != null && mServerId != 0) {
				obj.put("userGroupId", mServerId);
			}
			if (!TextUtils.isEmpty(mTitle)) {
				obj.put("title", mTitle);
			}
			if (!TextUtils.isEmpty(mChatType)) {
				obj.put("groupType", mChatType);
			}
		} catch (Exception ex) {
			Log.i(TAG, "Error converting Chat to JSONObject" + ex.toString());
		}
		return obj;
	}

	@Override
	public void loadJson(JSONObject obj) {

		// The keys id, title, groupType and created are read without a null check. If one is
		// missing, the exception is logged and the fields assigned before it stay set, leaving a
		// partly loaded chat.
		try {
			this.mServerId = obj.getLong("id");
			this.mTitle = obj.getString("title");
			this.mIconServerId = (!obj.isNull("iconId")) ? obj
					.getLong("iconId") : null;
			this.mChatType = obj.getString("groupType");
			this.mAdminServerId = (!obj
					.isNull("groupAdminUserId")) ? obj
					.getLong("groupAdminUserId") : null;
			this.mArchived = (!obj.isNull("archived")) ? obj
					.getBoolean("archived") : false;
			this.mCreated = obj.getString("created");
			// The server's ISO 8601 creation time is reformatted into the zone-less DATE_FORMAT
			// used by the local timestamps.
			Calendar calendar = ISO8601.toCalendar(mCreated);
			this.mCreated = new SimpleDateFormat(BaseCmoreEntity.DATE_FORMAT).format(calendar
					.getTime());
			// The creation time becomes the last activity only if none is set yet, so a chat
			// without messages still has an activity time.
			if (this.mLastActivity == null) {
				this.mLastActivity = new SimpleDateFormat(BaseCmoreEntity.DATE_FORMAT)
						.format(calendar.getTime());
			}
			this.mChatUsers = (!obj.isNull("chatUsers")) ? obj
					.getString("chatUsers") : null;

		} catch (Exception ex) {
			Log.i(TAG, "Error parsing JSON chat object: " + ex.toString());
		}
	}
}
