/*
 * Stores chat group membership rows locally, linking each row to its chat group and user by both
 * local and server ids. It does no server sync of its own. saveEntities writes rows supplied by
 * other code: it first fills in missing local ids from ChatProcessor and from the
 * userId/serverUserGroupId lookup, then updates existing rows and bulk-inserts the rest. Read
 * helpers return the last message id read by one member and the lowest last-read id among a
 * group's other members.
 */
package csir.cmore.lib.process;

import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;

import csir.cmore.lib.models.ChatUser;
import csir.cmore.lib.providers.ChatUserContract;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChatUserProcessor extends BaseProcessor<ChatUserContract, ChatUser> {

    private static final String TAG = "ChatUserProcessor";
    private List<Long> changes = new ArrayList<>();

    protected ChatUserProcessor() {
        super(new ChatUserContract(), ChatUser.class, null);
    }

    public ChatUserProcessor(Context context) {
        super(new ChatUserContract(), ChatUser.class, context);
    }

    @Override
    public boolean updateServerReferences(ChatUser entity) {
        return true;
    }

    /**
     * A missing or non-positive group id is taken from ChatProcessor by the group's server id, and
     * a missing row id from the user and group server ids, so a repeated row updates its earlier
     * copy.
     */
    @Override
    public void updateLocalReferences(ChatUser entity) {
        if (entity.getUserGroupId() == null || entity.getUserGroupId() <= 0) {
            ChatProcessor processor = new ChatProcessor(mContext);
            entity.setUserGroupId(processor.getLocalId(entity.getUserGroupServerId()));
        }
        if (entity.getId() == null || entity.getId() <= 0) {
            ChatUserProcessor chatUserProcessor = new ChatUserProcessor(mContext);
            entity.setId(chatUserProcessor.getLocalId(entity.getUserServerId(), entity.getUserGroupServerId()));
        }
    }

    @Override
    public void syncDeletes() {

    }

    @Override
    public void syncUpdates() {

    }

    @Override
    public void addChange(Long id) {
        changes.add(id);
    }

    /**
     * Every row is stamped synchronised. Rows with a local id are updated in place; rows without
     * one, or whose update changed no row, go into one bulkInsert, after which observers of the
     * member URI are notified.
     */
    @Override
    public void saveEntities(List<ChatUser> newEntities) throws RemoteException, OperationApplicationException {
        ArrayList<ContentValues> contentValues = new ArrayList<ContentValues>();
        for (ChatUser entity : newEntities) {
            updateLocalReferences(entity);
            ContentValues values = entity.getContentValues();
            values.put("syncStatus", "synchronised");
            int updated = 0;
            if (entity.getId() != null) {
                updated = mResolver.update(mContract.CONTENT_URI, values, "_id = ?", new String[]{entity.getId().toString()});
            }
            // For example, a row that got id 0 from getLocalId matches nothing on update, so it is
            // inserted.
            if (updated <= 0) {
                contentValues.add(values);
            }
        }

        ContentValues[] cValues = new ContentValues[contentValues.size()];
        cValues = contentValues.toArray(cValues);
        mResolver.bulkInsert(mContract.CONTENT_URI, cValues);

        mResolver.notifyChange(mContract.CONTENT_URI, null);
    }

    /**
     * Get the local user group  table id using server user and group id if it exists
     *
     * @param userServerId the unique user id to search for
     * @param groupServerId the unique user group id to search for
     * @return id of the local user group  table, else 0
     */
    public long getLocalId(Long userServerId, Long groupServerId)
    {
        // The sort clause orders by _id descending with LIMIT 1, so the newest matching row is
        // used; 0 is returned when either id is null or nothing matches.
        long id = 0;
        if (userServerId != null && groupServerId != null) {
            String[] projection = { "_id" };
            String selection = JOIN_DISCRIMINATOR + "userId = ? AND serverUserGroupId = ?";
            String[] selectionArgs = {userServerId.toString(), groupServerId.toString()};
            Cursor c = mResolver.query(mContract.CONTENT_URI, projection, selection, selectionArgs,
                    JOIN_DISCRIMINATOR + "_id DESC LIMIT 1");
            try {
                while (c.moveToNext()) {
                    id = c.getLong(0);
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return id;
    }


    /**
     * Reads lastChatMessageId for one member of a group by server ids; it returns 0 if no row
     * matches, and the last row read if several do.
     */
    public Long getLastReadServerId(Long serverId, Long userId) {
        Long lastRead = Long.valueOf(0);
        String[] projection = {"lastChatMessageId"};
        String selection = "serverUserGroupId= ? AND userId = ? ";
        String[] selectionArgs = new String[]{serverId.toString(), userId.toString()};
        Cursor c = mContext.getContentResolver().query(new ChatUserContract().CONTENT_URI, projection, selection, selectionArgs, null);
        try {
            while (c != null && c.moveToNext()) {
                lastRead = c.getLong(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return lastRead;
    }

    /**
     * Gathers lastChatMessageId for every other member of the group and returns the smallest, the
     * furthest-behind reader; for example, 12, 9 and 15 give 9, and no rows give 0.
     */
    public Long getSmallestLastReadMsgServerIdForGroup(Long chatGroupServerId, Long myUserServerId) {
        List<Long> ids = new ArrayList<>();
        String[] projection = {"lastChatMessageId"};
        String selection = "serverUserGroupId= ? AND userId <> ? ";
        String[] selectionArgs = new String[]{chatGroupServerId.toString(), myUserServerId.toString()};
        Cursor c = mContext.getContentResolver().query(new ChatUserContract().CONTENT_URI, projection, selection, selectionArgs, null);
        try {
            while (c != null && c.moveToNext()) {
                ids.add(c.getLong(0));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return ids.isEmpty() ? Long.valueOf(0) : Collections.min(ids);
    }
}
