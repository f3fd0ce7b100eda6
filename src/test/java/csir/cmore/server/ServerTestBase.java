package csir.cmore.server;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import csir.cmore.lib.process.UserProcessor;
import csir.cmore.lib.providers.BaseContract;
import csir.cmore.lib.providers.IncidentContract;
import csir.cmore.sync.SyncHost;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

/**
 * Starts the server, adds the sync account that points at it and syncs the users, as the sync app does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {

    protected static final String INCIDENTS = new IncidentContract().AUTHORITY;
    /** The token of user 2, "pieter", who reports on the server from another phone. */
    protected static final String PIETER = "4b7d0e1f92a64c38";

    protected CmoreServer mServer;
    protected Context mContext;
    protected SyncHost mHost;
    private String mBase;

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
