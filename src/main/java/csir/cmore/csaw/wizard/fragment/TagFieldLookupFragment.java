/*
 * Shows the lookup values of a tag field, or the child values of a parent lookup, as a
 * single-choice grid inside the wizard. The arguments carry either a TagField or a TagFieldLookup,
 * and onCreateView loads that object's lookups into mLookups, which the inner adapter reads. A
 * click stores the chosen index in mPosition, which the adapter uses for highlighting and getValue
 * uses for the result. If the chosen value has child lookups, the click adds a new page for them
 * and sets secondLevel. Otherwise it moves the wizard forward, and the next click asks the
 * listener to remove that child page first.
 */
package csir.cmore.csaw.wizard.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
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
import csir.cmore.lib.models.TagField;
import csir.cmore.lib.models.TagFieldLookup;
import csir.cmore.lib.support.BitmapHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;

public class TagFieldLookupFragment extends BaseWizardFragment implements AdapterView.OnItemClickListener {

    public final static String TAG = "TagFieldLookupFragment";
    public final static String ARG_TAG_FIELD = "TagField";
    public final static String ARG_TAG_FIELD_LOOKUP = "TagFieldLookup";
    /**
     * True once this fragment has added a child lookup page, and reset on the next click after the
     * listener is asked to remove fragments.
     */
    public boolean secondLevel = false;

    /**
     * Top-level factory: stores the whole TagField and its id, and onCreateView checks for this
     * key first.
     */
    public static TagFieldLookupFragment newInstance(String name, TagField tagField) {
        TagFieldLookupFragment f = new TagFieldLookupFragment();
        Bundle args = new Bundle();
        args.putString("Title", name);
        args.putSerializable(ARG_TAG_FIELD, tagField);
        args.putLong("TagFieldId", tagField.getId());
        f.setArguments(args);
        return f;
    }

    /**
     * Nested-level factory: the "TagFieldId" argument is taken from the lookup's tag field, so
     * child pages carry the same id as their parent field.
     */
    public static TagFieldLookupFragment newInstance(String name, TagFieldLookup tagFieldLookup) {
        TagFieldLookupFragment f = new TagFieldLookupFragment();
        Bundle args = new Bundle();
        args.putString("Title", name);
        args.putSerializable(ARG_TAG_FIELD_LOOKUP, tagFieldLookup);
        args.putLong("TagFieldId", tagFieldLookup.getTagFieldId());
        f.setArguments(args);
        return f;
    }

