/*
 * Downloads workflows with server ids above a given value from the workflow web API and parses
 * each array element into a Workflow, keeping the response order.
 */
package csir.cmore.lib.network;

import android.content.Context;

import csir.cmore.lib.models.Workflow;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class WorkflowActions extends NetworkUtilities {

    private static final String TAG = WorkflowActions.class.getSimpleName();

    private String mWorkflowUrl = mAccount.getBaseUrl() + "/api/Workflow";

    public WorkflowActions(Context context) {
        super(context);
    }

    public List<Workflow> getWorkflows(long latestServerId) {
        List<Workflow> newWorkflows = new ArrayList<Workflow>();

        String url = mWorkflowUrl + "?$filter=id%20gt%20" + Long.toString(latestServerId);

        try {
            String response = httpGet(url);

            if (null != response && !response.isEmpty()) {
                JSONArray workflows = new JSONArray(response);

                // Unlike the tag getters, no server id check is made, so every parsed element is
                // added; a parse failure returns the workflows added before it.
                for (int i = 0; i < workflows.length(); i++) {
                    Workflow workflow = new Workflow();
                    workflow.loadJson(workflows.getJSONObject(i));
                    newWorkflows.add(workflow);
                }
            }
        } catch (Exception ex) {
           ex.printStackTrace();
        }
        return newWorkflows;
    }

}
