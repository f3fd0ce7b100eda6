package csir.cmore.lib.network;

import android.content.Context;

import csir.cmore.lib.models.MessageStep;
import csir.cmore.lib.process.IncidentProcessor;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * This class is used to do all the network actions associated with the states. 
 * On the server this is known as a status
 * 
 */
public class MessageStepActions extends NetworkUtilities {

    private static final String TAG = "StateActions";
    
    private String mMessageStepUrl = null;
    
    /**
     * Construct and initialize.
     * 
     * @param context The context to use
     */
    public MessageStepActions(Context context) {
        super(context);

        mMessageStepUrl = mAccount.getBaseUrl() + "/api/Message/Step";
    }
    
    /** 
     * The method to get the list of new message steps from the server.
     * 
     * @param latestServerId The ID of the latest message step stored in the app
     * @return the list of new message steps
     */
    public List<MessageStep> getMessageSteps(long latestServerId) {

        List<MessageStep> newMessageSteps = new ArrayList<MessageStep>();

        // Only steps with an id above latestServerId are requested; for example, 5 asks for "id gt
        // 5".
        String getUrl = mMessageStepUrl + "?$filter=id%20gt%20" + Long.toString(latestServerId);
        
        //Get all messages steps for new incidents
        if (latestServerId < 1){
        	getUrl += "%20and%20messageId%20ge%20" + new IncidentProcessor(mContext).getFirstServerId();
        }
        
        try {
            // Any failure returns the steps parsed so far, or an empty list.
            String messageStepResponse = httpGet(getUrl);
            if (messageStepResponse != null && !messageStepResponse.isEmpty()) {
                JSONArray messageSteps = new JSONArray(messageStepResponse);
                for (int i = 0; i < messageSteps.length(); i++) {
                    MessageStep messageStep = new MessageStep();
                    messageStep.loadJson(messageSteps.getJSONObject(i));

                    newMessageSteps.add(messageStep);
                }
            }
       } catch (Exception e) {
            e.printStackTrace();
       }

        return newMessageSteps;
    }
}
