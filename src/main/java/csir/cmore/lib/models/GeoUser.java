/*
 * Holds a user's position, affiliation and client type, and converts it between a Cursor row,
 * ContentValues and the server's JSON. Position is kept twice: as GeoJSON text in mGeometry and as
 * separate latitude, longitude and altitude values. loadJson fills both from the geometry object.
 * toJSONObject prefers the text and, when it is empty, builds a Point from the numbers and caches
 * it. Timestamps are stored in the inherited DATE_FORMAT and converted to and from ISO 8601 at the
 * JSON boundary.
 */
package csir.cmore.lib.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import csir.cmore.lib.providers.GeoUserContract;
import csir.cmore.lib.support.ISO8601;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user with a position, affiliation and client type.
 */
public class GeoUser extends BaseCmoreEntity{

    private final static String TAG = "GeoUser";

    private String mUsername;
    private String mAffiliation;
    private String mTimestamp;
    /**
     * GeoJSON geometry text; toJSONObject may fill it from the coordinate fields.
     */
    private String mGeometry;
    private Float mLatitude;
    private Float mLongitude;
    /**
     * Whole units only; loadJson truncates fractional altitudes.
     */
    private Integer mAltitude;
    private String mClientType;

    public String getUsername(){return mUsername;}
    public String getAffiliation(){return mAffiliation;}
    public String getTimestamp(){return mTimestamp;}
    public String getGeometry(){return mGeometry;}
    public Float getLatitude(){return mLatitude;}
    public Float getLongitude() {return mLongitude;}
    public Integer getAltitude() { return mAltitude; }
    public String getClientType() { return mClientType; }

    @Override
    public void loadEntity(Cursor c){
        super.loadEntity(c);
        mUsername = c.getString(GeoUserContract.NUM_USERNAME);
        mAffiliation = c.getString(GeoUserContract.NUM_AFFILIATION);
        mTimestamp = c.getString(GeoUserContract.NUM_TIMESTAMP);
        mGeometry = c.getString(GeoUserContract.NUM_GEOMETRY);
        // A NULL position column may read as 0, giving the 0,0 pair that toJSONObject treats as no
        // position.
        mLatitude = c.getFloat(GeoUserContract.NUM_LATITUDE);
        mLongitude = c.getFloat(GeoUserContract.NUM_LONGITUDE);
        mAltitude = c.getInt(GeoUserContract.NUM_ALTITUDE);
        mClientType = c.getString(GeoUserContract.NUM_CLIENTTYPE);
    }

    @Override
    public ContentValues getContentValues()
    {
        // Keys must match the geo user table's column names, including the lowercase clienttype.
        ContentValues cv = super.getContentValues();
        cv.put("username", getUsername());
        cv.put("affiliation", getAffiliation());
        cv.put("timestamp", getTimestamp());
        cv.put("geometry", getGeometry());
        cv.put("latitude", getLatitude());
        cv.put("longitude", getLongitude());
        cv.put("altitude", getAltitude());
        cv.put("clienttype", getClientType());
        return cv;
    }

    /**
     * Returns a JSON representation of the geouser instance that is compatible with the server API.
     * @return JSONObject
     */
    @Override
    public JSONObject toJSONObject(){
        JSONObject props=new JSONObject();
        JSONObject geo=new JSONObject();
        JSONArray coo;

        try {
            // A position of exactly 0,0 counts as unknown even when mGeometry is set. On Android,
            // putting null removes the key, so geometry is left out altogether.
            if (mLatitude != null && mLongitude != null && mLatitude == 0 && mLongitude == 0)//if object is 0,0 then set to null
                props.put("geometry", null);
            else if( !TextUtils.isEmpty(mGeometry) )
                props.put("geometry", new JSONObject(mGeometry));
            else if (mLatitude != null && mLongitude != null) {
                // GeoJSON order is longitude, latitude, then optional altitude. For example, lat
                // 10.5, lon 20.25, alt 300 gives [20.25, 10.5, 300].
                coo=new JSONArray();
                coo.put(mLongitude);
                coo.put(mLatitude);
                if (mAltitude != null) {
                    coo.put(mAltitude);
                }
                geo.put("type", "Point");
                geo.put("coordinates", coo);
                // Caching means later calls take the mGeometry branch, even if latitude or
                // longitude change afterwards.
                mGeometry = geo.toString();
                props.put("geometry", geo);
            }

            if(!TextUtils.isEmpty(mClientType))
                props.put("clientType", mClientType);

            if(!TextUtils.isEmpty(mAffiliation))
                props.put("affiliation", mAffiliation);

            if(!TextUtils.isEmpty(mTimestamp)){
                Calendar c = GregorianCalendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
                Date date = sdf.parse(mTimestamp);
                c.setTime(date);
                props.put("dateOccurred", ISO8601.fromCalendar(c));
            }

            if(!TextUtils.isEmpty(mUsername))
                props.put("displayName", mUsername);

            // clientId is sent only when the server id is set and non-zero.
            if(mServerId != null && mServerId != 0)
                props.put("clientId", mServerId);
        }
        catch (Exception ex)
        {
            Log.i(TAG, "Error converting GeoUser to JSONObject" + ex.toString());
        }
        return props;
    }

    /**
     * Load in geouser instance from JSON representation.
     * @param props JSONObject representation of the geouser as defined by server API
     */
    @Override
    public void loadJson(JSONObject props)
    {

        try {
            // clientId is required; a null input or missing id throws into the catch and leaves
            // the other fields unchanged.
            if (props == null)
                mServerId = null;
            else
                mServerId = (props.isNull("clientId")) ? null : props.getLong("clientId");
            if(mServerId == null)
                throw new JSONException("JSON properties missing required 'clientId' field");

			JSONObject geometry = (props.isNull("geometry")) ? null : props.getJSONObject("geometry");
			
            if (geometry != null) {
                //get point coordinates and altitude if present
                JSONArray coo = geometry.getJSONArray("coordinates");
                // Reads coordinates as [longitude, latitude, altitude?]. Altitude 1400.9 becomes
                // 1400, and a two-element array gives a null altitude.
                mLatitude = (float) coo.getDouble(1);
                mLongitude = (float) coo.getDouble(0);
                mAltitude = (coo.length() > 2) ? (int) coo.getDouble(2) : null;

                mGeometry = geometry.toString();
            }
            else
                mGeometry = null;

            mClientType = (props.isNull("clientType")) ? null : props.getString("clientType");

            mAffiliation = (props.isNull("affiliation")) ? null : props.getString("affiliation");

            // The server supplies lastActivity here, while toJSONObject sends dateOccurred. A
            // missing value becomes the current time.
            mTimestamp =  (props.isNull("lastActivity")) ? null : props.getString("lastActivity");
            if(mTimestamp == null || mTimestamp.isEmpty()){
                //set timestamp to now!
                mTimestamp = new SimpleDateFormat(DATE_FORMAT).format(new Date());
            }
            else{
                Calendar c = ISO8601.toCalendar(mTimestamp);
                Date date = c.getTime();
                mTimestamp = new SimpleDateFormat(DATE_FORMAT).format(date);
            }

            // displayName maps to mUsername, the same pairing toJSONObject uses in the other
            // direction.
            mUsername = (props.isNull("displayName")) ? null : props.getString("displayName");

        }
        catch (Exception ex)
        {
            Log.i(TAG, "Error parsing geoJSON feature: " + ex.toString());
        }
    }


}
