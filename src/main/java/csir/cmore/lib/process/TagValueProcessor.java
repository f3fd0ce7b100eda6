/*
 * Synchronises tag values with the server and derives issue details from them. syncUpdates pulls
 * new and notified values, saves them, and then scans those values for ones on fields of the
 * "Issue" tag in the "System" domain. A matching value fills in the type, category or priority of
 * the issue message tied to its message tag, and that issue message is created when none exists.
 * Afterwards it posts new local values and patches changed ones. Each tag value references a tag
 * field and a message tag, translated through TagFieldProcessor and MessageTagProcessor.
 */
package csir.cmore.lib.process;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.RemoteException;

import csir.cmore.lib.models.IdMap;
import csir.cmore.lib.models.Incident;
import csir.cmore.lib.models.IssueMessage;
import csir.cmore.lib.models.MessageTag;
import csir.cmore.lib.models.Tag;
import csir.cmore.lib.models.TagDomain;
import csir.cmore.lib.models.TagField;
import csir.cmore.lib.models.TagValue;
import csir.cmore.lib.network.TagValueActions;
import csir.cmore.lib.providers.IssueMessageContract;
import csir.cmore.lib.providers.TagValueContract;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;

public class TagValueProcessor extends BaseProcessor<TagValueContract, TagValue> {

    private static final String TAG = TagValueProcessor.class.getSimpleName();
    private static final TagValueContract TAG_VALUE_CONTRACT = new TagValueContract();
    /**
     * Pending server ids from change notifications, static and shared by all instances until
     * syncUpdates drains them.
     */
    private static List<Long> changes = new ArrayList<>();

    protected TagValueProcessor() {
        super(new TagValueContract(), TagValue.class, null);
    }

    public TagValueProcessor(Context context) {
        super(new TagValueContract(), TagValue.class, context);
    }

    @Override
    public boolean updateServerReferences(TagValue tagValue) {
        // Both references are checked independently. The result turns false if either the tag
        // field or the message tag still lacks a server id, but any reference that did resolve is
        // still set on the value.
        boolean result = true;
        Long serverId;
        if (tagValue.getServerTagFieldId() == null || tagValue.getServerTagFieldId() <= 0) {
            TagFieldProcessor processor = new TagFieldProcessor(mContext);
            serverId = processor.getServerId(tagValue.getTagFieldId());
            if (serverId == 0) {
                result = false;
            } else {
                tagValue.setServerTagFieldId(serverId);
            }
        }
        if (tagValue.getServerMessageTagId() == null || tagValue.getServerMessageTagId() <= 0) {
            MessageTagProcessor processor = new MessageTagProcessor(mContext);
            serverId = processor.getServerId(tagValue.getMessageTagId());
            if (serverId == 0) {
                result = false;
            } else {
                tagValue.setServerMessageTagId(serverId);
            }
        }
        return result;
    }

    @Override
    public void updateLocalReferences(TagValue tagValue) {
        // Each local reference is filled from its server id only when it is missing or not
        // positive.
        if (tagValue.getTagFieldId() == null || tagValue.getTagFieldId() <= 0) {
            TagFieldProcessor processor = new TagFieldProcessor(mContext);
            tagValue.setTagFieldId(processor.getLocalId(tagValue.getServerTagFieldId()));
        }
        if (tagValue.getMessageTagId() == null || tagValue.getMessageTagId() <= 0) {
            MessageTagProcessor processor = new MessageTagProcessor(mContext);
            tagValue.setMessageTagId(processor.getLocalId(tagValue.getServerMessageTagId()));
        }
    }

    @Override
    public void syncDeletes() {
        TagValueActions actions = new TagValueActions(mContext);
        List<IdMap> deleteEntities = getDeleted();
        List<Long> deletedEntities = null;
        try {
            deletedEntities = actions.deleteTagValues(deleteEntities);
        } catch (IOException e) {
            e.printStackTrace();
        }
        int lDeleted = removeDeleted(deletedEntities);
        if (deletedEntities != null && lDeleted != deletedEntities.size()) {
        }
    }

