/*
 * Builds a data-entry form at runtime from the fields of a Tag passed in the fragment arguments,
 * then hands back what the user entered. onCreateView inflates one row per field, choosing a
 * layout and input behaviour from the field's data type, and creates one TagValue per field in the
 * same order. Each row's listeners, pickers and dialogs write straight into that row's TagValue as
 * the user types or chooses. getTagValues later stamps every value with a message tag id and
 * returns the list. The two inner adapters draw the rows of the lookup and incident choice
 * dialogs, each with a title and an icon.
 */
package csir.cmore.csaw.wizard.fragment;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ScaleDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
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
import csir.cmore.lib.models.Incident;
import csir.cmore.lib.models.Tag;
import csir.cmore.lib.models.TagField;
import csir.cmore.lib.models.TagFieldLookup;
import csir.cmore.lib.models.TagValue;
import csir.cmore.lib.process.IncidentProcessor;
import csir.cmore.lib.support.BitmapHelper;
import csir.cmore.lib.support.ISO8601;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/*
 * Wizard step that builds an input form from the fields of a {@link Tag}, one view per field
 * depending on its data type, and collects the entered values as {@link TagValue}s.
 */
public class FormFragment extends BaseWizardFragment {
    /**
     * Log tag used by the image-loading error paths below; the debug logs use a separate
     * "FormDebug" tag.
     */
    private static final String TAG = "FormFragment";

    TagFieldFormListAdapter tagListAdapter;

    /**
     * One TagValue per form field, appended in the same order as tagFields, so index i of both
     * lists refers to the same field. Listeners created in onCreateView keep direct references to
     * these objects and overwrite their values, and getTagValues returns this same list.
     */
    List<TagValue> tagValues = new ArrayList<>();
    /**
     * Replaced in onCreateView by the fields read from the Tag argument; it drives both the layout
     * choice and the creation of tagValues.
     */
    List<TagField> tagFields = new ArrayList<>();
    /**
     * Argument key under which the whole serialized Tag is stored, despite the key text naming
     * fields.
     */
    public static final String ARG_TAG = "tagFields";

