package csir.cmore.server;

import android.content.ContentValues;

import csir.cmore.lib.models.Comment;
import csir.cmore.lib.models.IdMap;
import csir.cmore.lib.network.CommentActions;
import csir.cmore.lib.process.CommentProcessor;
import csir.cmore.lib.providers.CommentContract;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class CommentActionsTest extends ServerTestBase {

    private void addLocalComment(String description, String picUrl) {
        ContentValues values = new ContentValues();
        values.put("serverRootId", 101L);
        values.put("description", description);
        values.put("picUrl", picUrl);
        values.put("timestamp", "2024-05-03T10:00:00");
        values.put("failedUploadCount", 0);
        values.put("syncStatus", "upload");
        mContext.getContentResolver().insert(new CommentContract().CONTENT_URI, values);
    }

    @Test
    public void downloadsCommentsOnIncidents() {
        List<Comment> comments = new CommentActions(mContext).getComments(0);

        assertEquals(2, comments.size());
        assertEquals(105L, (long) comments.get(0).getServerId());
        assertEquals(301L, (long) comments.get(0).getMediaItemId());
        assertEquals("Pieter Botha", comments.get(1).getDisplayname());
        assertEquals("Water is off in the whole street", comments.get(1).getDescription());
    }

    @Test
    public void postsACommentWithTextAndOneWithAFile() throws Exception {
        File file = new File(mContext.getCacheDir(), "valve.png");
        byte[] bytes = {(byte) 0x89, 'P', 'N', 'G', 0, 13, 10};
        Files.write(file.toPath(), bytes);
        addLocalComment("Crew on site", null);
        addLocalComment(null, "file://" + file.getPath());
        CommentProcessor processor = new CommentProcessor(mContext);

        new CommentActions(mContext).postComments(processor.getUploads());

        JSONArray held = mServer.list("comments");
        JSONObject text = held.getJSONObject(held.length() - 2);
        JSONObject picture = held.getJSONObject(held.length() - 1);
        assertEquals("Crew on site", text.getString("description"));
        assertEquals("tester", text.getString("username"));
        assertEquals(101, picture.getLong("rootMessageId"));
        JSONObject media = mServer.list("media").getJSONObject(1);
        assertEquals(media.getLong("id"), picture.getJSONObject("mediaItem").getLong("mediaItemId"));
        assertTrue(Arrays.equals(bytes, Base64.getDecoder().decode(media.getString("data"))));
        assertEquals("uploaded", processor.findByServerId(picture.getLong("messageId")).getSyncStatus());
    }

    @Test
    public void deletesAComment() throws Exception {
        List<Long> deleted = new CommentActions(mContext).deleteComments(Arrays.asList(new IdMap(4, 104)));

        assertEquals(Arrays.asList(4L), deleted);
        assertEquals(1, mServer.list("comments").length());
        assertEquals(105, mServer.list("comments").getJSONObject(0).getLong("messageId"));
    }
}
