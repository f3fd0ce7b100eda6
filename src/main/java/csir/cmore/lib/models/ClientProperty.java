/*
 * Holds one named value for a client and converts it to and from the server's JSON form.
 * toJSONObject writes only the fields that are set, and turns the stored timestamp into an ISO
 * 8601 "created" value. loadJson requires an id, reads name, value and timestamp, and reformats
 * the timestamp into a local pattern. Both methods log and swallow any exception, so callers get a
 * partly filled result instead of an error.
 */
package csir.cmore.lib.models;

import android.text.TextUtils;
import android.util.Log;

import csir.cmore.lib.support.ISO8601;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A named property value belonging to a client.
 */
public class ClientProperty {

    private static final String TAG = "ClientProperty";


    /**
     * Stored as "yyyy-MM-dd'T'HH:mm:ss" text with no zone; loadJson writes this pattern and
     * toJSONObject parses it back with the same one.
     */
    private String mTimestamp;
    private Long mServerId;
    private Long mClientId;
    private String mName;
    private String mValue;
    private Boolean mLatest;


    public ClientProperty(Long clientId, String name, String value){
        mClientId = clientId;
        mName = name;
        mValue = value;
    }


    public Long getServerId() { return mServerId; }
    public Long getClientId() { return mClientId; }
    public String getName() {
        return mName;
    }
    public String getValue() {
        return mValue;
    }
    public String getTimestamp(){ return mTimestamp;}
    public Boolean getLatest(){return mLatest;}

    /**
     * Returns a JSON representation of the property that is compatible with the server API.
     * @return JSONObject
     */
    public JSONObject toJSONObject(){
        JSONObject json=new JSONObject();
        try {
            if (mClientId!=null)
                json.put("clientId", mClientId);
            // A server id of 0 is treated like a missing one and left out.
            if (mServerId != null && mServerId != 0)
                json.put("id", mServerId);
            if (!TextUtils.isEmpty(mName))
                json.put("name", mName);
            if (!TextUtils.isEmpty(mValue))
                json.put("value", mValue);

            if (!TextUtils.isEmpty(mTimestamp)) {
                Calendar c = GregorianCalendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                Date date = sdf.parse(mTimestamp);
                c.setTime(date);
                json.put("created", ISO8601.fromCalendar(c));
            }
        } catch (Exception ex) {
            Log.i(TAG, "Error converting Incident to JSONObject" + ex.toString());
        }
        return json;
    }


    /**
     * Load in ClientProperty instance using JSON representation. For use when communicating with server
     * @param input JSONObject representation of the property, as defined by server API
     */
    public void loadJson(JSONObject input){

        try {

            // When id is missing, the exception thrown below is caught at the end, so name, value
            // and timestamp keep their earlier values.
            mServerId = (input.isNull("id")) ? null : input.getLong("id");
            if (mServerId == null)
                throw new JSONException("JSON object missing required 'id' field");
            mName = (input.isNull("name")) ? null : input.getString("name");
            mValue = (input.isNull("value")) ? null : input.getString("value");

            mTimestamp = (input.isNull("timestamp")) ? null : input.getString("timestamp");
            // A missing or empty timestamp becomes the current local time.
            if(mTimestamp == null || mTimestamp.isEmpty()){
                //set timestamp to now!
                mTimestamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
            }
            else{
                // The ISO string goes through Calendar and Date and is formatted in the default
                // zone, so any offset it carried is dropped from the stored text.
                Calendar c = ISO8601.toCalendar(mTimestamp);
                Date date = c.getTime();
                mTimestamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(date);
            }

        } catch (Exception ex)
        {
            Log.e(TAG, "Error parsing Interest JSON. " + ex.toString());
        }
        return;
    }

}
