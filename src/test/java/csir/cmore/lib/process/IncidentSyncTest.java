package csir.cmore.lib.process;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import csir.cmore.csaw.CommentData;
import csir.cmore.csaw.IncidentData;
import csir.cmore.lib.AccountHelper;
import csir.cmore.lib.models.Comment;
import csir.cmore.lib.models.Incident;
import csir.cmore.lib.network.NetworkUtilities;
import csir.cmore.lib.providers.IncidentContract;
import csir.cmore.server.ServerTestBase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Incident authority's sync, as the sync app runs it, for incidents and their comments.
 */
public class IncidentSyncTest extends ServerTestBase {

    private File picture(String name) throws Exception {
        File file = new File(mContext.getCacheDir(), name);
        Files.write(file.toPath(), Base64.getDecoder().decode(mServer.list("media").getJSONObject(0).getString("data")));
        return file;
    }

    private byte[] served(JSONObject withMedia) throws Exception {
        String local = new NetworkUtilities(mContext).getMediaUrl(
                withMedia.getJSONObject("mediaItem").getLong("mediaItemId"));
        return Files.readAllBytes(new File(local.substring(7)).toPath());
    }

    @Test
    public void downloadsOpenIncidentsAndCommentsThenNotifiesANewOneWithAWatchedTag() throws Exception {
        mHost.sync(INCIDENTS);

        IncidentProcessor incidents = new IncidentProcessor(mContext);
        Incident burst = incidents.findByServerId(101L);
        assertEquals("Pieter Botha", burst.getDisplayname());
        assertEquals("Leaking meter at the school", incidents.findByServerId(103L).getDescription());
        assertNull(incidents.findByServerId(102L));
        Comment comment = new CommentProcessor(mContext).findByServerId(104L);
        assertEquals("Water is off in the whole street", comment.getDescription());
        assertEquals(burst.getId(), comment.getRootId());

        new AccountHelper(mContext).addTagNotification("3");
        long theft = Long.parseLong(postAs(PIETER, "incident", "{\"description\":\"Cable theft\"}"));
        postAs(PIETER, "Message/Tag", "{\"tagId\":3,\"messageId\":" + theft + "}");
        mHost.sync(INCIDENTS);

        List<Notification> shown = shadowOf((NotificationManager) mContext.getSystemService(
                Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Pieter Botha", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Cable theft", shown.get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void uploadsAnIncidentThenItsPictureAsAComment() throws Exception {
        File file = picture("pipe.png");
        long id = insert(new IncidentContract(), "upload", "description", "Hydrant leaking",
                "timestamp", "2024-05-03T10:00:00", "latitude", -25.78, "longitude", 28.28,
                "picUrl", "file://" + file.getPath());

        mHost.sync(INCIDENTS);

        Incident uploaded = new IncidentProcessor(mContext).findById(id);
        assertEquals("uploaded", uploaded.getSyncStatus());
        assertEquals("Hydrant leaking", held("incidents", "messageId", uploaded.getServerId()).getString("description"));
        JSONArray comments = mServer.list("comments");
        JSONObject comment = comments.getJSONObject(comments.length() - 1);
        assertEquals((long) uploaded.getServerId(), comment.getLong("rootMessageId"));
        assertArrayEquals(Files.readAllBytes(file.toPath()), served(comment));
    }

    @Test
    public void patchesAChangedIncidentAndItsGeometry() throws Exception {
        mHost.sync(INCIDENTS);
        IncidentProcessor incidents = new IncidentProcessor(mContext);
        update(new IncidentContract(), incidents.getLocalId(101L), "description", "Burst pipe, road closed",
                "latitude", -25.76, "longitude", 28.25, "syncStatus", "change");

        mHost.sync(INCIDENTS);

        JSONObject patched = held("incidents", "messageId", 101);
        assertEquals("Burst pipe, road closed", patched.getString("description"));
        JSONArray coordinates = patched.getJSONObject("geometry").getJSONArray("coordinates");
        assertEquals(28.25, coordinates.getDouble(0), 1e-4);
        assertEquals(-25.76, coordinates.getDouble(1), 1e-4);
        assertEquals("uploaded", incidents.findByServerId(101L).getSyncStatus());
    }

    @Test
    public void deletesOneIncidentAndDiscardsAnother() throws Exception {
        mHost.sync(INCIDENTS);
        IncidentProcessor incidents = new IncidentProcessor(mContext);
        IncidentData.delete(mContext.getContentResolver(), incidents.getLocalId(101L));
        IncidentData.discard(mContext.getContentResolver(), incidents.getLocalId(103L));

        mHost.sync(INCIDENTS);

        assertNull(held("incidents", "messageId", 101));
        JSONObject discarded = held("incidents", "messageId", 103);
        assertEquals(3, held("messageSteps", "id", discarded.getLong("currentMsgStepId")).getLong("stepId"));
        assertEquals(0, incidents.getAll().size());
        assertNull(new CommentProcessor(mContext).findByServerId(104L));
    }

    @Test
    public void uploadsTextAndFileCommentsAndDeletesOne() throws Exception {
        mHost.sync(INCIDENTS);
        long incident = new IncidentProcessor(mContext).getLocalId(101L);
        CommentProcessor comments = new CommentProcessor(mContext);
        File file = picture("valve.png");
        long text = Long.parseLong(CommentData.insert(mContext.getContentResolver(), "Crew on site", incident, 101L,
                null, "2024-05-03T10:00:00").getLastPathSegment());
        CommentData.insert(mContext.getContentResolver(), null, incident, 101L, "file://" + file.getPath(),
                "2024-05-03T10:05:00");
        CommentData.delete(mContext.getContentResolver(), comments.getLocalId(104L));

        mHost.sync(INCIDENTS);

        Comment posted = comments.findById(text);
        assertEquals("uploaded", posted.getSyncStatus());
        JSONObject held = held("comments", "messageId", posted.getServerId());
        assertEquals("Crew on site", held.getString("description"));
        assertEquals("tester", held.getString("username"));
        JSONArray all = mServer.list("comments");
        assertArrayEquals(Files.readAllBytes(file.toPath()), served(all.getJSONObject(all.length() - 1)));
        assertNull(held("comments", "messageId", 104));
        assertNull(comments.findByServerId(104L));
    }
}
