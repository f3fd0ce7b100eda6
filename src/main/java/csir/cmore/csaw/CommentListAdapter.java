/*
 * Binds each comment row from a cursor to a list_comment view and reports first-row details back
 * to the DetailFragment. bindView reads the columns by CommentContract index and parses the
 * optional mediaItem JSON. It then picks one of three display cases: an image or media icon shown
 * directly, media whose picture must load through LoadCommentMediaAsync, or no media. After that
 * it sets a relative time and turns map links into a "Shared location" link. Because views are
 * reused, every case sets visibility explicitly.
 */
package csir.cmore.csaw;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import csir.cmore.lib.providers.CommentContract;
import csir.cmore.lib.support.BitmapHelper;
import csir.cmore.lib.support.TimeAgo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentListAdapter extends CursorAdapter {

    public static final String TAG = "CommentListAdapter";
    private Context mContext;
    private LayoutInflater mLayoutInflater;
    /**
     * Receives the description visibility and picture URI taken from the row at position 0.
     */
    private DetailFragment mCallingFragment;

    public CommentListAdapter(Context context, DetailFragment callingFragment, Cursor c) {
        // The false flag turns off automatic requery of the cursor.
        super(context, c, false);
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        mCallingFragment = callingFragment;
        Log.d(TAG, "Count: " + getCount());
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return mLayoutInflater.inflate(R.layout.list_comment, parent, false);
    }

    @Override
    public void bindView(View view, final Context context, Cursor cursor) {
        String commentUserName = cursor.getString(CommentContract.NUM_DISPLAYNAME);
        final String picUrl = cursor.getString(CommentContract.NUM_PICURL);
        String mediaItem = cursor.getString(CommentContract.NUM_MEDIAITEM);
        String timestamp = cursor.getString(CommentContract.NUM_TIMESTAMP);
        String description = cursor.getString(CommentContract.NUM_DESCRIPTION);
        // A server id of 0 selects the local-image path below.
        final Long commentId = cursor.getLong(CommentContract.NUM_ID);
        final Long commentServerId = cursor.getLong(CommentContract.NUM_SERVERID);

        // These stay null unless the JSON parse reaches and sets them.
        String mediaType = null;
        String filename = null;
        Long mediaItemId = null;
        if(mediaItem != null){
            try {
                // getString throws JSONException for a missing key. The exception is logged, and
                // fields not yet reached stay null.
                JSONObject mItem = new JSONObject(mediaItem);
                String mItemId = mItem.getString("mediaItemId");
                String mType = mItem.getString("mediaType");
                filename = mItem.getString("filePath");

                if(!mItemId.isEmpty())mediaItemId = Long.parseLong(mItemId);
                if(!mType.isEmpty())mediaType = mType;
                if(!filename.isEmpty()){
                    try {
                        // Drops the first 23 characters. If the name is shorter, the exception is
                        // swallowed and the full path is kept.
                        filename = filename.substring(23);
                        String fileExt = filename.substring(filename.lastIndexOf(".") + 1);
                    } catch (Exception e){

                    }
                }
            } catch (JSONException je) {
                Log.e(TAG, je.toString());
            }
        }

        TextView commentUser = (TextView)view.findViewById(R.id.commentUsername);
        TextView commentDesc = (TextView)view.findViewById(R.id.comment);
        final ImageView commentImage = (ImageView)view.findViewById(R.id.commentImage);
        ProgressBar mediaLoading = (ProgressBar)view.findViewById(R.id.loading_animation);
        TextView commentImageFilename = (TextView)view.findViewById(R.id.commentImageFilename);
        // Hidden on every bind so a reused view does not keep a filename from another row.
        commentImageFilename.setVisibility(View.GONE);
        TextView commentDate = (TextView)view.findViewById(R.id.commentDate);

        if(commentUser != null) {
            commentUser.setText(commentUserName);
        }

        // Covers two cases: a known media type with a non-empty picUrl, or any non-null picUrl
        // when the server id is 0. For example, type "Video" with server id 7 takes this branch
        // and shows the play icon.
        if(((mediaType != null && picUrl != null && !picUrl.isEmpty()) || (picUrl != null && commentServerId.equals(0L)))){ //Image exists
            commentImage.setVisibility(View.VISIBLE);
            mediaLoading.setVisibility(View.GONE);
            // The local image is read scaled to the screen width. If it can't be read, the spinner
            // shows in its place.
            if(commentServerId.equals(0L)){
                commentDesc.setText(description);
                Bitmap bitmap = BitmapHelper.readBitmap(Uri.parse(picUrl), BitmapHelper.getScreenWidth(mContext));
                if(bitmap != null) {
                    commentImage.setImageBitmap(bitmap);
                } else {
                    commentImage.setVisibility(View.INVISIBLE);
                    mediaLoading.setVisibility(View.VISIBLE);
                }
            } else {
                // mediaType is non-null here: a non-zero server id means the first half of the
                // condition held.
                if(mediaType.equals("Image")) {
                    Bitmap bitmap = BitmapHelper.readBitmap(Uri.parse(picUrl), BitmapHelper.getScreenWidth(mContext));
                    if(bitmap != null){
                        commentImage.setImageBitmap(bitmap);
                    } else {
                        commentImage.setImageDrawable(null);
                    }
                } else if(mediaType.equals("Video")) {
                    commentImage.setImageResource(R.drawable.ic_play_circle_outline_black_48dp);
                } else {
                    commentImageFilename.setVisibility(View.VISIBLE);
                    mediaLoading.setVisibility(View.GONE);
                    commentImageFilename.setText(filename);
                    commentImage.setImageResource(R.drawable.ic_archive_black_48dp);
                }
            }
        } else if(mediaItem != null) { //Media exists but no image found
            // The spinner stays visible until the background task fills commentImage using the
            // comment and media ids.
            commentImage.setVisibility(View.INVISIBLE);
            mediaLoading.setVisibility(View.VISIBLE);
            //Load in the background
            new LoadCommentMediaAsync().execute(context, commentImage, commentId, mediaItemId, mediaType);
        } else { //No Media
            commentImage.setVisibility(View.GONE);
            mediaLoading.setVisibility(View.GONE);
        }
        // The timestamp must match the pattern without a zone. On ParseException, the date view
        // keeps whatever text it already had.
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            Date date = format.parse(timestamp);
            commentDate.setText(TimeAgo.getTimeAgo(date, mContext));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Set on every bind, overriding the earlier setText for local images.
        commentDesc.setText(description);
        commentDesc.setGravity(Gravity.START);
        // Map and street-view prefixes replace the text with a centred link. The marker icon then
        // overrides any image chosen above.
        if(description!=null && (description.startsWith("http://maps.google.com/maps?")
                || description.startsWith("geo:<")
                || description.startsWith("http://maps.googleapis.com/maps/api/streetview?"))) {
            commentDesc.setText(Html.fromHtml("<a href=\"" + description + "\">" + "Shared location" + "</a>"));
            commentDesc.setGravity(Gravity.CENTER_HORIZONTAL);
            commentImage.setVisibility(View.VISIBLE);
            mediaLoading.setVisibility(View.GONE);
            commentImage.setImageResource(R.drawable.map_marker);
        }

        // Only the first row reports to the fragment.
        if(cursor.getPosition() == 0) {
            if(description == null && picUrl != null) { //Show description views when the first comment has an image but no text
                commentDesc.setVisibility(View.VISIBLE);
                mCallingFragment.setDescriptionVisibility(View.VISIBLE);
            }
            String uri = mCallingFragment.getPicUri();
            // Only fills an empty URI, so an existing picture URI is never overwritten.
            if(picUrl != null && (uri == null || uri.isEmpty())){ //Set incident image uri to show full screen if not set
                mCallingFragment.setPicUri(picUrl);
            }
        }
    }
}
