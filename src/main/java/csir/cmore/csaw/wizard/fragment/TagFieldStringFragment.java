/*
 * Wizard page that collects free text for a tag field and returns it unchanged. newInstance packs
 * the title, field, icon path and id into arguments; onCreate starts an icon download when there
 * is no path; onCreateView builds the input box once; getValue reads its text.
 */
package csir.cmore.csaw.wizard.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import csir.cmore.csaw.R;
import csir.cmore.csaw.TagHelper;
import csir.cmore.csaw.wizard.NextKeyboardAction;
import csir.cmore.lib.models.TagField;

public class TagFieldStringFragment extends BaseWizardFragment {

    private EditText mValue;
    private String mTagFieldId;

    public static TagFieldStringFragment newInstance(String name, TagField tagField) {
        TagFieldStringFragment f = new TagFieldStringFragment();
        Bundle args = new Bundle();
        args.putString("Title", name);
        args.putSerializable("TagField", tagField);
        args.putString("IconURL", tagField.getPicUrl());
        args.putLong("TagFieldId", tagField.getId());
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TagField tagField = (TagField) getArguments().getSerializable("TagField");
        // An empty or missing icon path starts a background download; the page itself doesn't wait
        // for it.
        if (TextUtils.isEmpty(tagField.getPicUrl()))
            TagHelper.downloadIconAsync(tagField, getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The input box is created only once, so its text survives later calls that recreate the
        // view.
        if (mView == null) {

            mView = inflater.inflate(R.layout.fragment_tag_field_string, container, false);

            mValue = (EditText) mView.findViewById(R.id.tag_field_string);
            mValue.setHint("Enter the " + getTitle() + " data...");
            // Pressing the keyboard's action key is handed to NextKeyboardAction together with the
            // wizard listener.
            mValue.setOnEditorActionListener(new NextKeyboardAction(mListener));
        }
        tag_field = true;
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public String getValue() {
        // Returns the raw text, possibly empty; it needs onCreateView to have run so that mValue
        // is set.
        return mValue.getText().toString();
    }
}