    /**
     * Packs the title, the tag's picture URL and the Tag itself into the argument bundle. Only
     * ARG_TAG is read back in this file, in onCreateView, so the Tag must be Serializable for the
     * bundle to hold it.
     */
    public static FormFragment newInstance(String title, Tag tag) {
        FormFragment fragment = new FormFragment();
        final Bundle arguments = new Bundle();
        arguments.putString("Title", title);
        arguments.putString("IconURL", tag.getPicUrl());
        arguments.putSerializable(ARG_TAG, tag);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Android re-creates fragments through a public no-argument constructor, so all setup data
     * travels through the arguments bundle set in newInstance rather than constructor parameters.
     */
    public FormFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Builds the form only on the first call, while mView is still null, so re-creating the view
     * reuses the existing rows and TagValues instead of adding a second set. Every call still
     * hides the keyboard and then delegates to the base class for the returned view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Guard that makes tagValues grow only once; without it each view re-creation would append
        // another TagValue per field and the uploaded list would hold duplicates.
        if(mView == null) {
            mView = inflater.inflate(R.layout.fragment_form, container, false);
            //init all fields...
            Tag tag = (Tag)getArguments().getSerializable(ARG_TAG);

            // The field list is loaded with a Context, and its order decides the order of rows on
            // screen and of entries in tagValues.
            tagFields = tag.getTagFields(getContext());

            LinearLayout list = (LinearLayout) mView.findViewById(R.id.dynamic_fragments);

            // Each pass creates the field's TagValue first, so the listeners attached further down
            // can capture it and write into it.
            for (TagField tagField: tagFields) {
                TagValue tagValue = new TagValue();
                tagValue.setTagFieldId(tagField.getId());
                tagValues.add(tagValue);

                // Plain text layout is the fallback for any data type not matched below, including
                // the String type itself.
                int layout = R.layout.fragment_tag_field_string_type;

                // Matches on the enum constant's name. Lookup, FixedLookup and Message share one
                // layout with a prompt and a button, while the other types each get their own
                // layout.
                switch (tagField.getDataType().name()) {
                    case "Boolean":
                        layout = R.layout.fragment_tag_field_boolean;
                        break;
                    case "DateTime":
                        layout = R.layout.fragment_tag_field_date_time;
                        break;
                    case "Date":
                        layout = R.layout.fragment_tag_field_date;
                        break;
                    case "Number":
                        layout = R.layout.fragment_tag_field_number;
                        break;
                    case "Lookup":
                        layout = R.layout.fragment_tag_lookup;
                        break;
                    case "FixedLookup":
                        layout = R.layout.fragment_tag_lookup;
                        break;
                    case "DynamicLookup":
                        layout = R.layout.fragment_tag_dynamic_lookup;
                        break;
                    case "Message":
                        layout = R.layout.fragment_tag_lookup;
                        break;
                }

                // Inflated against the list so layout parameters resolve, but not attached yet;
                // the row is added only after its widgets are wired, at the end of the loop.
                View convertView = LayoutInflater.from(getContext()).inflate(layout, list, false);
                // Lookups are fetched for every field whatever its type, but only the lookup and
                // dynamic lookup branches read them.
                final ArrayList<TagFieldLookup> tagFieldLookups = (ArrayList<TagFieldLookup>) tagField.getLookups(getContext());

                // Lookup and FixedLookup fields show a button that opens a choice dialog; the
                // chosen lookup's value becomes the field value.
                if(tagField.getDataType().name().equals("Lookup") || tagField.getDataType().name().equals("FixedLookup")) {
                    final Button button = ((Button)convertView.findViewById(R.id.tag_field_value));

                    ((TextView)convertView.findViewById(R.id.prompt)).setText(tagField.getName());

                    // Icon resolution, repeated in several places below: a null path starts a
                    // background download and leaves the button without an icon for now; a path
                    // starting with "file" is loaded from disk; any other path shows the no_image
                    // placeholder.
                    String filePath = tagField.getPicUrl();
                    Drawable image;
                    image = ContextCompat.getDrawable(getActivity(), R.drawable.tag);
                    if (filePath==null) {
                        TagHelper.downloadIconAsync(tagField, getActivity());
                    } else {
                        try {
                            if(filePath.startsWith("file")) {
                                File imgFile = new  File(filePath.replaceFirst("file:///", "/"));
                                image = BitmapDrawable.createFromPath(imgFile.getAbsolutePath());
                            } else {
                                image = ContextCompat.getDrawable(getActivity(), R.drawable.no_image);
                                // getDrawable on the ScaleDrawable returns the wrapped drawable
                                // itself, so the size that takes effect is the 72 by 72 bounds set
                                // next.
                                image = new ScaleDrawable(image, 0, 72, 72).getDrawable();
                            }

                            // setCompoundDrawables draws with the drawable's own bounds, so the
                            // bounds must be set first. If decoding the file failed and produced
                            // null, this call throws, and the catch below only logs it, leaving
                            // the button without an icon.
                            image.setBounds( 0, 0, 72, 72 );

                            button.setCompoundDrawables(image, null, null, null);
                        } catch(Exception e) {
                            Log.e(TAG, "Failed to load image");
                            e.printStackTrace();
                        }
                    }

                    // Shows the stored value when there is one, otherwise the field name, so an
                    // untouched button reads as its own prompt.
                    button.setText(tagValue.getValue() != null ? tagValue.getValue(): tagField.getName());

                    // With no lookups the button gets no click listener and cannot set a value, so
                    // the field's value stays as created.
                    if(tagFieldLookups.size() > 0) {
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The adapter is built on each click from the list captured when
                                // the row was made.
                                final TaglookupsAdapter lookupAdapter = new TaglookupsAdapter(getContext(), tagFieldLookups);

                                new AlertDialog.Builder(getContext())
                                        .setAdapter(lookupAdapter, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // The lookups are two levels deep: if the chosen
                                                // entry has child lookups, a second dialog lists
                                                // them and the final value comes from the child;
                                                // otherwise the chosen entry itself supplies the
                                                // value.
                                                TagFieldLookup tagLookup = lookupAdapter.getItem(which);

                                                List<TagFieldLookup> lookupLookups = tagLookup.getLookups(getContext());

                                                // For example, choosing a parent with three children
                                                // opens a second dialog with those three; choosing a
                                                // parent with none sets the value at once.
                                                if(lookupLookups.size() > 0) {
                                                    final TaglookupsAdapter lookupLookupAdapter = new TaglookupsAdapter(getContext(), lookupLookups);

                                                    new AlertDialog.Builder(getContext())
                                                            .setAdapter(lookupLookupAdapter, new DialogInterface.OnClickListener() {
                                                                @Override
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    // Names the child entry picked in the second dialog;
                                                                    // it shadows the parent entry of the outer listener.
                                                                    TagFieldLookup tagLookup = lookupLookupAdapter.getItem(which);
                                                                    // Button label and stored value are both the
                                                                    // lookup's value text, so what the user sees matches
                                                                    // what is stored.
                                                                    button.setText(tagLookup.getValue());
                                                                    tagValue.setValue(tagLookup.getValue());

                                                                    // Same icon rules as the field icon, applied to the
                                                                    // chosen child, so the button's icon follows the
                                                                    // selection.
                                                                    String filePath = tagLookup.getPicUrl();
                                                                    if (filePath==null) {
                                                                        TagHelper.downloadIconAsync(tagLookup, getActivity());
                                                                    } else {
                                                                        try {
                                                                            Drawable image;
                                                                            if(filePath.startsWith("file")) {
                                                                                File imgFile = new  File(filePath.replaceFirst("file:///", "/"));
                                                                                image = BitmapDrawable.createFromPath(imgFile.getAbsolutePath());
                                                                            } else {
                                                                                image = ContextCompat.getDrawable(getActivity(), R.drawable.no_image);
                                                                                image = new ScaleDrawable(image, 0, 72, 72).getDrawable();
                                                                            }

                                                                            image.setBounds( 0, 0, 72, 72 );

                                                                            button.setCompoundDrawables(image, null, null, null);
                                                                        } catch(Exception e) {
                                                                            Log.e(TAG, "Failed to load image");
                                                                            e.printStackTrace();
                                                                        }
                                                                    }

                                                                    // Closes only the second dialog; the first is
                                                                    // dismissed by its own listener just after opening
                                                                    // this one.
                                                                    dialog.dismiss();
                                                                }
                                                            })
                                                            .create()
                                                            .show();
                                                } else {
                                                    // Leaf entry with no children: its icon, label and
                                                    // value are applied directly, with the same icon
                                                    // rules as above.
                                                    String filePath = tagLookup.getPicUrl();
                                                    if (filePath==null) {
                                                        TagHelper.downloadIconAsync(tagLookup, getActivity());
                                                    } else {
                                                        try {
                                                            Drawable image;
                                                            if(filePath.startsWith("file")) {
                                                                File imgFile = new  File(filePath.replaceFirst("file:///", "/"));
                                                                image = BitmapDrawable.createFromPath(imgFile.getAbsolutePath());
                                                            } else {
                                                                image = ContextCompat.getDrawable(getActivity(), R.drawable.no_image);
                                                                image = new ScaleDrawable(image, 0, 72, 72).getDrawable();
                                                            }

                                                            image.setBounds( 0, 0, 72, 72 );

                                                            button.setCompoundDrawables(image, null, null, null);
                                                        } catch(Exception e) {
                                                            Log.e(TAG, "Failed to load image with lookup lookup!");
                                                            e.printStackTrace();
                                                        }
                                                    }

                                                    button.setText(tagLookup.getValue());

                                                    tagValue.setValue(tagLookup.getValue());
                                                }

                                                // Runs on both paths, so the parent dialog closes
                                                // whether or not a child dialog was opened.
                                                dialog.dismiss();
                                            }
                                        })
                                        .create()
                                        .show();
                            }
                        });


                    }
                } else if(tagField.getDataType().name().equals("Message")) {
                    // Message fields let the user link an existing incident: the button lists
                    // incidents attached to the field's accepted server tag and stores the chosen
                    // incident's server id.
                    final Button button = ((Button) convertView.findViewById(R.id.tag_field_value));

                    ((TextView) convertView.findViewById(R.id.prompt)).setText(tagField.getName());

                    String filePath = tagField.getPicUrl();
                    Drawable image;
                    image = ContextCompat.getDrawable(getActivity(), R.drawable.tag);
                    if (filePath==null) {
                        TagHelper.downloadIconAsync(tagField, getActivity());
                    } else {
                        try {
                            if(filePath.startsWith("file")) {
                                File imgFile = new  File(filePath.replaceFirst("file:///", "/"));
                                image = BitmapDrawable.createFromPath(imgFile.getAbsolutePath());
                            } else {
                                image = ContextCompat.getDrawable(getActivity(), R.drawable.no_image);
                                image = new ScaleDrawable(image, 0, 72, 72).getDrawable();
                            }

                            image.setBounds( 0, 0, 72, 72 );

                            button.setCompoundDrawables(image, null, null, null);
                        } catch(Exception e) {
                            Log.e(TAG, "Failed to load image");
                            e.printStackTrace();
                        }
                    }
                    button.setText(tagValue.getValue() != null ? tagValue.getValue(): tagField.getName());

                    // Only a positive accepted server tag id makes the button clickable; a null or
                    // zero id leaves the button inert and the value unset.
                    if(tagField.getAcceptedServerTagId() != null && tagField.getAcceptedServerTagId() > 0) {
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                // Incidents are queried fresh on each click, so the list reflects
                                // any incidents stored since the form was built.
                                IncidentProcessor incidentProcessor = new IncidentProcessor(getContext());
                                List<Incident> incidents = incidentProcessor.getEntitiesWithAttachedServerTagId(tagField.getAcceptedServerTagId());
                                Log.d("FormDebug", "Returned these: " + incidents.size());

                                final IncidentAdapter incidentAdapter = new IncidentAdapter(getContext(), incidents);

                                new AlertDialog.Builder(getContext())
                                        .setAdapter(incidentAdapter, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // The chosen incident's description becomes the
                                                // label and its server id the value; an incident
                                                // with no picture keeps whatever icon the button
                                                // already had.
                                                Incident incident = incidentAdapter.getItem(which);

                                                String filePath = incident.getPicUrl();
                                                if (filePath != null) {
                                                    try {
                                                        Drawable image;
                                                        if (filePath.startsWith("file")) {
                                                            File imgFile = new File(filePath.replaceFirst("file:///", "/"));
                                                            image = BitmapDrawable.createFromPath(imgFile.getAbsolutePath());
                                                        } else {
                                                            image = ContextCompat.getDrawable(getActivity(), R.drawable.no_image);
                                                            image = new ScaleDrawable(image, 0, 72, 72).getDrawable();
                                                        }

                                                        image.setBounds(0, 0, 72, 72);

                                                        button.setCompoundDrawables(image, null, null, null);
                                                    } catch (Exception e) {
                                                        Log.e(TAG, "Failed to load image with lookup lookup!");
                                                        e.printStackTrace();
                                                    }
                                                }

                                                button.setText(incident.getDescription());

                                                // Concatenating with the empty string turns the id
                                                // into text; for example a server id of 42 is stored
                                                // as "42", and a null id as "null".
                                                tagValue.setValue("" + incident.getServerId());

                                                dialog.dismiss();
                                            }
                                        })
                                        .create()
                                        .show();
                            }
                        });
                    }

                } else if(tagField.getDataType().name().equals("DynamicLookup")) {
                    // DynamicLookup fields accept free text and offer the field's lookups as
                    // suggestions, so the stored value need not be one of them.
                    final AutoCompleteTextView autoCompleteTextView = ((AutoCompleteTextView) convertView.findViewById(R.id.tag_field_value));

                    ((TextView) convertView.findViewById(R.id.prompt)).setText(tagField.getName());

                    //If value is empty, default to empty text.
                    autoCompleteTextView.setText(tagValue.getValue() != null ? tagValue.getValue(): "");

                    // Tapping the field opens the full suggestion list without requiring the user
                    // to type first.
                    autoCompleteTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            autoCompleteTextView.showDropDown();
                        }
                    });

                    // Suggestions are the lookups' value texts, in lookup order; with no lookups
                    // the field acts as a plain text box.
                    if(tagFieldLookups.size() > 0) {
                        String[] names = new String[tagFieldLookups.size()];
                        int position = 0;
                        for (TagFieldLookup tagFieldLookup: tagFieldLookups) {
                            names[position++] = tagFieldLookup.getValue();
                        }

                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, names);
                        autoCompleteTextView.setAdapter(adapter);
                    }

                    // Only afterTextChanged is used; each edit, typed or picked from the
                    // suggestions, replaces the stored value with the full current text.
                    autoCompleteTextView.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            tagValue.setValue(s.toString());
                        }
                    });

                } else if(tagField.getDataType().name().equals("Boolean")) {
                    ((TextView) convertView.findViewById(R.id.prompt)).setText(tagField.getName());

                    ((Switch) convertView.findViewById(R.id.tag_field_value)).setHint(tagField.getHint() != null ? tagField.getHint(): "Enter field value");

                    //If value is empty, default to unchecked.
                    ((Switch) convertView.findViewById(R.id.tag_field_value)).setChecked(
                            tagValue.getValue() != null ? tagValue.getValue().equals("true") : false
                    );

                    ((Switch) convertView.findViewById(R.id.tag_field_value)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // Stored as text "true" or "false". An untouched switch leaves the
                            // value unset, not "false".
                            tagValue.setValue(isChecked ? "true" : "false");
                        }
                    });
                } else if(tagField.getDataType().name().equals("DateTime")) {
                    ((TextView) convertView.findViewById(R.id.prompt)).setText(tagField.getName());

                    final TextView dateView = ((TextView) convertView.findViewById(R.id.add_date));
                    final TextView timeView = ((TextView) convertView.findViewById(R.id.add_time));

                    // DateTime fields start filled with the current moment: an unset value is set
                    // to now as ISO 8601 text, so even an untouched field carries a timestamp. The
                    // date and time shown come from this same current calendar.
                    Calendar calendar = Calendar.getInstance();
                    if (tagValue.getValue() == null)
                        tagValue.setValue(ISO8601.fromCalendar(calendar));
                    // Calendar.MONTH counts from zero, hence the plus one, and no zero padding is
                    // added; for example 5 March 2024 shows as "2024-3-5".
                    String date = calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH) + 1) + "-" + calendar.get(Calendar.DAY_OF_MONTH);

                    dateView.setText(date);

                    // Hours and minutes are padded to two digits in 24-hour form, for example 9:05
                    // shows as "09:05".
                    timeView.setText(
                            String.format("%02d", calendar.get(Calendar.HOUR_OF_DAY)) + ":" + String.format("%02d", calendar.get(Calendar.MINUTE))
                    );

                    // Date and time are edited by separate pickers that both rewrite the one
                    // stored ISO 8601 value, each changing only its own part.
                    dateView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Use the current date as the default date in the picker
                            final Calendar c = Calendar.getInstance();
                            int year = c.get(Calendar.YEAR);
                            int month = c.get(Calendar.MONTH);
                            int day = c.get(Calendar.DAY_OF_MONTH);

                            DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
                                public void onDateSet(DatePicker view, int year, int monthOfYear,
                                                      int dayOfMonth) {

                                // Starts from the stored value so the time of day already chosen
                                // is kept; if it cannot be parsed, the current time is used
                                // instead.
                                Calendar calendar;
                                try {
                                    calendar = ISO8601.toCalendar(tagValue.getValue());
                                } catch (ParseException e) {
                                    calendar = Calendar.getInstance();
                                }

                                calendar.set(Calendar.YEAR, year);
                                calendar.set(Calendar.MONTH, monthOfYear);
                                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                                String date = calendar.get(Calendar.YEAR) + "-"
                                        + (calendar.get(Calendar.MONTH) + 1) + "-"
                                        + calendar.get(Calendar.DAY_OF_MONTH);

                                // The stored value is rewritten before the label, so the label
                                // always follows a value that was successfully built.
                                tagValue.setValue(ISO8601.fromCalendar(calendar));
                                dateView.setText(date);
                                }
                            };

                            // Create a new instance of DatePickerDialog
                            DatePickerDialog dialogFragment;
                            // The picker opens on the stored date when it parses; a null or
                            // unparseable value falls back to today's date read above.
                            if(tagValue.getValue() == null) {
                                dialogFragment = new DatePickerDialog(
                                        getActivity(),
                                        onDateSetListener, year, month, day
                                );
                            } else {
                                try {
                                    Calendar cal = ISO8601.toCalendar(tagValue.getValue());
                                    dialogFragment = new DatePickerDialog(
                                            getActivity(),
                                            onDateSetListener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)
                                    );
                                } catch(Exception e) {
                                    dialogFragment = new DatePickerDialog(
                                            getActivity(),
                                            onDateSetListener, year, month, day
                                    );

                                    e.printStackTrace();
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

                            // Mirror of the date listener: parse the stored value, or use now if
                            // it is null or unparseable, then replace only the hour and minute so
                            // the chosen date is kept.
                            TimePickerDialog.OnTimeSetListener onTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
                                @Override
                                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                    Calendar calendar;
                                    if(tagValue.getValue() == null) {
                                        calendar = Calendar.getInstance();
                                    } else {
                                        try {
                                            calendar = ISO8601.toCalendar(tagValue.getValue());
                                        } catch (ParseException e) {
                                            calendar = Calendar.getInstance();
                                        }
                                    }

                                    calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                                    calendar.set(Calendar.MINUTE, minute);

                                    // For example a stored date of 5 March with 14:30 picked is
                                    // saved as 5 March 14:30; seconds are left as they were.
                                    tagValue.setValue(ISO8601.fromCalendar(calendar));

                                    timeView.setText(
                                            String.format("%02d", calendar.get(Calendar.HOUR_OF_DAY)) + ":" + String.format("%02d", calendar.get(Calendar.MINUTE))
                                    );
                                }
                            };

                            // Create a new instance of TimePickerDialog
                            TimePickerDialog dialogFragment;
                            // The time picker's 12 or 24-hour style follows the device setting,
                            // and its starting time comes from the stored value when it parses.
                            if(tagValue.getValue() == null) {
                                dialogFragment = new TimePickerDialog(
                                        getActivity(),
                                        onTimeSetListener, hour, minute, DateFormat.is24HourFormat(getActivity())
                                );
                            } else {
                                try {
                                    Calendar cal = ISO8601.toCalendar(tagValue.getValue());
                                    dialogFragment = new TimePickerDialog(
                                            getActivity(),
                                            onTimeSetListener, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), DateFormat.is24HourFormat(getActivity())
                                    );
                                } catch(Exception e) {
                                    dialogFragment = new TimePickerDialog(
                                            getActivity(),
                                            onTimeSetListener, hour, minute, DateFormat.is24HourFormat(getActivity())
                                    );

                                    e.printStackTrace();
                                }
                            }
                            dialogFragment.show();
                        }
                    });

                } else if(tagField.getDataType().name().equals("Date")) {
                    ((TextView) convertView.findViewById(R.id.prompt)).setText(tagField.getName());

                    // Date fields start empty, with no preset value or label, unlike DateTime
                    // fields.
                    final Button dateButton = ((Button) convertView.findViewById(R.id.tag_field_value));

                    dateButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Use the current date as the default date in the picker
                            final Calendar c = Calendar.getInstance();
                            int year = c.get(Calendar.YEAR);
                            int month = c.get(Calendar.MONTH);
                            int day = c.get(Calendar.DAY_OF_MONTH);

                            DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
                                public void onDateSet(DatePicker view, int year, int monthOfYear,
                                                      int dayOfMonth) {

                                // Built from the current moment, so the saved value carries the
                                // time of day at which the date was picked, with only year, month
                                // and day taken from the picker.
                                Calendar calendar = Calendar.getInstance();

                                calendar.set(Calendar.YEAR, year);
                                calendar.set(Calendar.MONTH, monthOfYear);
                                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                                String date = calendar.get(Calendar.YEAR) + "-"
                                        + (calendar.get(Calendar.MONTH) + 1) + "-"
                                        + calendar.get(Calendar.DAY_OF_MONTH);

                                tagValue.setValue(ISO8601.fromCalendar(calendar));
                                dateButton.setText(date);
                                }
                            };

                            // Create a new instance of DatePickerDialog
                            DatePickerDialog dialogFragment;
                            if(tagValue.getValue() == null) {
                                dialogFragment = new DatePickerDialog(
                                        getActivity(),
                                        onDateSetListener, year, month, day
                                );
                            } else {
                                try {
                                    // Preloading parses the stored text with a fixed local-time
                                    // pattern; any failure, including a value in another shape,
                                    // falls back to today's date.
                                    Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(tagValue.getValue());
                                    Calendar cal = Calendar.getInstance();
                                    cal.setTime(date);
                                    dialogFragment = new DatePickerDialog(
                                            getActivity(),
                                            onDateSetListener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)
                                    );
                                } catch(Exception e) {
                                    dialogFragment = new DatePickerDialog(
                                            getActivity(),
                                            onDateSetListener, year, month, day
                                    );

                                    e.printStackTrace();
                                }
                            }
                            dialogFragment.show();
                        }
                    });
                } else {
                    ((TextView)convertView.findViewById(R.id.prompt)).setText(tagField.getName());

                    ((EditText) convertView.findViewById(R.id.tag_field_value)).requestFocusFromTouch();
                    ((EditText) convertView.findViewById(R.id.tag_field_value)).setHint(tagField.getHint() != null ? tagField.getHint(): "Enter field value");

                    //If value is empty, default to empty text.
                    ((EditText) convertView.findViewById(R.id.tag_field_value)).setText(tagValue.getValue() != null ? tagValue.getValue(): "");

                    ((EditText) convertView.findViewById(R.id.tag_field_value)).addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            tagValue.setValue(s.toString());
                        }
                    });

                }

                // Rows are added in field order, matching the order of tagValues.
                list.addView(convertView);
            }

            // Scrolls back to the top after all rows are added; the text field's focus request
            // above could otherwise leave the view scrolled down.
            ScrollView scrollView = (ScrollView) mView.findViewById(R.id.ffScrollView);
            scrollView.smoothScrollTo(0, 0);

        }
        // Runs on every view creation, not just the first, so the keyboard is hidden each time the
        // step is shown.
        mListener.hideKeyboard();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Returns a fixed "false" whatever the form holds; the entered data is read through
     * getTagValues instead.
     */
    @Override
    public String getValue() {
        return "false";
    }

    /**
     * Collects the lookups' value texts in list order, the same texts that label the dynamic
     * lookup suggestions.
     */
    private ArrayList<String> getNames(List<TagFieldLookup> tagFieldLookups) {
        ArrayList<String> tagFieldLookupsNames = new ArrayList<>();
        for(TagFieldLookup tagFieldLookup: tagFieldLookups) {
            tagFieldLookupsNames.add(tagFieldLookup.getValue());
        }

        return tagFieldLookupsNames;
    }

    /**
     * Sets the message tag id on every TagValue, overwriting any earlier id, and returns the
     * fragment's own list rather than a copy, so later edits in the form remain visible through
     * it. Fields the user never touched are included, with whatever value they were created with.
     */
    public List<TagValue> getTagValues(Long messageTagId) {
        for (TagValue tagValue: tagValues) {
            tagValue.setMessageTagId(messageTagId);
            Log.d("FormDebug", "Upload TagValue: " + tagValue.getValue() + "-" + tagValue.getTagFieldId() + "-" + tagValue.getMessageTagId());
        }

        return tagValues;
    }

    /**
     * Draws the rows of the lookup choice dialogs: the lookup's value text plus an icon read from
     * disk, or a placeholder.
     */
    public class TaglookupsAdapter extends ArrayAdapter<TagFieldLookup> {
        private final LayoutInflater mInflater;
        private final Context mContext;
        private final int mResource;

        public TaglookupsAdapter(Context context, List<TagFieldLookup> objects) {
            super(context, R.layout.layout_tagfield_lookup, objects);

            mInflater = LayoutInflater.from(context);
            mContext = context;
            mResource = R.layout.layout_tagfield_lookup;
        }

        /**
         * Every row, whether new or recycled, goes through the same builder, so both the text and
         * the icon are reset for the current item.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return createViewFromResource(mInflater, position, convertView, parent, mResource);
        }

        private View createViewFromResource(LayoutInflater inflater, int position, View convertView,
                                            ViewGroup parent, int resource) {
            View view;

            // Reuses a recycled row when the list offers one; the icon is then set or cleared
            // below so it never keeps the previous item's image.
            if (convertView == null) {
                view = inflater.inflate(resource, parent, false);
            } else {
                view = convertView;
            }

            TextView text;
            ImageView icon;
            // A wrong widget type in the row layout surfaces as an IllegalStateException that
            // wraps the cast failure.
            try {
                text = (TextView) view.findViewById(R.id.tag_field_lookup_title);
                icon = (ImageView) view.findViewById(R.id.tag_field_lookup_icon);
            } catch (ClassCastException e) {
                Log.e("ArrayAdapter", "You must supply a resource ID for a TextView");
                throw new IllegalStateException(
                        "ArrayAdapter requires the resource ID to be a TextView", e);
            }
            TagFieldLookup item = getItem(position);
            text.setText(item.getValue());

            String filePath = item.getPicUrl();
            if (filePath==null) {
                // Download the icon in the background and show no image until then
                TagHelper.downloadIconAsync(item, getActivity());
                // Clears the icon so a recycled row shows none until the downloaded file is
                // available on a later redraw.
                icon.setImageBitmap(null);
            } else {
                try {
                    if(filePath.startsWith("file")) {
                        File imgFile = new  File(filePath.replaceFirst("file:///", "/"));
                        // The file is read through BitmapHelper with a size limit of 140, keeping
                        // the decoded bitmap small for a list row.
                        Bitmap image = BitmapHelper.readBitmap(Uri.fromFile(imgFile), 140); // Reading only 140 width size.
                        icon.setImageBitmap(image);
                    } else {
                        icon.setImageDrawable(
                                ContextCompat.getDrawable(getActivity(), R.drawable.no_image)
                        );
                    }

                } catch(Exception e) {
                    Log.e(TAG, "Failed to load image");
                    e.printStackTrace();
                }
            }

            return view;
        }
    }

    /**
     * Draws the rows of the incident choice dialog with the same row layout as the lookup dialog,
     * showing each incident's description and picture.
     */
    public class IncidentAdapter extends ArrayAdapter<Incident> {
        private final LayoutInflater mInflater;
        private final Context mContext;
        private final int mResource;

        public IncidentAdapter(Context context, List<Incident> objects) {
            super(context, R.layout.layout_tagfield_lookup, objects);

            mInflater = LayoutInflater.from(context);
            mContext = context;
            mResource = R.layout.layout_tagfield_lookup;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return createViewFromResource(mInflater, position, convertView, parent, mResource);
        }

        private View createViewFromResource(LayoutInflater inflater, int position, View convertView,
                                            ViewGroup parent, int resource) {
            View view;

            if (convertView == null) {
                view = inflater.inflate(resource, parent, false);
            } else {
                view = convertView;
            }

            TextView text;
            ImageView icon;
            try {
                text = (TextView) view.findViewById(R.id.tag_field_lookup_title);
                icon = (ImageView) view.findViewById(R.id.tag_field_lookup_icon);
            } catch (ClassCastException e) {
                Log.e("ArrayAdapter", "You must supply a resource ID for a TextView");
                throw new IllegalStateException(
                        "ArrayAdapter requires the resource ID to be a TextView", e);
            }
            Incident item = getItem(position);
            text.setText(item.getDescription());

            String filePath = item.getPicUrl();
            // Clears the icon first on every row, so an incident without a picture never shows an
            // image left over from a recycled row.
            icon.setImageBitmap(null);
            if (filePath != null) {
                try {
                    if(filePath.startsWith("file")) {
                        File imgFile = new  File(filePath.replaceFirst("file:///", "/"));
                        Bitmap image = BitmapHelper.readBitmap(Uri.fromFile(imgFile), 140); // Reading only 140 width size.
                        icon.setImageBitmap(image);
                    } else {
                        icon.setImageDrawable(
                                ContextCompat.getDrawable(getActivity(), R.drawable.no_image)
                        );
                    }

                } catch(Exception e) {
                    Log.e(TAG, "Failed to load image");
                    e.printStackTrace();
                }
            }

            return view;
        }
    }
}
