/*
 * Lets the user capture a GPS position while the screen is visible, shows its latitude, longitude,
 * altitude and accuracy, and returns it as a maps query URL under ARG_LOCATION. GPS updates are
 * registered in onCreate and onResume and removed in onPause and on save. The cached mLocation and
 * the displayed mLatitude/mLongitude are shared by getLocation, setLatLong, onLocationChanged and
 * the save handler, so the saved URL always reflects the last coordinates drawn. The home button
 * ends the screen with RESULT_CANCELED instead.
 */
package csir.cmore.csaw;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import csir.cmore.lib.support.LocationHelper;

import java.util.List;

public class LocationActivity extends Activity implements LocationListener {

    /**
     * Starts at 0,0, so saving before any known or reported fix sends 0,0.
     */
    private float mLatitude = 0;
    private float mLongitude = 0;

    /**
     * Best fix so far; replaced only when LocationHelper.isBetterLocation prefers a new one.
     */
    private Location mLocation = null;
    private LocationManager mLocationManager = null;
    
    public static final String ARG_LOCATION = "location";
    
    private static final String LOCATION_SET = "Location set by GPS";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location);

        startLocListen();
        
        ImageButton save = (ImageButton) findViewById(R.id.save_location);
        save.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Updates are removed before finishing so the listener does not outlive the
                // result.
                stopLocListen();
                Intent data = new Intent();
                // Float concatenation puts the coordinates into the query, e.g. 12.5 and -3.25
                // give "q=12.5,-3.25(comment location)".
                data.putExtra(ARG_LOCATION, "http://maps.google.com/maps?q=" + mLatitude + "," + mLongitude + "(comment location)&iwloc=A&hl=es");
                setResult(RESULT_OK, data);
                finish();
            }
        });
        // The zero fields are only a fallback; a last known fix from getLocation overrides them.
        setLatLong(new float[]{ mLatitude, mLongitude });
    }

    @Override
    public void onPause() {
        // Stopping here keeps GPS off while hidden; onResume registers again.
        stopLocListen();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        startLocListen();
    }

    private void startLocListen() {
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // GPS only, with a minimum of 2000 ms and 5 m between updates.
        mLocationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER, 2000, 5, this);
    }

    private void stopLocListen() {
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(this);
        }
    }

    private Location getLocation() {
        if (mLocation == null) {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            List<String> providers = locationManager.getProviders(true);

            Location location = null;
            // Walks the enabled providers from last to first, keeping whichever last known fix
            // isBetterLocation prefers over the best so far, starting from null.
            for (int i = providers.size() - 1; i >= 0; i--) {
                if (LocationHelper.isBetterLocation(locationManager
                        .getLastKnownLocation(providers.get(i)), location))
                    location = locationManager
                            .getLastKnownLocation(providers.get(i));
            }
            // A null result is not cached, so the next call queries the providers again.
            mLocation = location;
        }
        return mLocation;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Reports the menu as shown without adding any items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            setResult(RESULT_CANCELED, null);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    
    /**
     * The passed coordinates are shown only when getLocation returns null; otherwise the cached
     * fix supplies all four values, replacing the defaults of 100 m accuracy and 0 m altitude.
     */
    private void setLatLong(float[] latLong) {
        Float lat = latLong[0];
        Float lng = latLong[1];
        Integer accuracy = 100;
        Long altitude = 0L;

        Location location = getLocation();
        if (location != null) {
            lat = (float) location.getLatitude();
            lng = (float) location.getLongitude();
            // Rounded to whole metres, e.g. accuracy 12.6 shows as 13m.
            accuracy = Math.round(location.getAccuracy());
            altitude = Math.round(location.getAltitude());
        }

        ((TextView) findViewById(R.id.latId))
                .setText("Lat: " + String.format("%.6f", lat));
        ((TextView) findViewById(R.id.longId))
                .setText("Long: " + String.format("%.6f", lng));
        ((TextView) findViewById(R.id.altitudeId)).setText("Altitude: "
                + altitude.toString() + "m");
        ((TextView) findViewById(R.id.accuracyId)).setText("Accuracy: "
                + accuracy.toString() + "m");

        // Kept so the save button sends exactly what is displayed.
        mLatitude = lat;
        mLongitude = lng;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Null updates and fixes no better than the current one are ignored, so the display never
        // falls back to a worse fix.
        if (location != null && LocationHelper.isBetterLocation(location, mLocation)) {
            mLocation = location;
            float[] gps = new float[] { (float) location.getLatitude(),
                    (float) location.getLongitude() };
            // Because mLocation was just set, getLocation inside setLatLong returns this same fix,
            // so its altitude and accuracy are shown as well.
            setLatLong(gps);
            ((TextView) findViewById(R.id.status)).setText(LOCATION_SET);
        }
    }

    /**
     * Provider status changes are ignored; only onLocationChanged alters the display.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
