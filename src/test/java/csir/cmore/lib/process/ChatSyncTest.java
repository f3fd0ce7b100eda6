package csir.cmore.lib.process;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;

import csir.cmore.lib.AccountHelper;
import csir.cmore.lib.models.Chat;
import csir.cmore.lib.models.ChatMessage;
import csir.cmore.lib.providers.ChatContract;
import csir.cmore.lib.providers.ChatUserContract;
import csir.cmore.server.ServerTestBase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Chat authority's sync and the chat calls the other C-more apps make, against the server stand-in.
 */
public class ChatSyncTest extends ServerTestBase {

    private static final String PIETER = "4b7d0e1f92a64c38";
    private static final String THANDI = "9c1a3f7e5d2b4860";
    private final String mChatAuthority = new ChatContract().AUTHORITY;
    private ChatProcessor mChats;
    private ChatMessageProcessor mMessages;

    @Before
    public void syncChats() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        mChats = new ChatProcessor(mContext);
        mMessages = new ChatMessageProcessor(mContext);
        mHost.sync(mChatAuthority);
    }

    /** Sets columns of the local chat that has the given server id, as the chat app does. */
    private void changeChat(long serverId, String... columnsAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            values.put(columnsAndValues[i], columnsAndValues[i + 1]);
        }
        mChats.update(mChats.getLocalId(serverId), values);
    }

    private JSONObject serverGroup(long id) throws Exception {
        for (int i = 0; i < mServer.list("userGroups").length(); i++) {
            if (mServer.list("userGroups").getJSONObject(i).getLong("id") == id) {
                return mServer.list("userGroups").getJSONObject(i);
            }
        }
        return null;
    }

    /** Sends a request to the server from another user's phone. */
    private String fromPhoneOf(String token, String method, String path, String json) throws Exception {
        try (Response response = new OkHttpClient().newCall(new Request.Builder()
                .url(new AccountHelper(mContext).getBaseUrl() + path)
                .method(method, json == null ? null : RequestBody.create(MediaType.parse("application/json"), json))
                .header("Authorization", "Token " + token).build()).execute()) {
            return response.body().string();
        }
    }

    @Test
    public void downloadsUsersChatsWithMembersAndMessages() {
        assertEquals("Pieter Botha", new UserProcessor(mContext).findByServerId(2L).getDisplayName());
        Chat chat = mChats.findByServerId(21L);
        assertEquals("East repair team", chat.getTitle());
        assertEquals(2, chat.getMembers(mContext).size());
        ChatMessage message = mMessages.findByServerId(41L);
        assertEquals(chat.getId(), message.getRootId());
        assertEquals("Pieter Botha", message.getDisplayName());
        assertEquals("Pieter Botha: Anyone near Lynnwood Road?", chat.getLastMessage());
        assertEquals(1, (int) chat.getUnread());
        assertEquals(41L, (long) chat.getAckChatMessageServerId());
        assertEquals(1, shadowOf((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE))
                .size());
    }

    @Test
    public void postsALocalChatWithItsMembers() throws Exception {
        ContentValues values = new ContentValues();
        values.put("title", "Night shift");
        values.put("groupType", "Group");
        values.put("chatUsers", "2");
        values.put("syncStatus", "upload");
        mContext.getContentResolver().insert(new ChatContract().CONTENT_URI, values);

        mHost.sync(mChatAuthority);

        JSONArray groups = mServer.list("userGroups");
        JSONObject posted = groups.getJSONObject(groups.length() - 1);
        assertEquals("Night shift", posted.getString("title"));
        assertEquals(2, posted.getJSONArray("users").length());
        assertEquals(2, posted.getJSONArray("users").getJSONObject(1).getLong("userId"));
        assertEquals("uploaded", mChats.findByServerId(posted.getLong("id")).getSyncStatus());
        // its members are not held here yet
        assertEquals(0L, (long) new ChatUserProcessor(mContext)
                .getSmallestLastReadMsgServerIdForGroup(posted.getLong("id"), 1L));
    }

    @Test
    public void removesAndAddsMembersOnTheServer() throws Exception {
        changeChat(21, "action", "RemoveUser", "chatUsers", "2", "syncStatus", "change");
        mHost.sync(mChatAuthority);
        assertEquals(1, serverGroup(21).getJSONArray("users").length());

        changeChat(21, "action", "AddUser", "chatUsers", "2", "syncStatus", "change");
        mHost.sync(mChatAuthority);
        assertEquals(2, serverGroup(21).getJSONArray("users").getJSONObject(1).getLong("userId"));
        assertEquals("uploaded", mChats.findByServerId(21L).getSyncStatus());

        // removes Pieter and leaves the group
        changeChat(21, "action", "RemoveUser", "chatUsers", "2,1", "syncStatus", "change");
        mHost.sync(mChatAuthority);
        assertEquals(0, serverGroup(21).getJSONArray("users").length());
        assertNull(mChats.findByServerId(21L));
    }

    @Test
    public void sendsThePictureAcknowledgesAndArchives() throws Exception {
        File picture = new File(mContext.getCacheDir(), "team.png");
        Files.write(picture.toPath(), Base64.getDecoder().decode(
                mServer.list("media").getJSONObject(0).getString("data")));
        changeChat(21, "thumbFilePath", "file://" + picture.getPath(), "syncStatus", "change");
        mHost.sync(mChatAuthority);
        long mediaId = serverGroup(21).getLong("iconId");
        assertEquals("image/jpeg", mServer.list("media").getJSONObject(1).getString("contentType"));
        assertEquals(mediaId, mServer.list("media").getJSONObject(1).getLong("id"));
        assertEquals(mediaId, (long) mChats.findByServerId(21L).getIconServerId());

        mChats.ProcessAckAsync(21L);
        assertEquals(41, serverGroup(21).getJSONArray("users").getJSONObject(0).getLong("lastChatMessageId"));
        assertEquals(0, (int) mChats.findByServerId(21L).getUnread());

        changeChat(21, "action", "Archive", "syncStatus", "change");
        mHost.sync(mChatAuthority);
        assertTrue(serverGroup(21).getBoolean("archived"));
        assertNull(mChats.findByServerId(21L));
        mChats.ProcessAckAsync(21L); // the archived chat's screen is still open
    }

    @Test
    public void aProcessorMadeNotToNotifyPostsNoNotification() throws Exception {
        NotificationManager notifications =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notifications.cancelAll();
        fromPhoneOf(PIETER, "POST", "/api/chat", "{\"text\":\"Road closed\",\"userGroupId\":21}");
        new ChatMessageProcessor(mContext, false).syncUpdates();
        ChatMessage message = new ChatMessage();
        message.loadJson(new JSONObject(
                "{\"id\":99,\"userGroupId\":21,\"userId\":2,\"text\":\"Pump fixed\",\"status\":\"Uploaded\"}"));
        new ChatProcessor(mContext, false).AddNewServerChat(message);
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void theOpenChatsReceivedMessagesAreReadOnceAcknowledged() throws Exception {
        new AccountHelper(mContext).setActiveChatServerId(21L);
        long latest = Long.parseLong(fromPhoneOf(PIETER, "POST", "/api/chat",
                "{\"text\":\"Road closed\",\"userGroupId\":21}"));
        List<Runnable> background = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(background::add);

        mHost.sync(mChatAuthority);
        background.forEach(Runnable::run);

        assertEquals(latest, serverGroup(21).getJSONArray("users").getJSONObject(0).getLong("lastChatMessageId"));
        assertEquals("Read", mMessages.findByServerId(41L).getStatus());
        assertEquals("Read", mMessages.findByServerId(latest).getStatus());
        assertEquals(0, (int) mChats.findByServerId(21L).getUnread());
    }

    @Test
    public void aChatDeletedOnTheServerGoesLocally() throws Exception {
        fromPhoneOf(PIETER, "DELETE", "/api/UserGroup/21", null);
        long localId = mChats.getLocalId(21L);
        mChats.addChange(21L);

        mHost.sync(mChatAuthority);

        assertNull(mChats.findByServerId(21L));
        assertNull(mMessages.findByServerId(41L));
        assertEquals(0, mContext.getContentResolver().query(new ChatUserContract().CONTENT_URI, null,
                "userGroupId = ?", new String[]{Long.toString(localId)}, null).getCount());
    }

    @Test
    public void postsAMessageWrittenLocallyAndDeletesIt() throws Exception {
        Chat chat = mChats.findByServerId(21L);
        ChatMessage message = new ChatMessage("On my way", 21L, chat.getId(), 1L);

        mChats.NewUserChatMessage(message);

        JSONArray held = mServer.list("chats");
        JSONObject posted = held.getJSONObject(held.length() - 1);
        assertEquals("On my way", posted.getString("text"));
        assertEquals(1, posted.getLong("userId"));
        ChatMessage stored = mMessages.findById(message.getId());
        assertEquals(posted.getLong("id"), (long) stored.getServerId());
        assertEquals("Uploaded", stored.getStatus());
        assertEquals("On my way", mChats.findByServerId(21L).getLastMessage());

        ContentValues values = new ContentValues();
        values.put("syncStatus", "delete");
        mMessages.update(message.getId(), values);
        mHost.sync(mChatAuthority);
        assertEquals(1, mServer.list("chats").length());
        assertNull(mMessages.findById(message.getId()));
    }

    @Test
    public void ownMessagesAndMembersOfAUserWithALargeIdStayOwn() throws Exception {
        // the account after thandi, user 1000, logs in; her other phone opens a chat and writes in it
        AccountHelper account = new AccountHelper(mContext);
        account.getAccountManager().setUserData(account.getAccount(), "authtoken", THANDI);
        account.getAccountManager().setUserData(account.getAccount(), "userId", "1000");
        long group = Long.parseLong(fromPhoneOf(THANDI, "GET", "/api/UserGroup/OpenUserChat(2)", null));
        fromPhoneOf(THANDI, "POST", "/api/chat", "{\"text\":\"Leaving now\",\"userGroupId\":" + group + "}");

        mHost.sync(mChatAuthority);
        Chat chat = mChats.findByServerId(group);
        mChats.NewUserChatMessage(new ChatMessage("Back soon", group, chat.getId(), 1000L));
        mChats.addChange(group);
        mHost.sync(mChatAuthority);

        chat = mChats.findByServerId(group);
        assertEquals(0, (int) chat.getUnread());
        assertEquals("Back soon", chat.getLastMessage());
        assertEquals(2, chat.getMembers(mContext).size());
    }
}
