/*
 * Synchronises local tag rows with the server along the same path as the other processors. Deletes
 * are pushed and only confirmed ids are removed locally; new rows are pulled relative to the last
 * server id, notified changes are added, and the result is saved. Each tag refers to a tag domain,
 * whose id is translated between local and server form through TagDomainProcessor. Removing tags
 * cascades in order: first their tag fields (which in turn remove their tag values), then their
 * message tag rows, and last the tags themselves.
 */
package csir.cmore.lib.process;

import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;

import csir.cmore.lib.models.IdMap;
import csir.cmore.lib.models.Tag;
import csir.cmore.lib.network.TagActions;
import csir.cmore.lib.providers.MessageTagContract;
import csir.cmore.lib.providers.TagContract;
import csir.cmore.lib.providers.TagFieldContract;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TagProcessor extends BaseProcessor<TagContract, Tag> {
    private static final String TAG = TagProcessor.class.getSimpleName();
    private static final TagContract TAG_CONTRACT = new TagContract();
    private static final TagFieldContract TAG_FIELD_CONTRACT = new TagFieldContract();
    private static final MessageTagContract MESSAGE_TAG_CONTRACT = new MessageTagContract();
    /**
     * Pending server ids from change notifications, shared across all instances and drained by
     * syncUpdates.
     */
    private static List<Long> changes = new ArrayList<>();

    protected TagProcessor() {
        super(new TagContract(), Tag.class, null);
    }

    public TagProcessor(Context context) {
        super(new TagContract(), Tag.class, context);
    }

    @Override
    public boolean updateServerReferences(Tag tag) {
        // Resolves the tag domain's server id only when it is not yet set. False means the domain
        // has no server id yet (getServerId returned 0), so the tag cannot reference it on the
        // server.
        boolean result = true;
        if (tag.getServerTagDomainId() == null || tag.getServerTagDomainId() <= 0) {
            TagDomainProcessor processor = new TagDomainProcessor(mContext);
            long serverId = processor.getServerId(tag.getTagDomainId());
            if (serverId == 0) {
                result = false;
            } else {
                tag.setServerTagDomainId(serverId);
            }
        }
        return result;
    }

    @Override
    public void updateLocalReferences(Tag tag) {
        // The local domain id is looked up from the server domain id only when it is missing or
        // not positive, for example on a tag that arrives from the server with tagDomainId 0.
        if (tag.getTagDomainId() == null || tag.getTagDomainId() <= 0) {
            TagDomainProcessor processor = new TagDomainProcessor(mContext);
            tag.setTagDomainId(processor.getLocalId(tag.getServerTagDomainId()));
        }
    }

    @Override
    public void syncDeletes() {
        TagActions actions = new TagActions(mContext);
        List<IdMap> deleteEntities = getDeleted();
        List<Long> deletedEntities = null;
        try {
            deletedEntities = actions.deleteTags(deleteEntities);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Local removal uses the ids that the server reported as deleted.
        int lDeleted = removeDeleted(deletedEntities);
        if (deletedEntities != null && lDeleted != deletedEntities.size()) {
        }
    }

    @Override
    public void syncUpdates() {
        TagActions actions = new TagActions(mContext);
        long lastServerId = getLatestServerId();
        // Rows are requested relative to the highest server id held locally; rows named in change
        // notifications are fetched one by one below.
        List<Tag> newEntities = actions.getTags(lastServerId);

        //If a change notification was received, lets add that data too
        for (Long id : changes) {
            Tag entity = actions.getTag(id);
            // Pairs the fetched tag with the local id already mapped to its server id, if any.
            entity.setId(getLocalId(entity.getServerId()));
            newEntities.add(entity);
        }
        changes.clear();

        try {
            saveEntities(newEntities);
        } catch (OperationApplicationException | RemoteException e) {
            e.printStackTrace();
        }

    }

    @Override
    public int removeDeleted(List<Long> entityIds) {
        //Deletion of related records

        TagFieldProcessor tagFieldProcessor = new TagFieldProcessor(mContext);
        // First pass: for each tag id, gathers the ids of tag field rows with that tagId and
        // removes them through TagFieldProcessor, which also removes their tag values.
        for (Long id : entityIds) {
            String[] projection = new String[]{"_id"};
            String selection = "tagId = ?";
            String[] selectionArgs = new String[]{id.toString()};
            Cursor c = mResolver.query(TAG_FIELD_CONTRACT.CONTENT_URI, projection, selection, selectionArgs, null);
            List<Long> tfIDs = new ArrayList<>();
            try {
                while (c.moveToNext()) {
                    tfIDs.add(c.getLong(0));
                }
            } finally {
                if (c != null) c.close();
            }
            tagFieldProcessor.removeDeleted(tfIDs);
        }

        // Second pass: does the same for message tag rows that point at the tag.
        MessageTagProcessor messageTagProcessor = new MessageTagProcessor(mContext);
        for (Long id : entityIds) {
            String[] projection = new String[]{"_id"};
            String selection = "tagId = ?";
            String[] selectionArgs = new String[]{id.toString()};
            Cursor c = mResolver.query(MESSAGE_TAG_CONTRACT.CONTENT_URI, projection, selection, selectionArgs, null);
            List<Long> mtIDs = new ArrayList<>();
            try {
                while (c.moveToNext()) {
                    mtIDs.add(c.getLong(0));
                }
            } finally {
                if (c != null) c.close();
            }
            messageTagProcessor.removeDeleted(mtIDs);
        }

        // Tags are removed only after both kinds of child rows. The count returned is that of the
        // base removal of the tags.
        return super.removeDeleted(entityIds);
    }

    @Override
    public void addChange(Long id) {
        changes.add(id);
    }
}
