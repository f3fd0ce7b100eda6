/*
 * Builds a data-entry form from a list of tags: a coloured header row for each tag, then one input
 * row per tag field, chosen by the field's data type. Each rendered field gets its own TagValue,
 * created in onCreateView and filed under its tag's id in groupedTagValues. Each row's listeners
 * write the user's input into that object as text. Lookup fields open one or two chooser dialogs
 * built on the inner TaglookupsAdapter, Boolean fields use a switch, Date and DateTime fields use
 * picker dialogs and store ISO8601 text, and all other types use a text box. The host later calls
 * getTagValues to collect a tag's values, which holds entries only after the view has been built.
 */
package csir.cmore.csaw.wizard.fragment;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ScaleDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import csir.cmore.csaw.R;
import csir.cmore.csaw.TagFieldFormListAdapter;
import csir.cmore.csaw.TagHelper;
import csir.cmore.lib.models.Tag;
import csir.cmore.lib.models.TagField;
import csir.cmore.lib.models.TagFieldLookup;
import csir.cmore.lib.models.TagValue;
import csir.cmore.lib.support.BitmapHelper;
import csir.cmore.lib.support.ISO8601;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the per-field value objects for as long as the instance lives; the two grouped maps are
 * the state the host reads back through getTagValues.
 */
public class WidgetFormFragment extends Fragment {


    /**
     * Log tag used by the image-loading catch blocks here and in the adapter.
     */
    private static final String TAG = "WidgetFormFragment";

    /**
     * Bundle key for the tag list in the arguments; onSaveInstanceState writes under the same key.
     */
    public static final String ARG_TAG = "tagFields";
    Tag mTag;
    /**
     * Fields per tag id, filled in onCreateView; tags that share an id share one list, so each of
     * their headers renders the merged fields.
     */
    private Map<Long, List<TagField>> groupedTagFields = new HashMap<Long, List<TagField>>();
    /**
     * One TagValue per rendered field, in row order, keyed by tag id; listeners change these
     * objects in place, and getTagValues hands out the same lists.
     */
    private Map<Long, List<TagValue>> groupedTagValues = new HashMap<Long, List<TagValue>>();
    /**
     * Every field of every tag, flattened in tag order.
     */
    List<TagField> tagFields = new ArrayList<TagField>();
    /**
     * Tags from the arguments, in the order their sections are drawn.
     */
    List<Tag> tags = new ArrayList<Tag>();


    TagFieldFormListAdapter tagListAdapter;


