package csir.cmore.lib.process;

import csir.cmore.lib.models.Tag;
import csir.cmore.lib.models.TagField;
import csir.cmore.lib.models.TagFieldLookup;
import csir.cmore.lib.models.TagShort;
import csir.cmore.lib.providers.TagDomainContract;
import csir.cmore.lib.providers.TagFieldContract;
import csir.cmore.lib.providers.TagShortContract;
import csir.cmore.server.ServerTestBase;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The Incident authority's sync, as the sync app runs it, for the tag catalogue, the share-group tag shortcuts
 * and the workflow.
 */
public class CatalogueSyncTest extends ServerTestBase {

    @Test
    public void downloadsTheCatalogueWithLocalReferencesIconsAndOnlyNewerItems() throws Exception {
        mHost.sync(INCIDENTS);
        postAs(PIETER, "Tag/Field", "{\"tagId\":3,\"name\":\"Suspects\",\"dataType\":\"Number\"}");
        mHost.sync(INCIDENTS);

        TagDomainProcessor domains = new TagDomainProcessor(mContext);
        TagProcessor tags = new TagProcessor(mContext);
        TagFieldProcessor fields = new TagFieldProcessor(mContext);
        TagFieldLookupProcessor lookups = new TagFieldLookupProcessor(mContext);
        assertEquals(3, domains.getAll().size());
        Tag electricity = tags.findByServerId(2L);
        assertEquals(domains.getLocalId(1L), (long) electricity.getTagDomainId());
        byte[] icon = Base64.getDecoder().decode(mServer.list("media").getJSONObject(0).getString("data"));
        assertArrayEquals(icon, Files.readAllBytes(new File(electricity.getPicUrl().substring(7)).toPath()));
        assertEquals(12, fields.getAll().size());
        assertEquals(tags.getLocalId(3L), (long) fields.findByServerId(fields.getLatestServerId()).getTagId());
        TagFieldLookup mainLine = lookups.findByServerId(5L);
        assertEquals(fields.getLocalId(11L), (long) mainLine.getTagFieldId());
        assertEquals(lookups.getLocalId(1L), (long) mainLine.getLookupId());
    }

    @Test
    public void deletesLocallyDeletedDomainsAndFieldsOnTheServer() throws Exception {
        mHost.sync(INCIDENTS);
        TagFieldProcessor fields = new TagFieldProcessor(mContext);
        TagValueProcessor values = new TagValueProcessor(mContext);
        update(new TagDomainContract(), new TagDomainProcessor(mContext).getLocalId(2L), "syncStatus", "delete");
        update(new TagFieldContract(), fields.getLocalId(1L), "syncStatus", "delete");

        mHost.sync(INCIDENTS);

        assertNull(held("tagDomains", "id", 2));
        assertNull(held("tagFields", "id", 1));
        assertNull(new TagDomainProcessor(mContext).findByServerId(2L));
        assertNull(fields.findByServerId(1L));
        assertNull(values.findByServerId(1L));
        assertEquals("2", values.findByServerId(2L).getValue());
    }

    @Test
    public void downloadsUploadsPatchesAndDeletesTagShorts() throws Exception {
        mHost.sync(INCIDENTS);
        TagProcessor tags = new TagProcessor(mContext);
        TagShortProcessor shorts = new TagShortProcessor(mContext);
        TagShort child = shorts.findByServerId(3L);
        assertEquals(tags.getLocalId(2L), (long) child.getTagId());
        assertEquals(tags.getLocalId(1L), (long) child.getParentTagId());
        long added = insert(new TagShortContract(), "upload", "tagId", tags.getLocalId(3L), "serverGroupId", 2);
        update(new TagShortContract(), shorts.getLocalId(1L), "serverGroupId", 2, "syncStatus", "change");
        update(new TagShortContract(), shorts.getLocalId(2L), "syncStatus", "delete");

        mHost.sync(INCIDENTS);

        TagShort posted = shorts.findById(added);
        assertEquals(3, held("tagShorts", "id", posted.getServerId()).getLong("tagId"));
        assertEquals(2, held("tagShorts", "id", posted.getServerId()).getLong("groupId"));
        assertEquals(2, held("tagShorts", "id", 1).getLong("groupId"));
        assertNull(held("tagShorts", "id", 2));
        assertNull(shorts.findByServerId(2L));
    }

    @Test
    public void downloadsTheWorkflowAndFollowsEachIncidentsLatestStep() throws Exception {
        mHost.sync(INCIDENTS);
        IncidentProcessor incidents = new IncidentProcessor(mContext);
        assertEquals(1, new WorkflowProcessor(mContext).getAll().size());
        assertEquals(3, new StateProcessor(mContext).getAll().size());
        assertEquals(3, new StepProcessor(mContext).getAll().size());
        assertEquals(incidents.getLocalId(101L),
                (long) new MessageStepProcessor(mContext).findByServerId(201L).getMessageId());
        assertEquals("Open", incidents.findByServerId(103L).getCurrentState());

        postAs(PIETER, "Workflow/AddMessageStep", "{\"messageId\":103,\"stepId\":2}");
        mHost.sync(INCIDENTS);

        assertEquals("Resolved", incidents.findByServerId(103L).getCurrentState());
        assertEquals("Open", incidents.findByServerId(101L).getCurrentState());
    }
}
