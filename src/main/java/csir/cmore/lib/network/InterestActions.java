package csir.cmore.lib.network;

import android.content.Context;

import csir.cmore.lib.models.Interest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * This class is used to do all the network actions associated with the interests. 
 * On the server this is known as a message type
 * 
 */
public class InterestActions extends NetworkUtilities {

    private static final String TAG = "InterestActions";
    
    private String mInterestUrl = null;
    
    /**
     * Construct and initialize.
     * 
     * @param context The context to use
     */
    public InterestActions(Context context) {
        super(context);

        mInterestUrl = mAccount.getBaseUrl() + "/api/interest";
    }
    
    /**
     * The method to get the list of new interests from the server.
     * 
     * @param latestServerId The ID of the latest interest stored in the app
     * @return the list of new interests
     */
    public List<Interest> getInterests(long latestServerId) {

        List<Interest> newInterests = new ArrayList<Interest>();
        String getUrl = mInterestUrl + "?$filter=messageId%20gt%20" + Long.toString(latestServerId);
        
        try {
            String interestResponse = httpGet(getUrl);
            if (interestResponse != null && !interestResponse.isEmpty()) {
                JSONArray interests = new JSONArray(interestResponse);
                for (int i = 0; i < interests.length(); i++) {
                    Interest interest = new Interest();
                    interest.loadJson(interests.getJSONObject(i));

                    newInterests.add(interest);
                }
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        }

        return newInterests;
    }
}
