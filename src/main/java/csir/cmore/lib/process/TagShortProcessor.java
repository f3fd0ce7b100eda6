/*
 * Synchronises local tag short rows with the server and also uploads local work. After pulling and
 * saving server rows, it posts new local rows and patches changed ones. Each tag short points at a
 * tag and at a parent tag, and both are translated from server to local ids through TagProcessor;
 * only the tag reference is resolved toward the server. Change notification ids are queued in a
 * static list shared by all instances and drained by syncUpdates.
 */
package csir.cmore.lib.process;

import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import csir.cmore.lib.models.IdMap;
import csir.cmore.lib.models.TagShort;
import csir.cmore.lib.network.TagShortActions;
import csir.cmore.lib.providers.TagShortContract;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class TagShortProcessor extends BaseProcessor<TagShortContract, TagShort> {
    private static final String TAG = TagShortProcessor.class.getSimpleName();
    private static final TagShortContract TAG_SHORT_CONTRACT = new TagShortContract();
    private static List<Long> changes = new ArrayList<>();

    protected TagShortProcessor() {
        super(new TagShortContract(), TagShort.class, null);
    }

    public TagShortProcessor(Context context) {
        super(new TagShortContract(), TagShort.class, context);
    }

    @Override
    public boolean updateServerReferences(TagShort tagShort) {
        boolean result = true;
        // Returns false when the referenced tag has no server id yet (0), leaving the server tag
        // id unset.
        if (tagShort.getServerTagId() == null || tagShort.getServerTagId() <= 0) {
            TagProcessor processor = new TagProcessor(mContext);
            long serverId = processor.getServerId(tagShort.getTagId());
            if (serverId == 0) {
                result = false;
            } else {
                tagShort.setServerTagId(serverId);
            }
        }
        return result;
    }

    @Override
    public void updateLocalReferences(TagShort tagShort) {
        // The tag and the parent tag are each looked up only when missing or not positive, so a
        // value already set locally is kept.
        if (tagShort.getTagId() == null || tagShort.getTagId() <= 0) {
            TagProcessor processor = new TagProcessor(mContext);
            tagShort.setTagId(processor.getLocalId(tagShort.getServerTagId()));
        }
        if (tagShort.getParentTagId() == null || tagShort.getParentTagId() <= 0) {
            TagProcessor processor = new TagProcessor(mContext);
            tagShort.setParentTagId(processor.getLocalId(tagShort.getServerParentTagId()));
        }
    }

    @Override
    public void syncDeletes() {
        TagShortActions actions = new TagShortActions(mContext);
        List<IdMap> deleteEntities = getDeleted();
        List<Long> deletedEntities = null;
        try {
            deletedEntities = actions.deleteTagShorts(deleteEntities);
        } catch (IOException e) {
            e.printStackTrace();
        }
        int lDeleted = removeDeleted(deletedEntities);
        if (deletedEntities != null && lDeleted != deletedEntities.size()) {
        }
    }

    @Override
    public void syncUpdates() {
        TagShortActions actions = new TagShortActions(mContext);
        long lastServerId = getLatestServerId();
        List<TagShort> newEntities = actions.getTagShorts(lastServerId);

        // Fetching notified rows can throw IOException or JSONException, so the loop shares this
        // try with saving. If it throws, changes is not cleared and those ids are fetched again on
        // the next sync, but nothing pulled in this run is saved.
        try {
            //If a change notification was received, lets add that data too
            for (Long id : changes) {
                TagShort entity = actions.getTagShort(id);
                entity.setId(getLocalId(entity.getServerId()));
                newEntities.add(entity);
            }
            changes.clear();
            saveEntities(newEntities);
        } catch (OperationApplicationException | RemoteException | IOException | JSONException e) {
            e.printStackTrace();
        }

        //Here we'll get the data that still needs to be uploaded and then upload it
        List<TagShort> uploadEntities = getUploads();
        actions.postTagShorts(uploadEntities);

        // Rows from getUpdates are sent with patchTagShorts, separately from the new rows posted
        // above.
        List<TagShort> updateEntities = getUpdates();
        actions.patchTagShorts(updateEntities);

    }

    @Override
    public void addChange(Long id) {
        changes.add(id);
    }
}
