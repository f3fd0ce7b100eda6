/*
 * Synchronises chat groups between the local content provider and the server, and keeps each
 * group's last message, unread count and pending acknowledgement current. syncUpdates pulls groups
 * newer than the latest known server id plus any ids queued through addChange, saves them and
 * re-links their member rows. It then pushes uploads, pictures and patches, and purges archived
 * groups. Incoming and outgoing messages enter through AddNewServerChat and NewUserChatMessage,
 * which save the message and pass it to ProcessLatestChat; that either raises a notification or
 * schedules an acknowledgement on a background task. Deleting a group also removes its message and
 * member rows.
 */
package csir.cmore.lib.process;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import csir.cmore.lib.AccountHelper;
import csir.cmore.lib.R;
import csir.cmore.lib.models.Chat;
import csir.cmore.lib.models.ChatMessage;
import csir.cmore.lib.models.IdMap;
import csir.cmore.lib.network.ChatActions;
import csir.cmore.lib.providers.ChatContract;
import csir.cmore.lib.providers.ChatMessageContract;
import csir.cmore.lib.providers.ChatUserContract;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ChatProcessor extends BaseProcessor<ChatContract, Chat> {
    private static final String TAG = "ChatProcessor";
    /**
     * When false, ProcessLatestChat still counts unread messages but posts no notification; the
     * protected constructor leaves it false.
     */
    private boolean mNotify;
    private static final ChatMessageContract CHAT_MESSAGE_CONTRACT = new ChatMessageContract();
    private static final ChatUserContract CHAT_USER_CONTRACT = new ChatUserContract();
    /**
     * Static, so server ids queued by addChange on any instance are consumed by whichever instance
     * next runs syncUpdates.
     */
    private static final List<Long> changes = new ArrayList<>();


    protected ChatProcessor() {
        super(new ChatContract(), Chat.class, null);
    }

    public ChatProcessor(Context context) {
        super(new ChatContract(), Chat.class, context);
        mNotify = true;
    }

    public ChatProcessor(Context context, boolean notify) {
        super(new ChatContract(), Chat.class, context);
        mNotify = notify;
    }

    /**
     * Always returns true, so no chat is held back from upload for missing server references.
     */
    @Override
    public boolean updateServerReferences(Chat entity) {
        return true;
    }

    @Override
    public void updateLocalReferences(Chat entity) {

    }

    /**
     * Sends locally deleted chats to the server, then removes locally only those the server
     * reports deleted; an IOException leaves the list null, so nothing is removed and the rows
     * remain for a later run.
     */
    @Override
    public void syncDeletes() {
        ChatActions actions = new ChatActions(mContext);
        List<IdMap> deleteEntities = getDeleted();
        List<Long> deletedEntities = null;
        try {
            deletedEntities = actions.deleteChats(deleteEntities);
        } catch (IOException e) {
            e.printStackTrace();
        }
        int lDeleted = deletedEntities != null ? removeDeleted(deletedEntities) : 0;
        if (deletedEntities != null && lDeleted != deletedEntities.size())
        {
            // Not sure what to do here? .. leave them on the server?
        }

    }

    @Override
    public void syncUpdates() {
        ChatActions actions = new ChatActions(mContext);
        long lastServerId = getLatestServerId();
        List<Chat> newEntities = actions.getChats(lastServerId);

        // Each queued id is refetched on its own, passing the local copy if there is one; a null
        // reply means the group is gone, so any local copy is deleted and nothing is added.
        for (Long id : changes) {
            Chat dbChat = findByServerId(id);
            //Check if chat exists to delete, else ignore;
            Log.d(TAG, "Handle Changed ChatGroup " + id + " created?" + ((dbChat == null) ? "yes" : "no"));
            Chat chat = actions.getChat(id, dbChat);
            if (chat == null) {
                if (dbChat != null)
                    // Only delete dbChat if it exists
                    deleteByServerId(id);
                // either way, skip addition
                continue;
            }
            // Reusing the existing local id lets the save update that row instead of adding
            // another.
            chat.setId(getLocalId(chat.getServerId()));
            newEntities.add(chat);
        }
        // Cleared before the save, so if saving fails these ids are not retried.
        changes.clear();

        try {
            saveEntities(newEntities);
            // Member rows are matched on the group's server id and given the local id the chat
            // received in saveEntities.
            for (Chat chat : newEntities) {
                // members of a new chat were saved before the chat had a local id
                ContentValues values = new ContentValues();
                values.put("userGroupId", getLocalId(chat.getServerId()));
                mResolver.update(CHAT_USER_CONTRACT.CONTENT_URI, values, "serverUserGroupId = ?", new String[]{Long.toString(chat.getServerId())});
            }
        } catch (OperationApplicationException | RemoteException e) {
            e.printStackTrace();
        }

        // Uploads go first, then pictures for both new and updated chats from two fresh queries
        // combined into one list, then patches for updated chats.
        List<Chat> uploadEntities = getUploads();
        actions.postChats(uploadEntities);

        // upload thumbnails for update and create, for now
        List<Chat> thumbUploads = getUploads();
        thumbUploads.addAll(getUpdates());
        actions.postChatPictures(thumbUploads);

        List<Chat> updateEntities = getUpdates();
        actions.patchChats(updateEntities);
//      removing all archived chats from the local database
        List<Long> archivedChats = getArchived();
        removeDeleted(archivedChats);

    }

    /**
     * Get ids of all archived chats on the device.
     */
    public List<Long> getArchived() {
        // Collects the local _id of each chat whose action column is "Archive"; the list is empty
        // if none match or the query returns null.
        List<Long> archived = new ArrayList<>();
        String[] projection = {"_id"};
        String selection = JOIN_DISCRIMINATOR + "action = ? ";
        String[] selectionArgs = new String[]{"Archive"};

        Cursor c = mResolver.query(new ChatContract().CONTENT_URI, projection, selection, selectionArgs, null);
        try {
            while (c != null && c.moveToNext()) {
                archived.add(c.getLong(0));
            }
        }
        finally {
            if(c != null)
                c.close();
        }
        return archived;
    }
    /**
     * The local id is resolved before the base class deletes the chat row, then the chat's
     * messages and member rows are removed by that id.
     */
    @Override
    public int deleteByServerId(Long serverId) {
        String[] localId = new String[]{Long.toString(getLocalId(serverId))};
        mResolver.delete(CHAT_MESSAGE_CONTRACT.CONTENT_URI, "Id = ?", localId);
        mResolver.delete(CHAT_USER_CONTRACT.CONTENT_URI, "userGroupId = ?", localId);
        return super.deleteByServerId(serverId);
    }

    /**
     * Takes local ids; each chat's messages and member rows are deleted first, then the base class
     * removes the chats and its count is returned.
     */
    @Override
    public int removeDeleted(List<Long> ids) {
        for (long id: ids) {
            mResolver.delete(CHAT_MESSAGE_CONTRACT.CONTENT_URI, "Id = ?", new String[]{Long.toString(id)});
            mResolver.delete(CHAT_USER_CONTRACT.CONTENT_URI, "userGroupId = ?", new String[]{Long.toString(id)});
        }
        return super.removeDeleted(ids);
    }

    /**
     * Queues a server id for an individual refetch on the next syncUpdates.
     */
    @Override
    public void addChange(Long id) {
        changes.add(id);
    }

    /**
     * Adds the latest chat message to the chat and update the Last chat message and ack messages.
     */
    public void AddNewServerChat(ChatMessage latestChatMessage) {
        try {
            // Marked synchronised because it came from the server, unlike messages written by the
            // user, which are marked upload.
            new ChatMessageProcessor(mContext).saveEntity(latestChatMessage,"synchronised");
            ProcessLatestChat(latestChatMessage);

        } catch (RemoteException | OperationApplicationException e) {
            e.printStackTrace();
        }

    }

    /**
     * To be used when new Message sent by user.
     * @param latestChatMessage latest chat message
     */
    public void NewUserChatMessage(ChatMessage latestChatMessage) {
        try {
            ChatMessageProcessor cmp = new ChatMessageProcessor(mContext);
            // The "upload" status marks the message for the background syncUpdates started below.
            cmp.saveEntity(latestChatMessage, "upload");
            ProcessLatestChat(latestChatMessage);
            //Do async upload.
            new AsyncTask<Object ,Void,Void>(){
                @Override

                protected Void doInBackground(Object... objects) {
                    try {
                        ((ChatMessageProcessor)objects[0]).syncUpdates();
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                    return null;
                }
            }.execute(cmp);
        } catch (RemoteException | OperationApplicationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when no local group matches the server id.
     */
    public void ProcessAckAsync(Long chatGroupServerId){
        Chat group =findByServerId(chatGroupServerId);

        if (group != null)
            ProcessAckAsync(group);
    }
    /**
     * Runs ProcessAck on a background task; its exceptions are printed, not rethrown.
     */
    public void ProcessAckAsync(final Chat group){
        new AsyncTask<Object,Void,Void>() {
            @Override
            protected Void doInBackground(Object... objects){
                try {
                    ProcessAck(group);
                }
                catch (RemoteException | OperationApplicationException e)
                {e.printStackTrace();}
                return null;
            }
        }.execute();
    }
    /**
     * Acts only when an ack is pending: it tells the server which message was read, marks received
     * messages up to it as read locally, clears the unread count and pending ack, saves the group
     * and cancels notification 3, the id ChatNotify posts under.
     */
    private void ProcessAck(Chat group) throws RemoteException, OperationApplicationException {
        if (group.hasAckMessageServerId()) {
            new ChatActions(mContext).acknowledgeChatMessage(group.getServerId(), group.getAckChatMessageServerId());

            ChatMessageProcessor cmp = new ChatMessageProcessor(mContext);
            Long myUserServerId = new AccountHelper(mContext).getUserId();
            cmp.updateUnreadReceivedMsgsToRead(group.getId(), myUserServerId, group.getAckChatMessageServerId());

            group.clearUnread();
            group.clearAckMessageServerId();
            saveEntity(group, null);

            NotificationManager notificationManager =
                    (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(3);
        }
    }

    /**
     * Sets the given message as the new last chat message and sends an ack message.
     * @param lastChatMessage new last chat and ack message.
     */
    public void ProcessLatestChat(ChatMessage lastChatMessage) throws RemoteException, OperationApplicationException {
        if (lastChatMessage != null) {
            Chat group = findByServerId(lastChatMessage.getRootServerId());
            if (group != null) {
                AccountHelper ah = new AccountHelper(mContext);
                group.setLastChatMessage(lastChatMessage);
                // Every latest message becomes the pending acknowledgement, including the user's
                // own.
                group.setAckMessageServerId(lastChatMessage.getServerId());

                // For another user's message, an unread one raises the unread count and may
                // notify, and one already Read is saved and then acknowledged in the background;
                // the user's own messages are only saved.
                if (!ah.getUserId().equals(lastChatMessage.getUserServerId())){
                    if (!lastChatMessage.getStatus().equals("Read")) {
                        group.increaseUnread();
                        if (mNotify)
                            ChatNotify(group, lastChatMessage);
                    }
                    // Saving first keeps the new last message stored even if the background
                    // acknowledgement fails.
                    saveEntity(group,null);
                    if (lastChatMessage.getStatus().equals("Read")) {
                        ProcessAckAsync(group);
                    }
                }
                else
                    saveEntity(group,null);

            }
        }
    }

    /**
     * Updates the Last chat message Status.
     *
     * @param lastMessageId Server id of the last message.
     */
    public int UpdateLastMsgStatus(Long lastMessageId , String status) {
        // Sets lastMessageState on each chat whose lastMessageId equals the given id and returns
        // the number of rows changed.
        ContentValues values = new ContentValues();
        values.put("lastMessageState", status);
       return mResolver.update(mContract.CONTENT_URI,
                values ,
                "lastMessageId = ?",
                new String[]{Long.toString(lastMessageId)});
    }

    /**
     * Push notification for new chat messages
     */
    public void ChatNotify(Chat group, ChatMessage lastChatMessage) {

        String title = group.getTitle();
        String message = lastChatMessage.getText();
        // For any chat type other than null or "Chat", the sender's display name is prefixed; for
        // example, display name A and text hi give "A: hi".
        if (!(group.getChatType() == null || group.getChatType().equals("Chat"))) {
            String displayname = lastChatMessage.getDisplayName();
            if (displayname != null && !displayname.isEmpty())
                message = displayname + ": " + lastChatMessage.getText();
        }

        NotificationManager notificationManager =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // A missing title or text falls back to "New Message" or an empty string, but the big-text
        // style still receives the raw message.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
                .setSmallIcon(R.drawable.chat_app_icon)
                .setContentTitle(title != null ? title : "New Message")
                .setContentText(message != null ? message : "")
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL);

        // Opens the message list activity in another package by explicit class name, passing both
        // the server and the local id of the group.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClassName("csir.cmore.cchat", "csir.cmore.cchat.MessageListActivity");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("serverId", group.getServerId());
        intent.putExtra("_id", group.getId());
        intent.putExtra("notification", true);

        // The group's server id, cut to int, is the request code, so each group keeps its own
        // pending intent, and FLAG_UPDATE_CURRENT refreshes its extras.
        PendingIntent contentIntent =
                PendingIntent.getActivity(mContext, group.getServerId().intValue(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(contentIntent);
        // The fixed id 3 means each new chat notification replaces the previous one for any group,
        // and ProcessAck cancels it.
        notificationManager.notify(3, builder.build());
    }


}
