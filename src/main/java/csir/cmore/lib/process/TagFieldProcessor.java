/*
 * Keeps local tag field rows in step with the server through the BaseProcessor sync flow.
 * syncDeletes sends locally deleted rows to the server and removes the ones it confirms.
 * syncUpdates pulls rows relative to the latest known server id, adds any ids queued by addChange,
 * and then saves them. Tag references are translated between local and server ids through
 * TagProcessor in both directions. Removing a tag field first removes its tag values through
 * TagValueProcessor, so child rows go before the parent.
 */
package csir.cmore.lib.process;

import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;

import csir.cmore.lib.models.IdMap;
import csir.cmore.lib.models.TagField;
import csir.cmore.lib.network.TagActions;
import csir.cmore.lib.providers.TagFieldContract;
import csir.cmore.lib.providers.TagValueContract;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TagFieldProcessor extends BaseProcessor<TagFieldContract, TagField> {
    private static final String TAG = TagFieldProcessor.class.getSimpleName();
    private static final TagValueContract TAG_VALUE_CONTRACT = new TagValueContract();
    /**
     * Server ids from change notifications. The list is static, so ids queued on one instance are
     * fetched by whichever instance next runs syncUpdates, which then empties it.
     */
    private static List<Long> changes = new ArrayList<>();

    protected TagFieldProcessor() {
        super(new TagFieldContract(), TagField.class, null);
    }

    public TagFieldProcessor(Context context) {
        super(new TagFieldContract(), TagField.class, context);
    }

    @Override
    public boolean updateServerReferences(TagField tagField) {
        // Returns false only when the server tag id is unset and the local tag has no server id
        // yet (getServerId gave 0), so the field cannot yet point at its tag on the server. A
        // server tag id that is already set is left as it is.
        boolean result = true;
        if (tagField.getServerTagId() == null || tagField.getServerTagId() <= 0) {
            TagProcessor processor = new TagProcessor(mContext);
            long serverId = processor.getServerId(tagField.getTagId());
            if (serverId == 0) {
                result = false;
            } else {
                tagField.setServerTagId(serverId);
            }
        }
        return result;
    }

    @Override
    public void updateLocalReferences(TagField tagField) {
        // Fills in the local tag id only when it is missing or not positive, looking it up from
        // the server tag id.
        if (tagField.getTagId() == null || tagField.getTagId() <= 0) {
            TagProcessor tagProcessor = new TagProcessor(mContext);
            tagField.setTagId(tagProcessor.getLocalId(tagField.getServerTagId()));
        }
    }

    @Override
    public void syncDeletes() {
        TagActions actions = new TagActions(mContext);
        List<IdMap> deleteEntities = getDeleted();
        List<Long> deletedEntities = null;
        try {
            deletedEntities = actions.deleteTagFields(deleteEntities);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The list the server reports as deleted, not the local list, decides which rows are
        // removed locally.
        int lDeleted = removeDeleted(deletedEntities);
        if (deletedEntities != null && lDeleted != deletedEntities.size()) {
        }
    }

    @Override
    public void syncUpdates() {
        TagActions actions = new TagActions(mContext);
        long lastServerId = getLatestServerId();
        List<TagField> newEntities = actions.getTagFields(lastServerId);

        //If a change notification was received, lets add that data too
        for (Long id : changes) {
            TagField entity = actions.getTagField(id);
            // Gives the fetched entity the local id already paired with its server id, if there is
            // one.
            entity.setId(getLocalId(entity.getServerId()));
            newEntities.add(entity);
        }
        // Cleared after the loop so that each queued id is fetched once.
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
        TagValueProcessor tagValueProcessor = new TagValueProcessor(mContext);
        // For each tag field id, collects the _id of every tag value whose tagFieldId matches and
        // removes those values through TagValueProcessor before the field itself is removed.
        for (Long id : entityIds) {
            String[] projection = new String[]{"_id"};
            String selection = "tagFieldId = ?";
            String[] selectionArgs = new String[]{id.toString()};
            Cursor c = mResolver.query(TAG_VALUE_CONTRACT.CONTENT_URI, projection, selection, selectionArgs, null);
            List<Long> tvIDs = new ArrayList<>();
            try {
                while (c.moveToNext()) {
                    tvIDs.add(c.getLong(0));
                }
            } finally {
                if (c != null) c.close();
            }
            tagValueProcessor.removeDeleted(tvIDs);
        }

        // The returned count comes from the base removal of the tag field rows only, not from the
        // tag values.
        return super.removeDeleted(entityIds);
    }

    @Override
    public void addChange(Long id) {
        changes.add(id);
    }
}
