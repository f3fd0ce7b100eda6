/*
 * Shows one incident in detail and lets the user comment on it: a list header holds location,
 * author, time, share group, workflow state and the incident's tags, the list body holds its
 * comments, and a composer at the bottom takes text, voice or an attachment. Incident fields come
 * from the fragment arguments or the host activity's extras, while comments come first from a
 * direct provider query and then from a CursorLoader keyed by the local id. Camera, gallery, file
 * and location choices start activities whose results arrive in onActivityResult, which fills
 * mMediaPath and shows a preview; sendComment then stores the text and that path and starts a
 * sync. mMediaPath is the state shared by the attach, cancel, send and result paths, and it is
 * saved across recreation.
 */
package csir.cmore.csaw;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.NavUtils;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nononsenseapps.filepicker.FilePickerActivity;
import com.nononsenseapps.filepicker.Utils;

import csir.cmore.lib.AccountHelper;
import csir.cmore.lib.CmoreConstants;
import csir.cmore.lib.models.Incident;
import csir.cmore.lib.models.Tag;
import csir.cmore.lib.process.IncidentProcessor;
import csir.cmore.lib.providers.CommentContract;
import csir.cmore.lib.support.BitmapHelper;
import csir.cmore.lib.support.ISO8601;
import csir.cmore.lib.support.VoiceListener;

