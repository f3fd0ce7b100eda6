/*
 * Keeps the links between tags and incident messages in sync in both directions. syncUpdates saves
 * links above the highest stored server id and then posts the local uploads. syncDeletes sends
 * pending deletions and removes locally whatever the server confirms, and removeDeleted first
 * clears the tag values attached to each link. The two reference methods translate tag and message
 * ids between local and server numbering through TagProcessor and IncidentProcessor.
 */
package csir.cmore.lib.process;

import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;

import csir.cmore.lib.models.IdMap;
import csir.cmore.lib.models.MessageTag;
import csir.cmore.lib.network.MessageTagActions;
import csir.cmore.lib.providers.MessageTagContract;
import csir.cmore.lib.providers.TagValueContract;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MessageTagProcessor extends BaseProcessor<MessageTagContract, MessageTag> {
    private static final String TAG = "MessageTagProcessor";

    private static final TagValueContract TAG_VALUE_CONTRACT = new TagValueContract();

    private List<Long> changes = new ArrayList<>();

    protected MessageTagProcessor() {
        super(new MessageTagContract(), MessageTag.class, null, "a.");
    }

    public MessageTagProcessor(Context context) {
        super(new MessageTagContract(), MessageTag.class, context, "a.");
    }

    @Override
    public boolean updateServerReferences(MessageTag messageTag) {
        // The result starts as true and turns false if either reference stays unresolved. Both
        // lookups run regardless, so one failure does not block the other. For example, if the tag
        // resolves to 12 and the message lookup returns 0, serverTagId becomes 12 and the method
        // returns false.
        boolean result = true;
        long serverId;
        // Only a null or non-positive server id is filled in. A getServerId result of 0 counts as
        // not yet known to the server.
        if (messageTag.getServerTagId() == null || messageTag.getServerTagId() <= 0) {
            TagProcessor processor = new TagProcessor(mContext);
            serverId = processor.getServerId(messageTag.getTagId());
            if (serverId == 0) {
                result = false;
            } else {
                messageTag.setServerTagId(serverId);
            }
        }
        if (messageTag.getServerMessageId() == null || messageTag.getServerMessageId() <= 0) {
            IncidentProcessor processor = new IncidentProcessor(mContext);
            serverId = processor.getServerId(messageTag.getMessageId());
            if (serverId == 0) {
                result = false;
            } else {
                messageTag.setServerMessageId(serverId);
            }
        }
        return result;
    }

    @Override
    public void updateLocalReferences(MessageTag messageTag) {
        // Used for downloaded rows: missing local tag and message ids are filled in from their
        // server ids, and no success flag is returned.
        if (messageTag.getTagId() == null || messageTag.getTagId() <= 0) {
            TagProcessor tagProcessor = new TagProcessor(mContext);
            messageTag.setTagId(tagProcessor.getLocalId(messageTag.getServerTagId()));
        }
        if (messageTag.getMessageId() == null || messageTag.getMessageId() <= 0) {
            IncidentProcessor incidentProcessor = new IncidentProcessor(mContext);
            messageTag.setMessageId(incidentProcessor.getLocalId(messageTag.getServerMessageId()));
        }
    }

    @Override
    public void syncDeletes() {
        MessageTagActions actions = new MessageTagActions(mContext);
        // getDeleted supplies the rows waiting for deletion. deleteMessageTags returns the ids the
        // server confirmed, and if it throws, deletedEntities stays null.
        List<IdMap> deleteEntities = getDeleted();
        List<Long> deletedEntities = null;
        try {
            deletedEntities = actions.deleteMessageTags(deleteEntities);
        } catch (IOException e) {
            e.printStackTrace();
        }

        int lDeleted = removeDeleted(deletedEntities);
        if (deletedEntities != null) {
            if (lDeleted == deletedEntities.size()) {

            } else {

            }
        }
    }

    @Override
    public void syncUpdates() {
        MessageTagActions actions = new MessageTagActions(mContext);
        long lastServerId = getLatestServerId();

        List<MessageTag> newEntities = actions.getMessageTags(lastServerId);
        try {
            // The download batch is saved even when it is empty. Because the catch only prints,
            // the upload step below still runs after a failed save.
            saveEntities(newEntities);
        } catch (OperationApplicationException | RemoteException e) {
            e.printStackTrace();
        }

        List<MessageTag> uploadEntities = getUploads();
        actions.postMessageTags(uploadEntities);
    }

    @Override
    public int removeDeleted(List<Long> ids) {
        // Tag values belonging to each link are found by messageTagId and removed through
        // TagValueProcessor before super.removeDeleted removes the links themselves.
        TagValueProcessor tagValueProcessor = new TagValueProcessor(mContext);
        for (Long id : ids) {
            String[] projection = {"_id"};
            String selection = "messageTagId = ?";
            String[] selectionArgs = new String[]{id.toString()};
            // Queries the tag value table directly through the resolver. The cursor is closed in
            // finally even if reading fails.
            Cursor c = mResolver.query(TAG_VALUE_CONTRACT.CONTENT_URI, projection, selection, selectionArgs, null);
            List<Long> tvIDs = new ArrayList<>();
            try {
                while (c.moveToNext()) {
                    tvIDs.add(c.getLong(0));
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            tagValueProcessor.removeDeleted(tvIDs);
        }
        return super.removeDeleted(ids);
    }

    @Override
    public void addChange(Long id) {
        changes.add(id);
    }

    /**
     * Returns the newest local row id for a tag and message pair, or 0 when either argument is
     * null or no row matches. Columns carry the JOIN_DISCRIMINATOR prefix, and the sort clause
     * ends in "LIMIT 1". For example, if rows 4 and 9 both link tag 2 to message 7, the result is
     * 9.
     */
    public long getLocalId(Long tagId, Long messageId) {
        long id = 0;
        if (tagId != null && messageId != null) {
            String[] projection = {"_id"};
            String selection = JOIN_DISCRIMINATOR + "tagId = ? AND messageId = ?";
            String[] selectionArgs = new String[]{tagId.toString(), messageId.toString()};
            Cursor c = mResolver.query(mContract.CONTENT_URI, projection, selection, selectionArgs, JOIN_DISCRIMINATOR + "_id DESC LIMIT 1");
            try {
                if (c.moveToNext()) {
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
}
