/*
 * Holds one point of interest and converts it between cursor rows, ContentValues and server JSON.
 * loadJson reduces a GeoJSON geometry to a single latitude and longitude: a Point's own
 * coordinates, or the mean of a LineString's vertices or of a Polygon's first ring. The full shape
 * is still kept as a string in mGeometry. toJSONObject sends that string back, or builds a Point
 * from the flat coordinates when none is stored. Errors in loadJson are logged, not thrown.
 */
package csir.cmore.lib.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import csir.cmore.lib.providers.InterestContract;
import csir.cmore.lib.support.ISO8601;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model that represents an Interest. This is the bridge between the network,
 * local database and content provider.
 */
public class Interest extends BaseCmoreEntity {
    private static final String TAG = "Interest";


    private String mDescription;
    /**
     * Never read from JSON, because loadJson always sets it to null; only a database row supplies
     * a color.
     */
    private String mColor;
    private String mTimestamp;
    private String mGeometry;
    private Float mLatitude;
    private Float mLongitude;
    private Integer mAltitude;
    private Float mAccuracy;


    public String getDescription() {
        return mDescription;
    }
    public String getColor() {
        return mColor;
    }
    public String getTimestamp() {
        return mTimestamp;
    }
    public String getGeometry() {
        return mGeometry;
    }
    public Float getLatitude() {
        return mLatitude;
    }
    public Float getLongitude() {
        return mLongitude;
    }
    public Integer getAltitude() {
        return mAltitude;
    }
    public Float getAccuracy() {
        return mAccuracy;
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues values = super.getContentValues();

        values.put("description", getDescription());
        values.put("color", getColor());
        values.put("timestamp", getTimestamp());
        values.put("geometry", getGeometry());
        values.put("latitude", getLatitude());
        values.put("longitude", getLongitude());
        values.put("altitude", getAltitude());
        values.put("accuracy", getAccuracy());

        return values;
    }

    @Override
    public void loadEntity(Cursor c) {
        super.loadEntity(c);

        mDescription = c.getString(InterestContract.NUM_DESCRIPTION);
        mColor = c.getString(InterestContract.NUM_COLOR);
        mTimestamp = c.getString(InterestContract.NUM_TIMESTAMP);
        mGeometry = c.getString(InterestContract.NUM_GEOMETRY);
        // Only latitude and longitude keep NULL as null; altitude and accuracy are boxed from
        // primitives and are never null after loading.
        mLatitude = !c.isNull(InterestContract.NUM_LATITUDE) ? c.getFloat(InterestContract.NUM_LATITUDE) : null;
        mLongitude = !c.isNull(InterestContract.NUM_LONGITUDE) ? c.getFloat(InterestContract.NUM_LONGITUDE) : null;
        mAltitude = c.getInt(InterestContract.NUM_ALTITUDE);
        mAccuracy = c.getFloat(InterestContract.NUM_ACCURACY);
    }

