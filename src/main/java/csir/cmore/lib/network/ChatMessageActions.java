/*
 * Moves chat messages between the server's chat API and local storage, using the inherited account
 * and HTTP helpers. getChatMessage fetches one message and runs it through
 * CreateUpdateChatMessage, which fills in the sender's display name and a read status.
 * getChatMessages fetches the newer messages without that extra step. postChatMessages uploads
 * messages one at a time and writes each server id and status back through ChatMessageProcessor.
 */
package csir.cmore.lib.network;

import android.content.ContentValues;
import android.content.Context;

import csir.cmore.lib.models.ChatMessage;
import csir.cmore.lib.models.IdMap;
import csir.cmore.lib.models.User;
import csir.cmore.lib.process.ChatMessageProcessor;
import csir.cmore.lib.process.UserProcessor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatMessageActions extends NetworkUtilities {

    private static final String TAG = "ChatMessageActions";

    public final String mChatMessageUrl;


    public ChatMessageActions(Context context) {
        super(context);
        mChatMessageUrl = mAccount.getBaseUrl() + "/api/chat";
    }


    /**
     * Errors are caught inside, so an empty response or any failure returns null.
     */
    public ChatMessage getChatMessage(Long serverId, ChatMessage chatMessage) throws IOException, JSONException {
        String url = mChatMessageUrl + "?id=" + serverId.toString();
        try {
            String response = httpGet(url);
            if (response != null && !response.isEmpty()){
                JSONObject serverChatMessage = new JSONObject(response);
                return CreateUpdateChatMessage(serverChatMessage, chatMessage);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A sender name is looked up only for messages that are not notifications and were not sent by
     * the current user; an unknown sender is shown as "[Not Found]". A message is "Read" when it
     * belongs to the chat currently open, and "Delivered" otherwise.
     */
    public ChatMessage CreateUpdateChatMessage(JSONObject json, ChatMessage chatMessage){
        if (chatMessage == null) {
            chatMessage = new ChatMessage();
        }
        chatMessage.loadJson(json);
        chatMessage.updateType(mAccount.getUserId());
        if (!chatMessage.isNotification() && !(mAccount.getUserId().equals(chatMessage.getUserServerId()))) {
            UserProcessor up = new UserProcessor(mContext);
            User user = up.findByServerId(chatMessage.getUserServerId());
            chatMessage.setDisplayName(user != null ? user.getDisplayName() : "[Not Found]");
        }

        if (mAccount.getActiveChatServerId().equals(chatMessage.getRootServerId())) {
            chatMessage.setStatus("Read");
        }
        else {
            chatMessage.setStatus("Delivered");
        }
        return chatMessage;
    }

    /**
     * The filter and descending order return messages newer than latestServerId, newest first.
     * Display names and statuses are not set here. On error the messages parsed so far are
     * returned.
     */
    public List<ChatMessage> getChatMessages(long latestServerId) {
        ArrayList<ChatMessage> newChatMessages = new ArrayList<>();
        String url = mChatMessageUrl + "?$filter=id%20gt%20" + Long.toString(latestServerId) + "&$orderby=id%20desc";
        try {
            String response = httpGet(url);
            if (response != null && !response.isEmpty()){
                new UserProcessor(mContext);
                JSONArray serverChatMessages = new JSONArray(response);
                for (int i=0; i < serverChatMessages.length(); i++) {
                    ChatMessage chatMessage = new ChatMessage();
                    chatMessage.loadJson(serverChatMessages.getJSONObject(i));
                    chatMessage.updateType(mAccount.getUserId());
                    newChatMessages.add(chatMessage);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return newChatMessages;    }

    /**
     * The row is updated only for a non-null, non-zero server id. The in-memory status is set as
     * well, so callers holding the object see "Uploaded".
     */
    public void postChatMessages(List<ChatMessage> chatMessages){
        ChatMessageProcessor cp = new ChatMessageProcessor(mContext);
        for (ChatMessage chatMessage : chatMessages){
            try {
                Long serverId = postChatMessage(chatMessage);
                if (serverId != null && serverId != 0) {
                    ContentValues values = new ContentValues();

                    values.put("syncStatus", "synchronised");
                    values.put("serverId", serverId);
                    values.put("status", "Uploaded");

                    chatMessage.setStatus("Uploaded");

                    cp.update(chatMessage.getId(), values);
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Text is omitted when it is null or empty. The reply must be the numeric server id; any
     * failure returns null.
     */
    private Long postChatMessage(ChatMessage chatMessage) throws IOException {
        Long serverId;
        try {
            JSONObject values = new JSONObject();
            if (chatMessage.getText() != null && !chatMessage.getText().isEmpty()) {
                values.put("text", chatMessage.getText());
            }
            values.put("userGroupId", chatMessage.getRootServerId());
            String response;
            response = httpPost(mChatMessageUrl, values.toString());
            serverId = Long.parseLong(response);
        } catch (Exception e){
            e.printStackTrace();
            serverId = null;
        }
        return serverId;
    }

    /**
     * Deletion is delegated to the inherited helper, using the chat message URL.
     */
    public List<Long> deleteChatMessages(List<IdMap> deletes) throws IOException {
        return super.deleteEntities(deletes, mChatMessageUrl);
    }
}
