/*
 * Builds one list row per field of a tag, each hosting a wizard fragment picked by the field's
 * data type, and later gathers the values those fragments hold. The constructor makes one empty
 * TagValue per field in the same order, so position i links field i and value i. getView builds
 * each row once, adds its fragment through the fragment manager, and records the fragment under
 * its TagValue. getTagValues then reads those fragments back into the values.
 */
package csir.cmore.csaw;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import csir.cmore.csaw.wizard.fragment.BaseWizardFragment;
import csir.cmore.csaw.wizard.fragment.TagFieldBooleanFragment;
import csir.cmore.csaw.wizard.fragment.TagFieldDateTimeFragment;
import csir.cmore.csaw.wizard.fragment.TagFieldLookupFragment;
import csir.cmore.csaw.wizard.fragment.TagFieldNumberFragment;
import csir.cmore.csaw.wizard.fragment.TagFieldStringFragment;
import csir.cmore.lib.models.Tag;
import csir.cmore.lib.models.TagField;
import csir.cmore.lib.models.TagFieldLookup;
import csir.cmore.lib.models.TagValue;

import java.util.ArrayList;
import java.util.List;

public class TagFieldFormListAdapter extends BaseAdapter {

    List<TagField> tagFields = new ArrayList<>();
    List<TagValue> tagValues = new ArrayList<>();
    ArrayMap<TagValue, BaseWizardFragment> wizardFragments = new ArrayMap<>();
    /**
     * Rows are cached by position and returned as-is, so convertView recycling is never used and
     * each position keeps its own fragment.
     */
    ArrayMap<Integer, View> viewCache = new ArrayMap<>();
    FragmentManager fragmentManager;
    private Context mContext;

    /**
     * tagValues is filled in step with tagFields, so both lists have the same size and order.
     */
    public TagFieldFormListAdapter(Context c, FragmentManager fm, Tag tag) {
        mContext = c;
        fragmentManager = fm;
        tagFields = tag.getTagFields(c);
        for (TagField tf : tagFields) {
            TagValue tagValue = new TagValue();
            tagValue.setTagFieldId(tf.getId());
            tagValues.add(tagValue);
        }
    }

    @Override
    public int getCount() {
        return tagFields.size();
    }

    @Override
    public Object getItem(int position) {
        return tagFields.get(position);
    }

    @Override
    public long getItemId(int position) {
        return tagFields.get(position).getId();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        TagField tagField = tagFields.get(position);
        TagValue tagValue = tagValues.get(position);
        // a row keeps the fragment it was given
        if (viewCache.get(position) != null)
            return viewCache.get(position);
        // This fallback fragment is kept only when the data type name matches none of the five
        // cases below.
        BaseWizardFragment wizardFragment = BaseWizardFragment.newInstance("TagField not Set");
        int fragmentLayout = R.layout.fragment_tag_field_row;

        switch (tagField.getDataType().name()) {
            case "Boolean":
                wizardFragment = TagFieldBooleanFragment.newInstance(tagField.getName(), tagField);
                break;
            case "DateTime":
                wizardFragment = TagFieldDateTimeFragment.newInstance(tagField.getName(), tagField);
                break;
            case "Lookup":
                wizardFragment = TagFieldLookupFragment.newInstance(tagField.getName(), tagField);
                break;
            case "Number":
                wizardFragment = TagFieldNumberFragment.newInstance(tagField.getName(), tagField);
                break;
            case "String":
                wizardFragment = TagFieldStringFragment.newInstance(tagField.getName(), tagField);
                break;
        }

        // The row's fragment container takes the position (plus one, as 0 is no container) as its id so each row gets its own fragment
        convertView = LayoutInflater.from(mContext)
                .inflate(fragmentLayout, parent, false);
        // Position 0 gets container id 1, position 1 gets id 2, and so on, so each transaction
        // below targets exactly this row's container.
        convertView.findViewById(R.id.tag_field_fragment)
                .setId(position + 1);
        // commit schedules the transaction rather than running it at once, so the fragment
        // attaches after this row view is returned.
        fragmentManager.beginTransaction()
                .add(position + 1, wizardFragment)
                .commit();
        // Keyed by the value object so getTagValues can find the fragment for each value.
        wizardFragments.put(tagValue, wizardFragment);
        viewCache.put(position, convertView);

        return convertView;
    }

    /**
     * Maps each lookup to its getValue string, keeping input order; an empty list gives an empty
     * result.
     */
    private ArrayList<String> getNames(List<TagFieldLookup> tagFieldLookups) {
        ArrayList<String> tagFieldLookupsNames = new ArrayList<>();
        for (TagFieldLookup tfl : tagFieldLookups) {
            tagFieldLookupsNames.add(tfl.getValue());
        }
        return tagFieldLookupsNames;
    }

    /**
     * Updates and returns the adapter's own list rather than a copy, so later calls see the same
     * objects.
     */
    public List<TagValue> getTagValues(Long messageTagId) {
        for (TagValue tagValue : tagValues) {
            tagValue.setMessageTagId(messageTagId);
            // A row that was never displayed has no fragment, so its value is left as the
            // constructor made it, with only the message tag id set.
            if (wizardFragments.get(tagValue) != null)
                tagValue.setValue(wizardFragments.get(tagValue).getValue());
        }
        return tagValues;
    }

}
