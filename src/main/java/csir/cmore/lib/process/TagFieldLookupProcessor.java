/*
 * Keeps local tag field lookup rows in step with the server, translating between local ids and
 * server ids for both the tag field and the lookup references. A cache of tag field server ids to
 * local ids is built once at construction and used when filling local references. Server ids
 * queued through addChange are held in a static list shared by every instance and drained by the
 * next syncUpdates call. syncDeletes sends local deletions to the server and then removes the
 * confirmed ids locally, cascading to rows that reference them.
 */
package csir.cmore.lib.process;

import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.util.LongSparseArray;

import csir.cmore.lib.models.IdMap;
import csir.cmore.lib.models.TagField;
import csir.cmore.lib.models.TagFieldLookup;
import csir.cmore.lib.network.TagFieldLookupActions;
import csir.cmore.lib.providers.TagFieldLookupContract;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TagFieldLookupProcessor extends BaseProcessor<TagFieldLookupContract, TagFieldLookup> {
    private static final String TAG = TagFieldLookupProcessor.class.getSimpleName();
    /**
     * Static, so changes queued on any instance are fetched by whichever instance next runs
     * syncUpdates.
     */
    private static List<Long> changes = new ArrayList<>();
    private static final TagFieldLookupContract TAG_FIELD_LOOKUP_CONTRACT = new TagFieldLookupContract();

    /**
     * Maps tag field server id to local id; filled only in init, so tag fields saved after
     * construction are not found here.
     */
    private LongSparseArray<Long> mTagFieldIdCache;

    protected TagFieldLookupProcessor() {
        super(new TagFieldLookupContract(), TagFieldLookup.class, null);
        init();
    }

    public TagFieldLookupProcessor(Context context) {
        super(new TagFieldLookupContract(), TagFieldLookup.class, context);
        init();
    }

    private void init() {
        TagFieldProcessor tagFieldProcessor = new TagFieldProcessor(mContext);
        mTagFieldIdCache = new LongSparseArray<>();
        for (TagField tagField : tagFieldProcessor.getAll()) {
            mTagFieldIdCache.append(tagField.getServerId(), tagField.getId());
        }
    }

    @Override
    public boolean updateServerReferences(TagFieldLookup tagFieldLookup) {
        boolean result = true;
        Long serverId;

        if (tagFieldLookup.getServerTagFieldId() == null || tagFieldLookup.getServerTagFieldId() <= 0) {
            TagFieldProcessor processor = new TagFieldProcessor(mContext);
            serverId = processor.getServerId(tagFieldLookup.getTagFieldId());
            // A server id of 0 means the local tag field has no server counterpart yet.
            if (serverId == 0) {
                result = false;
            } else {
                tagFieldLookup.setServerTagFieldId(serverId);
            }
        }

        if (tagFieldLookup.getServerLookupId() == null || tagFieldLookup.getServerLookupId() <= 0) {
            // The lookup reference is resolved through this processor's own table, not the tag
            // field table.
            serverId = getServerId(tagFieldLookup.getLookupId());
            if (serverId == 0) {
                result = false;
            } else {
                tagFieldLookup.setServerLookupId(serverId);
            }
        }
        return result;
    }

    @Override
    public void updateLocalReferences(TagFieldLookup entity) {
        if (entity.getTagFieldId() == null || entity.getTagFieldId() <= 0) {
            // LongSparseArray.get yields null when the server tag field id is not cached, leaving
            // the reference unset.
            entity.setTagFieldId(mTagFieldIdCache.get(entity.getServerTagFieldId()));
        }

        if (entity.getLookupId() == null || entity.getLookupId() <= 0) {
            if (entity.getServerLookupId() != null) {
                entity.setLookupId(getLocalId(entity.getServerLookupId()));
            }
        }
    }

    @Override
    public void syncDeletes() {
        TagFieldLookupActions actions = new TagFieldLookupActions(mContext);
        List<IdMap> deleteLookups = getDeleted();
        List<Long> deletedLookups = null;
        try {
            deletedLookups = actions.deleteTagFieldLookups(deleteLookups);
        } catch (IOException e) {
            e.printStackTrace();
        }
        int lDeleted = removeDeleted(deletedLookups);
        if (deletedLookups != null && lDeleted != deletedLookups.size()) {
        }
    }

    @Override
    public void syncUpdates() {
        TagFieldLookupActions actions = new TagFieldLookupActions(mContext);
        // Only entities newer than the highest server id already stored are fetched.
        long lastServerId = getLatestServerId();
        List<TagFieldLookup> newEntities = actions.getTagFieldLookups(lastServerId);
        //If a change notification was received, lets add that data too
        for (Long id : changes) {
            TagFieldLookup entity = actions.getTagFieldLookup(id);
            // Maps the server id to the existing local row id so the changed entity lines up with
            // the row it replaces.
            entity.setId(getLocalId(entity.getServerId()));
            newEntities.add(entity);
        }
        // The queue is cleared before saving, so if a save throws, the remaining entities are not
        // saved and their ids are not queued again.
        changes.clear();

        try {
            for (TagFieldLookup entity : newEntities) {
                saveEntity(entity, "synchronised");
            }
        } catch (RemoteException | OperationApplicationException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int removeDeleted(List<Long> entityIds) {
        //Deletion of related records
        for (Long id : entityIds) {
            String[] projection = new String[]{"_id"};
            String selection = "lookupId = ?";
            String[] selectionArgs = new String[]{id.toString()};
            Cursor c = mResolver.query(TAG_FIELD_LOOKUP_CONTRACT.CONTENT_URI, projection, selection, selectionArgs, null);
            List<Long> lookupIDs = new ArrayList<>();
            try {
                while (c.moveToNext()) {
                    lookupIDs.add(c.getLong(0));
                }
            } finally {
                if (c != null) c.close();
            }
            removeDeleted(lookupIDs);
        }
        // Its return value is the count syncDeletes compares with the number of ids the server
        // confirmed.
        return super.removeDeleted(entityIds);
    }

    @Override
    public void addChange(Long id) {
        // The id is only queued here; nothing is fetched until syncUpdates runs.
        changes.add(id);
    }
}
