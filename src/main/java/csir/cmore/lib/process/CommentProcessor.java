/*
 * Synchronises comments attached to incidents between the local provider and the server, and may
 * raise a local notification for new comments. syncUpdates fetches comments past the latest known
 * server id plus ids queued by addChange. It bumps the comment count on each root incident and
 * saves the comments. It then uses the incident's tags and the user's tag notification list to
 * decide whether to notify, and finally uploads pending comments. Root references are resolved
 * through IncidentProcessor, and getUploads holds back comments whose incident has no server id
 * yet.
 */
package csir.cmore.lib.process;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;

import csir.cmore.lib.AccountHelper;
import csir.cmore.lib.models.Comment;
import csir.cmore.lib.models.IdMap;
import csir.cmore.lib.models.Incident;
import csir.cmore.lib.models.Tag;
import csir.cmore.lib.network.CommentActions;
import csir.cmore.lib.providers.CommentContract;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class CommentProcessor extends BaseProcessor<CommentContract, Comment> {
    private static final String TAG = "CommentProcessor";
    private List<Long> changes = new ArrayList<>();
    private boolean mNotify;
    protected CommentProcessor() {
        super(new CommentContract(), Comment.class, null);
    }

    public CommentProcessor(Context context) {
        super(new CommentContract(), Comment.class, context);
        mNotify = true;
    }
    public CommentProcessor(Context context, boolean notify) {
        super(new CommentContract(), Comment.class, context);
        mNotify = notify;
    }

    /**
     * A comment whose incident has no server id yet (the lookup gives 0) returns false, so
     * getUploads leaves it out until the incident has one.
     */
    @Override
    public boolean updateServerReferences(Comment entity) {
        if (entity.getServerRootId() == null || entity.getServerRootId() <= 0){
            IncidentProcessor processor = new IncidentProcessor(mContext);
            long serverId = processor.getServerId(entity.getRootId());
            if (serverId == 0){
                return false;
            }
            else{
                entity.setServerRootId(serverId);
            }
        }
        return true;
    }

    /**
     * Fills a missing root id with the incident's local id, found by the comment's server root id.
     */
    @Override
    public void updateLocalReferences(Comment entity) {
        IncidentProcessor incidentProcessor = new IncidentProcessor(mContext);
        if (entity.getRootId() == null || entity.getRootId() <= 0){
            entity.setRootId(incidentProcessor.getLocalId(entity.getServerRootId()));
        }
    }

    /**
     * Deletes pending comments on the server, then removes locally only those the server confirms.
     */
    @Override
    public void syncDeletes() {
        CommentActions actions = new CommentActions(mContext);
        List<IdMap> deleteEntities = getDeleted();
        List<Long> deletedEntities = null;
        try {
            deletedEntities = actions.deleteComments(deleteEntities);
        } catch (IOException e) {
            e.printStackTrace();
        }
        int lDeleted = removeDeleted(deletedEntities);
        if (deletedEntities != null && lDeleted != deletedEntities.size())
        {
            // Not sure what to do here? .. leave them on the server?
        }
    }

    @Override
    public void syncUpdates() {
        CommentActions actions = new CommentActions(mContext);

        long lastServerId = getLatestServerId();
        List<Comment> newEntities = actions.getComments(lastServerId);

        try {
            // Queued ids are fetched one by one and added with their existing local id, so saving
            // updates those rows.
            for (Long id : changes) {
                Comment entity = actions.getComment(id);
                entity.setId(getLocalId(entity.getServerId()));
                newEntities.add(entity);
            }
            // The queue is cleared before saving, so a later exception does not restore it.
            changes.clear();
            // bump comment counts
            for (Comment comment : newEntities){
                Incident incident = new IncidentProcessor(mContext).findByServerId(comment.getServerRootId());
                if (incident != null)
                    incident.bumpCommentCount();
            }
            // save entities
            saveEntities(newEntities);

            // If not first update
            if (mNotify && lastServerId != 0 && !newEntities.isEmpty()) {
                // Only the last comment of the batch can trigger a notification, and a first fetch
                // (lastServerId 0) stays silent.
                Comment lastComment = newEntities.get(newEntities.size()-1);

                // don't notify for own messages
                if (!lastComment.getUsername().equals(actions.getAccountHelper().getUsername())) {
                    Long mediaItemId = lastComment.getMediaItemId();
                    //Issues or Tweezes tag filtered local geoPush notification
                    List<Tag> tags = Incident.tagsOfIncident(lastComment.getServerRootId(),mContext);
                    AccountHelper ah = new AccountHelper(mContext);
                    // Untagged incidents always notify. Otherwise each tag in turn sets the flag
                    // if its server id is in the user's notification list and clears it if named
                    // Issue, so later tags win; for example, [subscribed, Issue] gives false and
                    // [Issue, subscribed] gives true.
                    Boolean callNotification = false;
                    if (tags == null || tags.size() == 0) {
                        callNotification = true;
                    } else {
                        for (Tag tag : tags) {
                            List<String> nList = ah.getTagNotificationList();

                            // check if PushNotification of tag
                            if (nList != null && nList.contains(tag.getServerId().toString()) )
                                callNotification =  true;

                            // check if tag is Issue
                            if (tag.getName().equals("Issue"))
                                callNotification = false;
                        }
                    }
                    // Even then, an incident whose first tag is Issue notifies only its creator;
                    // the text is username and description, plus " <image>" when a media item is
                    // attached, passed with the incident's description.
                    if (callNotification) {
                        Incident rootIncident = new IncidentProcessor(mContext).findByServerId(lastComment.getServerRootId());
                        if (rootIncident != null) {
                            Tag tag = rootIncident.firstTag(mContext);
                            if (tag == null || !tag.getName().equals("Issue") || rootIncident.getUserId().equals(ah.getUserId()))
                                notifyEvent(lastComment.getServerRootId(),
                                    (lastComment.getDescription() == null ? "" : lastComment.getUsername() + ": " + lastComment.getDescription()) +
                                    (mediaItemId == null ? "" : " <image>"),
                                rootIncident.getDescription());
                        }
                    }
                }
            }
        } catch (OperationApplicationException | RemoteException | JSONException | IOException e) {
            e.printStackTrace();
        }

        // Pending comments are uploaded whether or not the fetch above failed.
        List<Comment> uploadEntities = getUploads();
        actions.postComments(uploadEntities);

    }

    /**
     * Normally picks comments with status upload; when the account's SyncRequested flag is "true"
     * it also takes uploadInBetterNetwork and resets the flag to "false", so the wider selection
     * happens once per request.
     */
    @Override
    public List<Comment> getUploads() {
        AccountManager mAccountManager = AccountManager.get(mContext);
        AccountHelper ah = new AccountHelper(mContext);

        List<Comment> entities = new ArrayList<Comment>();
        String[] projection = mContract.PROJECTION;

        String selection;
        String[] selectionArgs;
        if(mAccountManager.getUserData(ah.getAccount(),
                "SyncRequested") != null &&
                mAccountManager.getUserData(ah.getAccount(),
                        "SyncRequested").equals("true")) {
            selection = JOIN_DISCRIMINATOR + "syncStatus = ? OR syncStatus = ?";
            selectionArgs = new String[]{"upload","uploadInBetterNetwork"};
            mAccountManager.setUserData(ah.getAccount(),
                    "SyncRequested", "false");
        }
        else {
            selection = JOIN_DISCRIMINATOR + "syncStatus = ?";
            selectionArgs = new String[]{"upload"};
        }

        Cursor c = mResolver.query(mContract.CONTENT_URI, projection, selection, selectionArgs, null);
        try {
            while (c.moveToNext()) {
                Comment entity = mEntityClass.newInstance();
                entity.loadEntity(c);
                // Rows whose incident lacks a server id are skipped; a load error ends the scan
                // and returns what was collected so far.
                if (updateServerReferences(entity)) entities.add(entity);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return entities;
    }

    /**
     * Queues a server id for an individual refetch on the next syncUpdates of this instance.
     */
    @Override
    public void addChange(Long id) {
        changes.add(id);
    }
}