    /**
     * -1 means no value has been chosen yet, so getValue returns "" and no cell is highlighted.
     */
    private int mPosition = -1;
    private GridView mGridView;
    private List<TagFieldLookup> mLookups = new ArrayList<TagFieldLookup>();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built and the lookups are loaded only once per fragment instance. Hiding the
        // keyboard and setting the flag run on every call.
        if (mView == null) {

            mView = inflater.inflate(R.layout.fragment_tag_field_lookup, container, false);

            mLookups = new ArrayList<TagFieldLookup>();

            // The factories set exactly one of the two keys. With neither key, mLookups stays
            // empty and the grid shows no cells.
            if (getArguments().containsKey(ARG_TAG_FIELD)) {
                TagField tagField = (TagField) getArguments().getSerializable(ARG_TAG_FIELD);
                mLookups = tagField.getLookups(getActivity());
                iconURL = tagField.getPicUrl();
                // With no icon path, an async download is started. iconURL itself is not updated
                // here.
                if (TextUtils.isEmpty(iconURL)) {
                    TagHelper.downloadIconAsync(tagField, getActivity());
                }
            } else if (getArguments().containsKey(ARG_TAG_FIELD_LOOKUP)) {
                TagFieldLookup tagFieldLookup = (TagFieldLookup) getArguments().getSerializable(ARG_TAG_FIELD_LOOKUP);
                mLookups = tagFieldLookup.getLookups(getActivity());
                iconURL = tagFieldLookup.getPicUrl();
                if (TextUtils.isEmpty(iconURL)) {
                    TagHelper.downloadIconAsync(tagFieldLookup, getActivity());
                }
            }

            mGridView = (GridView) mView.findViewById(R.id.tag_grid);
            mGridView.setAdapter(new LookupAdapter(getActivity().getApplicationContext()));
            mGridView.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
            mGridView.setOnItemClickListener(this);
        }
        mListener.hideKeyboard();
        tag_field = true;
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Converts each lookup with toJSONObject into a JSON array string in list order. An empty list
     * gives "[]".
     */
    public static String lookups(List<TagFieldLookup> lookups) {
        JSONArray jsonArray = new JSONArray();
        for (TagFieldLookup lookup : lookups) {
            jsonArray.put(lookup.toJSONObject());
        }
        return jsonArray.toString();
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        // A child page from an earlier choice is asked to be removed before the new choice is
        // handled.
        if (secondLevel) {
            mListener.removeFragments(mListener.getLookupCount());
            secondLevel = false;
        }

        mPosition = position;
        mGridView.setItemChecked(position, true);


        // The chosen lookup's own children decide the path. If it has any, a nested fragment
        // titled with the chosen value is built, the listener is asked to remove fragments down to
        // getLookupCount() - 1, and the new page is added. If it has none, the wizard pages
        // forward.
        List<TagFieldLookup> lookupLookups = mLookups.get(position).getLookups(getActivity());

        if (!lookupLookups.isEmpty()) {
            BaseWizardFragment fragment = newInstance(mLookups.get(position).getValue(),
                    mLookups.get(position));
            mListener.removeFragments(mListener.getLookupCount() - 1);
            mListener.onAddMoreFragments(Arrays.asList(fragment));
            secondLevel = true;

        } else {

            mListener.onPageForward();
        }
    }

    public String getValue() {

        return (mPosition == -1) ? "" : mLookups.get(mPosition).getValue();

    }

    /**
     * Reads the outer mLookups and mPosition directly, so the cell count and highlight always
     * follow the fragment's current state.
     */
    public class LookupAdapter extends BaseAdapter {

        private Context mContext;
        private LayoutInflater mInflater;

        public LookupAdapter(Context context) {
            // Clears the inherited bitmap list before this adapter starts adding the photos it
            // decodes in getView.
            clearBitmaps();
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
        }

        public int getCount() {
            return mLookups.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            View view = convertView;
            ViewHolder holder;

            // A new cell is inflated and its views are cached in a holder only when there is no
            // recycled view to reuse.
            if (convertView == null) {
                view = mInflater.inflate(R.layout.layout_grid_item, parent, false);

                holder = new ViewHolder();
                holder.icon = (ImageView) view.findViewById(R.id.icon);
                holder.label = (TextView) view.findViewById(R.id.label);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // The background is set in both branches because a recycled cell keeps whatever colour
            // it was last given.
            if (position == mPosition) {
                view.setBackgroundColor(Color.parseColor("#33b5e5"));
            } else {
                view.setBackgroundColor(Color.TRANSPARENT);
            }

            TagFieldLookup tfl = mLookups.get(position);
            holder.label.setText(tfl.getValue());
            String filePath = tfl.getPicUrl();

            // A null path starts a download and shows the placeholder tag icon in the meantime.
            if (filePath == null) {
                TagHelper.downloadIconAsync(tfl, getActivity());
                holder.icon.setImageResource(R.drawable.tag);
            } else {
                File imgFile = new File(filePath.replaceFirst("file:///", "/"));
                try {
                    Bitmap photo = BitmapHelper.readBitmap(Uri.parse(imgFile.getAbsolutePath()), 144);
                    photos.add(photo);
                    holder.icon.setImageBitmap(photo);
                } catch (Exception e) {
                    holder.icon.setImageResource(R.drawable.tag);
                }

            }


            return view;
        }

        private class ViewHolder {
            public ImageView icon;
            public TextView label;
        }

    }
}
