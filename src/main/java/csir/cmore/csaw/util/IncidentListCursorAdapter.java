/*
 * Binds one incident row per cursor position: each bind loads an Incident from the cursor and
 * fills in the username, sync mark, shortened description, relative time and thumbnail. A click on
 * the row opens the detail pager for that incident. Each view is reset on every bind, because
 * RecyclerView reuses holders and a row would otherwise keep the previous incident's state. Each
 * bind also starts a background task: for a row without a picture, it takes the first tag's icon
 * URL and, for a synced incident, writes it back through IncidentData.update.
 */
package csir.cmore.csaw.util;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import csir.cmore.csaw.DetailPagerActivity;
import csir.cmore.csaw.IncidentData;
import csir.cmore.csaw.IncidentListFragment;
import csir.cmore.csaw.R;
import csir.cmore.csaw.TagHelper;
import csir.cmore.lib.models.Incident;
import csir.cmore.lib.models.Tag;
import csir.cmore.lib.support.BitmapHelper;
import csir.cmore.lib.support.TimeAgo;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class IncidentListCursorAdapter extends CursorRecyclerViewAdapter<IncidentListCursorAdapter.ViewHolder>  {

    public IncidentListCursorAdapter(Context context, Cursor cursor) {
        super(context, cursor);
    }


    /**
     * The false flag inflates the row without attaching it to the parent, since RecyclerView adds
     * the view itself.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflate the custom layout
        View incidentView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.incident_row, parent, false);

        // Return a new holder instance
        ViewHolder viewHolder = new ViewHolder(incidentView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Cursor cursor) {

        // The final locals below are captured by the background task and the click listener, so
        // each keeps the values of the row bound here.
        final Incident incident = new Incident();
        incident.loadEntity(cursor);

        final Long id = incident.getId();
        final String filepath = incident.getPicUrl();
        final Long serverId = incident.getServerId();
        String description = incident.getDescription();
        String timestamp = incident.getTimestamp();
        String username = incident.getDisplayname();
        viewHolder.mUser.setText(username);

        // A non-zero server id is shown as synced; INVISIBLE still reserves the icon's space in
        // the layout.
        if (!serverId.equals(Long.valueOf(0))){
            viewHolder.rSuccessView.setImageResource(R.drawable.success);
            viewHolder.rSuccessView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.rSuccessView.setVisibility(View.INVISIBLE);
        }
        if (!TextUtils.isEmpty(description)) {
            int maxLength = mContext.getResources().getInteger(R.integer.description_length);
            // Example: with a description_length of 100, a 120-character description keeps its
            // first 100 characters plus "...", while one of exactly 100 is shown whole.
            if (description.length() > maxLength)
                description = description.substring(0, maxLength) + "...";
            viewHolder.mDescription.setText(description.trim());
            viewHolder.setTextAppearance(mContext, android.R.style.TextAppearance_Small);
        } else {
            viewHolder.mDescription.setText("");
        }
        // Cleared first so an empty or unparseable timestamp leaves no time from an earlier row.
        viewHolder.mTime.setText("");
        if (!TextUtils.isEmpty(timestamp)) {
            Date printedDate = null;
            // The pattern is read in the device's default time zone, and parse ignores trailing
            // text such as fractional seconds; on failure the time stays blank.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            try {
                printedDate = format.parse(timestamp);
                String time = TimeAgo.getTimeAgo(printedDate, mContext);
                viewHolder.mTime.setText(time);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // Hidden until a read succeeds, so a missing path or a read that throws leaves no earlier
        // image.
        viewHolder.mThumbnail.setVisibility(View.GONE);
        if (filepath != null && !filepath.isEmpty()) {
            File imgFile = new File(filepath.replaceFirst("file:///", "/"));
            try {
                Bitmap bitmap = BitmapHelper.readBitmap(Uri.parse(imgFile.getAbsolutePath()), 70);
                // A null bitmap shows the video-library icon instead, and either way the thumbnail
                // becomes visible.
                if (bitmap != null)
                    viewHolder.mThumbnail.setImageBitmap(bitmap);
                else
                    viewHolder.mThumbnail.setImageResource(R.drawable.ic_video_library_black_48dp);
                viewHolder.mThumbnail.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Fall back to the first tag's icon and store it for synced incidents
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // The candidate starts as the row's own picture. Only a null picUrl leads to
                    // the first tag, and a tag with a null or empty icon URL also starts an icon
                    // download.
                    String updateIconUrl = filepath;
                    if (filepath==null) {
                        Tag tag = incident.firstTag(mContext);
                        if (tag != null){
                            updateIconUrl = tag.getPicUrl();
                            if (updateIconUrl == null || updateIconUrl.isEmpty())
                                TagHelper.downloadIconAsync(tag, mContext);
                        }
                    }

                    // Because the candidate equals filepath whenever filepath is non-null, the
                    // store happens for a synced incident whose picUrl was null and whose first
                    // tag gave a non-null URL.
                    if (!serverId.equals(Long.valueOf(0)) &&
                            ((updateIconUrl != null && !updateIconUrl.isEmpty() && filepath != null && !filepath.isEmpty() && !filepath.equals(updateIconUrl))
                                    ||
                                    (filepath == null && updateIconUrl != null)
                            )
                            )
                    {
                        ContentValues values = new ContentValues();
                        values.put("picUrl", updateIconUrl);
                        IncidentData.update(mContext.getContentResolver(), id, values);
                    }
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute();

        // Both the server id and the local id go to the detail pager. mContext must be an Activity
        // or the cast throws, and the result returns under INCIDENT_PAGER_REQUEST_CODE.
        viewHolder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(mContext, DetailPagerActivity.class);
                intent.putExtra("ListIndex", incident.getServerId());
                intent.putExtra("ListLocalIndex", incident.getId());
                ((Activity)mContext).startActivityForResult(intent, IncidentListFragment.INCIDENT_PAGER_REQUEST_CODE);
            }
        });
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView mDescription;
        public final ImageView rSuccessView;
        public final TextView mTime;
        public final ImageView mThumbnail;
        public final TextView mUser;
        public final View mView;

        public ViewHolder(View view) {
            super(view);

            mDescription = (TextView) view.findViewById(R.id.rDescription);
            rSuccessView = (ImageView) view.findViewById(R.id.rSuccess);
            mTime = (TextView) view.findViewById(R.id.rTime);
            mThumbnail = (ImageView) view.findViewById(R.id.thumbnail);
            mUser = (TextView) view.findViewById(R.id.rUsername);
            mView = view;
        }

        /**
         * Posting defers the length check until after pending work on the view, such as the text
         * set by a bind. A description of at most 30 characters gets the medium style, and longer
         * ones keep their style.
         */
        public void setTextAppearanceLarge(final Context context) {
            mDescription.post(new Runnable() {
                @Override
                public void run() {

                    if (mDescription.getText().length() <= 30){
                        mDescription.setTextAppearance(context, android.R.style.TextAppearance_Medium);
                    }
                }
            });
        }
        public void setTextAppearance(final Context context, int resID) {
            mDescription.setTextAppearance(context, resID);
        }
    }
}
