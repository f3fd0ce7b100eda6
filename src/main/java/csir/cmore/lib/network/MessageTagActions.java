package csir.cmore.lib.network;

import android.content.Context;

import csir.cmore.lib.models.IdMap;
import csir.cmore.lib.models.MessageTag;
import csir.cmore.lib.process.IncidentProcessor;
import csir.cmore.lib.process.MessageTagProcessor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used to do all the network actions associated with the messageTag.
 * 
 */
public class MessageTagActions extends NetworkUtilities {

    private static final String TAG = "MessageTagActions";
    
    public final String mMessageTagUrl = mAccount.getBaseUrl() + "/api/Message/Tag";
    
    /**
     * Construct and initialize.
     * 
     * @param context The context to use
     */
    public MessageTagActions(Context context) {
        super(context);
    }

    private MessageTag getMessageTag(Long serverId)
            throws IOException, JSONException {
        String getUrl = mMessageTagUrl + "?$filter=id%20eq%20" + serverId.toString();
        try {
            String messageTagResponse = httpGet(getUrl);
            if (messageTagResponse != null && !messageTagResponse.isEmpty()) {
                JSONArray serverMessageTags = new JSONArray(messageTagResponse);
                MessageTag messageTag = new MessageTag();
                messageTag.loadJson(serverMessageTags.getJSONObject(0));
                return messageTag;
             }
        } catch (Exception e) {
        	e.printStackTrace();
        }

        return null;
    }
    /**
     * The method to get messageTags from the CM@ server.
     * 
     * @param latestServerId The ID of the latest messageTag stored in the app
     * @return the list of new messageTags
     */

    public List<MessageTag> getMessageTags(long latestServerId) {

        List<MessageTag> newMessageTags = new ArrayList<MessageTag>();
        String getUrl = mMessageTagUrl + "?$filter=id%20gt%20" + latestServerId;
        //Get all tags for new incidents
        if (latestServerId < 1){
        	getUrl += "%20and%20messageId%20ge%20" + new IncidentProcessor(mContext).getFirstServerId();
        }
        
        try {
            String messageTagResponse = httpGet(getUrl);
            if (messageTagResponse != null && !messageTagResponse.isEmpty()) {
                JSONArray serverMessageTags = new JSONArray(messageTagResponse);
                for (int i = 0; i < serverMessageTags.length(); i++) {
                    MessageTag messageTag = new MessageTag();
                    messageTag.loadJson(serverMessageTags.getJSONObject(i));
                    if (messageTag.getServerId() != null) {
                        newMessageTags.add(messageTag);
                    }
                }
             }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return newMessageTags;
    }

    /**
     * The method to post messageTags to the CM@ server.
     * 
     * @param messageTags The list of messageTags to post
     */    
    public void postMessageTags(List<MessageTag> messageTags) {

        for (MessageTag messageTag : messageTags) {
            try {
                // Get the JSON object for the messageTag
                JSONObject postData = messageTag.toJSONObject();
                String response = httpPost(mMessageTagUrl, postData.toString());

                // Parse the server id
                if (response != null && !response.isEmpty()) {
                    Long sId = Long.parseLong( response );
                    // Save the server id in the database
                    MessageTagProcessor messageTagProcessor = new MessageTagProcessor(mContext);
                    messageTagProcessor.updateUpload(messageTag.getId(), sId);
                }
         } catch (Exception e) {
             e.printStackTrace();
        }
        }
    }

    /**
     * The method to delete messageTags from the CM@ server.
     * 
     * @param pdeletes The list of IDs to delete
     */    
    public List<Long> deleteMessageTags(List<IdMap> pdeletes) throws IOException {
    	return super.deleteEntities(pdeletes, mMessageTagUrl);

    }
}
