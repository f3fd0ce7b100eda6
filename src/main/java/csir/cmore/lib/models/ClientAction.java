/*
 * Immutable record of one client action on a target, carried to and from JSON. toJSONObject writes
 * only the fields that hold a value, and valueOf reads them back, requiring only clientId. Both
 * methods log and swallow errors instead of throwing, so callers get a partly filled object or
 * null rather than an exception.
 */
package csir.cmore.lib.models;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientAction {

	private static final String TAG = ClientAction.class.getSimpleName();

	/**
	 * Boxed types let each field be null, meaning absent; both JSON methods rely on that to decide
	 * what to write or read.
	 */
	private final Long mClientId;
	private final String mClientActionType;
	private final Long mTargetId;
	private final String mTargetType;
	private final String mTargetSubType;
	private final Boolean mAcknowledge;
	private final String mDescription;
	private final String mRemarks;
	private final String mCreated;
	private final String mStarted;
	private final String mEnded;

	public Long getClientId() {
		return mClientId;
	}

	public String getClientActionType() {
		return mClientActionType;
	}

	public Long getTargetId() {
		return mTargetId;
	}

	public String getTargetType() {
		return mTargetType;
	}

	public String getTargetSubType() {
		return mTargetSubType;
	}

	public Boolean getAcknowledge() {
		return mAcknowledge;
	}

	public String getDescription() {
		return mDescription;
	}

	public String getRemarks() {
		return mRemarks;
	}

	public String getCreated() {
		return mCreated;
	}

	public String getStarted() {
		return mStarted;
	}

	public String getEnded() {
		return mEnded;
	}

	public ClientAction(Long clientId, String clientActionType, Long targetId,
			String targetType, String targetSubType, Boolean acknowledge,
			String description, String remarks, String created, String started,
			String ended) {
		mClientId = clientId;
		mClientActionType = clientActionType;
		mTargetId = targetId;
		mTargetType = targetType;
		mTargetSubType = targetSubType;
		mAcknowledge = acknowledge;
		mDescription = description;
		mRemarks = remarks;
		mCreated = created;
		mStarted = started;
		mEnded = ended;
	}

	public JSONObject toJSONObject() {
		JSONObject object = new JSONObject();
		try {
			// Null and zero ids both count as unset and are left out, so an action with clientId 0
			// serialises without that key and valueOf would then reject it and return null.
			if (mClientId != null && mClientId != 0) {
				object.put("clientId", mClientId );
			}
			// TextUtils.isEmpty treats null and "" alike, so empty strings are dropped and come
			// back from valueOf as null, not "".
			if (!TextUtils.isEmpty(mClientActionType)) {
				object.put("clientActionType",
						mClientActionType);
			}
			if (mTargetId != null && mTargetId != 0) {
				object.put("targetId",
						mTargetId);
			}
			if (!TextUtils.isEmpty(mTargetType)) {
				object.put("targetType",
						mTargetType);
			}
			if (!TextUtils.isEmpty(mTargetSubType)) {
				object.put("targetSubType",
						mTargetSubType);
			}
			// Unlike the ids and strings, the flag is written whenever it is non-null, so false
			// survives a round trip.
			if (mAcknowledge != null) {
				object.put("acknowledge",
						mAcknowledge);
			}
			if (!TextUtils.isEmpty(mDescription)) {
				object.put("description",
						mDescription);
			}
			if (!TextUtils.isEmpty(mRemarks)) {
				object.put("remarks", mRemarks);
			}
			if (!TextUtils.isEmpty(mCreated)) {
				object.put("created", mCreated);
			}
			if (!TextUtils.isEmpty(mStarted)) {
				object.put("started", mStarted);
			}
			if (!TextUtils.isEmpty(mEnded)) {
				object.put("ended", mEnded);
			}
		} catch (Exception ex) {
			// Whatever was put before the failure is kept, because the object built so far is
			// still returned below.
			Log.i(TAG, "Error converting ClientAction to JSONObject"
					+ ex.toString());
		}
		return object;
	}

	public static ClientAction valueOf(JSONObject featureObject) {
		ClientAction item = null;
		try {

			// isNull is true both for a missing key and for an explicit JSON null, so either case
			// yields a null field here.
			Long clientId = !featureObject
					.isNull("clientId") ? featureObject
					.getLong("clientId") : null;
			// clientId is the only required field; throwing jumps to the catch below, so valueOf
			// returns null for such input.
			if (clientId == null) {
				throw new JSONException(
						"JSON missing required 'clientId' field");
			}
			String clientActionType = !featureObject
					.isNull("clientActionType") ? featureObject
					.getString("clientActionType") : null;
			Long targetId = !featureObject
					.isNull("targetId") ? featureObject
					.getLong("targetId") : null;
			String targetType = !featureObject
					.isNull("targetType") ? featureObject
					.getString("targetType")
					: null;
			String targetSubType = !featureObject
					.isNull("targetSubType") ? featureObject
					.getString("targetSubType")
					: null;
			// A value that cannot be read as a boolean throws, and the whole parse then returns
			// null, not just a null flag.
			Boolean acknowledge = !featureObject
					.isNull("acknowledge") ? featureObject
					.getBoolean("acknowledge")
					: null;
			String description = !featureObject
					.isNull("description") ? featureObject
					.getString("description") : null;
			String remarks = !featureObject
					.isNull("remarks") ? featureObject
					.getString("remarks") : null;
			String created = !featureObject
					.isNull("created") ? featureObject
					.getString("created") : null;
			String started = !featureObject
					.isNull("started") ? featureObject
					.getString("started") : null;
			String ended = !featureObject
					.isNull("ended") ? featureObject
					.getString("ended") : null;

			item = new ClientAction(clientId, clientActionType, targetId,
					targetType, targetSubType, acknowledge, description,
					remarks, created, started, ended);

		} catch (Exception ex) {
			// Every failure, including a missing clientId, ends here with item still null, so
			// callers must check the result for null.
			Log.i(TAG, "Error parsing geoJSON feature: " + ex.toString());
		}
		return item;
	}
}
