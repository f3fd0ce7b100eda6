/*
 * Reports this device's state to a server and reacts to actions the server assigns. The
 * constructor builds every endpoint from the account's base URL. The battery methods read the
 * sticky battery broadcast, keep the truncated percentage in lastBatteryLevel and send it as a
 * query parameter. updateDesignation fetches an action, stores its target in the account's user
 * data and, when the action has ended or its target has changed, sounds a notification and opens a
 * compass activity in another package. The async variants do the same network work on AsyncTask
 * threads, and every failure is printed and swallowed.
 */
package csir.cmore.lib.network;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.text.TextUtils;
import android.util.Log;

import csir.cmore.lib.models.ClientAction;
import csir.cmore.lib.models.ClientProperty;

import org.json.JSONObject;

public class ClientActions extends NetworkUtilities {

    private static final String TAG = "ClientActions";

    private String mUserUrl;
    private String mClientUrl;
    private String mPingUrl;
    private String mActionUrl;
    private String mPropertyUrl;

    /**
     * Whole percent from the last battery update, written by both the synchronous and the
     * background path; it stays 0 until the first update.
     */
    public Integer lastBatteryLevel = 0;


    public ClientActions(Context context) {
        super(context);

        mUserUrl = mAccount.getBaseUrl() + "/api/geoUser";
        mClientUrl = mAccount.getBaseUrl() + "/api/mobileClient";
        mPingUrl = mAccount.getBaseUrl() + "/api/token/ping";
        mActionUrl = mAccount.getBaseUrl() + "/api/Client/Action/Designation";
        mPropertyUrl = mAccount.getBaseUrl() + "/api/ClientProperty";
    }


    /**
     * Passing a null receiver returns the current sticky ACTION_BATTERY_CHANGED intent without
     * registering anything. For example, level 45 and scale 50 give 90.0; a missing intent or
     * extra gives 0.
     */
    public float getBatteryLevel() {
        float batteryLevel = 0;
        Intent batteryIntent = mContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if(batteryIntent != null) {
            int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            if(level != -1 && scale != -1)
            {
                batteryLevel = ((float)level / (float)scale) * 100.0f;
            }
        }

        return batteryLevel;
    }


    /**
     * Returns the response parsed as a long, or null when the response is empty or not numeric, or
     * when the request throws.
     */
    public Long pingServer() {
        String response;
        Long userClientId = null;
        try {
            response = httpGet(mPingUrl);
            if (response != null && !response.isEmpty()){
                userClientId = Long.parseLong(response);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return userClientId;
    }

    /**
     * Returns the server's reply, or null if the request threw.
     */
    public String updateBatterySync() {
        String response = null;
        try {
            Float bLevel = getBatteryLevel();
            // intValue truncates, so a reading of 87.9 is sent as 87.
            lastBatteryLevel = bLevel.intValue();
            response = httpGet(mClientUrl + "/battery?level=" + lastBatteryLevel.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Fire-and-forget: the level is read and sent on a background thread and nothing is returned
     * to the caller.
     */
    public void updateClientBattery() {
        new AsyncTask<Object, Void, Void>() {
            protected Void doInBackground(Object... objects) {
                try {
                    Float bLevel = getBatteryLevel();
                    lastBatteryLevel = bLevel.intValue();
                    httpGet(mClientUrl + "/battery?level=" + lastBatteryLevel.toString());
                    Log.d(TAG, "Updated Battery level: " + lastBatteryLevel.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute();
    }

    public void updateAppVersion(final ClientProperty appVersion){
        new AsyncTask<Object, Void, Void>() {
            protected Void doInBackground(Object... objects) {
                // The property arrives through execute(appVersion) rather than the captured
                // parameter.
                ClientProperty prop = (ClientProperty) objects[0];
                try {
                    JSONObject postData = prop.toJSONObject();
                    httpPost(mPropertyUrl, postData.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

        }.execute(appVersion);
    }

    public void updateDesignationAsync(final Long actionId) {
        new AsyncTask<Object, Void, Void>() {

            protected Void doInBackground(Object... objects) {
                Long actionId = (Long) objects[0];
                updateDesignation(actionId);

                return null;
            }
        }.execute(actionId);
    }

    public void updateDesignation(final Long actionId) {
        String url = mActionUrl + "/" + actionId.toString();
        JSONObject jAction;
        try {
            String response = httpGet(url);
            if (response != null && !response.isEmpty()) {
                jAction = new JSONObject(response);
                ClientAction ca = ClientAction.valueOf(jAction);
                // The old target is read before it is overwritten so that a change can be detected
                // below.
                String oldTargetId = mAccount.getAccountManager().getUserData(mAccount.getAccount(), "targetId");
                mAccount.getAccountManager().setUserData(mAccount.getAccount(), "targetType", ca.getTargetType());

                // A non-empty end value resets the stored target to "0" and launches the compass
                // with target 0 each time this runs.
                if (!TextUtils.isEmpty(ca.getEnded())) {
                    mAccount.getAccountManager().setUserData(mAccount.getAccount(), "targetId", "0");
                    callCompass(0L, ca.getTargetType(), actionId);
                } else {
                    mAccount.getAccountManager().setUserData(mAccount.getAccount(), "targetId", Long.toString(ca.getTargetId()));
                    // Launches only for a nonzero target that differs from a stored previous one.
                    // For example, old "5" and new 7 launch, old "7" and new 7 do not, and a null
                    // old value (nothing stored yet) never launches.
                    if (ca.getTargetId() != 0 && oldTargetId != null && !oldTargetId.equals(ca.getTargetId().toString()))
                        callCompass(ca.getTargetId(), ca.getTargetType(), actionId);
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    private void callCompass(Long targetId, String targetType, Long actionId){
        Log.d(TAG, "Starting Cscope intent for target: " + targetId);

        // Plays the default notification sound before the activity starts.
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Ringtone r = RingtoneManager.getRingtone(mContext.getApplicationContext(), notification);
        r.play();

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClassName("csir.cmore.cscope", "csir.cmore.cscope.compass.CompassActivity");
        // A new task is needed when an activity is started from a non-Activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("targetId", targetId);
        intent.putExtra("targetType", targetType);
        intent.putExtra("clientActionId", actionId);

        mContext.startActivity(intent);
    }
}
