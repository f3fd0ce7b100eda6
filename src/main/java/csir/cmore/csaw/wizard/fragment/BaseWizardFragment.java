/*
 * Provides the shared page shell for the wizard. A subclass inflates its own content into mView
 * and then calls onCreateView here, which wraps that content in a status page with back, forward
 * and save controls, an optional icon and a title. Button clicks and the page count go to the host
 * activity, which must implement OnFragmentInteractionListener and is held only between onAttach
 * and onDetach. The title, icon path and tag field id come from the argument bundle, and
 * getTagValue packages whatever getValue a subclass returns. Bitmaps that subclasses decode are
 * gathered in photos so clearBitmaps can release them together.
 */
package csir.cmore.csaw.wizard.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import csir.cmore.csaw.R;
import csir.cmore.csaw.wizard.OnFragmentInteractionListener;
import csir.cmore.lib.models.TagValue;
import csir.cmore.lib.support.BitmapHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BaseWizardFragment extends Fragment {
    protected static final String ARG_TAG_FIELD_ID = "TagFieldId";
    protected static final String ARG_ICON_URL = "IconURL";
    protected static final String ARG_TITLE = "Title";
    /**
     * Shared by all instances: each constructor call takes the current value as its mViewId and
     * then increments it, so ids are distinct and rise in creation order within a process.
     */
    private static long count = 0;
    /**
     * The wrapping status page, built once in onCreateView and reused afterwards; the navigation
     * methods below use it and its buttons, so onCreateView must have built it first.
     */
    RelativeLayout mPage;
    protected Long mTagFieldId;
    protected OnFragmentInteractionListener mListener;
    protected View mView;
    protected String iconURL;
    Button mBack, mForward;
    ImageButton mSave;
    /**
     * A subclass sets this before calling onCreateView here when the page should show its title in
     * tag_field_title.
     */
    Boolean tag_field = false;
    protected List<Bitmap> photos = new ArrayList<>();

    /**
     * Used when the fragment has no arguments; setArguments and onCreate replace it, with null if
     * the bundle lacks a title.
     */
    private String TITLE = "Observation";
    protected long mViewId;

    public static BaseWizardFragment newInstance(String title) {
        BaseWizardFragment fragment = new BaseWizardFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        fragment.setArguments(args);
        return fragment;
    }

    public static BaseWizardFragment newInstance(String title, String iconURL) {
        BaseWizardFragment fragment = new BaseWizardFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_ICON_URL, iconURL);
        fragment.setArguments(args);
        return fragment;
    }

    public BaseWizardFragment() {
        mViewId = count;
        count++;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (getArguments() != null) {
            TITLE = getArguments().getString(ARG_TITLE);
            iconURL = getArguments().getString(ARG_ICON_URL);
            // Bundle.getLong gives 0 when the key is absent, so a page created without a tag field
            // id gets 0 rather than null.
            mTagFieldId = getArguments().getLong(ARG_TAG_FIELD_ID);
        }
    }

    public String getTitle() {
        return TITLE;
    }

    public long getViewId() {
        return mViewId;
    }

    public void setTitle() {
        if (getArguments() != null) {
            TITLE = getArguments().getString(ARG_TITLE);
        }
    }

    public View onHeaderStrip(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        return null;
    }

    /**
     * Returns mView unchanged when there is nothing to wrap, meaning no content or content that
     * already hosts a child page in tag_field_container. Otherwise it builds the shell on the
     * first call, and on later calls detaches the existing shell from its old parent so it can be
     * attached again.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = mView;
        if (mView != null) {
            ViewGroup parent = (ViewGroup) mView.getParent();
            if (parent != null)
                parent.removeView(mPage);
        }
        // The tag_field_container check keeps a page that hosts a child wizard page from being
        // wrapped, because the child builds its own shell.
        if (mView != null && mView.findViewById(R.id.tag_field_container) == null && mPage == null) {
            mPage = (RelativeLayout) inflater.inflate(
                    R.layout.layout_status_page, container, false);
            mBack = (Button) mPage.findViewById(R.id.back);
            mForward = (Button) mPage.findViewById(R.id.forward);
            if (tag_field)
                ((TextView) mPage.findViewById(R.id.tag_field_title))
                        .setText(getTitle());

            mBack.setText("<< BACK");
            mBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mListener.onPageBack();
                }
            });

            mForward.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mListener.onPageForward();
                }
            });
            if (iconURL != null) {
                ImageView icon = (ImageView) mPage
                        .findViewById(R.id.status_icon);
                File imgFile = new File(iconURL.replaceFirst("file:///", "/"));
                try {
                    Bitmap photo = BitmapHelper.readBitmap(Uri.parse(imgFile.getAbsolutePath()), 45);
                    icon.setImageBitmap(photo);
                } catch (Exception e) {

                }
            }
            else {
                mPage.findViewById(R.id.status_icon)
                        .setVisibility(View.GONE);
            }

            // With a single page there is nowhere to navigate, so back is hidden and the whole
            // navigation bar is removed.
            if (mListener.getCount() == 1) {
                backVisibility(false);
                mPage.findViewById(R.id.navigation).setVisibility(View.GONE);
            }

            mSave = (ImageButton) mPage.findViewById(R.id.save_tag);
            mSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onUpload();
                }
            });

            ((FrameLayout) mPage.findViewById(R.id.view_stub)).addView(mView);
            // The save button appears only on pages given a tag field id; this needs getArguments
            // to be non-null.
            if (getArguments().containsKey(ARG_TAG_FIELD_ID))
                mSave.setVisibility(View.VISIBLE);

            view = mPage;
        } else if (mPage != null) {
            // A view can have only one parent, so the reused shell must leave its previous one
            // before it is returned again.
            ViewGroup parent = (ViewGroup) mPage.getParent();
            if (parent != null)
                parent.removeView(mPage);
            view = mPage;
        }

        return view;
    }

    public void pageMenuVisibility(boolean visibility) {
        mPage.findViewById(R.id.navigation).setVisibility(visibility ? View.VISIBLE : View.GONE);
    }

    /**
     * Makes forward the final step: it reads Done and uploads instead of advancing, and the
     * separate save button is hidden because forward now does its job.
     */
    public void changeForwardToSave() {
        mForward.setText("Done");
        mForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onUpload();

            }
        });
        mSave.setVisibility(View.GONE);
    }

    /**
     * Resets only the forward button's text and action; the save button keeps the visibility that
     * changeForwardToSave gave it.
     */
    public void changeSaveToForward() {
        mForward.setText("NEXT >>");
        mForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onPageForward();

            }
        });
    }

    public void forwardVisibility(boolean visibility) {
        mForward.setVisibility(visibility ? View.VISIBLE : View.GONE);
    }

    public void backVisibility(boolean visibility) {
        mBack.setVisibility(visibility ? View.VISIBLE : View.GONE);
    }

    public String getValue() {
        return "";
    }

    /**
     * Combines the message tag id with this page's getValue and tag field id, so subclasses need
     * to override only getValue.
     */
    public TagValue getTagValue(Long messageTagId) {
        TagValue tagValue = new TagValue();
        tagValue.setMessageTagId(messageTagId);
        tagValue.setValue(getValue());
        tagValue.setTagFieldId(getTagFieldId());
        return tagValue;
    }

    public Long getTagFieldId() {
        return mTagFieldId;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Re-reads the title at once, so getTitle is correct even before onCreate runs.
     */
    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        setTitle();
    }

    /**
     * Attaching fails with a message naming the activity unless the activity implements
     * OnFragmentInteractionListener.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_wizard, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // Cancel ends the whole wizard by finishing the host activity.
            case R.id.action_tag_cancel:
                getActivity().finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Recycles each bitmap that is still live, skipping nulls and ones already recycled, then
     * empties the list and asks for garbage collection. Call it only once no view still draws
     * these bitmaps, because drawing a recycled Bitmap fails.
     */
    public void clearBitmaps() {
        for (Bitmap photo : photos) {
            if (photo != null && !photo.isRecycled()) {
                photo.recycle();
            }
        }
        photos.clear();
        System.gc();
    }


    /**
     * Reads the bundle directly, so arguments must have been set.
     */
    public boolean hasArgument(String key){
        return  getArguments().containsKey(key);
    }
}
