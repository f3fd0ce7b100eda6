package csir.cmore.lib.network;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import csir.cmore.lib.CmoreConstants;

import org.json.JSONObject;

public class ServiceActions extends NetworkUtilities {

    private final static String TAG = "ServiceActions";
    public static final String STATUS_ENABLED = "Available";
    public static final String STATUS_DISABLED = "Disabled";
    public static final String STATUS_BUSY = "Busy";

    private String mServiceUrl, mServiceUpdateUrl, mServiceResultUrl, mServiceTaskUrl,
            mTrackingProviderUrl;

    /**
     * Constructor for ServiceActions object
     *
     * @param context Android Application context object
     */
    public ServiceActions(Context context) {
        super(context);
        mServiceUrl = mAccount.getBaseUrl() + "/api/clientServiceProvider/updateProvider";
        mServiceUpdateUrl = mAccount.getBaseUrl() + "/api/clientServiceProvider/updateProvider";
        mServiceResultUrl = mAccount.getBaseUrl() + "/api/clientServiceTaskResult";
        mServiceTaskUrl = mAccount.getBaseUrl() + "/api/ClientServiceTask";
        mTrackingProviderUrl = mAccount.getBaseUrl() + "/api/ClientServiceTask/trackingProvider";
    }

    public void createClientServices() {
        String res;
        JSONObject data;
        for (CmoreConstants.ClientServiceType cst : CmoreConstants.ClientServiceType.values()) {
            try {
                data = new JSONObject();
                data.put("typeName", cst.name());
                data.put("serviceState",
                        cst.name().equals("RemoteWipe")
                                || cst.name().equals("Notification")
                                || cst.name().equals("Tracking")
                                ? STATUS_ENABLED : STATUS_DISABLED);
                res = httpPost(mServiceUrl, data.toString());
                if (res == null || res.isEmpty()) {
                    continue;
                }
                Log.d(TAG, "Registered service provider: " + cst.name());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void updateClientServiceAsync(final String serviceType, final String serviceState) {
        new AsyncTask<String, Void, Void>() {
            @Override
            protected Void doInBackground(String... strings) {
                updateClientService(strings[0], strings[1]);
                return null;
            }
        }.execute(serviceType, serviceState);
    }

    public void updateClientService(String serviceType, String serviceState) {
        String res;
        JSONObject data;
        try {
            data = new JSONObject();
            data.put("typeName", serviceType);
            data.put("serviceState", serviceState);
            res = httpPost(mServiceUpdateUrl, data.toString());
            if (res == null || res.isEmpty()) {
                return;
            }
            Log.d(TAG, "Updated service provider " + serviceType + " to " + serviceState);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendServiceResultAsync(final Integer taskId, final Boolean successful, final String message) {
        new AsyncTask<Object, Void, Void>() {
            @Override
            protected Void doInBackground(Object... objects) {
                sendServiceResult((Integer) objects[0], (Boolean)objects[1], (String)objects[2]);
                return null;
            }
        }.execute(taskId, successful, message);
    }

    public void sendServiceResult(Integer taskId, Boolean successful, String message) {
        String res;
        JSONObject data;
        try {
            data = new JSONObject();
            data.put("clientServiceTaskId", taskId);
            if (successful != null) {
                if (successful) {
                    data.put("endState", "Success");
                } else {
                    data.put("endState", "Failed");
                }
            }
            JSONObject responseBody = new JSONObject();
            responseBody.put("message", message == null ? "" : message);
            data.put("responseBody", responseBody);
            res = httpPost(mServiceResultUrl, data.toString());
            if (res == null || res.isEmpty()) {
                return;
            }
            Log.d(TAG, "Task result posted for task " + taskId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void createServiceTask(Long clientServiceProviderId, JSONObject requestBody) {
        String res;
        JSONObject data;
        try {
            data = new JSONObject();
            data.put("clientServiceProviderId", clientServiceProviderId);
            data.put("requestBody", requestBody.toString());
            res = httpPost(mServiceTaskUrl, data.toString());
            if (res == null || res.isEmpty()) {
                return;
            }
            Log.d(TAG, "Task created: " + requestBody.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void createStopTrackingTask() {
        new AsyncTask<Object, Void, Void>() {
            @Override
            protected Void doInBackground(Object... objects) {
                JSONObject requestBody = new JSONObject();
                try {
                    requestBody.put("command", "stop");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Long id = getLastTrackingProviderId();
                if (id != null) {
                    createServiceTask(id, requestBody);
                }
                return null;
            }
        }.execute();
    }

    public Long getLastTrackingProviderId() {
        Long clientServiceProviderId = null;
        try {
            String res = httpGet(mTrackingProviderUrl);
            if (res != null && !res.isEmpty()) {
                clientServiceProviderId = Long.parseLong(res);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return clientServiceProviderId;
    }
}
