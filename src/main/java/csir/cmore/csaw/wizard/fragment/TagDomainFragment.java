/*
 * Lists the tag domains that have tags, other than the one named System, as a single-column list
 * of icons and names, and starts the next wizard step when one is picked. A CursorLoader fills
 * mCursor, and each finished load installs a fresh ImageAdapter that reads rows straight from that
 * cursor. A click records the row in mPosition, marks it checked and hands a TagFragment for that
 * domain to the listener. getValue later reports the chosen domain's name from the same cursor and
 * position.
 */
package csir.cmore.csaw.wizard.fragment;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import csir.cmore.csaw.R;
import csir.cmore.csaw.TagHelper;
import csir.cmore.lib.models.TagDomain;
import csir.cmore.lib.providers.TagContract;
import csir.cmore.lib.providers.TagDomainContract;
import csir.cmore.lib.providers.TagFieldContract;
import csir.cmore.lib.providers.TagFieldLookupContract;
import csir.cmore.lib.support.BitmapHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Fragment showing different grid elements
 */
public class TagDomainFragment extends BaseWizardFragment implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = "TagDomainFragment";

    private static final TagDomainContract TAG_DOMAIN_CONTRACT = new TagDomainContract();
    private static final TagContract TAG_CONTRACT = new TagContract();
    private static final TagFieldContract TAG_FIELD_CONTRACT = new TagFieldContract();
    private static final TagFieldLookupContract TAG_FIELD_LOOKUP_CONTRACT = new TagFieldLookupContract();
    /**
     * Set in onLoadFinished and closed in onLoaderReset; the adapter, onItemClick and getValue all
     * read it.
     */
    private Cursor mCursor;

    private boolean mFirstLoad = true;

    private GridView mGridView;

    /**
     * Row of the chosen domain; it stays -1 until a row is clicked.
     */
    private int mPosition = -1;

    public static TagDomainFragment newInstance(String title) {
        TagDomainFragment fragment = new TagDomainFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        fragment.setArguments(args);
        return fragment;
    }

    public TagDomainFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers on the activity's loader manager under id 0; initLoader reuses a loader
        // already held under that id instead of starting a new one.
        getActivity().getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Content is inflated once and kept in mView, so returning to this page reuses the same
        // grid and its selection.
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_tag, container, false);
            mGridView = mView.findViewById(R.id.tag_grid);
            mGridView.setNumColumns(1);
            mGridView.setOnItemClickListener(this);
            mGridView.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
        }

        mListener.hideKeyboard();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public String getValue() {
        // Requires a row to have been clicked: with mPosition at -1 the cursor sits before the
        // first row and has no name to read.
        mCursor.moveToPosition(mPosition);
        return mCursor.getString(TagDomainContract.NUM_NAME);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The chosen row is stored so getValue and the adapter's highlight can use it; the
        // highlight only changes when the adapter rebinds rows.
        mPosition = position;
        mCursor.moveToPosition(position);
        List<BaseWizardFragment> tagFragments = new ArrayList<>();
        // The next page is built from this row's name and picture URL and passed on as a
        // one-element list.
        tagFragments.add(TagFragment.newInstance(mCursor.getString(TagDomainContract.NUM_NAME), mCursor.getString(TagDomainContract.NUM_PICURL)));
        mGridView.setItemChecked(position, true);

        mListener.onAddFragment(tagFragments);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // Selects domains whose _id appears as a tagDomainId in the tag list, skips the one named
        // System (bound as an argument) and orders them by _id.
        String selection = "_id in (select tagDomainId from " +
                TAG_CONTRACT.LIST_NAME + ") " +
                "AND name <> ?";
        String[] selectionArgs = {"System"};
        CursorLoader cl = new CursorLoader(getActivity(),
                TAG_DOMAIN_CONTRACT.CONTENT_URI, TAG_DOMAIN_CONTRACT.PROJECTION,
                selection,
                selectionArgs,
                "_id ASC");
        return cl;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        if (mFirstLoad) {
            mFirstLoad = false;
        }

        // Each load replaces the cursor and sets a new adapter, so the grid redraws from the fresh
        // rows.
        mCursor = cursor;
        mGridView.setAdapter(new ImageAdapter(getActivity().getApplicationContext()));
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // Closes the cursor and detaches the adapter, so no cell is bound from a closed cursor.
        if (mCursor != null) {
            mCursor.close();
            mGridView.setAdapter(null);
        }
    }

    /**
     * Binds each grid cell from the row at its position in mCursor; getItem and getItemId are not
     * backed by data.
     */
    public class ImageAdapter extends BaseAdapter {

        private Context mContext;
        private LayoutInflater mInflater;

        public ImageAdapter(Context context) {
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
        }

        public int getCount() {
            return mCursor.getCount();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            View v = convertView;
            ViewHolder holder;
            // Cells are inflated once and recycled through the ViewHolder tag, so size limits and
            // text style are applied only on first inflation.
            if (convertView == null) {
                v = mInflater.inflate(R.layout.layout_grid_item, parent, false);
                holder = new ViewHolder();
                holder.icon = v.findViewById(R.id.icon);
                holder.label = v.findViewById(R.id.label);
                holder.icon.setMaxWidth(96);
                holder.icon.setMaxHeight(96);
                holder.label.setTextAppearance(getActivity(), android.R.style.TextAppearance_DeviceDefault_Large);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            // Recycled cells may carry an old highlight, so every row other than the chosen one is
            // reset to transparent.
            if (position == mPosition) {
                v.setBackgroundColor(Color.parseColor("#33b5e5"));
            } else {
                v.setBackgroundColor(Color.TRANSPARENT);
            }

            // The cursor is moved to this row before TagDomain loads from it.
            mCursor.moveToPosition(position);
            TagDomain tagDomain = new TagDomain();
            tagDomain.loadEntity(mCursor);
            holder.label.setText(tagDomain.getName());
            String filePath = tagDomain.getPicUrl();
            // Without a picture URL, a background fetch of the icon starts and the default tag
            // icon is shown in the meantime.
            if (filePath == null) {
                TagHelper.downloadIconAsync(tagDomain, getActivity());
                holder.icon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.tag));
            } else {
                try {
                    // A file URL is decoded and kept in photos for clearBitmaps. Each bind decodes
                    // afresh, so photos grows as cells rebind. Other URLs show no_image, and a
                    // decode error falls back to the tag icon.
                    if (filePath.startsWith("file")) {
                        File imgFile = new File(filePath.replaceFirst("file:///", "/"));
                        Bitmap photo = BitmapHelper.readBitmap(Uri.parse(imgFile.getAbsolutePath()), 70);
                        photos.add(photo);
                        holder.icon.setImageBitmap(photo);
                    } else {
                        holder.icon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.no_image));
                    }
                } catch (Exception ex) {
                    holder.icon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.tag));
                }
            }

            return v;
        }

        private class ViewHolder {
            public ImageView icon;
            public TextView label;
        }
    }


}
