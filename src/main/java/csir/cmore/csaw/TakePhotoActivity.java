package csir.cmore.csaw;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import csir.cmore.lib.CmoreConstants;
import csir.cmore.lib.support.BitmapHelper;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TakePhotoActivity extends Activity {

	// Format used to store the intent start date in the bundle
	public static final String SIMPLE_DATE_FORMAT = "yyyyMMdd_HHmmss";

	// To handle our log entries:
	public static final String TAG = TakePhotoActivity.class.getName();

	// The Date when the camera intent started is essential
	private Date mDateIntentStarted = null;

	// The startCameraIntent may generate two results, so we will need a
	// variable to store the URI of the photo taken so far
	private Uri mCameraPicUri = null;

	private int mRotateXDegrees = 0;

	// Used to determine the requestCode submitted to the startActivityForResult
	// method, then handed back to the onActivityResult method once the camera
	// intent has finished.
	private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;

	// To store values in the bundle in the event of an orientation change
	private static final String DATE_CAMERA_INTENT_STARTED_STATE = "csir.cmore.mDateIntentStarted";

	// To store values in the bundle in the event of an orientation change
	private static final String CAMERA_PIC_URI_STATE = "csir.cmore.CAMERA_PIC_URI_STATE";

	// To store values in the bundle in the event of an orientation change
	private static final String ROTATE_X_DEGREES_STATE = "csir.cmore.ROTATE_X_DEGREES_STATE";

	// To pass the picture URI to whichever people want to know
	public static final String CAMERA_PIC_URI_FOR_UPLOAD = "csir.cmore.CAMERA_PIC_URI_FOR_UPLOAD";

	public static final String CAMERA_PIC_ORIENTATION_FOR_UPLOAD = "csir.cmore.CAMERA_PIC_ORIENTATION_FOR_UPLOAD";

	private boolean mFromWidget;
	/** Local to this Activity the new/selected Message */
	private Long mNewId = null;

	private Context mContext;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		/*
		 * If your activity is being restored from a previously saved state, the
		 * incoming bundle paramater will hold that state in key-value pairs.
		 */
		super.onCreate(savedInstanceState);

		// Get the launching Intent and extract the extra and flags
		// Check the bundle we were passed (check the IncidentId)
		Intent intent = getIntent();
		mContext = this;

		mNewId = intent.getLongExtra("IncidentId", 0);
		mFromWidget = intent.getBooleanExtra("Called from widget", false);

		/*
		 * savedInstanceState will equal null the first time you start the
		 * activity.
		 */
		if (savedInstanceState == null) {
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				startCameraIntent();
			} else {
				showWarningDialog(getString(R.string.error_sd_card_not_mounted));
			}
		}
	}

	// To start an intent, pass the intent to the Android system with a call to
	// the startActivityForResult() method of your activity
	private void startCameraIntent() {
		// Start the intent - we specify an action so that the user can choose
		// the appropriate camera app
		try {
			mDateIntentStarted = new Date();
			Intent intent = new Intent(
					android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

			String manufacturer = Build.MANUFACTURER.toLowerCase();
			String buildDisplay = Build.DISPLAY.toLowerCase();

			boolean isSamsung = false;

			if (buildDisplay.contains("aosp") || buildDisplay.contains("aokp")
					|| buildDisplay.contains("asylum")
					|| buildDisplay.contains("rootbox")
					|| buildDisplay.contains("cyanogen")
					|| buildDisplay.contains("cm_")
					|| buildDisplay.contains("slim_")) {
				isSamsung = false;
			} else if (manufacturer.contains("samsung")
					|| manufacturer.contains("sony")
					|| manufacturer.contains("lge")) {
				isSamsung = true;
			}

			if (!isSamsung) {
				File folder = new File(CmoreConstants.getMediaFolder(this));
				if (!folder.exists()) {
					folder.mkdir();
				}
				File imageFile = new File(CmoreConstants.getMediaFolder(this)
						+ File.separator + System.currentTimeMillis() + ".jpg");
				mCameraPicUri = Uri.fromFile(imageFile);
				Log.d(TAG, "Adding extra to intent: "
						+ mCameraPicUri.toString());
				intent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraPicUri);
			}
			startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
		} catch (ActivityNotFoundException anf) {
			showWarningDialog(getString(R.string.error_could_not_take_photo));
		}
	}

	// The onSaveInstanceState method will help store some values in the event
	// that the device configuration changes.
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can save the view hierarchy state
		super.onSaveInstanceState(savedInstanceState);

		// Save the date we started the intent - if we have it
		if (mDateIntentStarted != null) {
			savedInstanceState
					.putString(
							DATE_CAMERA_INTENT_STARTED_STATE,
							new SimpleDateFormat(SIMPLE_DATE_FORMAT)
									.format(mDateIntentStarted));
		}

		// Save the imageUri - if we have it
		if (mCameraPicUri != null) {
			savedInstanceState.putString(CAMERA_PIC_URI_STATE,
					mCameraPicUri.toString());
		}

		// Save the rotate degrees
		savedInstanceState.putInt(ROTATE_X_DEGREES_STATE, mRotateXDegrees);

		savedInstanceState.putLong("IncidentId", mNewId);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);

		if (savedInstanceState.containsKey(DATE_CAMERA_INTENT_STARTED_STATE)) {
			// Get the saved date string and convert to a date
			try {
				mDateIntentStarted = new SimpleDateFormat(SIMPLE_DATE_FORMAT)
						.parse(savedInstanceState
								.getString(DATE_CAMERA_INTENT_STARTED_STATE));
			} catch (ParseException pe) {
				Log.e(TAG, pe.getMessage());
				// TODO: Work out how to handle this error appropriately
			}
		}

		if (savedInstanceState.containsKey(CAMERA_PIC_URI_STATE)) {
			mCameraPicUri = Uri.parse(savedInstanceState
					.getString(CAMERA_PIC_URI_STATE));
		}

		mRotateXDegrees = savedInstanceState.getInt(ROTATE_X_DEGREES_STATE);

		mNewId = savedInstanceState.getLong("IncidentId");
	}

	// The onActivityResult method will be called once the camera intent (or
	// other photo app) has completed.
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		switch (requestCode) {
		case CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE:
			onTakePhotoActivityResult(requestCode, resultCode, intent);
		}
	}

	private void onTakePhotoActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// Check for an OK result
		if (resultCode == Activity.RESULT_OK) {
			Cursor cursor = null;
			try {
				String[] projection = { MediaStore.Images.ImageColumns._ID,
						MediaStore.Images.ImageColumns.DATA,
						MediaStore.Images.ImageColumns.ORIENTATION,
						MediaStore.Images.ImageColumns.DATE_TAKEN };
				String sort = MediaStore.Images.ImageColumns._ID + " DESC";
				cursor = this.getContentResolver().query(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						projection, null, null, sort);
				cursor.moveToFirst();
				String path = cursor.getString(cursor
						.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA));
				Uri tempImageUri = Uri.fromFile(new File(path));

				if (tempImageUri != null) {
					Date dateOfPicture = new Date(
							cursor.getLong(cursor
									.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_TAKEN)));
					if (dateOfPicture != null
							&& dateOfPicture.after(mDateIntentStarted)) {
						if (mCameraPicUri == null) {
							mCameraPicUri = tempImageUri;
							mRotateXDegrees = cursor
									.getInt(cursor
											.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.ORIENTATION));
						} else {
							mRotateXDegrees = BitmapHelper
									.degreesToRotate(mCameraPicUri);
						}
					}
				}
			} catch (Exception e) {
				Log.e(TAG,
						"Exception - obtaining the picture's uri failed: "
								+ e.toString());
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}

			if (mCameraPicUri == null) {
				try {
					mCameraPicUri = intent.getData();
				} catch (Exception e) {
					showWarningDialog(getString(R.string.error_could_not_take_photo));
				}
			}

			if (mCameraPicUri != null) {
				Intent myIntent;
				if (mFromWidget)
					myIntent = new Intent(this, CustomActivity.class);
				else
					myIntent = new Intent(this, CreateActivity.class);

				myIntent.putExtra(CAMERA_PIC_URI_FOR_UPLOAD,
						mCameraPicUri.toString());
				myIntent.putExtra(CAMERA_PIC_ORIENTATION_FOR_UPLOAD,
						mRotateXDegrees);
				myIntent.putExtra("IncidentId", mNewId);
				startActivity(myIntent);
				finish();
			} else {
				showWarningDialog(getString(R.string.error_could_not_take_photo));
			}
		} else if (resultCode == Activity.RESULT_CANCELED) {
			cancelActivity();
		} else {
			cancelActivity();
		}
	}

	private void showWarningDialog(String message) {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		// set title
		alertDialogBuilder.setTitle(getResources().getString(
				R.string.warning_dialog_heading));
		// set dialog message
		alertDialogBuilder
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// If this button is clicked, close
								dialog.cancel();
								cancelActivity();
							}
						});

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();
		// show it
		alertDialog.show();
	}

	// If we need to cancel the activity
	private void cancelActivity() {
		Intent myIntent;
		if (mFromWidget)
			myIntent = new Intent(this, CustomActivity.class);
		else
			myIntent = new Intent(this, CreateActivity.class);
		myIntent.putExtra("IncidentId", mNewId);
		startActivity(myIntent);
		finish();
	}
}