    /**
     * Stores the tags as a serializable argument; onCreateView reads it back without a null check,
     * so the fragment has to be created through this method.
     */
    public static WidgetFormFragment newInstance(ArrayList<Tag> tags) {
        WidgetFormFragment fragment = new WidgetFormFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_TAG, tags);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putSerializable(ARG_TAG, mTag);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View mView = null;
        if (true) {
            mView = inflater.inflate(csir.cmore.csaw.R.layout.fragment_form, container, false);

            // The cast is unchecked and relies on newInstance having stored an ArrayList of Tag.
            // Neither map is cleared first, so if the view is built again on the same instance,
            // fields and values are appended to the lists from the earlier pass.
            tags  = (ArrayList<Tag>) this.getArguments().getSerializable(ARG_TAG);
            for (Tag tag : tags) {

                // The bucket is created the first time an id is seen, so tags with a duplicate id
                // append into one list.
                if (!this.groupedTagFields.containsKey(tag.getId())) {
                    this.groupedTagFields.put(tag.getId(), new ArrayList<TagField>());
                }

                this.groupedTagFields.get(tag.getId()).addAll(tag.getTagFields(getContext()));

                tagFields.addAll(tag.getTagFields(getContext()));
            }

            // Container that receives every header and field row, in order.
            LinearLayout list = (LinearLayout) mView.findViewById(R.id.dynamic_fragments);
            // the rows' editors share one id, so one row's saved state must not be restored into another's
            list.setSaveFromParentEnabled(false);

            for (Tag tag: this.tags) {
                // The header reuses the platform single-line list item, recoloured to white on
                // green, as the tag's section title.
                TextView tagHeaderView = (TextView)LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_1 , list, false);
                tagHeaderView.setText(tag.getName());
                tagHeaderView.setTextColor(Color.WHITE);
                tagHeaderView.setBackgroundColor(Color.parseColor("#1b7e5a"));
                list.addView(tagHeaderView);

                // Iterates the grouped list rather than tag.getTagFields, so a tag whose id is
                // shared renders the fields of all tags with that id.
                for (TagField tagField : this.groupedTagFields.get(tag.getId())) {
                    final TagField field = tagField;

                    // A fresh value per row, bound to the field id; the row's listeners capture it
                    // as final and write into it, so this object is what getTagValues later
                    // returns.
                    final TagValue tagValue = new TagValue();
                    tagValue.setTagFieldId(field.getId());

                    if (!this.groupedTagValues.containsKey(tag.getId())) {
                        this.groupedTagValues.put(tag.getId(), new ArrayList<TagValue>());
                    }

                    this.groupedTagValues.get(tag.getId()).add(tagValue);

                    // Chosen by the enum constant's name; a type not listed keeps the string
                    // layout and is handled by the final else branch as free text.
                    int layout = R.layout.fragment_tag_field_string_type;
                    switch (field.getDataType().name()) {
                        case "String":
                            layout = R.layout.fragment_tag_field_string_type;
                            break;
                        case "Number":
                            layout = R.layout.fragment_tag_field_number;
                            break;
                        case "Lookup":
                            layout = R.layout.fragment_tag_lookup;
                            break;
                        case "Boolean":
                            layout = R.layout.fragment_tag_field_boolean;
                            break;
                        case "Date":
                            layout = R.layout.fragment_tag_field_date;
                            break;
                        case "DateTime":
                            layout = R.layout.fragment_tag_field_date_time;
                            break;
                    }

                    View convertView = LayoutInflater.from(getContext()).inflate(layout , list, false);

                    // Lookups are loaded for every field, although only the Lookup branch uses
                    // them; the cast assumes getLookups returns an ArrayList.
                    final ArrayList<TagFieldLookup> tagFieldLookups = (ArrayList<TagFieldLookup>) field.getLookups(getContext());

                    if (field.getDataType().name().equals("Lookup")) {
                        // Lookup row: a button that shows the field name or the chosen value, with
                        // an icon on its left.
                        final Button button = (Button) convertView.findViewById(R.id.tag_field_value);
                        ((TextView) convertView.findViewById(R.id.prompt)).setText(field.getName());
                        String filePath = field.getPicUrl();
                        Drawable fieldIcon = ContextCompat.getDrawable(getActivity(), R.drawable.tag);

                        // With no local path yet, an asynchronous download is started and the
                        // button gets no icon in this pass.
                        if (filePath == null) {
                            TagHelper.downloadIconAsync(field, getActivity());
                        } else {
                            try {

                                if (filePath.startsWith("file")) {
                                    File imgFile = new File(filePath.replaceFirst("file:///", "/"));
                                    fieldIcon = BitmapDrawable.createFromPath(imgFile.getAbsolutePath());
                                } else {
                                    // A non-file path shows the placeholder; getDrawable on the
                                    // ScaleDrawable returns the wrapped placeholder itself.
                                    fieldIcon = ContextCompat.getDrawable(getActivity(), R.drawable.no_image);
                                    fieldIcon = new ScaleDrawable(fieldIcon, 0, 72, 72).getDrawable();
                                }
                                // Compound drawables need explicit bounds; 72 by 72 pixels fixes
                                // the icon size whatever the size of the source image.
                                fieldIcon.setBounds(0, 0, 72, 72);
                                button.setCompoundDrawables(fieldIcon, null, null, null);
                            } catch (Exception e) {
                                Log.e(TAG, "Failed to load image");
                                e.printStackTrace();
                            }
                        }

                        // Shows the field name while no lookup value has been stored.
                        button.setText(tagValue.getValue() != null ? tagValue.getValue() : field.getName());

                        // A field with no lookups gets a button with no click handler, and its
                        // value is never written.
                        if (tagFieldLookups.size() > 0) {
                            button.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    // A new adapter is built on each tap, over the lookup list
                                    // captured when the row was created.
                                    final ArrayAdapter<TagFieldLookup> lookupAdapter = new TaglookupsAdapter(getContext(), tagFieldLookups);
                                    AlertDialog dialog = new AlertDialog.Builder(getContext()).setAdapter(lookupAdapter, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The 'which' argument contains the index position of the selected item
                                            TagFieldLookup tagLookup = lookupAdapter.getItem(which);
                                            // A chosen lookup can have child lookups. If it has
                                            // any, a second dialog is shown, and the value is
                                            // written only when a child is picked.
                                            List<TagFieldLookup> lookupLookups = tagLookup.getLookups(getContext());

                                            if (lookupLookups.size() > 0) {
                                                final ArrayAdapter<TagFieldLookup> lookupLookupAdapter = new TaglookupsAdapter(getContext(), lookupLookups);
                                                AlertDialog dialogLookup = new AlertDialog.Builder(getContext()).setAdapter(lookupLookupAdapter, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // The 'which' argument contains the index position of the selected item
                                                        TagFieldLookup tagLookup = lookupLookupAdapter.getItem(which);
                                                        // Both the button text and the stored value take the
                                                        // child's value; the parent's value is not stored.
                                                        button.setText(tagLookup.getValue());
                                                        tagValue.setValue(tagLookup.getValue());

                                                        // Same icon rules as the field icon, applied to the
                                                        // chosen child.
                                                        String filePath = tagLookup.getPicUrl();
                                                        if (filePath == null) {
                                                            TagHelper.downloadIconAsync(tagLookup, getActivity());
                                                        } else {
                                                            try {
                                                                Drawable lookupIcon = null;
                                                                if (filePath.startsWith("file")) {
                                                                    File imgFile = new File(filePath.replaceFirst("file:///", "/"));
                                                                    lookupIcon = BitmapDrawable.createFromPath(imgFile.getAbsolutePath());
                                                                } else {
                                                                    lookupIcon = ContextCompat.getDrawable(getActivity(), R.drawable.no_image);
                                                                    lookupIcon = new ScaleDrawable(lookupIcon, 0, 72, 72).getDrawable();
                                                                }
                                                                lookupIcon.setBounds(0, 0, 72, 72);
                                                                button.setCompoundDrawables(lookupIcon, null, null, null);
                                                            } catch (Exception e) {
                                                                Log.e(TAG, "Failed to load image");
                                                                e.printStackTrace();
                                                            }
                                                        }

                                                        // Closes the child dialog after its choice has been
                                                        // applied.
                                                        dialog.dismiss();
                                                    }
                                                }).create();

                                                dialogLookup.show();
                                            } else {
                                                // A lookup without children: its icon and value are
                                                // applied straight away.
                                                String filePath = tagLookup.getPicUrl();
                                                if (filePath == null) {
                                                    TagHelper.downloadIconAsync(tagLookup, getActivity());
                                                } else {
                                                    try {
                                                        Drawable lookupIcon = null;
                                                        if (filePath.startsWith("file")) {
                                                            File imgFile = new File(filePath.replaceFirst("file:///", "/"));
                                                            lookupIcon = BitmapDrawable.createFromPath(imgFile.getAbsolutePath());
                                                        } else {
                                                            lookupIcon = ContextCompat.getDrawable(getActivity(), R.drawable.no_image);
                                                            lookupIcon = new ScaleDrawable(lookupIcon, 0, 72, 72).getDrawable();
                                                        }
                                                        lookupIcon.setBounds(0, 0, 72, 72);
                                                        button.setCompoundDrawables(lookupIcon, null, null, null);
                                                    } catch (Exception e) {
                                                        Log.e(TAG, "Failed to load image");
                                                        e.printStackTrace();
                                                    }
                                                }

                                                button.setText(tagLookup.getValue());
                                                tagValue.setValue(tagLookup.getValue());
                                            }

                                            // The first dialog closes in both cases; when a child
                                            // dialog was opened, that dialog stays up on its own.
                                            dialog.dismiss();
                                        }
                                    }).create();

