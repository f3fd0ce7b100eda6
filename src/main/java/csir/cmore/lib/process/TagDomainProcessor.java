/*
 * Syncs tag domains with the server. syncUpdates downloads domains above the highest stored server
 * id plus every domain queued through addChange. syncDeletes sends pending deletions and removes
 * locally the ones the server confirms. removeDeleted cascades to tags, deleting each domain's
 * tags through TagProcessor before the domains themselves.
 */
package csir.cmore.lib.process;

import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;

import csir.cmore.lib.models.IdMap;
import csir.cmore.lib.models.TagDomain;
import csir.cmore.lib.network.TagActions;
import csir.cmore.lib.providers.TagContract;
import csir.cmore.lib.providers.TagDomainContract;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TagDomainProcessor extends BaseProcessor<TagDomainContract, TagDomain> {
    private static final String TAG = "TagDomainProcessor";

    private static final TagDomainContract TAG_DOMAIN_CONTRACT = new TagDomainContract();
    private static final TagContract TAG_CONTRACT = new TagContract();

    /**
     * Because this list is static, ids queued through addChange on any instance are shared by all
     * instances and drained by whichever instance runs syncUpdates next.
     */
    private static List<Long> changes = new ArrayList<>();

    protected TagDomainProcessor() {
        super(new TagDomainContract(), TagDomain.class, null);
    }

    public TagDomainProcessor(Context context) {
        super(new TagDomainContract(), TagDomain.class, context);
    }

    @Override
    public boolean updateServerReferences(TagDomain tagDomain) {
        return true;
    }

    @Override
    public void updateLocalReferences(TagDomain tagDomain) {
    }

    @Override
    public void syncDeletes() {
        TagActions actions = new TagActions(mContext);
        List<IdMap> deleteEntities = getDeleted();
        List<Long> deletedEntities = null;
        try {
            // If the request throws, the exception is printed and deletedEntities stays null.
            deletedEntities = actions.deleteTagDomains(deleteEntities);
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
        TagActions actions = new TagActions(mContext);
        long lastServerId = getLatestServerId();

        List<TagDomain> newEntities = actions.getTagDomains(lastServerId);
        for(Long id : changes){
            // Each queued id is fetched individually and given the local id that matches its
            // server id before it joins the batch.
            TagDomain entity = actions.getTagDomain(id);
            entity.setId(getLocalId(entity.getServerId()));
            newEntities.add(entity);
        }
        // The queue is cleared before saving, so ids are not queued again if the save below fails.
        changes.clear();

        try {
            // The combined batch is saved even when it is empty.
            saveEntities(newEntities);
        } catch (OperationApplicationException | RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int removeDeleted(List<Long> ids) {
        TagProcessor processor = new TagProcessor(mContext);
        for (Long id : ids) {
            String[] projection = {"_id"};
            String selection = "tagDomainId = ?";
            String[] selectionArgs = new String[]{ id.toString() };
            // Child tags are found by tagDomainId in the tag table, and the cursor is closed in
            // finally.
            Cursor c = mResolver.query(TAG_CONTRACT.CONTENT_URI, projection, selection, selectionArgs, null);
            List<Long> tIDs = new ArrayList<>();
            try {
                while (c.moveToNext()) {
                    tIDs.add(c.getLong(0));
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            processor.removeDeleted(tIDs);
        }
        return super.removeDeleted(ids);
    }

    @Override
    public void addChange(Long id) {
        changes.add(id);
    }
}
