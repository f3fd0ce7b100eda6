/*
 * Shows the tags attached to one message as a list of editable value fields, lets the user attach
 * another tag, and writes edited values back through content providers. onActivityCreated must run
 * before the other methods, because it caches the host TagListActivity, its resolver and the
 * message id that addTag and saveValues use. Attaching a tag inserts a message-tag row and one
 * empty value row per field of that tag, all marked for upload, then requests a sync.
 * DatePickerFragment puts a picked date into one value field through setEdit.
 */
package csir.cmore.csaw;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ListFragment;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import csir.cmore.lib.AccountHelper;
import csir.cmore.lib.providers.IncidentContract;
import csir.cmore.lib.providers.MessageTagContract;
import csir.cmore.lib.providers.TagContract;
import csir.cmore.lib.providers.TagFieldContract;
import csir.cmore.lib.providers.TagValueContract;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TagListFragment extends ListFragment {
	private static final String TAG = "TagListFragment";
	private static final IncidentContract INCIDENT_CONTRACT = new IncidentContract();
	private static final TagContract TAG_CONTRACT = new TagContract();
	private static final MessageTagContract MESSAGE_TAG_CONTRACT = new MessageTagContract();
	private static final TagFieldContract TAG_FIELD_CONTRACT = new TagFieldContract();
	private static final TagValueContract TAG_VALUE_CONTRACT = new TagValueContract();

	private ContentResolver mResolver;
	private ListView mListView;
	private TagListActivity mContext;

	private TagListAdapter mAdapter;
	/**
	 * Id of the message whose tags are listed, read once from the activity and written as
	 * messageId on each new message-tag row.
	 */
	private Long mLocalId;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_tag_list, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The cast ties this fragment to TagListActivity, and any other host throws
		// ClassCastException here.
		mContext = (TagListActivity) getActivity();
		mResolver = mContext.getContentResolver();
		mLocalId = mContext.getMessageId();

		mAdapter = new TagListAdapter(mContext, mLocalId);
		mListView = this.getListView();

		mListView.setAdapter(mAdapter);

		// Pan the window when the keyboard appears
		this.getActivity()
				.getWindow()
				.setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

	}

	/**
	 * OnListItemclick currently disabled
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
	}

	/**
	 * Value fields carry the value id as a string view tag, so this only reaches rows currently
	 * attached to the list. A row that is not bound makes findViewWithTag return null.
	 */
	public void setEdit(Long tagValueId, String value) {
		EditText view = (EditText) mListView.findViewWithTag(tagValueId
				.toString());
		view.setText(value);
	}

	/**
	 * Loads tags to the list excluding those that are added
	 */
	public void addTag() {
		// Adds one "_id <> ?" clause per tag already listed, joined by AND, to exclude those tags.
		// For example, ids 4 and 9 give "_id <> ? AND _id <> ?" with args {"4","9"}. An empty list
		// leaves the selection empty, so every tag is offered.
		String selection = "";
		String args[] = new String[mAdapter.getCount()];
		for (int i = 0; i < mAdapter.getCount(); i++) {
			args[i] = Long.toString(mAdapter.getItemId(i));
			if (i > 0)
				selection += " AND ";
			selection += "_id <> ?";
		}

		String[] from = new String[] { "name" };
		int[] to = new int[] { R.id.tagName };
		Cursor cursor = mContext.getContentResolver().query(
				TAG_CONTRACT.CONTENT_URI, TAG_CONTRACT.PROJECTION, selection,
				args, "tagDomainId, name ASC");
			final SimpleCursorAdapter adapter = new SimpleCursorAdapter(
					mContext, R.layout.tag_lookup_row, cursor, from, to, 0);

			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// which is the clicked position, and the adapter maps it to that tag's _id.
					long id = adapter.getItemId(which);
					dialog.dismiss(); // Dismiss the tag list
					// Add the tag to the list of tags
					ContentValues values = new ContentValues();
					values.put("syncStatus", "upload");
					values.put("tagId", id);
					values.put("messageId", mLocalId);
					Uri newUri = mResolver.insert(
							MESSAGE_TAG_CONTRACT.CONTENT_URI, values);
					// The last segment of the inserted row's URI is the new message-tag id, which
					// links the value rows below.
					int messageTagId = Integer.parseInt(newUri
							.getLastPathSegment());

					// Add rows for all the tagFields
					String selection = "tagId = ?";
					String[] args = { Long.toString(id) };
					Cursor cursor = mResolver.query(
							TAG_FIELD_CONTRACT.CONTENT_URI,
							TAG_FIELD_CONTRACT.PROJECTION, selection, args,
							"name ASC");
					try {
						// Each field of the chosen tag gets a value row with no value yet, so the
						// list can show an edit box for it.
						while (cursor.moveToNext()) {
							values = new ContentValues();
							values.put("tagFieldId",
									cursor.getInt(TagFieldContract.NUM_ID));
							values.put("messageTagId",
									messageTagId);
							values.put("syncStatus", "upload");
							mResolver.insert(TAG_VALUE_CONTRACT.CONTENT_URI,
									values);
						}
					} finally {
						if (cursor != null) {
							cursor.close();
						}
					}

					// Refresh the list
					delayedUpdate();
					
					// Request a sync unless one is already pending
					AccountHelper ah = new AccountHelper(mContext);
					// Both calls use the same account and authority, so a tap while a sync is
					// queued adds no second request.
					if (!ContentResolver.isSyncPending(ah.getAccount(),
							INCIDENT_CONTRACT.AUTHORITY)) {
						ContentResolver.requestSync(ah.getAccount(),
								INCIDENT_CONTRACT.AUTHORITY, new Bundle());
					}

				}
			});

			AlertDialog tagDialog = builder.create();
			// the list reads the cursor while the dialog shows
			tagDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					// Dismissal also happens after a pick, because onClick dismisses, so the
					// lookup cursor is closed on every path out of the dialog.
					adapter.getCursor().close();
				}
			});
			tagDialog.show();
	}

	public void delayedUpdate() {
		// Only tells the list adapter to rebind, and no query is run here.
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Save the values edited in the list fields.
	 */
	public void saveValues() {
		for (String tagValueId : mAdapter.tagValueIds) {
			EditText view = (EditText) mListView.findViewWithTag(tagValueId);
			Cursor cursor = null;
			boolean newUpload = false;
			try {
				String selection = "syncStatus = ?";
				// Matches the row only while its syncStatus is still upload.
				cursor = mResolver.query(Uri.parse(TAG_VALUE_CONTRACT.CONTENT_URI + "/" + tagValueId), null,
						selection, new String[] { "upload" },
						null);
				if (cursor.moveToFirst()){
					newUpload = true;
				}
			} finally {
				if (cursor != null)
					cursor.close();
			}

			// Update the data
			ContentValues values = new ContentValues();
			// A row still marked upload has not been sent yet, so its status stays upload.
			// Otherwise empty text marks it delete and other text marks it change.
			if (!newUpload) {
				if (TextUtils.isEmpty(view.getText().toString())) {
					values.put("syncStatus", "delete");
				} else {
					values.put("syncStatus", "change");
				}
			}
			// The text is written in every case, including an empty string on a delete.
			values.put("value", view.getText().toString());

			Uri uri = Uri.parse(TAG_VALUE_CONTRACT.CONTENT_URI + "/" + tagValueId);
			int updated = mResolver.update(uri, values, null, null);

			Log.v(TAG,
					"Updated TagValue("
							+ tagValueId
							+ ": "
							+ view.getText().toString()
							+ "): "
							+ Integer.toString(updated) + " records updated.");
		}
		Toast.makeText(mContext, "Changes saved and will be loaded to Cmore",
				Toast.LENGTH_LONG).show();
		// The toast shows before the sync call, whatever the update counts were.
		IncidentData.syncNow(mContext);
	}
	
	/**
	 * Reads optional arguments "editTag", the value id to fill, and "date" in yyyy-MM-dd form. A
	 * missing or unparsable date leaves the picker on today.
	 */
	public static class DatePickerFragment extends DialogFragment
		implements DatePickerDialog.OnDateSetListener {
		private Date mDate;
		private SimpleDateFormat mDateFormat;
		private long mEditTag = 0;
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Set the date format we expect.
			mDateFormat = new SimpleDateFormat("yyyy-MM-dd");
			
			// Use the current date as the default date in the picker
			final Calendar c = Calendar.getInstance();
			Bundle b = getArguments();
			if (b != null) {
				mEditTag = b.getLong("editTag", 0);
				String paramDate = b.getString("date");
				if (paramDate != null && !paramDate.isEmpty()) {
					try {
						// parse(String) reads the leading yyyy-MM-dd and ignores trailing text, so
						// a value written by onDateSet with its time part still opens on that day.
						mDate = mDateFormat.parse(paramDate);
						c.setTime(mDate);
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
			}
			int year = c.get(Calendar.YEAR);
			// Calendar months are zero-based, matching what DatePickerDialog expects and returns.
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);
			
			// Create a new instance of DatePickerDialog and return it
			return new DatePickerDialog(getActivity(), this, year, month, day);
		}

		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			// Get the parent fragment
			TagListFragment tlFragment = (TagListFragment) getFragmentManager()
					.findFragmentById(R.id.tag_fragment);
			
			// Populate the date
			Calendar c = Calendar.getInstance();
			// set(year, month, day) keeps the current hour and minute from getInstance. Picking a
			// day at 14:05 therefore writes that day followed by 14:05.
			c.set(year, month, day);
			
			// mEditTag is autoboxed to Long, and setEdit turns it back into the string view tag.
			// The default of 0 matches no value field.
			tlFragment.setEdit(mEditTag, 
					new SimpleDateFormat("yyyy-MM-dd HH:mm").format(c.getTime()));
		}
	}
}
