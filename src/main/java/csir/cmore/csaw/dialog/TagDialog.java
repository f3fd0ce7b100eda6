/*
 * Builds a dialog that shows each tag domain together with the tags that belong to it, read
 * through content provider queries. onCreateDialog queries only the domains that appear as a
 * tagDomainId in the tag table. For each domain it inflates a row, queries that domain's tags and
 * binds them to the row's list through a SimpleCursorAdapter. The domain cursor is closed once the
 * rows are built, while the tag cursors are kept in mCursors until onDismiss closes them. The
 * inner CursorAdapter performs the same per-domain row binding for a cursor of domains and adds
 * its tag cursors to the same list.
 */
package csir.cmore.csaw.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import csir.cmore.csaw.R;
import csir.cmore.lib.providers.IncidentContract;
import csir.cmore.lib.providers.MessageTagContract;
import csir.cmore.lib.providers.TagContract;
import csir.cmore.lib.providers.TagDomainContract;
import csir.cmore.lib.providers.TagFieldContract;
import csir.cmore.lib.providers.TagValueContract;

import java.util.ArrayList;
import java.util.List;

public class TagDialog extends DialogFragment {

    private static final TagContract TAG_CONTRACT = new TagContract();
    private static final TagDomainContract TAG_DOMAIN_CONTRACT = new TagDomainContract();
    private static final MessageTagContract MESSAGE_TAG_CONTRACT = new MessageTagContract();
    private static final TagFieldContract TAG_FIELD_CONTRACT = new TagFieldContract();
    private static final TagValueContract TAG_VALUE_CONTRACT = new TagValueContract();
    public static final String ARG_LOCAL_ID = "localId";
    private static final IncidentContract INCIDENT_CONTRACT = new IncidentContract();
    /**
     * Holds every tag cursor handed to a list adapter. The adapters read from these cursors while
     * the dialog is visible, so they cannot be closed right after the adapter is built; onDismiss
     * is where they are released.
     */
    private final List<Cursor> mCursors = new ArrayList<>();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        getArguments();

        LayoutInflater inflater = LayoutInflater.from(getActivity());

        // only tag domains that have at least one tag
        String domainWhere = "_id in (select tagDomainId from " + TAG_CONTRACT.LIST_NAME + ")";

        ContentResolver mResolver = getActivity().getContentResolver();

