/*
 * Fetches workflow steps with server ids above a given value from the step web API and parses each
 * array element into a Step, in response order; any failure is printed and whatever was parsed
 * before it is returned.
 */
package csir.cmore.lib.network;

import android.content.Context;

import csir.cmore.lib.models.Step;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

// match the step data tables
public class StepActions extends NetworkUtilities {

    private static final String TAG = "StateActions";

    private String mStepUrl = mAccount.getBaseUrl() + "/api/workflow/step";

    public StepActions(Context context) {
        super(context);
    }

    public List<Step> getSteps(long latestServerId) {
        List<Step> newSteps = new ArrayList<>();

        // For latestServerId 42 the URL ends in ?$filter=id%20gt%2042, the URL-encoded form of the
        // filter "id gt 42".
        String url = mStepUrl + "?$filter=id%20gt%20" + Long.toString(latestServerId);

        try {
            String response = httpGet(url);

            if (null != response && !response.isEmpty()) {
                JSONArray steps = new JSONArray(response);

                for (int i = 0; i < steps.length(); i++) {
                    Step step = new Step();
                    step.loadJson(steps.getJSONObject(i));

                    newSteps.add(step);
                }
            }
        } catch (Exception ex) {
           ex.printStackTrace();
        }

        return newSteps;
    }

}
