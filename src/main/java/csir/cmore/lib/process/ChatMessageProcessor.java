package csir.cmore.lib.process;

import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.util.Log;

import csir.cmore.lib.AccountHelper;
import csir.cmore.lib.models.Chat;
import csir.cmore.lib.models.ChatMessage;
import csir.cmore.lib.models.IdMap;
import csir.cmore.lib.models.User;
import csir.cmore.lib.network.ChatMessageActions;
import csir.cmore.lib.providers.ChatMessageContract;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class ChatMessageProcessor extends BaseProcessor<ChatMessageContract, ChatMessage> {
    private static final String TAG = "ChatMessageProcessor";

    private List<Long> changes = new ArrayList<>();
    private boolean mNotify;

    protected ChatMessageProcessor() {
        super(new ChatMessageContract(), ChatMessage.class, null);
    }

    public ChatMessageProcessor(Context context) {
        super(new ChatMessageContract(), ChatMessage.class, context);
        mNotify = true;
    }

    public ChatMessageProcessor(Context context, boolean notify) {
        super(new ChatMessageContract(), ChatMessage.class, context);
        mNotify = notify;
    }

    @Override
    public boolean updateServerReferences(ChatMessage entity) {
        //  If the server ID cannot be found, the update cannot be made!
        boolean result = true;

        // A missing root server id is either null or not positive. It is looked up through the
        // chat, and a result of 0 means the chat has no server id yet, so false is returned.
        if (entity.getRootServerId() == null || entity.getRootServerId() <= 0) {
            ChatProcessor processor = new ChatProcessor(mContext);
            long serverId = processor.getServerId(entity.getRootId());
            if (serverId == 0) {
                result = false;
            } else {
                entity.setRootServerId(serverId);
            }
        }
        Log.d(TAG, "updateServerReferences " + result);
        return result;
    }

    @Override
    public void updateLocalReferences(ChatMessage entity) {
        ChatProcessor chatProcessor = new ChatProcessor(mContext);
        ChatMessageProcessor messageProcessor = new ChatMessageProcessor(mContext);

        // Local ids are filled only when absent, so ids already set are kept.
        if (entity.getRootId() == null || entity.getRootId() <= 0) {
            entity.setRootId(chatProcessor.getLocalId(entity.getRootServerId()));
        }
        if (entity.getId() == null || entity.getId() <= 0) {
            entity.setId(messageProcessor.getLocalId(entity.getServerId()));
        }
    }

    @Override
    public void syncDeletes() {
        ChatMessageActions actions = new ChatMessageActions(mContext);

        List<IdMap> deleteEntities = getDeleted();
        List<Long> deletedEntities = null;
        try {
            // On IOException the list stays null and nothing is removed, so the local delete
            // markers remain for the next sync.
            deletedEntities = actions.deleteChatMessages(deleteEntities);
        } catch (IOException e) {
            e.printStackTrace();
        }
        int lDeleted = deletedEntities != null ? removeDeleted(deletedEntities) : 0;

        if (deletedEntities == null || (deletedEntities != null && lDeleted == deletedEntities.size())) {
        }
    }

    @Override
    public void syncUpdates() {
        ChatMessageActions actions = new ChatMessageActions(mContext);
        long latest = getLatestServerId();

        ChatProcessor chatProcessor = new ChatProcessor(mContext);

        try {
            List<ChatMessage> newEntities = actions.getChatMessages(latest);
            if (!newEntities.isEmpty()) {

                AccountHelper account = actions.getAccountHelper();
                UserProcessor userProcessor = new UserProcessor(mContext);

                Map<Long, User> userMap = new HashMap<>();
                Map<Long, Chat> chatMap = new HashMap<>();
                List<Chat> chatGroupUpdates = new ArrayList<>();
                List<ChatMessage> unread = new ArrayList<>();
                User user = null;
                Chat chatGroup = null;
                long globalChatId = account.getActiveChatServerId();
                Chat chatGroupAck = null;
                // Only the first message seen for each chat sets that chat's last message and its
                // ack server id. Later messages for the same chat reuse the cached Chat.
                for (ChatMessage msg : newEntities) {
                    if (!msg.isNotification()) {
                        if (!account.getUserId().equals(msg.getUserServerId())) {
                            user = userMap.get(msg.getUserServerId());
                            if (user == null) {
                                user = userProcessor.findByServerId(msg.getUserServerId());
                                userMap.put(msg.getUserServerId(), user);
                            }

                            msg.setDisplayName(user != null ? user.getDisplayName() : "[Not Found]");
                        }
                    }

                    chatGroup = chatMap.get(msg.getRootServerId());
                    if (chatGroup == null) {
                        chatGroup = chatProcessor.findByServerId(msg.getRootServerId());
                        chatMap.put(msg.getRootServerId(), chatGroup);
                        // An unknown chat gets null cached, so the get above misses again and
                        // every one of its messages ends here.
                        if (chatGroup == null) continue; // a chat not held here, e.g. archived
                        chatGroup.setLastChatMessage(msg);
                        chatGroupUpdates.add(chatGroup);

                        if (globalChatId == msg.getRootServerId()) {
                            chatGroupAck = chatGroup;
                        }

                        // The ack id only moves forward and only for messages not yet Read.
                        if (!msg.getStatus().equals("Read")) {
                            if (chatGroup.getAckChatMessageServerId() < msg.getServerId()) {
                                chatGroup.setAckMessageServerId(msg.getServerId());
                            }
                        }
                    }
                    // chatGroup is never null here, because a missing chat always hits the
                    // continue above.
                    if (!account.getUserId().equals(msg.getUserServerId()) && !msg.getStatus().equals("Read")) {
                        chatGroup.increaseUnread();
                        unread.add(msg);
                    }
                }
                if (chatGroupAck != null) {
                    chatProcessor.ProcessAckAsync(chatGroupAck);
                }

                // Messages are saved in the reverse of the order they were received.
                Collections.reverse(newEntities);
                saveEntities(newEntities);
                chatProcessor.saveEntities(chatGroupUpdates);

                // At most one notification is raised per sync, for the first unread message.
                if (mNotify && !unread.isEmpty()) {
                    ChatMessage msg = unread.get(0);
                    Chat group = chatMap.get(msg.getRootServerId());
                    if (msg != null && group != null) {
                        chatProcessor.ChatNotify(group, msg);
                    }
                }
            }

            List<ChatMessage> changedEntries = new ArrayList<>();
            for (Long id : changes) {
                ChatMessage entity = findByServerId(id);
                entity = actions.getChatMessage(id, entity);
                changedEntries.add(entity);
            }
            // If a fetch throws, this line is skipped, so the ids stay queued and are retried on
            // the next sync.
            changes.clear();
            if (!changedEntries.isEmpty()) {
                saveEntities(changedEntries);
            }
        } catch (OperationApplicationException | RemoteException | JSONException | IOException e) {
            e.printStackTrace();
        }

        // Send uploads
        List<ChatMessage> uploadEntities = getUploads();
        actions.postChatMessages(uploadEntities);

        for (ChatMessage msg : uploadEntities) {
            if (!msg.isNotification()) {
                // Only uploads with an empty display name update the chat's last-message status.
                if (msg.getDisplayName().equals("")) {
                    int resp = chatProcessor.UpdateLastMsgStatus(msg.getId(), msg.getStatus());
                    Log.d(TAG, "syncUploads for '" + msg.getText() + "' count:" + resp + " To state: " + msg.getStatus());
                }
            }
        }
    }

    /**
     * Marks other users' messages in the chat as Read, but only those still Uploaded. With
     * lastReadServerId 40, server ids 38 and 40 change and 41 does not.
     */
    public int updateUnreadReceivedMsgsToRead(Long chatGroupId, Long userServerId, Long lastReadServerId) {
        ContentValues values = new ContentValues();
        values.put("status", "Read");

        final String WHERE_CLAUSE = "Id = ? AND userId <> ? AND serverId <= ? AND status = ?";
        String[] selectionArgs = {chatGroupId.toString(), userServerId.toString(), lastReadServerId.toString(), "Uploaded"};
        return mResolver.update(mContract.CONTENT_URI, values, WHERE_CLAUSE, selectionArgs);
    }

    /**
     * This is the same as the method above but for the user's own sent messages: userId = instead
     * of <>.
     */
    public int updateUnreadSentMsgsToRead(Long chatGroupId, Long userServerId, Long lastReadServerId) {
        ContentValues values = new ContentValues();
        values.put("status", "Read");

        final String WHERE_CLAUSE = "Id = ? AND userId = ? AND serverId <= ? AND status = ?";
        String[] selectionArgs = {chatGroupId.toString(), userServerId.toString(), lastReadServerId.toString(), "Uploaded"};
        return mResolver.update(mContract.CONTENT_URI, values, WHERE_CLAUSE, selectionArgs);
    }

    @Override
    public void addChange(Long id) {
        changes.add(id);
    }
}
