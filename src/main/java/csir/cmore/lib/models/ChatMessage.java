/*
 * A single chat message held as a local row, server JSON, or an outgoing JSON body. The
 * constructors set working defaults: status "Created", an empty display name, not a notification,
 * and the current time in DATE_FORMAT. The four-argument form also marks the message as "sent".
 * Timestamps are kept locally in DATE_FORMAT and converted to and from ISO 8601 only at the JSON
 * boundary. Chat.setLastChatMessage reads the display name, notification flag, status and text to
 * build its preview. updateType later classifies the message against the current user's server id.
 */
package csir.cmore.lib.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import csir.cmore.lib.providers.ChatMessageContract;
import csir.cmore.lib.support.ISO8601;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONObject;

public class ChatMessage extends BaseCmoreEntity {

	private static final String TAG = ChatMessage.class.getSimpleName();

	private Long mRootId;
	/**
	 * Sent as userGroupId in JSON and stored under the same column name, so it ties the message to
	 * its chat on the server.
	 */
	private Long mRootServerId;
	private Long mUserServerId;
	private String mDisplayName;
	private String mText;
	private String mTimestamp;
	private Boolean mNotification;
	private String mStatus;
	private String mType;

	public ChatMessage() {
		super();
		this.mStatus = "Created";
		// The empty display name is what Chat.setLastChatMessage treats as a message written by
		// the device's own user.
		this.mDisplayName = "";
		this.mNotification = false;
		this.mTimestamp = new SimpleDateFormat(BaseCmoreEntity.DATE_FORMAT)
				.format(new Date());
	}
	public ChatMessage(String text, Long rootServerId) {
		this();
		this.mText = text;
		this.mRootServerId = rootServerId;
		this.mStatus = "Created";
	}
	public ChatMessage(String text, Long rootServerId, Long rootId, Long userServerId) {
		this(text,rootServerId);
		this.mRootId = rootId;
		this.mUserServerId = userServerId;
		this.mType = "sent";
	}

	public Long getRootId() {
		return mRootId;
	}

	public Long getRootServerId() {
		return mRootServerId;
	}

	public Long getUserServerId() {
		return mUserServerId;
	}

	public String getText() {
		return mText;
	}

	public String getDisplayName() {
		return mDisplayName;
	}

	public Boolean isNotification() {
		return mNotification;
	}

	public String getTimestamp() {
		return mTimestamp;
	}

	public String getStatus() {
		return mStatus;
	}

	public String getType() {
		return mType;
	}

	public void setRootId(Long rootId) {
		this.mRootId = rootId;
	}

	public void setRootServerId(Long rootServerId) {
		this.mRootServerId = rootServerId;
	}

	public void setDisplayName(String display) {
		this.mDisplayName = display;
	}

	public void setStatus(String status) {
		this.mStatus = status;
	}

	/**
	 * Notification wins over ownership. Otherwise mUserServerId must be non-null. For example,
	 * with a sender id of 5, passing 5 gives "sent" and passing 7 gives "received".
	 */
	public void updateType(Long userServerId) {
		if (this.mNotification) {
			this.mType = "notification";
		} else if (this.mUserServerId.equals(userServerId)) {
			this.mType = "sent";
		} else {
			this.mType = "received";
		}
	}

	@Override
	public void loadEntity(Cursor cursor) {
		super.loadEntity(cursor);
		this.mRootId = cursor.getLong(ChatMessageContract.NUM_ROOTID);
		this.mRootServerId = cursor.getLong(ChatMessageContract.NUM_SERVERROOTID);
		this.mUserServerId = cursor.getLong(ChatMessageContract.NUM_USERSERVERID);
		this.mDisplayName = cursor.getString(ChatMessageContract.NUM_DISPLAY_NAME);
		this.mText = cursor.getString(ChatMessageContract.NUM_TEXT);
		this.mTimestamp = cursor.getString(ChatMessageContract.NUM_TIMESTAMP);
		// The flag is stored as an integer, so any positive value means notification.
		this.mNotification = cursor.getInt(ChatMessageContract.NUM_NOTIFICATION) > 0;
		this.mStatus = cursor.getString(ChatMessageContract.NUM_STATUS);
		this.mType = cursor.getString(ChatMessageContract.NUM_TYPE);
	}

	public ContentValues getContentValues() {
		ContentValues values = super.getContentValues();
		values.put("Id", this.getRootId());
		values.put("userGroupId", this.getRootServerId());
		values.put("userId", this.getUserServerId());
		values.put("displayName", this.getDisplayName());
		values.put("text", this.getText());
		values.put("timestamp", this.getTimestamp());
		values.put("notification", this.isNotification());
		values.put("status", this.getStatus());
		values.put("type", this.getType());

		return values;
	}

	/**
	 * Only a positive chat server id and non-empty text and timestamp are included. A timestamp
	 * that fails to parse is logged, and the object built so far is returned without a timestamp.
	 */
	@Override
	public JSONObject toJSONObject() {
		JSONObject obj = new JSONObject();
		try {
			if (mRootServerId != null && mRootServerId > 0) {
				// link to group
				obj.put("userGroupId", mRootServerId);
			}
			if (!TextUtils.isEmpty(mText)) {
				obj.put("text", mText);
			}
			if (!TextUtils.isEmpty(mTimestamp)) {
				Calendar calendar = GregorianCalendar.getInstance();
				// DATE_FORMAT carries no zone, so the parse uses the device's default time zone
				// before the ISO 8601 conversion.
				Date date = new SimpleDateFormat(DATE_FORMAT).parse(mTimestamp);
				calendar.setTime(date);
				obj.put("timestamp",
						ISO8601.fromCalendar(calendar));
			}
			if (mNotification != null) {
				obj.put("notification", mNotification);
			}
		} catch (Exception ex) {
			Log.i(TAG, "Error converting message to JSONObject"
					+ ex.toString());
		}

		return obj;
	}

	/**
	 * Only id is required; a missing id throws, the stack trace is printed, and nothing else is
	 * loaded. Absent status or notification keep the constructor defaults. A missing or empty
	 * timestamp is replaced by the current time, so every loaded message has one.
	 */
	@Override
	public void loadJson(JSONObject obj) {

		try {
			this.mServerId = obj.getLong("id");
			this.mRootServerId = (!obj.isNull("userGroupId")) ? obj
					.getLong("userGroupId") : null;
			this.mUserServerId = (!obj.isNull("userId")) ? obj
					.getLong("userId") : null;
			this.mText = (!obj.isNull("text")) ? obj
					.getString("text") : null;
			this.mType = (!obj.isNull("type")) ? obj
					.getString("type") : null;
			this.mTimestamp = (!obj.isNull("timestamp")) ? obj
					.getString("timestamp") : null;
			if (mTimestamp != null && !mTimestamp.isEmpty()) {
				Calendar calendar = ISO8601.toCalendar(mTimestamp);
				Date date = calendar.getTime();
				this.mTimestamp = new SimpleDateFormat(DATE_FORMAT)
						.format(date);
			} else {
				this.mTimestamp = new SimpleDateFormat(DATE_FORMAT)
						.format(new Date());
			}
			if (!obj.isNull("status")) {
				this.mStatus = obj.getString("status");
			}
			if (!obj.isNull("notification")) {
				this.mNotification = obj
						.getBoolean("notification");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
