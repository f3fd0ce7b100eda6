package csir.cmore.lib.models;

import android.content.ContentValues;
import android.database.Cursor;

import csir.cmore.lib.providers.BaseContract;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseCmoreEntity {

	protected Long mId = null;
	protected Long mServerId = null;
	protected String mSyncStatus = null;

	/**
	 * Local timestamp pattern with no zone or milliseconds. Chat and ChatMessage store timestamps
	 * in this form and convert to and from ISO 8601 only at the JSON boundary.
	 */
	public static String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

	public BaseCmoreEntity() {

	}

	/**
	 * Loads the local id, server id and sync status from the first three
	 * cursor columns. Subclasses override this to load their own columns.
	 * 
	 * @param cursor
	 */
	public void loadEntity(Cursor cursor) {
		mId = cursor.getLong(BaseContract.NUM_ID);
		mServerId = cursor.getLong(BaseContract.NUM_SERVERID);
		mSyncStatus = cursor.getString(BaseContract.NUM_SYNCSTATUS);
	}

	public abstract void loadJson(JSONObject jsonObject) throws JSONException;

	/**
	 * Subclasses should add to the this method to provide all required basic
	 * properties
	 */
	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		// The local id is not put here, so only subclass columns and the server id are written.
		values.put("serverId", getServerId());
		return values;
	}

	public abstract JSONObject toJSONObject();

	public Long getId() {
		return mId;
	}

	public void setId(Long id) {
		this.mId = id;
	}

	public Long getServerId() {
		return mServerId;
	}

	public String getSyncStatus() {
		return mSyncStatus;
	}

}
