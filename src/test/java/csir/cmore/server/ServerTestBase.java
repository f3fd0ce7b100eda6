package csir.cmore.server;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;

import csir.cmore.lib.AccountHelper;
import csir.cmore.lib.process.UserProcessor;
import csir.cmore.lib.providers.BaseContract;
import csir.cmore.lib.providers.IncidentContract;
import csir.cmore.sync.SyncHost;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the server, adds the sync account that points at it and syncs the users, as the sync app does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {

    protected static final String INCIDENTS = new IncidentContract().AUTHORITY;
    /** The token of user 2, "pieter", who reports on the server from another phone. */
    protected static final String PIETER = "4b7d0e1f92a64c38";

    protected CmoreServer mServer;
    protected Application mContext;
    protected SyncHost mHost;
    protected String mBase;

    @Before
    public void startServer() throws Exception {
        mServer = new CmoreServer();
        mBase = mServer.start();
        mContext = RuntimeEnvironment.getApplication();
        mHost = SyncHost.install(mBase);
        new UserProcessor(mContext).syncUpdates();
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    /** Lets the background work and the main looper run until the condition holds (5 s at most); says if it does. */
    protected static boolean until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        }
        return done.getAsBoolean();
    }

    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        assertTrue(until(done));
    }

    /** The phone's GPS reports a fix here, now. */
    protected void gpsFix(double latitude, double longitude, float accuracy) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(accuracy);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** How many incident syncs the app has asked the sync app for. */
    protected int syncRequests() {
        return ShadowContentResolver.getStatus(new AccountHelper(mContext).getAccount(), INCIDENTS).syncRequests;
    }

    /** POSTs a JSON body to /api/{path} with another user's token and returns the reply body. */
    protected String postAs(String token, String path, String json) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(mBase + "/api/" + path).openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        http.setRequestProperty("Authorization", "Token " + token);
        try (OutputStream out = http.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        try (Scanner in = new Scanner(http.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return in.hasNext() ? in.next() : "";
        }
    }

    /** Inserts a local row with the given sync status, as the app's screens do, and returns its local id. */
    protected long insert(BaseContract contract, String syncStatus, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        values.put("syncStatus", syncStatus);
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            values.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
        }
        Uri uri = mContext.getContentResolver().insert(contract.CONTENT_URI, values);
        return Long.parseLong(uri.getLastPathSegment());
    }

    /** Sets columns of a local row, e.g. its sync status, as the app's screens do. */
    protected void update(BaseContract contract, long id, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            values.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
        }
        mContext.getContentResolver().update(Uri.parse(contract.CONTENT_URI + "/" + id), values, null, null);
    }

    /** The item the server holds under the given name and key, or null. */
    protected org.json.JSONObject held(String entity, String key, long id) throws Exception {
        org.json.JSONArray items = mServer.list(entity);
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).optLong(key) == id) {
                return items.getJSONObject(i);
            }
        }
        return null;
    }
}