                                    dialog.show();
                                }

                            });

                        }
                    } else if (field.getDataType().name().equals("Boolean")) {
                        ((TextView) convertView.findViewById(R.id.prompt)).setText(field.getName());
                        ((Switch) convertView.findViewById(R.id.tag_field_value)).setHint((field.getHint() != null ? field.getHint() : "Enter field value"));
                        ((Switch) convertView.findViewById(R.id.tag_field_value)).setChecked(tagValue.getValue() != null ? tagValue.getValue().equals("true") : false);
                        ((Switch) convertView.findViewById(R.id.tag_field_value)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            // The listener is attached after setChecked, so the initial state
                            // writes nothing. The value is stored as the text true or false only
                            // when the switch is toggled.
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                tagValue.setValue(isChecked ? "true" : "false");
                            }
                        });
                    } else if (field.getDataType().name().equals("DateTime")) {
                        ((TextView) convertView.findViewById(R.id.prompt)).setText(field.getName());
                        // DateTime row: separate date and time labels, each opening its own
                        // picker.
                        final TextView dateView = ((TextView) convertView.findViewById(R.id.add_date));
                        final TextView timeView = ((TextView) convertView.findViewById(R.id.add_time));

                        // Defaults the row to the current moment, so a DateTime field has a value
                        // even if the user never opens a picker.
                        Calendar currentDate = Calendar.getInstance();

                        // Calendar months count from 0, hence the +1, and nothing is zero-padded:
                        // month index 0 with day 7 shows as the year followed by -1-7.
                        String date = currentDate.get(Calendar.YEAR) + "-"
                                + (currentDate.get(Calendar.MONTH) + 1) + "-"
                                + currentDate.get(Calendar.DAY_OF_MONTH);


                        dateView.setText(date);
                        // Time is padded to two digits in 24-hour form, so 9:05 shows as 09:05.
                        timeView.setText(String.format("%02d", currentDate.get(Calendar.HOUR_OF_DAY)) + ":" +
                                String.format("%02d", currentDate.get(Calendar.MINUTE)));
                        // The stored value is ISO8601 text of the full calendar, not the displayed
                        // strings.
                        tagValue.setValue(ISO8601.fromCalendar(currentDate));

                        dateView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The current date is used only as the picker's starting point
                                // when the stored value is missing or unparsable.
                                final Calendar c = Calendar.getInstance();
                                int year = c.get(Calendar.YEAR);
                                int month = c.get(Calendar.MONTH);
                                int day = c.get(Calendar.DAY_OF_MONTH);

                                DatePickerDialog.OnDateSetListener update = new DatePickerDialog.OnDateSetListener() {
                                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                        Calendar currentDate;
                                        try {
                                            // Re-reads the stored value so the picked date keeps
                                            // the hour and minute already chosen; a ParseException
                                            // falls back to now.
                                            currentDate = ISO8601.toCalendar(tagValue.getValue());
                                        } catch (ParseException e) {
                                            currentDate = Calendar.getInstance();
                                        }
                                        // Calendar.MONTH is zero-based like the picker's
                                        // monthOfYear, so no adjustment is needed here.
                                        currentDate.set(Calendar.YEAR, year);
                                        currentDate.set(Calendar.MONTH, monthOfYear);
                                        currentDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                                        String date = currentDate.get(Calendar.YEAR) + "-"
                                                + (currentDate.get(Calendar.MONTH) + 1) + "-"
                                                + currentDate.get(Calendar.DAY_OF_MONTH);

                                        tagValue.setValue(ISO8601.fromCalendar(currentDate));
                                        dateView.setText(date);
                                    }
                                };

                                DatePickerDialog dialogFragment = null;

                                // Opens on the stored date when it parses, otherwise on today;
                                // Calendar.DATE is the same field as DAY_OF_MONTH.
                                if (tagValue.getValue() == null) {
                                    dialogFragment = new DatePickerDialog(getActivity(), update, year, month, day);
                                } else {
                                    try {
                                        Calendar cal = ISO8601.toCalendar(tagValue.getValue());
                                        dialogFragment = new DatePickerDialog(getActivity(), update, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
                                    } catch (Exception ex) {
                                        dialogFragment = new DatePickerDialog(getActivity(), update, year, month, day);
                                        ex.printStackTrace();
                                    }
                                }
                                dialogFragment.show();
                            }
                        });

                        timeView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                final Calendar c = Calendar.getInstance();
                                int hour = c.get(Calendar.HOUR_OF_DAY);
                                int minute = c.get(Calendar.MINUTE);

                                TimePickerDialog.OnTimeSetListener updateTime = new TimePickerDialog.OnTimeSetListener() {
                                    @Override
                                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                        Calendar currentDate = null;

                                        // Keeps the date part of the stored value and replaces
                                        // only the hour and minute; a missing or unparsable value
                                        // starts from now.
                                        if (tagValue.getValue() == null) {
                                            currentDate = Calendar.getInstance();
                                        } else {
                                            try {
                                                currentDate = ISO8601.toCalendar(tagValue.getValue());
                                            } catch (ParseException e) {
                                                currentDate = Calendar.getInstance();
                                            }
                                        }

                                        currentDate.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                        currentDate.set(Calendar.MINUTE, minute);

                                        tagValue.setValue(ISO8601.fromCalendar(currentDate));

                                        timeView.setText(String.format("%02d", currentDate.get(Calendar.HOUR_OF_DAY)) + ":" +
                                                String.format("%02d", currentDate.get(Calendar.MINUTE)));
                                    }
                                };

                                TimePickerDialog dialogFragment = null;

                                // The clock follows the device's 12 or 24 hour setting; the start
                                // time is the stored one when it parses.
                                if (tagValue.getValue() == null) {
                                    dialogFragment = new TimePickerDialog(getActivity(), updateTime, hour, minute, DateFormat.is24HourFormat(getActivity()));
                                } else {
                                    try {
                                        Calendar cal = ISO8601.toCalendar(tagValue.getValue());
                                        dialogFragment = new TimePickerDialog(getActivity(), updateTime, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), DateFormat.is24HourFormat(getActivity()));
                                    } catch (Exception ex) {
                                        dialogFragment = new TimePickerDialog(getActivity(), updateTime, hour, minute, DateFormat.is24HourFormat(getActivity()));
                                        ex.printStackTrace();
                                    }
                                }

                                dialogFragment.show();

                            }
                        });
                    } else if (field.getDataType().name().equals("Date")) {
                        ((TextView) convertView.findViewById(R.id.prompt)).setText(field.getName());

                        // Unlike DateTime, no default is stored here, so the value stays unset and
                        // the button keeps its layout text until a date is picked.
                        final Button dateButton = ((Button) convertView.findViewById(R.id.tag_field_value));

                        dateButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                final Calendar c = Calendar.getInstance();
                                int year = c.get(Calendar.YEAR);
                                int month = c.get(Calendar.MONTH);
                                int day = c.get(Calendar.DAY_OF_MONTH);

                                DatePickerDialog.OnDateSetListener update = new DatePickerDialog.OnDateSetListener() {
                                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                        // Built from now, so the stored time of day is the clock
                                        // time at the moment of picking, not midnight.
                                        Calendar currentDate = Calendar.getInstance();
                                        currentDate.set(Calendar.YEAR, year);
                                        currentDate.set(Calendar.MONTH, monthOfYear);
                                        currentDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                                        String date = currentDate.get(Calendar.YEAR) + "-"
                                                + (currentDate.get(Calendar.MONTH) + 1) + "-"
                                                + currentDate.get(Calendar.DAY_OF_MONTH);

                                        tagValue.setValue(ISO8601.fromCalendar(currentDate));
                                        dateButton.setText(date);
                                    }
                                };

                                DatePickerDialog dialogFragment = null;

                                if (tagValue.getValue() == null) {
                                    dialogFragment = new DatePickerDialog(getActivity(), update, year, month, day);
                                } else {
                                    try {
                                        // Reads the stored text with a fixed pattern.
                                        // DateFormat.parse uses only the leading text that
                                        // matches, so anything after the seconds is ignored, and
                                        // any failure falls back to today.
                                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

                                        Date date = formatter.parse(tagValue.getValue());
                                        Calendar cal = Calendar.getInstance();
                                        cal.setTime(date);

                                        dialogFragment = new DatePickerDialog(getActivity(), update, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
                                    } catch (Exception ex) {
                                        dialogFragment = new DatePickerDialog(getActivity(), update, year, month, day);
                                        ex.printStackTrace();
                                    }
                                }
                                dialogFragment.show();
                            }
                        });
                    } else {
                        ((TextView) convertView.findViewById(R.id.prompt)).setText(field.getName());
                        ((EditText) convertView.findViewById(R.id.tag_field_value)).setHint((field.getHint() != null ? field.getHint() : "Enter field value"));
                        ((EditText) convertView.findViewById(R.id.tag_field_value)).setText(tagValue.getValue() != null ? tagValue.getValue() : "");
                        ((EditText) convertView.findViewById(R.id.tag_field_value)).addTextChangedListener(new TextWatcher() {
                            // The TextWatcher interface requires these callbacks; only
                            // afterTextChanged does work.
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {

                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                // Each edit overwrites the value with the whole current text, so
                                // clearing the box stores an empty string rather than null.
                                tagValue.setValue(s.toString());
                            }
                        });
                    }

                    // The row is appended only after its listeners are set, below the header and
                    // any earlier rows of the same tag.
                    list.addView(convertView);

                }

                // Runs once per tag inside the loop; each run asks the scroll view to move to its
                // top, where the form starts.
                final ScrollView scrollView = (ScrollView) mView.findViewById(R.id.ffScrollView);
                scrollView.smoothScrollTo(0, 0);
            }

        }

        // Applies to the whole host activity window: the keyboard stays hidden when the form
        // appears, even when text rows are present.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        return mView;
    }

    /**
     * Collects each lookup's display value in input order; an empty input gives an empty list.
     */
    private ArrayList<String> getNames(List<TagFieldLookup> tagFieldLookups) {
        ArrayList<String> tagFieldLookupsNames = new ArrayList<String>();
        for (TagFieldLookup tagFieldLookup : tagFieldLookups) {
            tagFieldLookupsNames.add(tagFieldLookup.getValue());
        }
        return tagFieldLookupsNames;
    }

    /**
     * An inner class rather than a static one, so rows can call getActivity() for icons and
     * downloads. It draws each lookup as a title and an icon from layout_tagfield_lookup.
     */
    public class TaglookupsAdapter extends ArrayAdapter<TagFieldLookup> {
        private final LayoutInflater mInflater;
        private final Context mContext;
        private final int mResource;

        /**
         * The layout id is kept in mResource because getView inflates rows itself instead of using
         * ArrayAdapter's text-only row.
         */
        public TaglookupsAdapter(Context context, List<TagFieldLookup> objects) {
            super(context, R.layout.layout_tagfield_lookup, objects);
            mInflater = LayoutInflater.from(context);
            mContext = context;
            mResource = R.layout.layout_tagfield_lookup;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return createViewFromResource(mInflater, position, convertView, parent, mResource);
        }

        /**
         * Reuses convertView when the list offers one. The title is reset on every call, but the
         * icon only when a path exists, so with no path a reused row keeps the image it showed
         * before.
         */
        private View createViewFromResource(LayoutInflater inflater, int position, View convertView, ViewGroup parent, int resource) {
            View view;
            TextView taglookupPrimary;
            ImageView taglookupIcon;

            if (convertView == null) {
                view = inflater.inflate(resource, parent, false);
            } else {
                view = convertView;
            }

            // findViewById returns a plain View, so a layout whose ids point at other view types
            // fails the cast here and is rethrown as IllegalStateException.
            try {
                taglookupPrimary = (TextView) view.findViewById(R.id.tag_field_lookup_title);
                taglookupIcon = (ImageView) view.findViewById(R.id.tag_field_lookup_icon);
            } catch (ClassCastException e) {
                Log.e("ArrayAdapter", "You must supply a resource ID for a TextView");
                throw new IllegalStateException(
                        "ArrayAdapter requires the resource ID to be a TextView", e);
            }

            TagFieldLookup item = getItem(position);

            taglookupPrimary.setText(item.getValue());

            String filePath = item.getPicUrl();

            if (filePath == null) {
                // No path yet: a download is started and the icon is left untouched.
                TagHelper.downloadIconAsync(item, getActivity());
            } else {
                try {
                    if (filePath.startsWith("file")) {
                        File imgFile = new File(filePath.replaceFirst("file:///", "/"));
                        // Local files are decoded through BitmapHelper.readBitmap with 140 as its
                        // second argument; other paths get the placeholder, and any failure is
                        // logged while the row keeps its text.
                        Bitmap mImageBitmap = BitmapHelper.readBitmap(Uri.fromFile(imgFile), 140);
                        taglookupIcon.setImageBitmap(mImageBitmap);
                    } else {
                        taglookupIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.no_image));
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Failed to load image");
                    e.printStackTrace();
                }
            }

            return view;
        }
    }

    /**
     * Stamps every value of the tag with the message tag id and returns the live list, not a copy,
     * so callers see and change the fragment's own objects. An unknown tagId, or a call made
     * before onCreateView, yields an empty list that is also stored in the map.
     */
    public List<TagValue> getTagValues(Long tagId, Long messageTagId) {
        if (!this.groupedTagValues.containsKey(tagId)) {
            this.groupedTagValues.put(tagId, new ArrayList<TagValue>());
        }

        for (TagValue tagValue : this.groupedTagValues.get(tagId)) {
            tagValue.setMessageTagId(messageTagId);
        }

        return this.groupedTagValues.get(tagId);
    }
}
