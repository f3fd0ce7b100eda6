/*
 * Shows the tags attached to one message and, for each tag, an editable line per tag field, all
 * backed by content-provider queries. The constructor loads a cursor of the message's tag links,
 * leaving out links marked for deletion. getCount and getItemId read that cursor directly, while
 * getItem moves it to a position and runs one field query plus one value query per field to build
 * a TagItem. getView builds each row once through ViewHolder, which inflates a label and a value
 * line per field, inserts an empty value record where a field has none, sets the input behaviour
 * from the field's data type and records each value id in tagValueIds. Deleting a tag marks its
 * link for deletion, requests a sync when none is pending and calls notifyDataSetChanged, which
 * requeries and empties both the view cache and tagValueIds.
 */
package csir.cmore.csaw;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.util.ArrayMap;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import csir.cmore.lib.AccountHelper;
import csir.cmore.lib.CmoreConstants;
import csir.cmore.lib.providers.IncidentContract;
import csir.cmore.lib.providers.MessageTagContract;
import csir.cmore.lib.providers.TagFieldContract;
import csir.cmore.lib.providers.TagFieldLookupContract;
import csir.cmore.lib.providers.TagValueContract;
import csir.cmore.lib.support.ISO8601;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class TagListAdapter extends BaseAdapter {
    private final static String TAG = "TagListAdapter";
    /**
     * Contract instances supply the URIs, projections and sync authority used below; the NUM_
     * constants read columns by their position in those projections.
     */
    private static final IncidentContract INCIDENT_CONTRACT = new IncidentContract();
    private static final MessageTagContract MESSAGE_TAG_CONTRACT = new MessageTagContract();
    private static final TagFieldContract TAG_FIELD_CONTRACT = new TagFieldContract();
    private static final TagFieldLookupContract TAG_FIELD_LOOKUP_CONTRACT = new TagFieldLookupContract();
    private static final TagValueContract TAG_VALUE_CONTRACT = new TagValueContract();

    private LayoutInflater mInflater;
    private ContentResolver mResolver;
    private Context mContext;
    /**
     * Id of the message whose tags are listed; it is bound into the tag link query and copied into
     * every TagItem.
     */
    private Long mLocalId;

    /**
     * Ids of the value lines built so far, stored as strings and each kept once; only ViewHolder
     * fills it, so it covers only positions that getView has built since the last reset.
     */
    public List<String> tagValueIds;
    /**
     * Built row views keyed by list position; getView returns these instead of using convertView,
     * so each position is inflated and wired once until notifyDataSetChanged clears the map.
     */
    public ArrayMap<Integer, View> viewCache;
    /**
     * Open cursor of tag links; getItemId and getItem move its position, and notifyDataSetChanged
     * closes and replaces it.
     */
    Cursor messageTagCursor;


    public TagListAdapter(Context ctx, Long localId) {
        mContext = ctx;
        mResolver = ctx.getContentResolver();
        mInflater = LayoutInflater.from(ctx);
        mLocalId = localId;

        tagValueIds = new ArrayList<>();
        viewCache = new ArrayMap<>();
        // The query runs here so that getCount works before any view is requested.
        messageTagCursor = loadTags(); // Query is performed here
    }

    /**
     * Selects this message's tag links whose syncStatus is not "delete", in tag name order; links
     * marked by the delete button drop out here. The caller owns the returned cursor.
     */
    public Cursor loadTags() {
        String selection = "messageId = ? AND a.syncStatus <> ?";
        String[] args = {Long.toString(mLocalId), "delete"};

        return mContext.getContentResolver().query(
                MESSAGE_TAG_CONTRACT.CONTENT_URI,
                MESSAGE_TAG_CONTRACT.PROJECTION,
                selection,
                args,
                "name ASC"
        );
    }

    @Override
    public void notifyDataSetChanged() {
        // The old cursor is closed before requerying, so the count and positions reflect the
        // provider's current rows.
        messageTagCursor.close();
        messageTagCursor = loadTags();

        super.notifyDataSetChanged();

        // The caches are replaced because a position may now hold a different tag; rows are
        // rebuilt from fresh views on the next getView.
        viewCache = new ArrayMap<>();
        tagValueIds = new ArrayList<>();
    }

    @Override
    public int getItemViewType(int position) { return 0; }

    @Override
    public int getViewTypeCount() { return 1; }

    @Override
    public int getCount() { return messageTagCursor.getCount(); }

    @Override
    public long getItemId(int position) {
        messageTagCursor.moveToPosition(position);
        return messageTagCursor.getInt(MessageTagContract.NUM_TAGID); // Get column tagId value
    }

    @Override
    public Object getItem(int position) {
        messageTagCursor.moveToPosition(position);
        TagItem item = new TagItem();

        item.fieldItems = new ArrayList<>();
        item.messageId = mLocalId;
        item.tagId = messageTagCursor.getLong(MessageTagContract.NUM_TAGID); // Contract index for getting TagId
        item.messageTagId = messageTagCursor.getLong(MessageTagContract.NUM_ID); // Contract index for getting _id
        item.name = messageTagCursor.getString(MessageTagContract.NUM_JOIN_TAG_NAME); // Contract index of name

        // Fields of this tag in name order; fieldItems keeps that order, one TagFieldItem per
        // field.
        String selection = "tagId = ?";
        String[] args = {Long.toString(item.tagId)};
        Cursor tagFieldCursor = mContext.getContentResolver().query(
                TAG_FIELD_CONTRACT.CONTENT_URI,
                TAG_FIELD_CONTRACT.PROJECTION, selection, args,
                "name ASC"
        );

        try {
            while (tagFieldCursor.moveToNext()) {
                TagFieldItem tfi = new TagFieldItem();
                tfi.tagFieldId = tagFieldCursor.getLong(TagFieldContract.NUM_ID);
                tfi.name = tagFieldCursor.getString(TagFieldContract.NUM_NAME);
                tfi.dataType = tagFieldCursor.getString(TagFieldContract.NUM_DATATYPE);

                // Value for this field on this particular tag link; sorting by _id descending
                // makes the first row the newest when several exist.
                selection = "tagFieldId = ? AND messageTagId = ?";
                String[] valueArgs = {Long.toString(tfi.tagFieldId), Long.toString(item.messageTagId)};

                Cursor tagValueCursor = mContext.getContentResolver().query(
                        TAG_VALUE_CONTRACT.CONTENT_URI,
                        TAG_VALUE_CONTRACT.PROJECTION,
                        selection,
                        valueArgs,
                        BaseColumns._ID + " DESC"
                );

                try {
                    // With no value row, tagValueId and value stay null; ViewHolder later inserts
                    // a row and fills in tagValueId.
                    if (tagValueCursor.moveToNext()) {
                        tfi.tagValueId = tagValueCursor.getLong(TagValueContract.NUM_ID);
                        tfi.value = tagValueCursor.getString(TagValueContract.NUM_VALUE);
                    }
                } finally {
                    if (tagValueCursor != null)
                        tagValueCursor.close();
                }

                item.fieldItems.add(tfi);
            }
        } finally {
            if (tagFieldCursor != null)
                tagFieldCursor.close();
        }

        return item;
    }

    /**
     * Builds every tag with its fields and values, one getItem call per position, in the cursor's
     * tag-name order; the list is empty when the message has no tags.
     */
    public List<TagItem> getEntireCollection() {
        List<TagItem> collection = new ArrayList<>();
        int size = getCount();
        for (int i = 0; i < size; i++) {
            collection.add((TagItem) getItem(i));
        }
        return collection;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        // getItem runs before the cache check, so its queries run even when a cached view is
        // returned.
        final TagItem tagItem = (TagItem) getItem(position);

        View result = viewCache.get(position);
        if (result == null) {
            result = mInflater.inflate(R.layout.tag_row, parent, false);
            // ViewHolder builds the field lines and may insert missing value rows, writing the new
            // ids into these same TagFieldItem objects; the loop below relies on that to find each
            // line by tagValueId.
            final ViewHolder holder = new ViewHolder(result, parent, tagItem);
            holder.nameTextView.setText(tagItem.name);

            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);

                    alertDialogBuilder.setTitle("Delete Tag");
                    alertDialogBuilder
                            .setMessage("Are you sure you want to delete this tag?")
                            .setCancelable(false)
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    ContentValues values = new ContentValues();
                                    // Marks the link instead of removing the row; loadTags then
                                    // leaves it out, so the tag disappears from the list.
                                    values.put("syncStatus", "delete");

                                    // The row URI is the contract URI followed by the link's _id.
                                    Uri uri = Uri.parse(MESSAGE_TAG_CONTRACT.CONTENT_URI + "/" + tagItem.messageTagId);
                                    mResolver.update(uri, values, null, null);

                                    AccountHelper ah = new AccountHelper(mContext);
                                    // A sync is requested only when none is already pending for
                                    // this account and authority.
                                    if (!ContentResolver.isSyncPending(ah.getAccount(), INCIDENT_CONTRACT.AUTHORITY)) {
                                        ContentResolver.requestSync(ah.getAccount(), INCIDENT_CONTRACT.AUTHORITY, new Bundle());
                                    }

                                    // Requeries and drops every cached row, so the list redraws
                                    // without the deleted tag.
                                    notifyDataSetChanged();
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
            });

            // Fills label and value text for each field, finding its line through the tagValueId
            // set while the row was built.
            for (final TagFieldItem tfi : tagItem.fieldItems) {
                final ViewHolderLine vhl = holder.lines.get(tfi.tagValueId);

                if (vhl == null) {
                    // A field with no matching line is logged and skipped instead of failing the
                    // whole row.
                    Log.d(TAG, "ViewHolderLine was null for tagValue: " + tfi.tagValueId);
                    continue;
                }

                vhl.fieldText.setText(tfi.name);

                // Non-empty DateTime values are parsed as ISO 8601 and shown as year-month-day
                // hour:minute; text that fails to parse is shown as stored.
                if (tfi.dataType.equals("DateTime") && tfi.value != null && !tfi.value.isEmpty()) {
                    try {
                        vhl.valueEdit.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(ISO8601.toCalendar(tfi.value).getTime()));
                    } catch (ParseException e) {
                        vhl.valueEdit.setText(tfi.value);
                        e.printStackTrace();
                    }
                } else
                    vhl.valueEdit.setText(tfi.value);
            }

            viewCache.put(position, result);
        }

        return result;
    }

    /**
     * One tag link: the message, the tag, the link row id, the tag's name and its fields in name
     * order.
     */
    class TagItem {
        Long messageId;
        Long tagId;
        Long messageTagId;
        String name;
        List<TagFieldItem> fieldItems;
    }

    /**
     * One field of a tag with its newest value; tagValueId and value stay null until a value row
     * exists.
     */
    class TagFieldItem {
        Long tagValueId;
        Long tagFieldId;
        String name;
        String dataType;
        String value;
    }

    /**
     * Views for one field: a label row and a separate row holding the editable value box.
     */
    class ViewHolderLine {
        LinearLayout fieldView;
        TextView fieldText;
        LinearLayout valueView;
        AutoCompleteTextView valueEdit;
    }

    /**
     * Builds all field lines of one tag row when constructed and keeps them in lines, keyed by
     * tagValueId.
     */
    class ViewHolder {
        LinearLayout lView;
        TextView nameTextView;
        ImageButton deleteButton;

        ArrayMap<Long, ViewHolderLine> lines;
        private final TagItem mTagItem;

        public ViewHolder(View convertView, final ViewGroup parent, TagItem tagItem) {
            mTagItem = tagItem;

            nameTextView = (TextView) convertView.findViewById(R.id.tName);
            deleteButton = (ImageButton) convertView.findViewById(R.id.tButton);
            lView = (LinearLayout) convertView.findViewById(R.id.tLayout);

            lines = new ArrayMap<Long, ViewHolderLine>();

            for (final TagFieldItem tfi : tagItem.fieldItems) {
                final ViewHolderLine vhl = new ViewHolderLine();

                // The label row is added at once and the value row only after its input behaviour
                // is set, so each label sits directly above its value.
                vhl.fieldView = (LinearLayout) mInflater.inflate(R.layout.field_row, parent, false);
                // Both field layouts must hold their text view as the first child for these casts
                // to work.
                vhl.fieldText = (TextView) vhl.fieldView.getChildAt(0);
                lView.addView(vhl.fieldView);

                vhl.valueView = (LinearLayout) mInflater.inflate(R.layout.field_value_row, parent, false);
                vhl.valueEdit = (AutoCompleteTextView) vhl.valueView.getChildAt(0);

                // A field without a stored value gets an empty value row marked for upload, so
                // every line has a real row id for its key, its tag and the pickers.
                if (tfi.tagValueId == null || tfi.tagValueId == 0) {
                    // Create the tagValue row
                    ContentValues values = new ContentValues();
                    values.put("tagFieldId", tfi.tagFieldId);
                    values.put("messageTagId", tagItem.messageTagId);
                    values.put("syncStatus", "upload");

                    Log.d(TAG, "Creating new tagValue; fieldId: " + tfi.tagFieldId + ", messageTagId: " + tagItem.messageTagId);

                    Uri uri = mResolver.insert(TAG_VALUE_CONTRACT.CONTENT_URI, values);
                    // The new row id is read from the last path segment of the returned URI and
                    // written back into the field item.
                    tfi.tagValueId = Long.parseLong(uri.getLastPathSegment());

                    AccountHelper ah = new AccountHelper(mContext);
                    if (!ContentResolver.isSyncPending(ah.getAccount(), INCIDENT_CONTRACT.AUTHORITY)) {
                        ContentResolver.requestSync(ah.getAccount(), INCIDENT_CONTRACT.AUTHORITY, new Bundle());
                    }
                }

                // The edit box carries the id of its value row, as text, in its tag.
                vhl.valueEdit.setTag(tfi.tagValueId.toString());

                // valueOf throws IllegalArgumentException when the stored data type matches no
                // enum constant.
                CmoreConstants.TagFieldDataType dataType = CmoreConstants.TagFieldDataType.valueOf(tfi.dataType);
                switch (dataType) {
                    case DateTime:
                        vhl.valueEdit.setInputType(InputType.TYPE_DATETIME_VARIATION_DATE);
                        // Not focusable, so no typing; a click opens the date picker instead.
                        vhl.valueEdit.setFocusable(false);
                        vhl.valueEdit.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The picker receives the value row id and the current stored
                                // text; this adapter does not itself store the chosen date.
                                DialogFragment newFragment = new TagListFragment.DatePickerFragment();
                                Bundle bundle = new Bundle();
                                bundle.putLong("editTag", tfi.tagValueId);
                                bundle.putString("date", tfi.value);
                                newFragment.setArguments(bundle);

                                // mContext must be an Activity here or the cast fails.
                                newFragment.show(((Activity) mContext).getFragmentManager(), "datePicker");
                            }
                        });
                        break;

                    case Number:
                        vhl.valueEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                        break;

                    // Not focusable, so values can only be chosen; each click queries the field's
                    // lookup options in sortOrder and shows them in a list dialog.
                    case Lookup: {
                        vhl.valueEdit.setFocusable(false);

                        vhl.valueEdit.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String selection = "tagFieldId = ?";
                                String[] args = {tfi.tagFieldId.toString()};

                                Cursor cursor = mContext.getContentResolver().query(
                                        TAG_FIELD_LOOKUP_CONTRACT.CONTENT_URI,
                                        TAG_FIELD_LOOKUP_CONTRACT.PROJECTION,
                                        selection,
                                        args,
                                        "sortOrder ASC"
                                );

                                String[] from = {"value"};
                                int[] to = {R.id.tagName};
                                    // Maps the "value" column of each lookup row onto the tagName
                                    // view of tag_lookup_row.
                                    final SimpleCursorAdapter adapter = new SimpleCursorAdapter(mContext, R.layout.tag_lookup_row, cursor, from, to, 0);

                                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                                    builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // which is the list position; the adapter's item is
                                            // the cursor moved there, and the chosen value only
                                            // goes into the box, with nothing written to the
                                            // provider here.
                                            String value = ((Cursor) adapter.getItem(which)).getString(TagFieldLookupContract.NUM_VALUE);
                                            dialog.dismiss();
                                            vhl.valueEdit.setText(value);
                                        }
                                    });

                                    AlertDialog lookupDialog = builder.create();
                                    // the list reads the cursor while the dialog shows
                                    lookupDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        public void onDismiss(DialogInterface dialog) {
                                            adapter.getCursor().close();
                                        }
                                    });
                                    lookupDialog.show();
                            }
                        });
                    }
                    break;

                    // Same click-only picker as Lookup, built from the same lookup query.
                    case FixedLookup:
                        vhl.valueEdit.setFocusable(false);

                        vhl.valueEdit.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String selection = "tagFieldId = ?";
                                String[] args = {tfi.tagFieldId.toString()};

                                Cursor cursor = mContext.getContentResolver().query(
                                        TAG_FIELD_LOOKUP_CONTRACT.CONTENT_URI,
                                        TAG_FIELD_LOOKUP_CONTRACT.PROJECTION,
                                        selection,
                                        args,
                                        "sortOrder ASC"
                                );

                                String[] from = {"value"};
                                int[] to = {R.id.tagName};
                                    final SimpleCursorAdapter adapter = new SimpleCursorAdapter(mContext, R.layout.tag_lookup_row, cursor, from, to, 0);

                                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                                    builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            String value = ((Cursor) adapter.getItem(which)).getString(TagFieldLookupContract.NUM_VALUE);
                                            dialog.dismiss();
                                            vhl.valueEdit.setText(value);
                                        }
                                    });

                                    AlertDialog lookupDialog = builder.create();
                                    // the list reads the cursor while the dialog shows
                                    lookupDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        public void onDismiss(DialogInterface dialog) {
                                            adapter.getCursor().close();
                                        }
                                    });
                                    lookupDialog.show();
                            }
                        });
                        break;

                    // Stays focusable so the user can type; the options are loaded once while the
                    // row is built and offered as completion suggestions.
                    case DynamicLookup: {
                        vhl.valueEdit.setFocusable(true);

                        vhl.valueEdit.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The first click installs a focus listener that opens the full
                                // dropdown each time the box later gains focus.
                                vhl.valueEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                    @Override
                                    public void onFocusChange(View v, boolean hasFocus) {
                                        if (hasFocus) {
                                            vhl.valueEdit.showDropDown();
                                        }
                                    }
                                });
                                vhl.valueEdit.setFocusable(true);
                            }
                        });

                        String selection = "tagFieldId = ?";
                        String[] args = {tfi.tagFieldId.toString()};

                        Cursor cursor = mContext.getContentResolver().query(
                                TAG_FIELD_LOOKUP_CONTRACT.CONTENT_URI,
                                TAG_FIELD_LOOKUP_CONTRACT.PROJECTION,
                                selection,
                                args,
                                "sortOrder ASC"
                        );

                        try {
                            // The array is sized by the row count and filled by cursor position,
                            // so with three lookups options[0], options[1] and options[2] hold
                            // them in sortOrder.
                            String[] options = new String[cursor.getCount()];

                            while (cursor.moveToNext()) {
                                options[cursor.getPosition()] = cursor.getString(TagFieldLookupContract.NUM_VALUE);
                            }

                            ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1, options);
                            vhl.valueEdit.setAdapter(adapter);
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }

                        // AutoCompleteTextView puts the picked suggestion into the box itself;
                        // this listener only hides the soft keyboard.
                        vhl.valueEdit.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(view.getWindowToken(),
                                        InputMethodManager.HIDE_IMPLICIT_ONLY | InputMethodManager.HIDE_NOT_ALWAYS);
                            }
                        });
                    }
                    break;
                }

                // The value row goes after its label, keeping label and value lines interleaved in
                // the tag layout.
                this.lView.addView(vhl.valueView);
                // The key is the value row id, which is set by this point because missing rows
                // were inserted above.
                this.lines.put(tfi.tagValueId, vhl);

                // The contains check keeps each value id in the list once.
                if (!tagValueIds.contains(tfi.tagValueId.toString()))
                    tagValueIds.add(tfi.tagValueId.toString());
            }
        }
    }
}
