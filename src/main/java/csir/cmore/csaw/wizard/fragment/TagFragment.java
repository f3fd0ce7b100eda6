/*
 * Shows every tag of one tag domain as a single-choice image grid in the wizard, with the domain
 * looked up by the fragment's title. onCreate loads the tags, and the adapter renders them and
 * highlights the entry at mPosition. A click records that position, reloads the tag, and passes
 * the listener one FormFragment for it through onAddFragment. getTagId and getValue read the
 * chosen tag, so they should be called only after a click has set mPosition.
 */
package csir.cmore.csaw.wizard.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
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
import csir.cmore.lib.models.Tag;
import csir.cmore.lib.models.TagDomain;
import csir.cmore.lib.models.TagField;
import csir.cmore.lib.support.BitmapHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TagFragment extends BaseWizardFragment implements AdapterView.OnItemClickListener {

    private static final String TAG = "TagFragment";

    public static TagFragment newInstance(String tagDomainName) {
        TagFragment f = new TagFragment();

        Bundle args = new Bundle();
        args.putString("Title", tagDomainName);
        f.setArguments(args);

        return f;
    }

    /**
     * Same as the single-argument factory, but also stores an icon URL under "IconURL".
     */
    public static TagFragment newInstance(String tagDomainName, String iconUrl) {
        TagFragment f = new TagFragment();

        Bundle args = new Bundle();
        args.putString("Title", tagDomainName);
        args.putString("IconURL", iconUrl);
        f.setArguments(args);

        return f;
    }

    /**
     * Index into tags of the clicked entry, and -1 until the first click.
     */
    private int mPosition = -1;
    private GridView mGridView;
    private List<Tag> tags = new ArrayList<Tag>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Tags are loaded here, before any view exists, because the adapter built in onCreateView
        // reads this list. If the domain has no name, tags stays empty and the grid shows nothing.
        TagDomain tagDomain = TagDomain.findByName(getActivity(), getTitle());
        if (tagDomain.getName() != null) {
            tags = tagDomain.getTags(getActivity().getApplicationContext());
        } else {
            Log.e(TAG, "Couldn't find TagDomain: " + getTitle());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built only once and then reused when the fragment's view is recreated.
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_tag, container, false);

            mGridView = (GridView) mView.findViewById(R.id.tag_grid);
            mGridView.setOnItemClickListener(this);
            mGridView.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
            mGridView.setAdapter(new ImageAdapter(getActivity().getApplicationContext()));
        }

        mListener.hideKeyboard();

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        mPosition = position;

        // Reloads the tag by its name and domain id rather than using the list entry itself.
        Tag tag = Tag.findTagByName(getActivity(), tags.get(position).getName(), tags.get(position).getTagDomainId());

        List<BaseWizardFragment> tagFieldFragments = new ArrayList<>();
        for (TagField field : tag.getTagFields(getActivity())) {
        }
        // The list handed to the listener holds a single form page titled with the tag name.
        tagFieldFragments.add(FormFragment.newInstance(tag.getName(), tag));

        // The cell is marked checked before the listener adds the next pages.
        mGridView.setItemChecked(position, true);

        mListener.onAddFragment(tagFieldFragments);
    }

    /**
     * Requires a prior click, because with mPosition at -1 the list lookup throws.
     */
    public Long getTagId() {
        return tags.get(mPosition).getId();
    }

    public String getValue() {
        return tags.get(mPosition).getName();
    }

    public class ImageAdapter extends BaseAdapter {

        private Context mContext;
        private LayoutInflater mInflater;

        public ImageAdapter(Context context) {
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
        }

        public int getCount() {
            return tags.size();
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

            if (convertView == null) {
                view = mInflater.inflate(R.layout.layout_grid_item, parent, false);

                holder = new ViewHolder();
                holder.icon = (ImageView) view.findViewById(R.id.icon);
                holder.label = (TextView) view.findViewById(R.id.label);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // Both branches set the background, because recycled cells keep their earlier colour.
            if (position == mPosition) {
                view.setBackgroundColor(Color.parseColor("#33b5e5"));
            } else {
                view.setBackgroundColor(Color.TRANSPARENT);
            }

            Tag tag = tags.get(position);
            holder.label.setText(tag.getName());
            String filePath = tag.getPicUrl();

            // A null path starts an icon download and shows the tag placeholder until the icon is
            // available.
            if (filePath == null) {
                TagHelper.downloadIconAsync(tag, getActivity());
                holder.icon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.tag));
            } else {
                try {
                    // Only "file" paths are decoded from disk, with a second argument of 70. Any
                    // other non-null path, such as one starting with "http", shows the no_image
                    // drawable, and a decoding failure shows the tag placeholder.
                    if (filePath.startsWith("file")) {
                        File imgFile = new File(filePath.replaceFirst("file:///", "/"));
                        Bitmap photo = BitmapHelper.readBitmap(Uri.parse(imgFile.getAbsolutePath()), 70);
                        photos.add(photo);
                        holder.icon.setImageBitmap(photo);
                    } else {
                        holder.icon.setImageDrawable(ContextCompat.getDrawable(getActivity(),R.drawable.no_image));
                    }
                } catch (Exception e) {
                    holder.icon.setImageDrawable(ContextCompat.getDrawable(getActivity(),R.drawable.tag));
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
