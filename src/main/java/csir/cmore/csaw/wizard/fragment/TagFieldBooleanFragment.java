/*
 * Presents a boolean tag field as a switch and reports its state as the text true or false.
 */
package csir.cmore.csaw.wizard.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

import csir.cmore.csaw.R;
import csir.cmore.csaw.TagHelper;
import csir.cmore.lib.models.TagField;

/**
 * Tag Field with boolean type
 */
public class TagFieldBooleanFragment extends BaseWizardFragment {

    private Switch mValue;

    /**
     * Stores the title, the TagField itself, its picture URL as the page icon and its id. The id
     * makes the base show the save button and fill mTagFieldId. tagField must be non-null.
     */
    public static TagFieldBooleanFragment newInstance(String title, TagField tagField) {
        TagFieldBooleanFragment fragment = new TagFieldBooleanFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putSerializable("TagField", tagField);
        args.putString(ARG_ICON_URL, tagField.getPicUrl());
        args.putLong(ARG_TAG_FIELD_ID, tagField.getId());
        fragment.setArguments(args);
        return fragment;
    }

    public TagFieldBooleanFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TagField tagField = (TagField) getArguments().getSerializable("TagField");
        // With no picture URL yet, a background download of the field's icon starts.
        if (TextUtils.isEmpty(tagField.getPicUrl())) {
            TagHelper.downloadIconAsync(tagField, getActivity());
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_tag_field_boolean, container, false);
            mValue = (Switch) mView.findViewById(R.id.tag_field_value);
        }
        mListener.hideKeyboard();
        // Tells the base to show the title in the shell's tag_field_title view; it must be set
        // before the base call builds the shell.
        tag_field = true;
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public String getValue() {
        return (mValue.isChecked() ? "true" : "false");
    }
}
