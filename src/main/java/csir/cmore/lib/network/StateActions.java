package csir.cmore.lib.network;

import android.content.Context;

import csir.cmore.lib.models.State;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class StateActions extends NetworkUtilities {

    private final static String TAG = "StateActions";

    private String mStateUrl;

    /**
     * Constructor for StateActions object
     *
     * @param context Android Application context object
     */
    public StateActions(Context context) {
        super(context);
        // The base URL is read once here, so a later change to the account's base URL is not
        // picked up by this instance.
        mStateUrl = mAccount.getBaseUrl() + "/api/workflow/state";
    }

    /**
     * Fetch the states with a server id greater than the given id.
     *
     * @param latestServerId Highest server id already known locally
     * @return A list of State's
     */
    public List<State> getStates(long latestServerId) {
        List<State> newStates = new ArrayList<State>();

        String res;
        // Filter query with encoded spaces; for example, 57 gives ?$filter=id%20gt%2057.
        String url = mStateUrl
                + "?$filter=id%20gt%20" + Long.toString(latestServerId);
        try {
            res = httpGet(url);
            if (res != null && !res.isEmpty()) {
                JSONArray states = new JSONArray(res);
                for (int i = 0; i < states.length(); i++) {
                    State state = new State();
                    state.loadJson(states.getJSONObject(i));
                    newStates.add(state);
                }
            }
        } catch (Exception e) {
            // Any failure is swallowed. States parsed before the failure are still returned;
            // otherwise the list is empty.
            e.printStackTrace();
        }
        return newStates;
    }

}