        // Domains are sorted by _id ascending, and each row's position in the container comes from
        // this cursor's position, so the rows appear in that order.
        Cursor queryCursor = mResolver.query(TAG_DOMAIN_CONTRACT.CONTENT_URI,
                TAG_DOMAIN_CONTRACT.PROJECTION,
                domainWhere,
                null,
                "_id ASC");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());


        // Inflated with a null parent because the AlertDialog supplies the container later through
        // setView.
        View dialog = inflater.inflate(R.layout.dialog_sectioned_tags, null);
        LinearLayout linearLayout = (LinearLayout)dialog.findViewById(R.id.tag_container);

        try {

            // one row per tag domain, each with its own list of tags
            while(queryCursor.moveToNext()) {
                View v = inflater.inflate(R.layout.tag_domain_lookup_row, null );

                String tagDomainName = queryCursor.getString(TagDomainContract.NUM_NAME);
                Long tagDomainId = queryCursor.getLong(TagDomainContract.NUM_ID);

                ListView listView = (ListView)v.findViewById(R.id.tag_list);
                TextView tagDomainNameView = (TextView)v.findViewById(R.id.tName);
                TextView tagDomainListEmptyView = (TextView)v.findViewById(R.id.no_tags);


                tagDomainNameView.setText(tagDomainName);


                // The domain id is passed as a selection argument rather than concatenated into
                // the where string.
                String whereArg  = "tagDomainId = ?";

                String[] args = new String[]{tagDomainId.toString()};


                Cursor cTags = mResolver.query(TAG_CONTRACT.CONTENT_URI,
                        TAG_CONTRACT.PROJECTION, whereArg ,args, "_id ASC");
                try{

                    String[] columns = new String[]{"name"};
                    int[] bindViews = new int[]{R.id.tagName};
                    // With flags set to 0 the adapter registers no content observer, so the lists
                    // do not refresh if tags change while the dialog is open.
                    SimpleCursorAdapter adapter = new SimpleCursorAdapter(getActivity(),
                            R.layout.tag_lookup_row, cTags, columns, bindViews, 0);
                    // If the domain has no tags, the adapter is not attached and the row keeps the
                    // visibility its layout gives the list and the no_tags text.
                    if (adapter.getCount() != 0) {
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.VISIBLE);
                        tagDomainListEmptyView.setVisibility(View.GONE);
                    }
                } finally {
                    // the list reads the cursor while the dialog shows
                    if (cTags != null)
                        mCursors.add(cTags);
                }
                // The child index is the domain cursor's position. For example, the third domain
                // (position 2) is inserted at index 2, which places the rows in cursor order.
                linearLayout.addView(v, queryCursor.getPosition());
                linearLayout.buildLayer();

            }

        } finally {
            // The domain cursor is only read while the rows are built, so unlike the tag cursors
            // it can be closed before the dialog is shown.
            if(queryCursor != null)
                queryCursor.close();
        }

        builder.setView(dialog);

        return builder.create();

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Closes every tag cursor collected by onCreateDialog or bindView. This is done only after
        // the dialog is gone, because the lists read from these cursors until then.
        for (Cursor cursor : mCursors)
            cursor.close();
    }

    private class TagDomainListAdapter extends CursorAdapter {
        public static final String TAG = "CommentListAdapter";

        // Allows access to the application-specific resources and classes
        private Context mContext;
        private LayoutInflater mLayoutInflater;

        /**
         * Constructor with context and tag domain cursor
         */
        public TagDomainListAdapter(Context context, Cursor c){
            // Passing false disables auto-requery, so the adapter does not reload its domain
            // cursor when the content changes.
            super(context, c, false);
            mContext = context;
            mLayoutInflater = LayoutInflater.from(context);
            Log.d(TAG, "Count: " + getCount());

        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Retrieve a new view
            View view = mLayoutInflater.inflate(R.layout.tag_domain_lookup_row, parent, false);

            return view;
        }

        @Override
        public void bindView(View v, Context context, Cursor c) {
            String tagDomainName = c.getString(TagDomainContract.NUM_NAME);
            Long tagDomainId = c.getLong(TagDomainContract.NUM_ID);

            ListView listView = (ListView)v.findViewById(R.id.tag_list);
            TextView tagDomainNameView = (TextView)v.findViewById(R.id.tName);
            TextView tagDomainListEmptyView = (TextView)v.findViewById(R.id.no_tags);


            tagDomainNameView.setText(tagDomainName);

            String whereArg  = "tagDomainId = ?";

            String[] args = new String[]{tagDomainId.toString()};

            // Each bind runs a fresh tag query, and that cursor joins mCursors. It stays open
            // until the dialog is dismissed, even if the row is later rebound.
            ContentResolver mResolver = getActivity().getContentResolver();
            Cursor cTags = mResolver.query(TAG_CONTRACT.CONTENT_URI,
                    TAG_CONTRACT.PROJECTION, whereArg ,args, "_id ASC");
            try{

                    String[] columns = new String[]{"name"};
                    int[] bindViews = new int[]{R.id.tagName};

                   SimpleCursorAdapter adapter = new SimpleCursorAdapter(getActivity(),
                        R.layout.tag_lookup_row, cTags, columns, bindViews, 0);

                if (adapter.getCount() != 0) {
                    listView.setAdapter(adapter);
                    listView.setVisibility(View.VISIBLE);
                    tagDomainListEmptyView.setVisibility(View.GONE);
                }

            } finally {

                if (cTags != null)
                    mCursors.add(cTags);

            }

        }

    }
}
