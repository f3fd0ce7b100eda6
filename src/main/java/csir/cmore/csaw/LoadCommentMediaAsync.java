/*
 * Looks up the URL of a comment's media item off the UI thread, then on the UI thread shows it and
 * records it against the comment. The URL is chosen in doInBackground, and onPostExecute reads the
 * fields set there to draw an image bitmap or a play icon and to store the URL through
 * CommentData.
 */
package csir.cmore.csaw;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.ImageView;

import csir.cmore.lib.network.NetworkUtilities;
import csir.cmore.lib.support.BitmapHelper;

public class LoadCommentMediaAsync extends AsyncTask<Object, Void, String> {

    private Activity mContext;
    private ImageView mMedia;
    private String mMediaItemType;
    private Long mMediaItemId;
    private Long mCommentId;

    @Override
    protected String doInBackground(Object... objects) {
        // Arguments must come in this exact order and type: Activity, ImageView, Long comment id,
        // Long media id, String type.
        mContext = (Activity) objects[0];
        mMedia = (ImageView) objects[1];
        mCommentId = (Long) objects[2];
        mMediaItemId = (Long) objects[3];
        mMediaItemType = (String) objects[4];

        NetworkUtilities nu = new NetworkUtilities(mContext);
        // Only the type "Image" asks for a URL sized to the screen width; any other type,
        // including null, gets the plain media URL.
        return "Image".equals(mMediaItemType) ? 
            nu.getImageUrl(mMediaItemId, BitmapHelper.getScreenWidth(mContext)) : nu.getMediaUrl(mMediaItemId);
        
    }

    @Override
    protected void onPostExecute(String mediaUrl) {
        // A null or empty URL leaves the view untouched and stores nothing.
        if (mediaUrl != null && !mediaUrl.isEmpty()) {
            
            if("Image".equals(mMediaItemType)) {
                Bitmap bitmap = BitmapHelper.readBitmap(Uri.parse(mediaUrl), BitmapHelper.getScreenWidth(mContext));
                mMedia.setImageBitmap(bitmap);
            }
            else if("Video".equals(mMediaItemType)) {
                mMedia.setImageResource(R.drawable.ic_play_circle_outline_black_48dp);
            }

            // Runs for every non-empty URL, including types that are neither image nor video.
            CommentData.updatePicUrl(mContext.getContentResolver(), mCommentId, mediaUrl);
        }
    }
}
