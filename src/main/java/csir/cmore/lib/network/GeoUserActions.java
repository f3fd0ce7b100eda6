package csir.cmore.lib.network;

import android.content.Context;

import csir.cmore.lib.models.GeoUser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class is used to do all the network actions associated with the geo users.
 * 
 */
public class GeoUserActions extends NetworkUtilities{

    private static final String TAG = "GeoUserActions";
    
    private String mCmoreClientUrl = null;
    
    public GeoUserActions(Context context) {
        super(context);
        // The URL is built once here, so this instance keeps the base URL the account had at
        // construction.
        mCmoreClientUrl = mAccount.getBaseUrl() + "/api/client";
    }

    /**
     * The method to get all the latest geo users (users which is within a specified area of interest from the server).
     * This will get a list of GeoUser objects
     * 
     * @return the list of geo users, empty if none could be fetched
     */
    public List<GeoUser> getLatest() {

        // Failures are caught below, so callers always get this list, possibly empty or holding
        // only the users parsed before the error.
        List<GeoUser> newGeoUsers = new ArrayList<GeoUser>();
        String getUrl = mCmoreClientUrl + "/spatial?radius=20000";
        
        try {
            // Perform HTTP Get on URL
            String clientResponse = httpGet(getUrl);
            if (! clientResponse.isEmpty()) {
                JSONArray serverClients = new JSONArray(clientResponse);

                for (int i = 0; i < serverClients.length(); i++) {
                    GeoUser geoUser = new GeoUser();
                    geoUser.loadJson(serverClients.getJSONObject(i));

                    if (geoUser != null) {
                        newGeoUsers.add(geoUser);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return newGeoUsers;
    }
    /**
     * The method to get a client info from the CM@ server.
     * 
     */

    public GeoUser getCmoreClient(Long clientId) {
        // Stays null when the response is empty or the request or parsing throws.
        GeoUser client = null;
        // clientId must not be null, since toString is called on it outside the try block.
        String getUrl = mCmoreClientUrl + "/" + clientId.toString();

        try {
            // Perform HTTP Get on URL
            String clientResponse = httpGet(getUrl);
            if (!clientResponse.isEmpty()) {
                JSONObject jsonClient = new JSONObject(clientResponse);
                client = new GeoUser();
                client.loadJson(jsonClient);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return client;
    }

}
