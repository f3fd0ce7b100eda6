package csir.cmore.lib.network;

import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Intent;
import android.os.BatteryManager;

import csir.cmore.lib.AccountHelper;
import csir.cmore.lib.models.ClientProperty;
import csir.cmore.lib.models.GeoUser;
import csir.cmore.lib.process.GeoUserProcessor;
import csir.cmore.lib.process.InterestProcessor;
import csir.cmore.server.ServerTestBase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

/**
 * Geo users, interests, the client and service calls and the login, against the server stand-in.
 */
public class ClientServicesTest extends ServerTestBase {

    @Before
    public void runTasksAtOnce() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void downloadsNearbyClientsAndNewInterests() {
        GeoUserProcessor geoUsers = new GeoUserProcessor(mContext);
        InterestProcessor interests = new InterestProcessor(mContext);

        geoUsers.syncUpdates();
        interests.syncUpdates();
        interests.syncUpdates();

        List<GeoUser> near = geoUsers.getAll();
        assertEquals(1, near.size());
        assertEquals("Pieter's phone", near.get(0).getUsername());
        assertEquals(-25.77, near.get(0).getLatitude(), 1e-4);
        assertEquals(1, interests.getAll().size());
        assertEquals("Reservoir", interests.findByServerId(51L).getDescription());
    }

    @Test
    public void reportsBatteryPropertiesDesignationAndPing() throws Exception {
        mContext.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 42).putExtra(BatteryManager.EXTRA_SCALE, 100));
        ClientActions client = new ClientActions(mContext);

        assertEquals("42", client.updateBatterySync());
        client.updateAppVersion(new ClientProperty(11L, "appVersion", "2.1"));
        client.updateDesignation(61L);

        assertEquals(42, mServer.list("clients").getJSONObject(0).getInt("batteryLevel"));
        JSONObject property = mServer.list("clientProperties").getJSONObject(0);
        assertEquals("appVersion=2.1", property.getString("name") + "=" + property.getString("value"));
        AccountHelper account = new AccountHelper(mContext);
        assertEquals("12", account.getAccountManager().getUserData(account.getAccount(), "targetId"));
        assertEquals("Client", account.getAccountManager().getUserData(account.getAccount(), "targetType"));
        assertEquals(11L, (long) client.pingServer());
    }

    @Test
    public void updatesServicesPostsResultsAndTasks() throws Exception {
        ServiceActions services = new ServiceActions(mContext);

        services.createClientServices();
        services.updateClientService("Tracking", ServiceActions.STATUS_BUSY);
        services.sendServiceResult(7, true, "Photo taken");
        services.createStopTrackingTask();

        JSONArray providers = mServer.list("serviceProviders");
        assertEquals(7, providers.length());
        JSONObject tracking = providers.getJSONObject(0);
        assertEquals("Tracking=Busy", tracking.getString("typeName") + "=" + tracking.getString("serviceState"));
        assertEquals(tracking.getLong("id"), (long) services.getLastTrackingProviderId());
        JSONObject result = mServer.list("serviceTaskResults").getJSONObject(0);
        assertEquals("Success", result.getString("endState"));
        assertEquals("Photo taken", result.getJSONObject("responseBody").getString("message"));
        JSONObject task = mServer.list("serviceTasks").getJSONObject(0);
        assertEquals(tracking.getLong("id"), task.getLong("clientServiceProviderId"));
        assertEquals("stop", new JSONObject(task.getString("requestBody")).getString("command"));
    }

    @Test
    public void authenticatesKnownUsersOnly() throws Exception {
        NetworkUtilities network = new NetworkUtilities(mContext);
        String base = new AccountHelper(mContext).getBaseUrl();

        assertEquals("tester-token", network.authenticate("tester", "veld-fire-7", base));
        try {
            network.authenticate("tester", "wrong", base);
            fail("a wrong password must not log in");
        } catch (NetworkErrorException e) {
            assertEquals("Unknown user, password or token", e.getMessage());
        }
    }

    @Test
    public void refreshesARefusedTokenWithoutLoggingIt() {
        AccountHelper account = new AccountHelper(mContext);
        account.getAccountManager().setUserData(account.getAccount(), AccountManager.KEY_AUTHTOKEN, "expired-token");

        new ClientActions(mContext).pingServer();

        assertEquals(1, account.getTokenCount());
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains("expired-token"));
        }
    }
}
