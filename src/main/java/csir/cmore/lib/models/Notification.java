/*
 * Holds a text notification with a timestamp and converts it among a database row, ContentValues
 * and JSON. The timestamp is kept as DATE_FORMAT text. The constructors and loadJson fill it with
 * the current time when none is given, and toJSONObject re-renders it as ISO 8601 under
 * dateOccurred. JSON errors are logged and swallowed.
 */
package csir.cmore.lib.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import csir.cmore.lib.providers.NotificationContract;
import csir.cmore.lib.support.ISO8601;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONObject;

public class Notification extends BaseCmoreEntity {

	private final static String TAG = "Notification";
	private String mDescription;
	private String mTimestamp;
	
	
	/* Getters */
	
	public String getDescription(){
		return mDescription;
	}
	
	public String getTimestamp(){
		return mTimestamp;
	}
	
	/* Constructors */
	
	public Notification(String description){
		// Stamps the current time in DATE_FORMAT and delegates, so the chain ends in the
		// three-argument constructor with a null local id.
		this(description, new SimpleDateFormat(DATE_FORMAT).format(new Date()));
	}
	
	public Notification(String description, String timestamp){
		this(null, description, timestamp);
	}

	public Notification(Long id, String description, String timestamp){
		super();
		mId = id;
		mDescription = description;
		
		// A null timestamp falls back to now, so a constructed notification always has one; an
		// empty string, though, is kept as given.
		if(timestamp == null)
			mTimestamp = new SimpleDateFormat(DATE_FORMAT).format(new Date());
		else
			mTimestamp = timestamp;
	}
	
	/* Overrides */
	@Override
	public void loadEntity(Cursor c) {
		super.loadEntity(c);
		mDescription = c.getString(NotificationContract.NUM_DESCRIPTION);
		mTimestamp = c.getString(NotificationContract.NUM_TIMESTAMP);
	}

	@Override
	public ContentValues getContentValues() {
		ContentValues values = super.getContentValues();
		values.put("description", getDescription());
		values.put("timestamp", getTimestamp());
		return values;
	}

	@Override
	public JSONObject toJSONObject() {
		JSONObject json = new JSONObject();
		try{
			
			if(!TextUtils.isEmpty(mDescription))
				json.put("description", mDescription);
			
			// If the stored text does not match DATE_FORMAT, parse throws and the catch logs it,
			// and the returned object holds only the description.
			if (!TextUtils.isEmpty(mTimestamp)) {
				Calendar calendar = GregorianCalendar.getInstance();
				SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
				java.util.Date date;
				date = sdf.parse(mTimestamp);
				calendar.setTime(date);
				json.put("dateOccurred", ISO8601.fromCalendar(calendar));
			}
		}catch(Exception ex){
			Log.i(TAG,"Error converting to JSONObject" + ex.toString());
		}
		return json;
	}

	@Override
	public void loadJson(JSONObject json) {
		try {
			// Neither id is read from JSON, so a loaded notification keeps whatever mId and
			// mServerId it already had.
			mDescription =  (json.isNull("description")) ? null : json.getString("description");
			mTimestamp =  (json.isNull("timestamp")) ? null : json.getString("timestamp");
			// Missing or empty timestamps become the current time; otherwise the ISO 8601 value is
			// rewritten into DATE_FORMAT.
			if (mTimestamp!= null && !mTimestamp.isEmpty()) {
				Calendar calendar = ISO8601.toCalendar(mTimestamp);
				Date date = calendar.getTime();
				SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
				mTimestamp = sdf.format(date);
			} else {
				SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
				mTimestamp = sdf.format(new Date());
			}
			
		} catch (Exception ex) {
			Log.e(TAG, "Error"  + ex.getStackTrace().toString());
		}

	}

}
