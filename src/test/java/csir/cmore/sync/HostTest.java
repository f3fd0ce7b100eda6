package csir.cmore.sync;

import android.content.Context;
import android.database.Cursor;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import csir.cmore.lib.AccountHelper;
import csir.cmore.lib.models.Incident;
import csir.cmore.lib.models.MessageTag;
import csir.cmore.lib.models.Tag;
import csir.cmore.lib.process.CommentProcessor;
import csir.cmore.lib.process.IncidentProcessor;
import csir.cmore.lib.process.MessageTagProcessor;
import csir.cmore.lib.process.TagProcessor;
import csir.cmore.lib.providers.IncidentContract;
import csir.cmore.lib.providers.MessageTagContract;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class HostTest {

    @Test
    public void syncedRowsReadBackThroughTheLibrary() throws Exception {
        SyncHost.install(null);
        Context context = RuntimeEnvironment.getApplication();

        Tag tag = new Tag();
        tag.loadJson(new JSONObject("{\"tagId\":3,\"name\":\"Fire\"}"));
        new TagProcessor(context).saveEntities(Collections.singletonList(tag));
        Incident incident = new Incident();
        incident.loadJson(new JSONObject("{\"messageId\":42,\"userId\":1,\"description\":\"Smoke\","
                + "\"geometry\":{\"type\":\"Point\",\"coordinates\":[28.2,-25.7,1300]}}"));
        IncidentProcessor incidents = new IncidentProcessor(context);
        incidents.saveEntities(Collections.singletonList(incident));
        MessageTag messageTag = new MessageTag();
        messageTag.loadJson(new JSONObject("{\"id\":9,\"tagId\":3,\"messageId\":42}"));
        MessageTagProcessor messageTags = new MessageTagProcessor(context);
        messageTags.saveEntities(Collections.singletonList(messageTag));

        Long id = incidents.getAll().get(0).getId();
        assertEquals("Smoke", incidents.findById(id).getDescription());
        assertEquals(id, messageTags.findByServerId(9L).getMessageId());
        MessageTagContract contract = new MessageTagContract();
        Cursor c = context.getContentResolver().query(contract.CONTENT_URI, contract.PROJECTION,
                "messageId = ? AND a.syncStatus <> ?", new String[]{id.toString(), "delete"}, "name ASC");
        c.moveToFirst();
        assertEquals("Fire", c.getString(MessageTagContract.NUM_JOIN_TAG_NAME));
        c.close();

        AccountHelper account = new AccountHelper(context);
        assertNull(account.getBaseUrl());
        assertEquals("tester", account.getUsername());
        assertEquals("1", account.getActiveShareGroupId());
        new CommentProcessor(context).requestSync();
        assertEquals(1, ShadowContentResolver.getStatus(account.getAccount(),
                new IncidentContract().AUTHORITY).syncRequests);
    }
}
