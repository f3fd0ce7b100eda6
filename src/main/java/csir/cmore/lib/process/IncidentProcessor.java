/*
 * Keeps local incidents and the server in step through IncidentActions, on top of BaseProcessor.
 * syncUpdates pulls incidents past the latest stored server id and re-fetches server ids queued by
 * addChange in a static list that every instance shares. It saves them, then posts new incidents
 * and pictures and patches edited ones. syncDeletes and syncDiscards send flagged rows to the
 * server and remove the ids it returns; removeDeleted first clears each incident's message tags
 * and comments. The last pulled incident may raise a notification, depending on its author, its
 * tags and the user's tag notification list.
 */
package csir.cmore.lib.process;

import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.util.Log;

import csir.cmore.lib.AccountHelper;
import csir.cmore.lib.models.IdMap;
import csir.cmore.lib.models.Incident;
import csir.cmore.lib.network.IncidentActions;
import csir.cmore.lib.providers.CommentContract;
import csir.cmore.lib.providers.IncidentContract;
import csir.cmore.lib.providers.MessageTagContract;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class IncidentProcessor extends BaseProcessor<IncidentContract, Incident> {
    private static final String TAG = "IncidentProcessor";

    /**
     * Used only for their content URIs and table name, when querying message tags and deleting
     * comments.
     */
    private static final CommentContract COMMENT_CONTRACT = new CommentContract();
    private static final MessageTagContract MESSAGE_TAG_CONTRACT = new MessageTagContract();
    /**
     * When false, syncUpdates skips the notification check entirely; the constructors without the
     * flag set it to true.
     */
    private boolean mNotify;
    /**
     * Static, so ids queued through any instance are fetched by whichever instance next runs
     * syncUpdates, which empties the list.
     */
    private static final List<Long> changes = new ArrayList<>();

    /**
     * Passes a null context; Session, in the same package, builds processors with this no-argument
     * constructor and then calls Initialise.
     */
    protected IncidentProcessor() {
        super(new IncidentContract(), Incident.class, null);
        mNotify = true;
    }

    public IncidentProcessor(Context context) {
        super(new IncidentContract(), Incident.class, context);
        mNotify = true;
    }

    public IncidentProcessor(Context context, boolean notify) {
        super(new IncidentContract(), Incident.class, context);
        mNotify = notify;
    }

    /**
     * Returns true without checking anything.
     */
    @Override
    public boolean updateServerReferences(Incident entity) {
        return true;
    }

    @Override
    public void updateLocalReferences(Incident entity) {
    }

    /**
     * Sends the locally deleted incidents to the server, then removes locally only the ids the
     * server returns.
     */
    @Override
    public void syncDeletes() {
        IncidentActions actions = new IncidentActions(mContext);
        List<IdMap> deleteEntities = getDeleted();
        List<Long> deletedEntities = null;
        try {
            deletedEntities = actions.deleteIncidents(deleteEntities);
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

    /**
     * Selects incidents whose id appears as messageId in a message tag row with the given
     * serverTagId, using a subquery with the tag id as a bound argument.
     */
    public List<Incident> getEntitiesWithAttachedServerTagId(Long serverTagId){

        Log.d(TAG, "Looking for messageTags with: " + serverTagId);
        String[] projection = mContract.PROJECTION;
        String selection = IncidentContract.COLUMN_ID + " IN (SELECT " + MessageTagContract.COLUMN_MESSAGEID + " FROM " + MESSAGE_TAG_CONTRACT.LIST_NAME + " WHERE serverTagId = ? )";
        String[] selectionArgs = new String[]{serverTagId.toString()};
        Cursor c = mResolver.query(mContract.CONTENT_URI, projection, selection, selectionArgs, null);

        return getEntities(c);
    }

    /**
     * Works like syncDeletes, but for rows marked "discardIncident", and sends the current user's
     * id with them.
     */
    public void syncDiscards() {
        IncidentActions actions = new IncidentActions(mContext);
        AccountHelper ah = new AccountHelper(mContext);
        List<IdMap> discardEntities = getDiscarded();
        List<Long> discardedEntities = null;
        try {
            discardedEntities = actions.discardedIncident(discardEntities,ah.getUserId());
        } catch (IOException e) {
            e.printStackTrace();
        }

        int lDeleted = removeDeleted(discardedEntities);
        if (discardedEntities != null) {
            if (lDeleted == discardedEntities.size()) {

            } else {

            }
        }
    }

    public List<IdMap> getDiscarded() {
        List<IdMap> deletes = new ArrayList<>();
        String[] projection = {"_id", "serverId"};
        String selection = JOIN_DISCRIMINATOR + IncidentContract.COLUMN_SYNCSTATUS + " = ?";
        String[] selectionArgs = new String[]{"discardIncident"};
        Cursor c = mResolver.query(mContract.CONTENT_URI, projection, selection, selectionArgs, null);
        try {
            while (c.moveToNext()) {
                // Each IdMap pairs column 0 (_id) with column 1 (serverId), in that order.
                deletes.add(new IdMap(c.getLong(0), c.getLong(1)));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return deletes;
    }

    @Override
    public void syncUpdates() {
        IncidentActions actions = new IncidentActions(mContext);
        // This id is the lower bound for the pull; when it is 0, no notification is considered.
        long lastServerId = getLatestServerId();

        List<Incident> newEntities = actions.getIncidents(lastServerId);
        try {
            if (mNotify && (lastServerId != 0)) {
                if (!newEntities.isEmpty()) {
                    // Only the last incident in the pulled list can notify, and only when a
                    // different user wrote it.
                    Incident lastIncident = newEntities.get(newEntities.size() - 1);
                    if (!lastIncident.getUserId().equals(actions.getAccountHelper().getUserId())) {
                        Boolean callNotification = false;
                        JSONArray tags = lastIncident.getTags();
                        if (tags != null && tags.length() != 0) {
                            // Order matters: a tag in the notification list sets the flag and a
                            // tag named "Issue" clears it, and later tags can change it again. For
                            // tags [A listed, Issue] the result is false; for [Issue, A listed] it
                            // is true.
                            for (int i = 0; i < tags.length(); i++) {
                                try {
                                    String incidentTag = tags.getJSONObject(i).getString("tagId");
                                    AccountHelper ah = new AccountHelper(mContext);
                                    List<String> nList = ah.getTagNotificationList();
                                    if (nList != null && nList.contains(incidentTag)) {
                                        callNotification = true;
                                    }
                                    if (tags.getJSONObject(i).getString("name").equals("Issue")) {
                                        callNotification = false;
                                    }
                                } catch (JSONException e) {
                                    // A tag that fails to parse is skipped, and the flag keeps its
                                    // earlier value.
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            // An incident with no tags always notifies, once it passes the author
                            // check.
                            callNotification = true;
                        }
                        if (callNotification) {
                            notifyEvent(lastIncident.getServerId(), lastIncident.getDescription(), lastIncident.getDisplayname());
                        }
                    }
                }
            }

            // Each queued server id is fetched again; when a local copy exists, the fetched entity
            // takes its local id and current state before saving.
            for(Long serverId : changes){
                Incident entity = actions.getIncident(serverId);
                if(entity != null) {
                    Incident localEntity = findByServerId(serverId);
                    if (localEntity != null) {
                        entity.setId(localEntity.getId());
                        entity.setCurrentState(localEntity.getCurrentState());
                    }
                    newEntities.add(entity);
                }
            }
            // Cleared before saving, so ids whose fetch returned null, and ids from a failed save,
            // are not retried.
            changes.clear();


            saveEntities(newEntities);
        } catch (OperationApplicationException | RemoteException e) {
            e.printStackTrace();
        }

        // The push phase runs even if saving failed: new incidents first, then picture uploads,
        // then patches.
        List<Incident> uploadEntities = getUploads();
        actions.postIncidents(uploadEntities);

        List<Incident> pictureUploads = getPictureUploads();
        actions.postIncidentPictures(pictureUploads);
        List<Incident> updateEntities = getUpdates();
        actions.patchIncidents(updateEntities);
    }

    /**
     * Loads full incidents whose sync status is "uploadPicture", using the same cursor pattern as
     * getDiscarded.
     */
    public List<Incident> getPictureUploads() {
        List<Incident> incidents = new ArrayList<>();
        String[] projection = mContract.PROJECTION;
        String selection = IncidentContract.COLUMN_SYNCSTATUS + " = ?";
        String[] selectionArgs = new String[]{"uploadPicture"};
        Cursor c = mResolver.query(mContract.CONTENT_URI, projection, selection, selectionArgs, null);
        try {
            while (c.moveToNext()) {
                Incident incident = new Incident();
                incident.loadEntity(c);
                incidents.add(incident);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return incidents;
    }

    /**
     * For each id, collects the message tag rows whose messageId matches, removes them through
     * MessageTagProcessor and deletes comments with that rootId. The base class then removes the
     * incidents and supplies the returned count.
     */
    @Override
    public int removeDeleted(List<Long> ids) {
        for (Long id : ids) {
            MessageTagProcessor messageTagProcessor = new MessageTagProcessor(mContext);
            String[] projection = {"_id"};
            String selection = "messageId = ?";
            String[] selectionArgs = new String[]{id.toString()};
            Cursor c = mResolver.query(MESSAGE_TAG_CONTRACT.CONTENT_URI, projection, selection, selectionArgs, null);
            List<Long> mtIDs = new ArrayList<>();
            try {
                while (c.moveToNext()) {
                    mtIDs.add(c.getLong(0));
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            messageTagProcessor.removeDeleted(mtIDs);
            mResolver.delete(COMMENT_CONTRACT.CONTENT_URI, "rootId = ?", new String[]{Long.toString(id)});
        }
        return super.removeDeleted(ids);
    }

    /**
     * syncUpdates treats queued values as server ids; a duplicate is fetched and added once per
     * occurrence.
     */
    @Override
    public void addChange(Long id) {
        changes.add(id);
    }
}
