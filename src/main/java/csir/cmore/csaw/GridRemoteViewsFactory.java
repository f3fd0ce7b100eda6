/*
 * Supplies a home screen widget grid with one cell per top-level tag of the active share group.
 * onCreate and onDataSetChanged rebuild mWidgetItems from tag-short rows queried by group id,
 * loading each tag's icon and collecting the server ids of its child tags. getCount returns the
 * size captured at the end of that rebuild, and getViewAt turns one item into a RemoteViews whose
 * fill-in intent carries the tag's label, id and children to the widget's click template.
 */
package csir.cmore.csaw;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import csir.cmore.lib.AccountHelper;
import csir.cmore.lib.models.Tag;
import csir.cmore.lib.models.TagShort;
import csir.cmore.lib.process.TagProcessor;
import csir.cmore.lib.process.TagShortProcessor;
import csir.cmore.lib.providers.TagShortContract;
import csir.cmore.lib.support.BitmapHelper;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

class GridRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    private static final String TAG = "GridWidgetService";
    private static final TagShortContract TAG_SHORT_CONTRACT = new TagShortContract();
    /**
     * Filled only by onDataSetChanged and read by position in getViewAt; holds top-level tags
     * only.
     */
    private List<WidgetItem> mWidgetItems = new ArrayList<>();
    private List<TagShort> tagsShorts;
    private Context mContext;
    /**
     * Snapshot of mWidgetItems.size() taken after each rebuild.
     */
    private int mCount;

    public GridRemoteViewsFactory(Context context, Intent intent) {
        mContext = context;
    }

    public void onCreate() {
        onDataSetChanged();
    }

    public List<TagShort> getTagShorts() {
        List<TagShort> tagShorts = new ArrayList<>();
        // With no account the list stays empty and the widget shows no cells.
        if (new AccountHelper(mContext).getAccount() != null) {
            String selection = "serverGroupId = ?";
            // Only tag shorts of the currently active share group are listed.
            String[] selectionArgs = new String[]{new AccountHelper(mContext).getActiveShareGroupId()};
            Cursor cursor =
                    mContext
                            .getContentResolver()
                            .query(
                                    TAG_SHORT_CONTRACT.CONTENT_URI,
                                    TAG_SHORT_CONTRACT.PROJECTION,
                                    selection,
                                    selectionArgs,
                                    null);
            try {
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        // Each row's server id is resolved into a full TagShort through the
                        // processor.
                        tagShorts.add(
                                new TagShortProcessor(mContext)
                                        .findByServerId(cursor.getLong(TagShortContract.NUM_SERVERID)));
                    }
                }
            } catch (Throwable e) {
                // Closes the cursor before rethrowing; on success it is closed after the loop
                // instead.
                if (cursor != null) {
                    cursor.close();
                }
                throw e;
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return tagShorts;
    }

    public void onDataSetChanged() {

        // Rebuilds everything from scratch; previous items are discarded just below.
        tagsShorts = getTagShorts();

        mWidgetItems.clear();


        TagProcessor tagProcessor = new TagProcessor(mContext);

        for (int i = 0; i < tagsShorts.size(); i++) {
            Long serverTagId = tagsShorts.get(i).getServerTagId();
            Tag tag = tagProcessor.findByServerId(serverTagId);
            if (tag == null) {
                // Tags not stored locally get no cell, and their children are still listed under
                // their parent.
                continue;
            }
            String filePath = tag.getPicUrl();
            Bitmap tagIcon;
            if (filePath == null) {
                // Starts a background icon download and shows the default tag drawable meanwhile.
                TagHelper.downloadIconAsync(tag, mContext);
                tagIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.tag);
            } else {
                try {
                    if (filePath.startsWith("file")) {
                        File imgFile = new File(filePath.replaceFirst("file:///", "/"));
                        tagIcon = BitmapHelper.readBitmap(Uri.parse(imgFile.getAbsolutePath()), 70);
                    } else {
                        // Non-file picture URLs get the no_image placeholder; read errors fall
                        // back to the tag drawable below.
                        tagIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.no_image);
                    }
                } catch (Exception e) {
                    tagIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.tag);
                }
            }

            // Only tags with parent id 0 become cells. For tag 5 with parent 0 and tag 9 with
            // parent 5, cell 5 gets children ["9"], compared on server ids and stored as strings.
            if (tagsShorts.get(i).getServerParentTagId() == 0) {
                List<String> childIds = new ArrayList<>();
                for (TagShort ts : tagsShorts) {
                    if (ts.getServerParentTagId().equals(serverTagId)) {
                        childIds.add(String.valueOf(ts.getServerTagId()));
                    }
                }
                WidgetItem item = new WidgetItem(tag.getName(), serverTagId, childIds,  tagIcon);
                mWidgetItems.add(item);
            }

        }
        mCount = mWidgetItems.size();
        try {
            // Holds the calling thread for one second after the rebuild before returning.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void onDestroy() {
        mWidgetItems.clear();
    }

    public int getCount() {
        return mCount;
    }

    public RemoteViews getViewAt(int position) {
        // position must be below mCount, which matches the list size after a rebuild.
        WidgetItem wi = mWidgetItems.get(position);
        RemoteViews remoteViews = new RemoteViews(
                mContext.getPackageName(), R.layout.widget_item);
        remoteViews.setTextViewText(R.id.itemLabel, mWidgetItems.get(position).getTagLabel());
        remoteViews.setImageViewBitmap(R.id.itemIcon, mWidgetItems.get(position).getTagIcon());

        Bundle extras = new Bundle();
        // These extras are merged into the click template intent set on the collection view, so a
        // tap reports this cell's tag.
        extras.putInt(WidgetProvider.EXTRA_ITEM, position);
        extras.putString(WidgetProvider.EXTRA_LABEL, wi.getTagLabel());
        extras.putLong(WidgetProvider.EXTRA_ID, wi.getTagServerId());
        extras.putSerializable(WidgetProvider.EXTRA_CHILDREN, (Serializable) wi.getChildren());


        Intent fillInIntent = new Intent();
        fillInIntent.putExtras(extras);

        remoteViews.setOnClickFillInIntent(R.id.tag_item_layout, fillInIntent);
        return remoteViews;
    }

    public RemoteViews getLoadingView() {
        // Returning null makes the widget host use its default loading view.
        return null;
    }

    public int getViewTypeCount() {
        return 2;
    }

    public long getItemId(int position) {
        return 0;
    }

    public boolean hasStableIds() {
        return true;
    }
}
