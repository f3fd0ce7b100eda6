package csir.cmore.lib.network;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import csir.cmore.lib.models.Comment;
import csir.cmore.lib.models.IdMap;
import csir.cmore.lib.process.CommentProcessor;
import csir.cmore.lib.process.IncidentProcessor;
import csir.cmore.lib.process.UserProcessor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The Comment Actions class.
 * 
 * This class is used to get and sync comments with the CMore server
 * 
 */
public class CommentActions extends NetworkUtilities {

    private static final String TAG = "CommentActions";
    
    private static final int MAX_UPLOAD_ATTEMPTS = 2;
    
    public final String mCommentUrl = mAccount.getBaseUrl() + "/api/comment";
    
    /**
     * Construct and initialize.
     * 
     * @param context The context to use
     */
    public CommentActions(Context context) {
        super(context);
    }

    public Comment getComment(Long serverId)
            throws IOException, JSONException {
        String getUrl = mCommentUrl + "?$filter=messageId%20eq%20" + serverId.toString();
        try {
            String commentResponse = httpGet(getUrl);
            if (commentResponse != null && !commentResponse.isEmpty()) {
                JSONArray serverComments = new JSONArray(commentResponse);
                Comment comment = new Comment();
                comment.loadJson(serverComments.getJSONObject(0));
                comment.setDisplayname(
                        new UserProcessor(mContext).findByServerId(comment.getUserId())
                                .getDisplayName());
                return comment;
             }
        } catch (Exception e) {
        	e.printStackTrace();
        }

        return null;
    }
    /**
     * The method to get comments from the CM@ server.
     * 
     * @param latestServerId The ID of the latest comment stored in the app
     * @return the list of new comments
     */

    public List<Comment> getComments(long latestServerId) {

        List<Comment> newComments = new ArrayList<Comment>();
        
        String getUrl = mCommentUrl + "?$filter=messageId%20gt%20" + Long.toString(latestServerId) + "%20and%20rootMessage/messageType%20eq%20'Incident'";
        if (latestServerId < 1){
        	getUrl += "%20and%20messageId%20ge%20" + new IncidentProcessor(mContext).getFirstServerId();
        }
        getUrl += "&$orderby=messageId%20desc";
        
        try {
            String commentResponse = httpGet(getUrl);
            if (commentResponse != null && !commentResponse.isEmpty()) {
                JSONArray serverComments = new JSONArray(commentResponse);
                for (int i = 0; i < serverComments.length(); i++) {
                    Comment comment = new Comment();
                    comment.loadJson(serverComments.getJSONObject(i));
                    comment.setDisplayname(
                            new UserProcessor(mContext).findByServerId(comment.getUserId())
                            .getDisplayName());
                    if (comment != null) {
                    	newComments.add(comment);
                    }
                }
             }
        } catch (Exception e) {
        	e.printStackTrace();
        }

        return newComments;
    }
    
    /**
     * The method to post comments to the CM@ server.
     * 
     * @param comments The list of comments to post
     */    
    public void postComments(List<Comment> comments) {

        for (Comment comment : comments) {
            try {

                // First post the data
                Long serverId = postComment(comment);

                if (serverId != null && serverId != 0) {

                    // Second get the data

                    Comment newComment = getComment(serverId);
                    if (newComment != null) {
                        ContentValues values = new ContentValues();
                        values.put("syncStatus", "uploaded");
                        values.put("serverId", serverId);
                        values.put("mediaItem", newComment.getMediaItem());
    
                        CommentProcessor cp = new CommentProcessor(mContext);
                        cp.update(comment.getId(), values);
                    }
                }
         } catch (Exception e) {
             e.printStackTrace();
        }
        }
    }

    /**
     * The method to post a comment to the CM@ server.
     * 
     * @param comment The comment to post
     * @return the server id of the comment, or null if the upload failed
     */

    private Long postComment(Comment comment) throws IOException {

        ContentValues values = new ContentValues();
        values.put("rootMessageId", comment.getServerRootId().toString());
        if (comment.getDescription() != null && !comment.getDescription().isEmpty()) {
            values.put("description", comment.getDescription());
        }
        Long serverId = null; 
        Uri picUri = null;
        if ((comment.getPicUrl() != null) && (!comment.getPicUrl().isEmpty())) {
            picUri = Uri.parse(comment.getPicUrl());
        }
        try {
            ContentValues values2 = new ContentValues();
            values2.put("syncStatus", "uploadPicture");
            CommentProcessor cp = new CommentProcessor(mContext);
            cp.update(comment.getId(), values2);

            String response = httpMediaPost(mCommentUrl, picUri, values);
            serverId = Long.parseLong( response );
        } catch (Exception e) {
            e.printStackTrace();
            // Mark the comment for a later retry and count the failed attempt
            ContentValues values2 = new ContentValues();
            if ((comment.getFailedUploadCount() >= MAX_UPLOAD_ATTEMPTS) && (comment.getPicUrl() != null) && (!comment.getPicUrl().isEmpty())) {
                values2.put("syncStatus", "uploadInBetterNetwork");
            } else {
                values2.put("syncStatus", "upload");
            }
            values2.put("failedUploadCount", (comment.getFailedUploadCount() + 1));
            CommentProcessor cp = new CommentProcessor(mContext);
            cp.update(comment.getId(), values2);
        }

        return serverId;
    }
    
    /**
     * The method to delete comments from the CM@ server.
     * 
     * @param pdeletes The list of IDs to delete
     */    
    public List<Long> deleteComments(List<IdMap> pdeletes) throws IOException {
    	return super.deleteEntities(pdeletes, mCommentUrl);

    }
}