import java.io.File;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class DetailFragment extends ListFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {

	public static final String KEY_WORKFLOW_STATE = "workFlowState";
	public static final String KEY_LONGITUDE = "longitude", KEY_LATITUDE= "latitude", KEY_DESCRIPTION = "description";
	public static final String KEY_ROOT_ID = "incidentId", KEY_SERVER_ROOT_ID = "incidentServerId";
	private static final String TAG = "DetailFragment";
	/**
	 * Bundle key under which the pending attachment path survives recreation of the fragment.
	 */
	private static final String KEY_MEDIA_PATH = "mediaPath";
	/**
	 * Request codes that onActivityResult switches on; each must be distinct or two results would
	 * be handled as one.
	 */
	private static final int ADD_COMMENT_REQUEST_CODE = 1,
			CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 3, LOCATION_REQUEST_CODE = 4,
			EDIT_INCIDENT_REQUEST_CODE = 5, ATTACH_FILE_ACTIVITY_REQUEST_CODE = 6,
			ATTACH_IMAGE_ACTIVITY_REQUEST_CODE = 2;
	private static final CommentContract COMMENT_CONTRACT = new CommentContract();
	/**
	 * Fade time in milliseconds used when the send and voice buttons swap places.
	 */
	private final int mShortAnimationDuration = 200;
	private Context mContext;
	private LayoutInflater inflater;
	private TextView mLatLabel, mLongLabel, mDescLabel, mUserLabel, mShareGroupLable, mTimeLable, mWorkflowStateLable;
	private ImageView display;
	private ImageButton mSend, attachment, mVoiceCapture, cancelImage;
	private EditText comment;
	/**
	 * The int value of mLocalId is also the id of this fragment's comment loader.
	 */
	private Long mLocalId, mServerId, mShareGroupId;
	private Boolean mIsLocal;
	private String mDescription, mPicUriString, mTimestamp, mWorkflowState;
	private String mMediaPath;
	private CommentListAdapter mAdapter;
	private ContentResolver mResolver;
	private SpeechRecognizer mRecognizer;
	private VoiceListener mVoiceListener;
	/**
	 * Set by getCommentData when it puts a one-row placeholder in place of the provider's
	 * comments; onCreateLoader then returns no loader.
	 */
	private boolean mUseLocalCursor = false;
	private RelativeLayout imageSection;
	/**
	 * Kept so that updateTagList can find the tag container again after an edit.
	 */
	private View rootView = null;

	public TagListAdapter tagListAdapter;
	private ListView listView;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Kept because processTagValues inflates tag rows with it, both here and later from
		// updateTagList.
		this.inflater = inflater;
		rootView = inflater
				.inflate(R.layout.activity_detail, container, false);
		mContext = getActivity();
		mResolver = mContext.getContentResolver();
		

		// When no arguments were set, the host activity's intent extras are used instead; one of
		// the two must be present, or the reads below fail.
		Bundle bundle = getArguments();
		if (bundle == null) {
			bundle = getActivity().getIntent().getExtras();
		}

		// Missing keys read as 0, false or null; a server id of 0 is what getCommentData treats as
		// an incident not yet on the server.
		mLocalId = bundle.getLong("_id");
		mServerId = bundle.getLong("serverId");
		mIsLocal = bundle.getBoolean("local");
		mDescription = bundle.getString("description");
		mPicUriString = bundle.getString("picUrl");
		String displayname = bundle.getString("displayName");
		mTimestamp = bundle.getString("timestamp");
		float lat = bundle.getFloat("latitude");
		float lng = bundle.getFloat("longitude");
		mShareGroupId = bundle.getLong("ownerGroupId");
		mWorkflowState = bundle.getString("workFlowState");
		// Restores the path set by callCamera before the camera app started, so a capture can
		// still be previewed if the fragment was recreated meanwhile.
		if (savedInstanceState != null) {
			mMediaPath = savedInstanceState.getString(KEY_MEDIA_PATH);
		}

		// The adapter starts with a cursor from a direct query so comments show at once;
		// onLoadFinished later swaps in the loader's cursor.
		mAdapter = new CommentListAdapter(mContext, this, getCommentData());
		getActivity().getSupportLoaderManager().initLoader(mLocalId.intValue(),
				null, this);
		// The list is looked up before createTagList so its header can be added ahead of
		// setListAdapter, an order that list views on older platform versions require.
		listView = (ListView) rootView.findViewById(android.R.id.list);

		tagListAdapter = new TagListAdapter(mContext, mLocalId);

		createTagList();
		
		setListAdapter(mAdapter);

		mLatLabel = (TextView) rootView.findViewById(R.id.dLatLabel);
		mLongLabel = (TextView) rootView.findViewById(R.id.dLongLabel);
		mUserLabel = (TextView) rootView.findViewById(R.id.dUsername);
		mTimeLable = (TextView) rootView.findViewById(R.id.time);
		mShareGroupLable = (TextView) rootView.findViewById(R.id.dShareGroup);
		mWorkflowStateLable = (TextView) rootView.findViewById(R.id.dWorkflowStatus);
		mDescLabel = (TextView) rootView.findViewById(R.id.dDescription);

		// A position of exactly 0,0 counts as no location and hides both labels. The "Lat: x" text
		// must stay two tokens split by a space, because onOptionsItemSelected parses the
		// coordinate back out of it.
		if (lat == 0 && lng == 0) {
			mLatLabel.setVisibility(View.GONE);
			mLongLabel.setVisibility(View.GONE);
		} else {
			mLatLabel.setText("Lat: " + lat);
			mLongLabel.setText("Lng: " + lng);
		}
		if (displayname != null && !displayname.isEmpty()) {
			mUserLabel.setText(displayname);
		} else {
			mUserLabel.setVisibility(View.GONE);
		}

		// Parsing and formatting both use the default time zone, so the clock time is shown
		// unchanged. Text after the seconds is ignored by parse, and a value that cannot be parsed
		// leaves the label untouched.
		if (!TextUtils.isEmpty(mTimestamp)) {
			try {
				SimpleDateFormat sdf = new SimpleDateFormat(
						"yyyy-MM-dd'T'HH:mm:ss");
				Date date = sdf.parse(mTimestamp);

				DateFormat df = new SimpleDateFormat("dd/MM/yyyy");
				DateFormat tf = new SimpleDateFormat("HH:mm");

				String dateSyntax = df.format(date);
				String timeSyntax = tf.format(date);

				mTimeLable.setText(dateSyntax + " " + timeSyntax);
			} catch (ParseException e1) {
				e1.printStackTrace();
			}

		}
		setHasOptionsMenu(true);

		imageSection = (RelativeLayout) rootView
				.findViewById(R.id.image_section);
		comment = (EditText) rootView.findViewById(R.id.user_comment);
		// Swaps the send and voice buttons as the field fills or empties.
		comment.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// An empty field about to receive characters means typing has just begun, so the
				// send button appears.
				if (s.length() == 0 && after > 0) {
					showSendHideSpeak();
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Send stays visible while an attachment preview is shown even if the text is
				// cleared, since sendComment accepts a comment with an attachment and no text.
				if (s.length() == 0
						&& imageSection.getVisibility() == View.GONE) {
					showSpeakHideSend();
				}
			}
		});

		mVoiceCapture = (ImageButton) rootView.findViewById(R.id.incidentSpeak);
		// The recognizer is stopped in onPause and released in onDestroy.
		mRecognizer = SpeechRecognizer.createSpeechRecognizer(getActivity());
		// The listener writes recognized text into the comment field and reports through
		// isIsListening whether a session is running.
		mVoiceListener = new VoiceListener(comment, mVoiceCapture);
		mRecognizer.setRecognitionListener(mVoiceListener);

		display = (ImageView) rootView.findViewById(R.id.image_display);

		cancelImage = (ImageButton) rootView.findViewById(R.id.image_cancel);
		cancelImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Clearing mMediaPath here means the next send posts text only.
				display.setImageResource(android.R.color.transparent);
				imageSection.setVisibility(View.GONE);

				showSpeakHideSend();

				mMediaPath = null;

			}
		});

		mSend = (ImageButton) rootView.findViewById(R.id.send_comment);
		mSend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Sends the current text with any pending attachment; the path is cleared
				// afterwards so it cannot be sent twice.
				String text = comment.getText().toString();
				sendComment(text, mMediaPath);
				mMediaPath = null;
			}
		});

		mVoiceCapture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap while listening stops the session; otherwise a new one starts.
				if (mVoiceListener.isIsListening()) {
					mRecognizer.stopListening();
				} else {
					// Asks for British English recognition, partial results and at most two
					// candidates; a failure to start is shown as a toast and not rethrown.
					Intent intent = new Intent(
							RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
					intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-GB");
					intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
							"en-GB");
					intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS,
							true);
					intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 2);
					intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getClass().getPackage()
							.getName());
					try {
						mRecognizer.startListening(intent);
					} catch (Exception e) {
						Toast.makeText(getActivity(),
								"Error initializing speech to text engine.",
								Toast.LENGTH_LONG).show();
					}
				}
			}
		});

		attachment = (ImageButton) rootView
				.findViewById(R.id.commentAdd_attachment);
		attachment.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Shown through the child fragment manager so that AttachDialog's
				// getParentFragment returns this fragment.
				DialogFragment popup = new AttachDialog();
				popup.show(getChildFragmentManager(), "This");

			}
		});
		
		// The share group id is matched as a string against the account's ids and the name at the
		// same index is shown. For example, ids {"3","7"} with names {"A","B"} and a group id of 7
		// give index 1 and the label "B"; when there is no match, the label keeps its layout text.
		AccountHelper accountHelper = new AccountHelper(mContext);
		String[] shareGroupIds = accountHelper.getShareGroupIds();
		String[] shareGroupNames = accountHelper.getShareGroupNames();
		int indexOfName = Arrays.asList(shareGroupIds).indexOf("" + mShareGroupId);
		if (indexOfName >= 0 && indexOfName < shareGroupNames.length) {
			mShareGroupLable.setText(shareGroupNames[indexOfName]);
		}
		
		// Reading the workFlowState argument is required here; the "Pending" state is drawn in
		// dark red.
		if (mWorkflowState.equals("Pending")) {
			mWorkflowStateLable.setTextColor(getResources().getColor(R.color.app_dark_red));
		}
		mWorkflowStateLable.setText(mWorkflowState);
		

		return rootView;
	}

	/**
	 * Opens the file picker for a single existing file; the chosen file comes back under
	 * ATTACH_FILE_ACTIVITY_REQUEST_CODE.
	 */
	public void onAttachFile() {
		Intent i = new Intent(getActivity(), FilePickerActivity.class);

		// single file, no directory creation, file mode
		i.putExtra(FilePickerActivity.EXTRA_ALLOW_MULTIPLE, false);
		i.putExtra(FilePickerActivity.EXTRA_ALLOW_CREATE_DIR, false);
		i.putExtra(FilePickerActivity.EXTRA_MODE, FilePickerActivity.MODE_FILE);

		// start browsing at the external storage root
		i.putExtra(
				FilePickerActivity.EXTRA_START_PATH,
				Environment.getExternalStorageDirectory().getPath());

		startActivityForResult(i, ATTACH_FILE_ACTIVITY_REQUEST_CODE);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Reapplied on each resume so the label shows mDescription as onActivityResult last left
		// it after an edit.
		mDescLabel.setText(mDescription);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops any voice session so the microphone is not held while the page is hidden.
		mRecognizer.stopListening();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Pairs with the restore in onCreateView.
		outState.putString(KEY_MEDIA_PATH, mMediaPath);
	}

	@Override
	public void onDestroy() {
		// Releases the recognizer; an exception from destroy is only logged so the rest of
		// teardown still runs.
		if (mRecognizer != null) {
			try {
				mRecognizer.destroy();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		super.onDestroy();
	}
	
	/**
	 * The tag header becomes list item 0, which shifts every comment position by one in
	 * onListItemClick.
	 */
	private void createTagList() {
		
		// header view with tag info
		View header = getActivity().getLayoutInflater().inflate(
				R.layout.activity_detail_header, null);
		// updateTagList later finds this same container through rootView and refills it.
		LinearLayout tagListView = (LinearLayout) header
				.findViewById(R.id.tag_info_container);

		processTagValues(tagListView);
		listView.addHeaderView(header);

	}

	/**
	 * Adds one block per tag to the container, with the tag name and a field area that taps on the
	 * name show or hide. Only fields with a non-empty value get a row; their value is rendered
	 * according to dataType.
	 */
	private void processTagValues(final LinearLayout tagListView) {
		for (TagListAdapter.TagItem tagItem : tagListAdapter.getEntireCollection()) {
			LinearLayout tagItemView = (LinearLayout) inflater.inflate(
					R.layout.tag_detail, null);

			final LinearLayout tagFieldItems = (LinearLayout) tagItemView
					.findViewById(R.id.data);
			TextView tagName = (TextView) tagItemView
					.findViewById(R.id.tag_name);

			tagName.setText(tagItem.name);
			

			tagName.setOnClickListener( new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (tagFieldItems.getVisibility() == View.VISIBLE) {
						tagFieldItems.setVisibility(View.GONE);
					}
					else {
						tagFieldItems.setVisibility(View.VISIBLE);
					}
				}
			});

			for (final TagListAdapter.TagFieldItem tagFieldItem : tagItem.fieldItems) {

				if (tagFieldItem.value != null && !tagFieldItem.value.isEmpty()) {
					View tagFieldView = inflater.inflate(
							R.layout.tag_field_detail, null);

					TextView tagFieldKey = (TextView) tagFieldView
							.findViewById(R.id.tag_field_key);
					tagFieldKey.setText(tagFieldItem.name + ": ");

					if (tagFieldItem.dataType.equals("Message")) {

						// A "Message" field holds another incident's server id, which is looked up
						// locally; when no incident is found, the row is still added but shows
						// only its key.
						final Long serverId = Long.parseLong(tagFieldItem.value);
						IncidentProcessor incidentProcessor = new IncidentProcessor(getActivity());
						final Incident incident = incidentProcessor.findByServerId(serverId);

						if (incident != null ) {

							TextView tagFieldValue = (TextView) tagFieldView
									.findViewById(R.id.tag_field_value);
							tagFieldValue.setText(incident.getDescription());
							tagFieldValue.setTextColor(Color.BLUE);

							View createIncidentIcon = tagFieldView
									.findViewById(R.id.clickable_icon);
							createIncidentIcon.setVisibility(View.VISIBLE);
							
							// Opens the referenced incident, passing its server id under
							// "ListIndex".
							tagFieldView.setOnClickListener(new View.OnClickListener() { 
							     @Override 
							     public void onClick(View v) { 
							    	 Intent intent = new Intent(getActivity(), DetailPagerActivity.class);
							    	 intent.putExtra("ListIndex", serverId);
							    	 startActivity(intent);
							        }
							});

						}
					} else if (tagFieldItem.dataType.equals("DateTime") || tagFieldItem.dataType.equals("Date")) {

						try {

							// Date fields are reformatted to "yyyy-MM-dd HH:mm"; a value that is
							// not valid ISO 8601 is shown as stored.
							Calendar calendar = ISO8601.toCalendar(tagFieldItem.value);
							SimpleDateFormat format_mysql = new SimpleDateFormat(
									"yyyy-MM-dd HH:mm");
							String date_mysql = format_mysql.format(calendar
									.getTime());

							TextView tagFieldValue = (TextView) tagFieldView
									.findViewById(R.id.tag_field_value);
							tagFieldValue.setText(date_mysql);

						} catch (ParseException e) {
							TextView tagFieldValue = (TextView) tagFieldView
									.findViewById(R.id.tag_field_value);
							tagFieldValue.setText(tagFieldItem.value);
							e.printStackTrace();
						}

					} else {

						TextView tagFieldValue = (TextView) tagFieldView
								.findViewById(R.id.tag_field_value);
						tagFieldValue.setText(tagFieldItem.value);
					}
					
					tagFieldItems.addView(tagFieldView);
				}
			}
			
			// No child rows means the tag had no fields or every value was empty, so a single
			// placeholder row is shown instead.
			if (tagFieldItems.getChildCount() == 0) {
				
				View tagFieldView = inflater.inflate(
						R.layout.tag_field_detail, null);

				TextView tagFieldKey = (TextView) tagFieldView
						.findViewById(R.id.tag_field_key);
				tagFieldKey.setText("No fields set for this tag");
					
								
				TextView tagFieldValue = (TextView) tagFieldView
						.findViewById(R.id.tag_field_value);
				tagFieldValue.setText("");
				
				tagFieldItems.addView(tagFieldView);
			}
			
			tagListView.addView(tagItemView);
		}
	}

	/**
	 * Rebuilds the tag header in place after an edit by clearing the container and running
	 * processTagValues again over tagListAdapter's collection.
	 */
	private void updateTagList() {
		tagListAdapter.notifyDataSetChanged();
		LinearLayout tagListView = (LinearLayout) rootView
				.findViewById(R.id.tag_info_container);
		tagListView.removeAllViews();
		processTagValues(tagListView);
	}

	private void sendComment(String text, String imagePath) {

		// Only a comment with neither text nor attachment is dropped; an attachment alone is
		// enough to send.
		if (text.isEmpty() && (imagePath == null))
			return;

		Toast.makeText(getActivity(), "Comment will be uploaded",
				Toast.LENGTH_SHORT).show();
		ContentResolver cr = getActivity().getContentResolver();

		// The comment row is stored with both incident ids and the current local time in the same
		// pattern onCreateView parses; uploading is left to the sync started next.
		CommentData.insert(cr, text, mLocalId, mServerId, imagePath,
				new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()));
		mMediaPath = null;
		IncidentData.syncNow(getActivity());

		comment.setText("");
		imageSection.setVisibility(View.GONE);
		hideSoftKeyboard();

		showSpeakHideSend();
		// Restarting the loader makes the new comment appear in the list.
		getActivity().getSupportLoaderManager().restartLoader(
				mLocalId.intValue(), null, this);
	}

	/**
	 * Lets the user pick any app that accepts plain text to share it.
	 */
	private void sendAsText(String text) {
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT, text);
		sendIntent.setType("text/plain");
		startActivity(Intent.createChooser(sendIntent, getResources()
				.getText(R.string.send_to)));
	}

	private void showSendHideSpeak() {
		// Made fully transparent and visible before fading in, so it does not flash at full
		// opacity.
		mSend.setAlpha(0f);
		mSend.setVisibility(View.VISIBLE);

		// Clearing the listener matters because the view's animator keeps the last one set;
		// without this, a hide listener from showSpeakHideSend would set the button GONE at the
		// end of this fade-in.
		mSend.animate().alpha(1f).setDuration(mShortAnimationDuration)
				.setListener(null);

		// The voice button is set GONE only when its fade has finished, so it stays visible until
		// then.
		mVoiceCapture.animate().alpha(0f)
				.setDuration(mShortAnimationDuration)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						mVoiceCapture.setVisibility(View.GONE);
					}
				});
	}

	private void showSpeakHideSend() {
		// Mirror of showSendHideSpeak, with the same reason for clearing the listener.
		mVoiceCapture.setAlpha(0f);
		mVoiceCapture.setVisibility(View.VISIBLE);

		mVoiceCapture.animate().alpha(1f)
				.setDuration(mShortAnimationDuration).setListener(null);

		mSend.animate()
				.alpha(0f)
				.setDuration(mShortAnimationDuration)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						mSend.setVisibility(View.GONE);
					}
				});
	}

	/**
	 * The chosen image returns as a content URI under ATTACH_IMAGE_ACTIVITY_REQUEST_CODE and is
	 * turned into a file path in onActivityResult.
	 */
	private void callGallery() {
		Intent intent = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(intent, ATTACH_IMAGE_ACTIVITY_REQUEST_CODE);
	}

	private void callCamera() {
		Intent cameraIntent = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);

		File folder = new File(CmoreConstants.getMediaFolder(mContext));
		// mkdir creates only the last folder level, so the parent of the media folder must already
		// exist.
		if (!folder.exists())
			folder.mkdir();

		// Names the photo after the current time in milliseconds to keep each capture's file
		// distinct.
		String filePath = CmoreConstants.getMediaFolder(mContext)
				+ File.separator + System.currentTimeMillis() + ".jpg";
		File imageFile = new File(filePath);
		// Set before the camera starts because with EXTRA_OUTPUT the result brings no image data;
		// onActivityResult previews the file from this path.
		mMediaPath = "file://" + filePath;
		Uri cameraPicUri = Uri.fromFile(imageFile);

		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraPicUri);
		startActivityForResult(cameraIntent,
				CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
	}

	/**
	 * Loads the incident's comments oldest first, matched on rootId equal to the local id.
	 */
	private Cursor getCommentData() {
		String selection = "rootId = ?";
		String[] selectionArgs = new String[] { mLocalId.toString() };
		Cursor result = mResolver.query(COMMENT_CONTRACT.CONTENT_URI,
				COMMENT_CONTRACT.PROJECTION, selection, selectionArgs,
				"timestamp ASC");
		// A placeholder is used when the query gives no cursor, or when the incident has no server
		// id, no comments and a picture, so that the incident's own picture appears as a comment
		// row.
		if (result == null
				|| (mServerId.longValue() == 0 && result.getCount() == 0 && !TextUtils
						.isEmpty(mPicUriString))) {
			mUseLocalCursor = true;
			MatrixCursor matrixCursor = new MatrixCursor(
					COMMENT_CONTRACT.PROJECTION);
			// Ties the placeholder's lifetime to the host activity.
			getActivity().startManagingCursor(matrixCursor);
			// The row must have as many values as PROJECTION has columns, in that order, or addRow
			// throws; it carries the local id, the incident time and the picture URL.
			matrixCursor.addRow(new Object[] { 0, 0, "syncstatus", mLocalId, 0,
					"user", "comment", "",
					mTimestamp, mPicUriString, new JSONObject(), 0, "", 0, });
			result = matrixCursor;
		}
		return result;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// No loader is made while the placeholder is shown, so the loader does not replace it.
		if (mUseLocalCursor) {
			return null;
		}
		// Same query as getCommentData; the loader keeps the list up to date as comments change.
		String selection = "rootId = ?";
		String[] selectionArgs = new String[] { mLocalId.toString() };
		CursorLoader loader = new CursorLoader(getActivity(),
				COMMENT_CONTRACT.CONTENT_URI, COMMENT_CONTRACT.PROJECTION,
				selection, selectionArgs, "timestamp ASC");
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		mAdapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference before the loader closes its cursor.
		mAdapter.swapCursor(null);
	}

	public String getPicUri() {
		return mPicUriString;
	}

	/**
	 * Updates the field and also writes the new picUrl to the incident's stored row.
	 */
	public void setPicUri(String value) {
		mPicUriString = value;
		ContentValues values = new ContentValues();
		values.put("picUrl", value);
		ContentResolver cr = mContext.getContentResolver();
		IncidentData.update(cr, mLocalId, values);
	}

	public String getDescription() {
		return mDescription;
	}

	public void setDescriptionVisibility(int visibility) {
		mDescLabel.setVisibility(visibility);
	}

	public void hideSoftKeyboard() {
		// The window token comes from the focused view, so nothing is done when no view has focus.
		if (getActivity().getCurrentFocus() != null) {
			InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
					.getSystemService(Activity.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(getActivity()
					.getCurrentFocus().getWindowToken(), 0);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Discarding is only offered for local events without further comments
		inflater.inflate(R.menu.detail_fragment, menu);
		// getCount counts the rows of the adapter's cursor, so discard stays available with zero
		// comments or a single row such as the placeholder from getCommentData.
		if (!mIsLocal || mAdapter.getCount() > 1) {
			menu.findItem(R.id.action_detail_discard).setVisible(false);
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		String myLatitude = null;
		String myLongitude = null;
		// Coordinates are recovered from the label text: "Lat: 12.5" splits into "Lat:" and
		// "12.5", and the second token is taken. They stay null when either label has fewer than
		// two tokens, as after an edit that cleared the location.
		if (mLatLabel.getText().toString().split(" ").length > 1 && mLongLabel.getText().toString().split(" ").length > 1) {
			myLatitude = mLatLabel.getText().toString().split(" ")[1];
			myLongitude = mLongLabel.getText().toString().split(" ")[1];
		}
		switch (item.getItemId()) {
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(getActivity());
			return true;
		case R.id.action_edit_incident:
			// The tag editor returns the description and coordinates under
			// EDIT_INCIDENT_REQUEST_CODE.
			Intent ti = new Intent(getActivity(), TagListActivity.class);
			ti.putExtra(KEY_ROOT_ID, mLocalId);
			ti.putExtra(KEY_DESCRIPTION, mDescription);
			ti.putExtra(KEY_LATITUDE, myLatitude);
			ti.putExtra(KEY_LONGITUDE, myLongitude);
			startActivityForResult(ti,EDIT_INCIDENT_REQUEST_CODE);
			return true;
		case R.id.action_share:
			String text;

			// The shared text starts with the first tag's name and the server id (or "Event" with
			// the id) and the author, falls back to "Event" when the incident is not found
			// locally, then adds the description and, when coordinates are known, a maps web link.
			IncidentProcessor incidentProcessor = new IncidentProcessor(getContext());
			Incident incident = incidentProcessor.findById(mLocalId);

			if (incident != null) {
				Tag tag = incident.firstTag(getContext());
				String tagTitle = "";
				if (tag != null) {
					tagTitle = tag.getName() + " " + incident.getServerId();
				}
				else {
					tagTitle = "Event " + incident.getServerId();
				}
				text = tagTitle + " by " + incident.getDisplayname() + "\n";
			}
			else {
				text = "Event" + "\n";
			}

			text += getDescription();
			if (myLatitude != null && myLongitude != null) {
				// A failure while encoding, including a null description, is caught and only shows
				// a toast, and the text is shared without the link.
				try {
					text += "\n\nhttp://maps.google.com/maps?q=" + myLatitude
							+ "," + myLongitude + "("
							+ URLEncoder.encode(mDescription, "UTF-8")
							+ ")&iwloc=A&hl=es";
				} catch (Exception e) {
					Toast.makeText(mContext, "Cannot open Maps",
							Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			}
			sendAsText(text);
			return true;
		case R.id.action_detail_navigate:
			if (myLatitude == null || myLongitude == null) {
				Toast.makeText(mContext, "Location not set for this incident...",
						Toast.LENGTH_SHORT).show();
			} else {
				try {
					// Builds a geo URI with the description as its label; any failure to start a
					// handler is shown as a toast.
					String urlAddress = "geo:0,0?q=" + myLatitude + ","
							+ myLongitude + "(" + Uri.encode(mDescription) + ")";
					Intent maps = new Intent(android.content.Intent.ACTION_VIEW,
							Uri.parse(urlAddress));
					startActivity(maps);
				} catch (Exception e) {
					Toast.makeText(mContext, "Cannot open Maps",
							Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			}
			return true;
		case R.id.action_detail_discard:
			// The confirmation cannot be dismissed by tapping outside; Yes discards the incident
			// locally, starts a sync and closes the host activity.
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
							getActivity());
			alertDialogBuilder.setTitle("Discard Incident");
			alertDialogBuilder
				.setMessage("Are you sure you want to discard the Event?")
				.setCancelable(false)
				.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
							IncidentData.discard(mResolver, mLocalId);
							IncidentData.syncNow(getActivity());
							mAdapter.notifyDataSetChanged();
							getActivity().finish();
						}
					})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);

	    // Only an OK result is processed; a cancelled result clears any pending attachment,
	    // including a path set by callCamera.
	    if (resultCode == Activity.RESULT_OK) {
	    
		    // The previous path is kept so that an unreadable new pick can restore it below.
		    String temp = mMediaPath;
		    Bitmap b;
		    
		    switch (requestCode) {
		    case ADD_COMMENT_REQUEST_CODE:
		        mAdapter.notifyDataSetChanged();
		        break;
		    case ATTACH_IMAGE_ACTIVITY_REQUEST_CODE:
	
		    	// Resolves the picked content URI to a file path through the media DATA column;
		    	// the cursor is closed even if reading it fails.
		    	Uri selectedImage = data.getData();
	
				String[] filePathColumn = { MediaStore.Images.Media.DATA };
		
				Cursor cursor = null;
				try {
		
		            cursor = getActivity().getContentResolver().query(
		                    selectedImage, filePathColumn, null, null, null);
					cursor.moveToFirst();
		
					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					mMediaPath = "file://" + cursor.getString(columnIndex);
				} finally {
	
					if (cursor != null) {
						cursor.close();
					}
				}
		    	break;
		        
		    case ATTACH_FILE_ACTIVITY_REQUEST_CODE:

		    	mMediaPath = Uri.fromFile(Utils.getFileForUri(data.getData())).toString();

		    	File file =  new File(Uri.parse(mMediaPath).getPath());
	        	double bytes = file.length();
	        	// Size is shown in binary megabytes: 15,728,640 bytes gives 15,360 KB and 15.0 MB,
	        	// which is above 10 and triggers the warning.
	        	double kilobytes = (bytes / 1024);
	        	double megabytes = (kilobytes / 1024);


	        	if (megabytes > 10) {
	        		// The dialog is shown without waiting, so the preview code below runs first;
	        		// choosing the negative button later clears the path and hides the preview.
	        		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
	        		builder.setTitle("Warning")
	        				.setMessage("Attachment file size is " + megabytes + " MB large")

	        				.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
	        					public void onClick(DialogInterface dialog, int which){
	        						dialog.dismiss();
	        					}
	        				})
	        				.setNegativeButton("Cancle", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									mMediaPath = null;
									 imageSection.setVisibility(View.GONE);
								}
							});
	        		builder.create().show();
	        	}
	        	break;
	        
		    case CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE:

		    	// Nothing to read from the result, since callCamera already set mMediaPath to the
		    	// photo's file.
		    	break;
		    	
		    case LOCATION_REQUEST_CODE:

		    	// The location screen returns its result as a string, which is sent at once as a
		    	// text-only comment.
		    	sendComment(data.getStringExtra("location"), null);
		        break;
		    
		    case EDIT_INCIDENT_REQUEST_CODE:

		    	// Applies the edited description, tags and coordinates; the coordinate labels keep
		    	// their two-token form so onOptionsItemSelected can parse them.
		    	mDescription = data.getStringExtra("description");
				String latitude = data.getStringExtra("latitude");
				String longitude = data.getStringExtra("longitude");
				updateTagList();
		    	mDescLabel.setText(mDescription);
				if (latitude == null || longitude == null || latitude.isEmpty() || longitude.isEmpty()) {
					
					mLongLabel.setVisibility(View.GONE);
					mLatLabel.setVisibility(View.GONE);
					mLatLabel.setText("");
					mLongLabel.setText("");
				}
				else{
					mLatLabel.setText("Lat: " + latitude);
					mLongLabel.setText("Long: " + longitude);
					mLatLabel.setVisibility(View.VISIBLE);
					mLongLabel.setVisibility(View.VISIBLE);
				}
		    	
		    }
		    
		    // Runs after every OK result, so any pending attachment is previewed again. A bitmap
		    // scaled to the screen width is shown and the send button brought in; a picked file
		    // that is not an image gets a generic attachment icon; any other failure restores the
		    // previous path.
		    if (mMediaPath != null) {
	
		        b = BitmapHelper.readBitmap(Uri.parse(mMediaPath), BitmapHelper.getScreenWidth(mContext));
		        
		        if (b != null) {	        	
		    	
			        imageSection.setVisibility(View.VISIBLE);
			        display.bringToFront();
			        cancelImage.bringToFront();
			        display.setImageBitmap(b);
	
			        showSendHideSpeak();
		        }
		        else if (requestCode == ATTACH_FILE_ACTIVITY_REQUEST_CODE) {

		        	imageSection.setVisibility(View.VISIBLE);
			        display.bringToFront();
			        cancelImage.bringToFront();
			        display.setImageResource(R.drawable.ic_attach_file_black);
		        }
		        else {
			        Toast.makeText(getActivity(), "Image selection invalid",
			                Toast.LENGTH_SHORT).show();
			        mMediaPath = temp;
		        }
		    }
	    } else if (resultCode == Activity.RESULT_CANCELED) {
	        
	    	// User cancelled
	    	mMediaPath = null;
	    		    	
	    }
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		super.onListItemClick(l, v, position, id);
		// Position 0 is the tag header, so positions are shifted down by one and a header tap
		// becomes -1, which is ignored.
		position = position - 1;

		if (position != -1) {

			Cursor comment = (Cursor) mAdapter.getItem(position);
			String picUrl = comment.getString(CommentContract.NUM_PICURL);
			String mediaItem = comment.getString(CommentContract.NUM_MEDIAITEM);
			String mediaType;
			String mediaSubType;
			Long mediaItemId = null;
			
			// When a comment has an attachment, its mediaItem JSON decides how it is opened. A
			// missing key in that JSON raises JSONException, which is logged, and nothing is
			// opened.
			if (picUrl != null && !picUrl.isEmpty()) {
				try {
					mediaSubType = null;
					mediaType = null;
					String ext = null;
					Log.d(TAG, "On item clicked: "+position+" "+mediaItem);
					if (mediaItem != null) {
						JSONObject mItem = new JSONObject(mediaItem);
						String idString = mItem.getString("mediaItemId");
						String mType = mItem.getString("mediaType");
						String mSType = mItem.getString("mediaSubType");
						String filename = mItem.getString("filePath");
						if (!idString.isEmpty()) {
							mediaItemId = Long.parseLong(idString);
						}
						if (!mType.isEmpty()) {
							mediaType = mType;
						}
						if (!mSType.isEmpty()) {
							mediaSubType = mSType;
						}
						if (!filename.isEmpty()) {
							try {
								// The extension is whatever follows the last dot, so "report.pdf"
								// gives "pdf"; a name with no dot yields the whole name.
								ext = filename.substring(filename.lastIndexOf(".")+ 1);
							} catch (Exception e) {
							}
						}
					}
					if (mediaType != null) {
						if (mediaType.equals("Image")) {
							Intent intent = new Intent();
							intent.setAction(android.content.Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.parse(picUrl), "image/*");
							startActivity(intent);
						}
						else if (mediaType.equals("Video")) {
							Intent intent = new Intent();
							intent.setAction(android.content.Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.parse(picUrl), "video/*");
							startActivity(intent);
						}
						else {
							MimeTypeMap mime = MimeTypeMap.getSingleton();
							
							try {
								Intent intent = new Intent();
								intent.setAction(android.content.Intent.ACTION_VIEW);
								intent.setDataAndType(Uri.parse(picUrl), ext!=null?mime.getMimeTypeFromExtension(ext):"application/*");
								startActivity(intent);
							} catch (Exception e) {
								e.printStackTrace();
								Toast.makeText(getContext(), "No application found to open file", Toast.LENGTH_SHORT).show();
								Intent intent = new Intent();
								intent.setAction(android.content.Intent.ACTION_VIEW);
								intent.setDataAndType(Uri.parse(picUrl), "application/*");
								try {
									startActivity(intent);
								} catch (ActivityNotFoundException e1) {
									e1.printStackTrace();
								}
							}

							
						}
					}
					else {
						// With no media type, the same extension-based opening and fallback is
						// used.
						Log.d(TAG, "Trying to call for: " + mediaItem);
						MimeTypeMap mime = MimeTypeMap.getSingleton();
						
						try {
							Intent intent = new Intent();
							intent.setAction(android.content.Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.parse(picUrl), ext!=null?mime.getMimeTypeFromExtension(ext):"application/*");
							startActivity(intent);
						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(getContext(), "No application found to open file", Toast.LENGTH_SHORT).show();
							Intent intent = new Intent();
							intent.setAction(android.content.Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.parse(picUrl), "application/*");
							try {
								startActivity(intent);
							} catch (ActivityNotFoundException e1) {
								e1.printStackTrace();
							}
						}

						Log.d(TAG, "Couldn't open: " + " " + mediaType +"  "+mediaItem+ " " + mediaItemId);
					}
					

				} catch (JSONException e) {
					Log.e(TAG, e.toString());
				}

			}
			// A comment whose text starts with one of the three map link or geo prefixes is opened
			// in a viewer, whether or not it has an attachment.
			String description = comment.getString(CommentContract.NUM_DESCRIPTION);
			if (description != null && 
					(	description.startsWith("http://maps.google.com/maps?")
		    			|| description.startsWith("geo:<") 
		    			|| description.startsWith("http://maps.googleapis.com/maps/api/streetview?"))) {
				Intent maps = new Intent(android.content.Intent.ACTION_VIEW,
						Uri.parse(description));
				startActivity(maps);
			}
		}
	}

	/** The comment composer's attachment choices, over the page that opens them. */
	public static class AttachDialog extends DialogFragment {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Relies on being shown from the child fragment manager, so the parent is the
			// DetailFragment that started it.
			final DetailFragment detail = (DetailFragment) getParentFragment();
			AlertDialog.Builder builder = new AlertDialog.Builder(
					detail.mContext);
			builder.setTitle("Attach Item")
					.setItems(
							new String[] { "Take a Picture",
									"Pick From Gallery",
									"Share Location",
									"Attach File" },
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int which) {
									// Item indexes follow the label order: camera, gallery,
									// location, file.
									switch (which) {

									case 0:
										detail.callCamera();
										break;

									case 1:
										detail.callGallery();
										break;

									case 2:

										try {
											Intent location = new Intent(
													detail.mContext,
													LocationActivity.class);
											// Started through the parent so that its
											// onActivityResult receives the location under
											// LOCATION_REQUEST_CODE.
											detail.startActivityForResult(
													location,
													LOCATION_REQUEST_CODE);
										} catch (Exception e) {
											Toast.makeText(
													detail.mContext,
													"Cannot open Maps",
													Toast.LENGTH_SHORT)
													.show();
											e.printStackTrace();
										}
										break;
									case 3:
										detail.onAttachFile();
										break;
									}
								}
							});
			return builder.create();
		}
	}

}
