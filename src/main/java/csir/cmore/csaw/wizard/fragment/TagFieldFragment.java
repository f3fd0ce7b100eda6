/*
 * Acts as the wizard page for one tag field by hosting a type-specific child page and forwarding
 * calls to it. onCreateView maps the field's data type name to a code, creates the matching
 * String, Number, DateTime, Boolean or Lookup page, and adds it into tag_field_container through
 * the child fragment manager. Because this page's own content already holds that container, the
 * base does not wrap it in a status page. The child therefore owns the navigation buttons, so each
 * navigation call, as well as getValue and getTagValue, is passed on to mFragment.
 */
package csir.cmore.csaw.wizard.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import csir.cmore.csaw.R;
import csir.cmore.lib.models.TagField;
import csir.cmore.lib.models.TagValue;

/**
 * Tag field page that delegates to a child fragment matching the field's data type
 */
public class TagFieldFragment extends BaseWizardFragment {

    private static final String TAG = "TagFieldFragment";
    /**
     * Uses the same key string as the base class constant, so the base onCreate still reads the id
     * into mTagFieldId.
     */
    private static final String ARG_TAG_FIELD_ID = "TagFieldId";
    private static final String ARG_DATA_TYPE = "DataType";
    private static final String ARG_TAG_FIELD = "TagField";

    private String mDataType;
    private TagField mTagField;

    private BaseWizardFragment mFragment;

    public TagFieldFragment() {
    }

    /**
     * The title is the field's name, and the data type is stored in its string form, which
     * onCreateView matches against the type names.
     */
    public static TagFieldFragment newInstance(TagField tagField, Context c) {
        TagFieldFragment fragment = new TagFieldFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, tagField.getName());
        args.putString(ARG_DATA_TYPE, tagField.getDataType().toString());
        args.putString(ARG_TAG_FIELD, TagFieldLookupFragment.lookups(tagField.getLookups(c)));
        args.putSerializable(ARG_TAG_FIELD, tagField);
        args.putLong(ARG_TAG_FIELD_ID, tagField.getId());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDataType = getArguments().getString(ARG_DATA_TYPE);

        if (getArguments().containsKey(ARG_TAG_FIELD)) {
            mTagField = (TagField) getArguments().getSerializable(ARG_TAG_FIELD);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_main, container, false);
            int dataType;
            // Type names map to codes 0 to 4; any other name gives -1, which matches no case below
            // and leaves mFragment null.
            switch (mDataType) {
                case "Boolean":
                    dataType = 3;
                    break;
                case "DateTime":
                    dataType = 2;
                    break;
                case "Number":
                    dataType = 1;
                    break;
                case "Lookup":
                    dataType = 4;
                    break;
                case "String":
                    dataType = 0;
                    break;
                default:
                    dataType = -1;
                    break;
            }

            switch (dataType) {
                case 0:
                    mFragment = TagFieldStringFragment.newInstance(getTitle(), mTagField);
                    break;
                case 1:
                    mFragment = TagFieldNumberFragment.newInstance(getTitle(), mTagField);
                    break;
                case 2:
                    mFragment = TagFieldDateTimeFragment.newInstance(getTitle(), mTagField);
                    break;
                case 3:
                    mFragment = TagFieldBooleanFragment.newInstance(getTitle(), mTagField);
                    break;
                case 4:
                    mFragment = TagFieldLookupFragment.newInstance(getTitle(), mTagField);
                    break;
            }
            // Runs only when the view is first created, so the child page is added once and
            // reused.
            getChildFragmentManager().beginTransaction().add(R.id.tag_field_container, mFragment).commit();
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public String getValue() {
        // Falls back to the base's empty value when no child page exists.
        return mFragment != null ? mFragment.getValue() : super.getValue();
    }

    @Override
    public TagValue getTagValue(Long messageTagId) {
        return mFragment != null ? mFragment.getTagValue(messageTagId) : super.getTagValue(messageTagId);
    }

    /**
     * These navigation methods need mFragment and its shell to be built, because the buttons live
     * in the child's page.
     */
    @Override
    public void pageMenuVisibility(boolean visibility) {
        mFragment.pageMenuVisibility(visibility);
    }

    @Override
    public void changeForwardToSave() {
        mFragment.changeForwardToSave();
    }

    @Override
    public void changeSaveToForward() {
        mFragment.changeSaveToForward();
    }

    @Override
    public void forwardVisibility(boolean visibility) {
        mFragment.forwardVisibility(visibility);
    }

    @Override
    public void backVisibility(boolean visibility) {
        mFragment.backVisibility(visibility);
    }
}
