/*
 * Fetches public user profiles from the server's User API and parses the JSON array reply into
 * User objects, optionally asking only for ids above a given server id.
 */
package csir.cmore.lib.network;

import android.content.Context;

import csir.cmore.lib.models.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class UserActions extends NetworkUtilities {

    private static final String TAG = UserActions.class.getSimpleName();

    /**
     * Built once per instance, after the superclass constructor has run, from the account's base
     * URL.
     */
    private String mUserUrl = mAccount.getBaseUrl() + "/api/User";

    public UserActions(Context context) {
        super(context);
    }

    public List<User> getUsers(long latestServerId) {
        List<User> newUsers = new ArrayList<User>();

        try {
            String url = mUserUrl + "/PublicProfile";
            // Zero means no filter; for example, 42 appends "?$filter=id%20gt%2042", the
            // URL-encoded form of "id gt 42".
            if (latestServerId != 0) {
                url += "?$filter=id%20gt%20" + Long.toString(latestServerId);
            }

            String response = httpGet(url);
            if (response != null && !response.isEmpty()) {
                JSONArray arr = new JSONArray(response);

                for (int i = 0; i < arr.length(); i++) {
                    User user = new User();
                    user.loadJson(arr.getJSONObject(i));
                    newUsers.add(user);
                }
            }
        } catch (Exception ex) {
            // Any failure is only printed, so the caller gets the users parsed before the error,
            // or an empty list.
            ex.printStackTrace();
        }

        return newUsers;
    }

}
