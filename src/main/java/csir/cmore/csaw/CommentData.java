/*
 * Writes comment rows through a ContentResolver against the comment provider's content URI,
 * marking each change with a syncStatus value. Deleting does not remove a row: it updates
 * syncStatus to "delete", while a new row starts as "upload". Per-row calls build the row URI by
 * appending the id, and updatePicUrl goes through update.
 */
package csir.cmore.csaw;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import csir.cmore.lib.providers.CommentContract;

public class CommentData {

    /**
     * Only its CONTENT_URI is used, as the base for both the table URI and the per-row URIs.
     */
    private static final CommentContract COMMENT_CONTRACT = new CommentContract();

    /**
     * Soft delete: returns the row count the provider reports for the update, not a count of
     * removed rows.
     */
    public static int delete(ContentResolver cr, long id){
        ContentValues cv = new ContentValues();
        cv.put("syncStatus", "delete");
        // Row URI is the base URI plus "/" and the id, so id 5 targets ".../5".
        Uri uri = Uri.parse(COMMENT_CONTRACT.CONTENT_URI + "/" + id);
        int status = cr.update(uri, cv, null, null);
        return status;
    }

    public static Uri insert(ContentResolver cr, String description, Long incidentId, Long incidentServerId, String picUrl, String timestamp) {
        ContentValues cv = new ContentValues();
        cv.put("syncStatus", "upload");
        cv.put("description", description);
        cv.put("rootId", incidentId);                   //Local database id of the incident
        cv.put("serverRootId", incidentServerId);      //Incident id in the server db
        cv.put("picUrl", picUrl);
        cv.put("timestamp", timestamp);
        return cr.insert(COMMENT_CONTRACT.CONTENT_URI, cv);
    }

    public static int update(ContentResolver cr, long id, ContentValues cv) {
        Uri uri = Uri.parse(COMMENT_CONTRACT.CONTENT_URI + "/" + id);
        int status = cr.update(uri, cv, null, null);
        return status;
    }

    /**
     * The Long id is unboxed to long when passed to update, so it must be non-null.
     */
    public static int updatePicUrl(ContentResolver cr, Long id, String picUrl) {
        ContentValues cv = new ContentValues();
        cv.put("picUrl", picUrl);
        return CommentData.update(cr, id, cv);
    }
}