    /**
     * Besides the server id, this also sends the local id as clientId. Fields are added only when
     * set and non-zero. Any exception is logged, and the partly built object is returned.
     */
    @Override
    public JSONObject toJSONObject() {

        JSONObject json = new JSONObject();
        try {

            if(mId!=null)
                json.put("clientId", mId);

            if(mServerId != null && mServerId != 0)
                json.put("messageId", mServerId);


            if(!TextUtils.isEmpty(mDescription))
                json.put("description", mDescription);

            if(!TextUtils.isEmpty(mColor))
                json.put("color", mColor);


            if(!TextUtils.isEmpty(mTimestamp))
            {
                Calendar cal = GregorianCalendar.getInstance();
                java.util.Date d = new SimpleDateFormat(DATE_FORMAT).parse(mTimestamp);
                cal.setTime(d);
                json.put("dateOccurred", ISO8601.fromCalendar(cal));
            }

            // Both coordinates exactly 0 count as no position; put with null removes the geometry
            // key.
            if(mLatitude!=null && mLongitude!=null && mLatitude==0 && mLongitude==0)
            {
                json.put("geometry", null);
            }
            else
            {
                if(!TextUtils.isEmpty(mGeometry))
                    json.put("geometry", new JSONObject(mGeometry));
                else
                {
                    // A Point is built only when each coordinate is non-zero, so a position with
                    // latitude 0 or longitude 0 gets no generated geometry. For example, lat -26,
                    // lon 29 and altitude 0 give coordinates [29,-26,0].
                    if(mLatitude!=null && mLongitude!=null && mLatitude != 0 && mLongitude != 0)
                    {
                        JSONArray coo = new JSONArray();
                        coo.put(mLongitude);
                        coo.put(mLatitude);

                        if(mAltitude!=null)
                            coo.put(mAltitude);

                        JSONObject geo = new JSONObject();
                        geo.put("type", "Point");
                        geo.put("coordinates", coo);
                        mGeometry = geo.toString();
                        json.put("geometry", geo);
                    }
                }
            }

            if(mLatitude !=null && mLatitude!=0)
                json.put("latitude", mLatitude);

            if(mLongitude!=null && mLongitude!=0)
                json.put("longitude", mLongitude);

            if(mAltitude!=null && mAltitude!=0)
                json.put("altitude", mAltitude);

            if(mAccuracy!=null && mAccuracy!=0)
                json.put("accuracy", mAccuracy);

            if(!TextUtils.isEmpty(mSyncStatus))
                json.put("syncStatus", mSyncStatus);

            json.put("uploadType","Mobile");

        } catch (Exception err) {
            Log.i(TAG, "Error converting Incident to JSONObject" + err.toString());
        }

        return json;
    }
    /**
     * Never throws. A missing messageId, a bad timestamp or a malformed geometry is caught and
     * logged. Fields assigned before the failure keep their new values, and later ones keep their
     * old values. The time is read from the timestamp key and converted from ISO 8601 to
     * DATE_FORMAT, with the current time used when the key is absent.
     */
    @Override
    public void loadJson(JSONObject json) {

        try {

            mServerId = !json.isNull("messageId") ? json.getLong("messageId") : null;
            if (mServerId == null)
                throw new JSONException("JSON contact missing required 'messageId' field");

            mDescription = (!json.isNull("description")) ? json.getString("description") : null;

            mTimestamp = (!json.isNull("timestamp")) ? json.getString("timestamp") : null;

            if(mTimestamp!=null && !mTimestamp.isEmpty())
            {

                Calendar cal = ISO8601.toCalendar(mTimestamp);
                java.util.Date d = cal.getTime();

                mTimestamp = new SimpleDateFormat(DATE_FORMAT).format(d);
            }
            else
                mTimestamp = new SimpleDateFormat(DATE_FORMAT).format(new java.util.Date());

            mAccuracy = (!json.isNull("accuracy")) ? (float) json.getDouble("accuracy") : null;


            mColor =  null;

            JSONObject geo = !json.isNull("geometry") ? json.getJSONObject("geometry") : null;

            // When geometry is absent, mGeometry, latitude, longitude and altitude all stay
            // unchanged.
            if(geo!=null) {

                mGeometry = geo.toString();
                String type = geo.getString("type");
                JSONArray coo = geo.getJSONArray("coordinates");

                // Altitude is cleared for every shape and set again only from a Point's third
                // coordinate; any other shape type, or empty coordinates, leaves latitude and
                // longitude as they were.
                mAltitude = null;

                if(type.equals("Point"))
                {
                    mLatitude = (float)coo.getDouble(1);
                    mLongitude = (float)coo.getDouble(0);
                    mAltitude = (coo.length() > 2) ? (int) coo.getDouble(2) : null;
                }
                else
                {

                    // Use the average of the line's points as its position
                    if(type.equals("LineString") && coo.length() > 0)
                    {
                        // For example, [[28,-25],[30,-27]] sums to latitude -52 and longitude 58
                        // over 2 points, which gives lat -26 and lon 29. The cast applies to the
                        // sum, and the division by count is then done in float.
                        double tLat = 0;
                        double tLong = 0;
                        int count = 0;
                        for(int i = 0; i < coo.length(); i++)
                        {
                            JSONArray point = coo.getJSONArray(i);
                            tLat += point.getDouble(1);
                            tLong += point.getDouble(0);
                            count++;
                        }

                        mLatitude =(float) tLat / count;
                        mLongitude =(float) tLong / count;
                    }

                    // Use the average of the outer ring's points as its position
                    if(type.equals("Polygon") && coo.length() > 0)
                    {
                        // Only the first ring is averaged. A ring that ends by repeating its first
                        // point contributes that point twice to the mean.
                        JSONArray pol = coo.getJSONArray(0);

                        if(pol.length() > 0)
                        {
                            double tLat = 0;
                            double tLong = 0;
                            int count = 0;
                            for(int i = 0; i < pol.length(); i++)
                            {
                                JSONArray point = pol.getJSONArray(i);
                                tLat += point.getDouble(1);
                                tLong += point.getDouble(0);
                                count++;
                            }

                            mLatitude =(float) tLat / count;
                            mLongitude =(float) tLong / count;


                        }
                    }

                }
            }

        } catch (Exception err) {
            Log.e(TAG, "Error parsing Interest JSON. " + err.toString());
        }


    }
}
