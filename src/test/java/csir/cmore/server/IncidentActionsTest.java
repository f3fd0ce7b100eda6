package csir.cmore.server;

import android.content.ContentValues;

import csir.cmore.lib.models.IdMap;
import csir.cmore.lib.models.Incident;
import csir.cmore.lib.network.IncidentActions;
import csir.cmore.lib.network.NetworkUtilities;
import csir.cmore.lib.process.IncidentProcessor;
import csir.cmore.lib.providers.IncidentContract;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class IncidentActionsTest extends ServerTestBase {

    private JSONObject incident(long serverId) throws Exception {
        JSONArray incidents = mServer.list("incidents");
        for (int i = 0; i < incidents.length(); i++) {
            if (incidents.getJSONObject(i).getLong("messageId") == serverId) {
                return incidents.getJSONObject(i);
            }
        }
        return null;
    }

    @Test
    public void downloadsNewerIncidentsButNoEndedOnes() {
        List<Incident> all = new IncidentActions(mContext).getIncidents(0);
        List<Incident> newer = new IncidentActions(mContext).getIncidents(101);

        assertEquals(Arrays.asList(101L, 103L), Arrays.asList(all.get(0).getServerId(), all.get(1).getServerId()));
        assertEquals(2, all.size());
        assertEquals("Pieter Botha", all.get(0).getDisplayname());
        assertEquals(1, newer.size());
        assertEquals(103L, (long) newer.get(0).getServerId());
    }

    @Test
    public void uploadsIncidentThenItsPictureAsComment() throws Exception {
        File picture = new File(mContext.getCacheDir(), "pipe.jpg");
        byte[] bytes = {(byte) 0xff, (byte) 0xd8, 1, 2, 3, (byte) 0xff, (byte) 0xd9};
        Files.write(picture.toPath(), bytes);
        ContentValues values = new ContentValues();
        values.put(IncidentContract.COLUMN_DESCRIPTION, "Hydrant leaking");
        values.put(IncidentContract.COLUMN_TIMESTAMP, "2024-05-03T10:00:00");
        values.put(IncidentContract.COLUMN_LATITUDE, -25.78f);
        values.put(IncidentContract.COLUMN_LONGITUDE, 28.28f);
        values.put(IncidentContract.COLUMN_PICURL, "file://" + picture.getPath());
        values.put("syncStatus", "upload");
        mContext.getContentResolver().insert(new IncidentContract().CONTENT_URI, values);
        IncidentProcessor processor = new IncidentProcessor(mContext);
        IncidentActions actions = new IncidentActions(mContext);

        actions.postIncidents(processor.getUploads());
        List<Incident> pictures = processor.getPictureUploads();
        actions.postIncidentPictures(pictures);

        long serverId = pictures.get(0).getServerId();
        assertEquals("Hydrant leaking", incident(serverId).getString("description"));
        assertEquals(1, incident(serverId).getLong("userId"));
        JSONArray comments = mServer.list("comments");
        JSONObject comment = comments.getJSONObject(comments.length() - 1);
        assertEquals(serverId, comment.getLong("rootMessageId"));
        String local = new NetworkUtilities(mContext).getMediaUrl(
                comment.getJSONObject("mediaItem").getLong("mediaItemId"));
        assertArrayEquals(bytes, Files.readAllBytes(new File(local.substring(7)).toPath()));
        assertEquals("uploaded", processor.findByServerId(serverId).getSyncStatus());
    }

    @Test
    public void patchesDescriptionAndGeometry() throws Exception {
        IncidentProcessor processor = new IncidentProcessor(mContext);
        processor.saveEntities(new IncidentActions(mContext).getIncidents(0));
        ContentValues values = new ContentValues();
        values.put(IncidentContract.COLUMN_DESCRIPTION, "Burst pipe, road closed");
        values.put(IncidentContract.COLUMN_LATITUDE, -25.76f);
        values.put(IncidentContract.COLUMN_LONGITUDE, 28.25f);
        values.put("syncStatus", "change");
        processor.update(processor.findByServerId(101L).getId(), values);

        new IncidentActions(mContext).patchIncidents(processor.getUpdates());

        JSONObject patched = incident(101);
        assertEquals("Burst pipe, road closed", patched.getString("description"));
        JSONArray coordinates = patched.getJSONObject("geometry").getJSONArray("coordinates");
        assertEquals(28.25, coordinates.getDouble(0), 1e-4);
        assertEquals(-25.76, coordinates.getDouble(1), 1e-4);
        assertEquals("uploaded", processor.findByServerId(101L).getSyncStatus());
    }

    @Test
    public void deletesOneAndDiscardsAnother() throws Exception {
        IncidentActions actions = new IncidentActions(mContext);

        List<Long> deleted = actions.deleteIncidents(Arrays.asList(new IdMap(7, 101)));
        List<Long> discarded = actions.discardedIncident(Arrays.asList(new IdMap(8, 103)), 1L);

        assertEquals(Arrays.asList(7L), deleted);
        assertEquals(Arrays.asList(8L), discarded);
        assertEquals(null, incident(101));
        assertTrue(actions.getIncidents(0).isEmpty());
    }

    @Test
    public void findsTheRegionOfAPoint() {
        IncidentActions actions = new IncidentActions(mContext);

        assertEquals("Pretoria East", actions.getRegion(-25.78f, 28.28f));
        assertEquals("Pretoria West", actions.getRegion(-25.75f, 28.15f));
        assertEquals("", actions.getRegion(-26.2f, 28.04f));
    }
}
