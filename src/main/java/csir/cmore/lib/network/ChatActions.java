/*
 * Synchronises chat groups between local storage and the server's UserGroup API, using the account
 * and HTTP helpers inherited from NetworkUtilities. getChats and getChat parse server JSON into
 * Chat objects and pass each one through ProcessMembers, which saves member rows through
 * ChatUserProcessor and deletes rows for users the server no longer lists. postChats creates
 * groups, patchChats sends edits and membership actions, and postChatPictures uploads group icons.
 * Each of these writes its outcome back to the chat row through ChatProcessor. postChats and
 * patchChats catch errors per chat, so one failing chat does not stop the rest of the list.
 */
package csir.cmore.lib.network;

import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import csir.cmore.lib.models.Chat;
import csir.cmore.lib.models.ChatUser;
import csir.cmore.lib.models.IdMap;
import csir.cmore.lib.process.ChatProcessor;
import csir.cmore.lib.process.ChatUserProcessor;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatActions extends NetworkUtilities {

    private static final String TAG = "ChatActions";

    public final String mChatUrl;
    public final String mImageUrl;

    private static final String USER_TYPE = "Chat";


    public ChatActions(Context context) {
        super(context);

        // Both URLs are built once from the account's base URL when the object is constructed and
        // are final, so a later base URL change is not picked up by an existing instance.
        mChatUrl = mAccount.getBaseUrl() + "/api/UserGroup";
        mImageUrl = mAccount.getBaseUrl() + "/api/Media/Attach";
    }


    /**
     * A latestServerId of 0 fetches every group; otherwise an OData filter keeps only newer ids,
     * e.g. 42 gives "?$filter=id%20gt%2042". The array is walked from the end, so the list comes
     * back in reverse server order, and archived groups are skipped. Members are written to
     * storage while loading. On any error the chats gathered so far are returned, so the result is
     * never null.
     */
    public List<Chat> getChats(long latestServerId) {
        ArrayList<Chat> newChats = new ArrayList<>();
        try {
            String url = mChatUrl + "/GetChatGroups/Minimal";

            if (latestServerId != 0){
                url = url + "?$filter=id%20gt%20" + Long.toString(latestServerId);
            }

            String response = httpGet(url);

            JSONArray arr;
            if (response != null && !response.isEmpty()){
                arr = new JSONArray(response);
                for(int i=arr.length()-1;i >= 0; i--){
                    JSONObject json = arr.getJSONObject(i);
                    // getBoolean throws if "archived" is missing; the outer catch then ends the
                    // whole loop, not just this entry.
                    if (!json.getBoolean("archived")) {
                        Chat chat = new Chat();
                        chat.loadJson(json);
                        ProcessMembers(json, chat);
                        newChats.add(chat);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return newChats;
    }

    /**
     * Only the first element of the filtered result is used. The given chat is filled in place, or
     * a new one is created when it is null. Null is returned for an empty response, an empty array
     * or any error.
     */
    public Chat getChat(long serverId, Chat chat) {
        try {
            String url = mChatUrl + "/GetChatGroups/Minimal?$filter=id%20eq%20" + Long.toString(serverId);
            String response = httpGet(url);

            JSONArray arr;
            if (response != null && !response.isEmpty()){
                arr = new JSONArray(response);
                if (arr.length() >= 1) {
                    if (chat == null) {
                        chat = new Chat();
                    }
                    JSONObject json = arr.getJSONObject(0);
                    chat.loadJson(json);
                    ProcessMembers(json, chat);
                    return chat;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Nothing happens when "users" is absent or null. Existing members are loaded only for chats
     * that already have a local id. Each incoming user is matched by server user id and taken out
     * of that list, so whatever remains afterwards is no longer on the server and is deleted.
     * Example: stored {5,7,9}, server {5,9,11} gives 5 and 9 updated, 11 created, 7 deleted.
     */
    private void ProcessMembers(JSONObject json, Chat chat) throws JSONException, RemoteException, OperationApplicationException {
        List<ChatUser> memberExist = null;

        JSONArray membersArray;
        if(!json.isNull("users")) {
            membersArray = json.getJSONArray("users");
        } else {
            membersArray = null;
        }

        if (membersArray != null) {
            if (chat.getId() != null) {
                memberExist = chat.getMembers(mContext);
            }
            List<ChatUser> memberSave = new ArrayList<>();


            for (int i = 0; i < membersArray.length(); i++) {
                JSONObject memberJson = membersArray.getJSONObject(i);
                ChatUser aUser = FindEntryAndRemove(memberExist, memberJson.getLong("userId"));

                if (aUser == null) {
                    aUser = new ChatUser();
                } else {
                    Log.d("ChatAction", "Found and removed? size = " + memberExist.size());
                }

                aUser.loadJson(memberJson);
                // For a chat with no local id yet, getId() is null, so the member row is saved
                // without a local group id.
                aUser.setUserGroupServerId(chat.getServerId());
                aUser.setUserGroupId(chat.getId());
                memberSave.add(aUser);

                // Only for chats not yet stored locally, the current account's own member entry
                // supplies the chat's last-read message server id.
                if (chat.getId() == null && mAccount.getUserId().equals(aUser.getUserServerId())) {
                    Long lastRead = aUser.getLastReadMsgServerId();
                    chat.setAckMessageServerId(lastRead);
                }
            }

            ChatUserProcessor chatUserProcessor = new ChatUserProcessor(mContext);
            // Saving comes before deletion; the leftover list holds only existing rows that were
            // never matched.
            chatUserProcessor.saveEntities(memberSave);
            if (memberExist != null && !memberExist.isEmpty()) {
                //clean up removed users
                List<Long> ids = new ArrayList<>();
                for (ChatUser c : memberExist) {
                    ids.add(c.getId());
                }
                chatUserProcessor.removeDeleted(ids);
            }
        }
    }

    /**
     * Removing inside the for-each loop works only because the method returns straight after the
     * removal, before the iterator advances. The removal changes the caller's list, and
     * ProcessMembers relies on that.
     */
    private ChatUser FindEntryAndRemove(List<ChatUser> members, Long userId) {
        if (members != null && !members.isEmpty()) {
            for (ChatUser user : members) {
                if (userId.equals(user.getUserServerId())) {
                    members.remove(user);
                    return user;
                }
            }
        }
        return null;
    }

    public void postChats(List<Chat> chats) {
        for (Chat chat : chats) {
            String updateAction = "uploaded";
            try {

                JSONObject postData = new JSONObject();

                postData.put("title", chat.getTitle());
                postData.put("groupType", chat.getChatType());
                JSONArray postUsers;
                chat.toJSONObject();

                // chatUsers is a comma-separated id string; when it is null the list stays empty.
                List<String> users = new ArrayList<>();
                if (chat.getChatUsers() != null){
                    users = Arrays.asList(chat.getChatUsers().split(","));
                }

                String response = null;

                // Chats of type "Chat", and any chat with exactly two users, go through
                // OpenUserChat with the second id. With fewer than two ids, get(1) throws, the
                // catch below runs and the row stays unchanged.
                if (chat.getChatType().equals(USER_TYPE) || users.size() == 2) {
                    String uId = users.get(1);

                    response = httpGet(mChatUrl + "/OpenUserChat(" + uId +")");
                } else {
                    // Ids are sent as integers; an id that is not a plain number (for example " 4"
                    // from "3, 4") makes parseInt throw, and the chat is skipped.
                    postUsers = new JSONArray();
                    for (int i = 0; i < users.size(); i++) {
                        postUsers.put(Integer.parseInt(users.get(i)));
                    }
                    postData.put("userIds", postUsers);
                    response = httpPost(mChatUrl, postData.toString());
                    if (chat.getIconUrl() != null) {
                        // A group posted with an icon URL is marked "change" rather than
                        // "uploaded".
                        updateAction="change";

                    }
                }


                if (response != null && !response.isEmpty()) {
                    // The response is read as the new server id; if it is not a plain number,
                    // parseLong throws and the row is not updated.
                    Long sId = Long.parseLong(response);

                    ContentValues values = new ContentValues();
                    values.put("syncStatus", updateAction);
                    values.put("serverId", sId);

                    ChatProcessor cp = new ChatProcessor(mContext);
                    cp.update(chat.getId(), values);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Action-specific calls run first. Then a PATCH with title, unread, mediaItemId and timestamp
     * is sent in every case. The row is marked uploaded only when the reply is exactly "Patched
     * successfully", and its action is overwritten with updateAction, which is null unless the
     * chat was archived.
     */
    public void patchChats(List<Chat> chats) {
        for (Chat chat : chats) {
            try {

                JSONObject postData = new JSONObject();

                postData.put("title", chat.getTitle());
                postData.put("unread", chat.getUnread());
                postData.put("mediaItemId", chat.getIconServerId());
                postData.put("timestamp", chat.getLastActivity());

                Log.d("ChatActions", chat.getTitle() + " " + chat.getAction());

                String postUrl;
                String updateAction = null;
                List<String> entities = new ArrayList<>();
                if (chat.getAction() != null) {
                    if (chat.getAction().equals("AddUser")) {
                        if (chat.getChatUsers() != null) {
                            if (!chat.getChatUsers().contains(",")) {
                                entities.add(chat.getChatUsers());
                            } else {
                                entities = Arrays.asList(chat.getChatUsers().split(","));
                            }

                            for (int j = 0; j < entities.size(); j++){
                                // The "#" number pattern drops grouping separators, e.g. server id
                                // 1234 and user 56 give "(1234)/AddUser(56)" instead of
                                // "(1,234)/AddUser(56)". The replies of these posts are not
                                // checked.
                                postUrl = mChatUrl + MessageFormat.format("({0,number,#})/AddUser({1,number,#})", chat.getServerId(), Long.parseLong(entities.get(j)));
                                httpPost(postUrl, "");
                            }
                        }
                    } else if (chat.getAction().equals("RemoveUser")) {
                        if (chat.getChatUsers() != null) {
                            entities = Arrays.asList(chat.getChatUsers().split(","));

                            for (int j = 0; j < entities.size(); j++) {
                                postUrl = mChatUrl + MessageFormat.format("({0,number,#})/RemoveUser({1,number,#})", chat.getServerId(), Long.parseLong(entities.get(j)));
                                httpDelete(postUrl);

                                // When the current user removes themself, the local action becomes
                                // "Archive" at once, and updateAction carries the same value into
                                // the final update.
                                if (entities.get(j).equals(String.valueOf(mAccount.getUserId()))) {
                                    ChatProcessor cp = new ChatProcessor(mContext);
                                    ContentValues values = new ContentValues();
                                    values.put("action", "Archive");
                                    cp.update(chat.getId(), values);
                                    updateAction = "Archive";
                                }
                            }
                        }
                    } else if (chat.getAction().equals("Archive")) {
                        // An archive PATCH leaves out the timestamp.
                        postData.remove("timestamp");
                        updateAction = "Archive";
                        postUrl = mChatUrl + MessageFormat.format("/Archive({0,number,#})", chat.getServerId());
                        httpGet(postUrl);
                    }
                }


                String response;
                response = httpPatch(mChatUrl + "/" +chat.getServerId(), postData.toString());
                Log.d("ChatActions", "Patch response: " + response);

                if (response != null && !response.isEmpty() && response.equals("Patched successfully")) {
                    ContentValues values = new ContentValues();
                    values.put("syncStatus", "uploaded");
                    values.put("action", updateAction);

                    ChatProcessor cp = new ChatProcessor(mContext);
                    cp.update(chat.getId(), values);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only chats with a non-empty icon URL are uploaded, and mediaItemId is stored only for a
     * non-null, non-zero id.
     */
    public void postChatPictures(List<Chat> chats) {
        for (Chat chat : chats) {
            Long imageId = null;
            if (chat.getIconUrl() != null && !chat.getIconUrl().isEmpty()) {
                try {
                    imageId = postImage(chat);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (imageId != null && imageId != 0) {
                    ContentValues values = new ContentValues();
                    values.put("mediaItemId", imageId);

                    ChatProcessor cp = new ChatProcessor(mContext);
                    cp.update(chat.getId(), values);
                }
            }
        }
    }

    /**
     * The image is attached to the group by its server id. Any failure during the upload or the
     * parsing of the reply returns null instead of throwing.
     */
    public Long postImage(Chat chat) throws IOException {
        ContentValues values = new ContentValues();
        values.put("objectId", chat.getServerId().toString());
        values.put("objectType", "UserGroup");

        Long imageId;
        Uri picUri = Uri.parse(chat.getIconUrl());
        try {
            String response;
            response = httpImagePost(mImageUrl, picUri, values);
            Log.d(TAG, "ImagePostResponse: " + response);
            imageId = Long.parseLong(response);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return imageId;
    }

    /**
     * The result reflects only whether an exception occurred; the response body is not inspected.
     */
    public boolean acknowledgeChatMessage(Long chatGroupId, Long chatMessageId) {
        boolean success = true;
        try {
            String postUrl = mChatUrl + MessageFormat.format("({0,number,#})/ChatAcknowledge({1,number,#})", chatGroupId, chatMessageId);
            httpPost(postUrl, "");
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }
        return success;
    }

    /**
     * Deletion is delegated to the inherited helper, using the group URL.
     */
    public List<Long> deleteChats(List<IdMap> deletes) throws IOException {
        return super.deleteEntities(deletes, mChatUrl);
    }
}
