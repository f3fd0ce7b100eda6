package csir.cmore.lib.process;

import csir.cmore.lib.models.IssueMessage;
import csir.cmore.lib.models.MessageTag;
import csir.cmore.lib.models.TagValue;
import csir.cmore.lib.providers.IncidentContract;
import csir.cmore.lib.providers.MessageTagContract;
import csir.cmore.lib.providers.TagValueContract;
import csir.cmore.server.ServerTestBase;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The Incident authority's sync, as the sync app runs it, for the tags on incidents, their values and the issue
 * messages derived from them.
 */
public class TagValueSyncTest extends ServerTestBase {

    @Test
    public void downloadsTagsOnIncidentsThenUploadsNewOnesWithServerIds() throws Exception {
        mHost.sync(INCIDENTS);
        MessageTagProcessor messageTags = new MessageTagProcessor(mContext);
        TagValueProcessor values = new TagValueProcessor(mContext);
        TagFieldProcessor fields = new TagFieldProcessor(mContext);
        MessageTag water = messageTags.findByServerId(1L);
        assertEquals(new TagProcessor(mContext).getLocalId(1L), (long) water.getTagId());
        assertEquals(new IncidentProcessor(mContext).getLocalId(101L), (long) water.getMessageId());
        TagValue street = values.findByServerId(1L);
        assertEquals(fields.getLocalId(1L), (long) street.getTagFieldId());
        assertEquals((long) water.getId(), (long) street.getMessageTagId());

        long incident = insert(new IncidentContract(), "upload", "description", "No water at the clinic",
                "timestamp", "2024-05-03T10:00:00");
        long messageTag = insert(new MessageTagContract(), "upload", "tagId", water.getTagId(), "messageId", incident);
        long value = insert(new TagValueContract(), "upload", "tagFieldId", fields.getLocalId(1L),
                "messageTagId", messageTag, "value", "Jan Shoba Street");
        mHost.sync(INCIDENTS);

        long serverMessageTag = messageTags.findById(messageTag).getServerId();
        JSONObject postedTag = held("messageTags", "id", serverMessageTag);
        assertEquals(1, postedTag.getLong("tagId"));
        assertEquals((long) new IncidentProcessor(mContext).findById(incident).getServerId(),
                postedTag.getLong("messageId"));
        JSONObject postedValue = held("tagValues", "id", values.findById(value).getServerId());
        assertEquals(1, postedValue.getLong("tagMetaFieldId"));
        assertEquals(serverMessageTag, postedValue.getLong("messageTagId"));
        assertEquals("Jan Shoba Street", postedValue.getString("value"));
    }

    @Test
    public void patchesAChangedValueAndDeletesATag() throws Exception {
        mHost.sync(INCIDENTS);
        TagValueProcessor values = new TagValueProcessor(mContext);
        MessageTagProcessor messageTags = new MessageTagProcessor(mContext);
        update(new TagValueContract(), values.getLocalId(1L), "value", "Lynnwood Rd", "syncStatus", "change");
        update(new MessageTagContract(), messageTags.getLocalId(2L), "syncStatus", "delete");

        mHost.sync(INCIDENTS);

        assertEquals("Lynnwood Rd", held("tagValues", "id", 1).getString("value"));
        assertEquals("uploaded", values.findByServerId(1L).getSyncStatus());
        assertNull(held("messageTags", "id", 2));
        assertNull(messageTags.findByServerId(2L));
    }

    @Test
    public void readsAnIssueFromTheValuesOfTheSystemIssueTag() throws Exception {
        String issue = postAs(PIETER, "Tag", "{\"name\":\"Issue\",\"tagDomainId\":3}");
        String priority = postAs(PIETER, "Tag/Field", "{\"tagId\":" + issue + ",\"name\":\"Priority\",\"dataType\":\"String\"}");
        String tagged = postAs(PIETER, "Message/Tag", "{\"tagId\":" + issue + ",\"messageId\":103}");
        postAs(PIETER, "Message/TagValue", "{\"tagMetaFieldId\":" + priority + ",\"messageTagId\":" + tagged
                + ",\"value\":\"High\"}");

        mHost.sync(INCIDENTS);

        IssueMessage read = new IssueMessageProcessor(mContext).findByServerId(103L);
        assertEquals("High", read.getIssuePriority());
        assertEquals(new IncidentProcessor(mContext).getLocalId(103L), (long) read.getMessageId());
    }
}