    /**
     * firstSync is passed on to saveEntities; the no-argument syncUpdates uses false.
     */
    public void syncUpdates(boolean firstSync) {
        TagValueActions actions = new TagValueActions(mContext);
        long lastServerId = getLatestServerId();
        List<TagValue> newEntities = actions.getTagValues(lastServerId);

        try {
            //If a change notification was received, lets add that data too
            for (Long id : changes) {
                TagValue entity = actions.getTagValue(id);
                entity.setId(getLocalId(entity.getServerId()));
                newEntities.add(entity);
            }
            changes.clear();
            // If saving throws, the issue scan below is skipped and the exception is only logged.
            saveEntities(newEntities, firstSync);

            IncidentProcessor incidentProcessor = new IncidentProcessor(mContext);
            IssueMessageProcessor issueProcessor = new IssueMessageProcessor(mContext);
            MessageTagProcessor mtProcessor = new MessageTagProcessor(mContext);
            // Lower-case word lists decide which issue property a value sets. Values are compared
            // after toLowerCase but stored as received, so "High" matches priorities and is saved
            // as "High".
            List<String> types = Arrays.asList("bug report", "feature request");
            List<String> categories = Arrays.asList("portal", "blueprint", "core", "mobile");
            List<String> priorities = Arrays.asList("low", "medium", "high", "critical");
            // Server ids of the Issue tag's fields. If no Issue tag is found, the list stays empty
            // and no value updates an issue.
            List<Long> issueTagFieldServerIds = new ArrayList<>();
            TagDomain systemDomain = TagDomain.findByName(mContext, "System");
            Tag issueTag = Tag.findTagByName(mContext, "Issue", systemDomain.getId());
            if (issueTag != null) {
                for (TagField field : issueTag.getTagFields(mContext)) {
                    issueTagFieldServerIds.add(field.getServerId());
                }
            }
            MessageTag messageTag;
            IssueMessage issueMessage;
            Incident incident;
            // Only values from this sync are scanned, not ones already stored locally.
            for (TagValue tagValue : newEntities) {
                if (tagValue != null && tagValue.getValue() != null && issueTagFieldServerIds.contains(tagValue.getServerTagFieldId())) {
                    messageTag = mtProcessor.findByServerId(tagValue.getServerMessageTagId());
                    if (messageTag != null) {
                        // The issue message is looked up by the message tag's server message id.
                        // If there is none, a new one is linked to the incident with the message
                        // tag's local message id, when such an incident exists.
                        issueMessage = issueProcessor.findByServerId(messageTag.getServerMessageId());
                        if (issueMessage == null) {
                            issueMessage = new IssueMessage();
                            incident = incidentProcessor.findById(messageTag.getMessageId());
                            if (incident != null) {
                                issueMessage.setServerMessageId(incident.getServerId());
                                issueMessage.setMessageId(incident.getId());
                            }
                        }
                        // Checks run in the order type, category, priority. Example: "Mobile"
                        // lowercases to "mobile", misses types and matches categories, so the
                        // issue category becomes "Mobile". A value found in none of the lists sets
                        // nothing, but the issue message is still saved.
                        if (types.contains(tagValue.getValue().toLowerCase())) {
                            issueMessage.setIssueType(tagValue.getValue());
                        } else if (categories.contains(tagValue.getValue().toLowerCase())) {
                            issueMessage.setIssueCategory(tagValue.getValue());
                        } else if (priorities.contains(tagValue.getValue().toLowerCase())) {
                            issueMessage.setIssuePriority(tagValue.getValue());
                        }

                        // Saved once for each matching value.
                        saveIssue(issueMessage);
                    }
                }
            }

        } catch (OperationApplicationException | RemoteException | IOException | JSONException e) {
            e.printStackTrace();
        }

        //Here we'll get the data that still needs to be uploaded and then upload it
        List<TagValue> uploadEntities = getUploads();
        actions.postTagValues(uploadEntities);

        List<TagValue> updateEntities = getUpdates();
        actions.patchTagValues(updateEntities);
    }

    @Override
    public void syncUpdates() {
        syncUpdates(false);
    }

    public void saveIssue(IssueMessage issueMessage) {
        ContentValues values = issueMessage.getContentValues();
        // A null or zero id marks a new row: it is inserted, and the id parsed from the returned
        // URI is stored on the object. Otherwise the row with that _id is updated.
        if (issueMessage.getId() == null || issueMessage.getId() == 0) {
            Uri uri = mResolver.insert(new IssueMessageContract().CONTENT_URI, values);
            issueMessage.setId(ContentUris.parseId(uri));
        } else {
            mResolver.update(new IssueMessageContract().CONTENT_URI, values, "_id = ?", new String[]{issueMessage.getId().toString()});
        }

        //Notify the ui that we have updated information
        mResolver.notifyChange(new IssueMessageContract().CONTENT_URI, null);
    }

    @Override
    public void addChange(Long id) {
        changes.add(id);
    }
}
