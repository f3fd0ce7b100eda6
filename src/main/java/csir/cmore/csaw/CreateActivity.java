/*
 * Collects a new incident's description, coordinates and photo or file attachment, then writes
 * them into the local record whose id came in the launching intent, and triggers a sync.
 * Coordinates come from GPS tags in a supplied camera photo when present. Otherwise they come from
 * the best last-known location across enabled providers, refined by GPS updates that run between
 * onResume and onPause. Whenever coordinates are set while the description is empty, a background
 * region lookup pre-fills the description. Cancelling with an empty description deletes the local
 * record, and saveOnly stores placeholder text when none was typed.
 */
package csir.cmore.csaw;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NavUtils;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nononsenseapps.filepicker.FilePickerActivity;
import com.nononsenseapps.filepicker.Utils;

import csir.cmore.csaw.wizard.WizardActivity;
import csir.cmore.lib.AccountHelper;
import csir.cmore.lib.models.Incident;
import csir.cmore.lib.models.Tag;
import csir.cmore.lib.network.IncidentActions;
import csir.cmore.lib.process.IncidentProcessor;
import csir.cmore.lib.support.BitmapHelper;
import csir.cmore.lib.support.LocationHelper;
import csir.cmore.lib.support.VoiceListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Screen for filling in a new incident: description, location, photo or file
 * attachment, before saving and syncing it.
 */
public class CreateActivity extends FragmentActivity implements LocationListener {

    private static final String TAG = "CreateActivity";
    /**
     * Request codes that let onActivityResult tell a gallery pick (1) from a file-picker result
     * (2).
     */
    private static final int ATTACH_IMAGE_ACTIVITY_REQUEST_CODE = 1;
    private static final int ATTACH_FILE_ACTIVITY_REQUEST_CODE = 2;
    /**
     * Bundle keys used by onSaveInstanceState and read back in onRestoreInstanceState.
     */
    private static final String PHOTO_URI_STATE = "CreateActivity.photoUri";
    private static final String ROTATE_X_DEGREES_STATE = "CreateActivity.rotateXDegrees";
    private static final String NEW_ID_STATE = "CreateActivity.newId";
    /**
     * Label text shown when coordinates came from the photo's EXIF data; onResume compares
     * mLocView's text with it to decide whether GPS listening may restart, so the label also acts
     * as a state flag.
     */
    private static final String LOCATION_SET = "Location set by GPS";

    // Context.
    private Context mContext;

    /**
     * Used for IncidentData.update and deleteLocal on the record identified by mNewId.
     */
    private ContentResolver mResolver;

    // Bitmap shown in the image view.
    private Bitmap photo = null;

    // URI of the attached photo or file.
    private Uri photoUri = null;
    /**
     * Orientation passed along with a camera photo; it is kept across instance-state save and
     * restore.
     */
    private int rotateXDegrees = 0;

    // This will hold the ID of the new record we are creating.
    private Long mNewId = null;
    /**
     * Cached best fix: getLocation fills it once from last-known locations, onLocationChanged
     * replaces it with better fixes, and saveOnly reads accuracy and altitude from it.
     */
    private Location mLocation = null;
    /**
     * Assigned only in startLocListen; stopLocListen checks it for null, so pausing before
     * listening ever started does nothing.
     */
    private LocationManager mLocationManager = null;

    // Desired pixel width for the displayed bitmap.
    private int mPicWidth = 440;

    /**
     * Written only by setLatLong; saveOnly treats a value of exactly 0 in either coordinate as "no
     * location" and stores no position.
     */
    private float mLatitude = 0f;
    private float mLongitude = 0f;
    /**
     * Shows either LOCATION_SET or the accuracy text from onLocationChanged.
     */
    private TextView mLocView = null;
    EditText incidentDescription = null;
    /**
     * Last non-empty region name returned by getRegionUserAsync; being static, it is shared by
     * every instance of this screen.
     */
    static private String region;

    /**
     * The recognizer reports to mVoiceListener, which writes into the description field and tracks
     * whether listening is active.
     */
    private SpeechRecognizer mRecognizer;
    private VoiceListener mVoiceListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_create);

        mContext = this;
        mResolver = getContentResolver();

        // The "IncidentId" extra defaults to 0 when absent; that id is used for every later save,
        // delete and wizard launch.
        Intent intent = getIntent();

        // Was an id passed to this intent? (Means an entry record already
        // exists.)
        mNewId = intent.getLongExtra("IncidentId", 0);

        // Bitmaps are decoded to the screen width less 44 pixels; for example, a 1080-pixel-wide
        // screen gives 1036, replacing the 440 default.
        mPicWidth = BitmapHelper.getScreenWidth(mContext) - 44;

        // Capture location.
        mLocView = (TextView) findViewById(R.id.iLocationSet);

        // Must be assigned before any setLatLong call below, because setLatLong reads this field
        // to decide whether to start the region lookup.
        incidentDescription = (EditText)findViewById(R.id.incidentDescription);

        // Any exception from decoding the photo or reading its EXIF lands in the catch, which
        // still sets a last-known location. It does not start listening there; onResume does that,
        // because the label was never set to LOCATION_SET.
        try {
            // Present only when this screen is opened with a camera photo to upload.
            String picUriForUpload = intent.getStringExtra(TakePhotoActivity.CAMERA_PIC_URI_FOR_UPLOAD);
            if (picUriForUpload != null) {
                photoUri = Uri.parse(picUriForUpload);
                rotateXDegrees = intent.getIntExtra(TakePhotoActivity.CAMERA_PIC_ORIENTATION_FOR_UPLOAD, 0);
                // A null bitmap means decoding failed; photoUri is still kept, so the URI is saved
                // even though no preview is shown.
                photo = BitmapHelper.readBitmap(photoUri, mPicWidth);
                if (photo != null) {
                    ImageView image = (ImageView) findViewById(R.id.imageView);
                    image.setImageBitmap(photo);
                    image.setVisibility(View.VISIBLE);
                    
                    TextView tapToCapture = (TextView) findViewById(R.id.iTapImageText);
                    tapToCapture.setVisibility(View.GONE);
                    
                } else
                    Toast.makeText(mContext, getResources().getString(R.string.error_could_not_take_photo), Toast.LENGTH_SHORT).show();

                // Check for GPS saved to JPEG.
                ExifInterface exif = new ExifInterface(photoUri.getPath());
                // Filled by getLatLong as latitude then longitude.
                float[] latLong =  new float[2];

                // getLatLong returns true only when the JPEG carries GPS tags.
                if(exif.getLatLong(latLong)){
                    // Photo has embedded GPS coordinates.
                    setLatLong(latLong);
                    // Setting this label keeps onResume from starting GPS updates, so the photo's
                    // own coordinates are not replaced.
                    mLocView.setText(LOCATION_SET);
                } else
                {
                    // Use the device's GPS to set location.
                    setLocation();
                    // setLocation gives an immediate last-known fix, and the listener then refines
                    // it as GPS reports arrive.
                    startLocListen();
                }

            } else {
                // Use the device's GPS to set location.
                setLocation();
                startLocListen();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(mContext, getResources().getString(R.string.error_could_not_take_photo), Toast.LENGTH_SHORT).show();

            // Use the device's GPS to set location.
            setLocation();
        }

        // Set date info.
        TextView info = (TextView) findViewById(R.id.iInfo);
        // Day, full month name and four-digit year, in the default locale.
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM yyyy");
        info.setText(sdf.format(new Date()));

        addDescriptionListener();
        ImageButton iButton = (ImageButton) findViewById(R.id.incidentSpeak);
        // The recognizer is created once per activity and released in onDestroy; onSpeak starts
        // and stops it.
        mRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
        mVoiceListener = new VoiceListener(incidentDescription, iButton);
        mRecognizer.setRecognitionListener(mVoiceListener);

        // With "StartWizard" set, the tag wizard opens at once for this same incident, on top of
        // this screen.
        boolean showWizard = intent.getBooleanExtra("StartWizard", false);
        if (showWizard) {
            onTagButton(null);
        }

        // check if GPS is enabled
        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked; network-based location being on does not suppress the
        // prompt.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            showGPSPrompt();
        }

        // Show an existing, non-default description.
        Incident event = IncidentData.getIncident(this, mNewId);
        // "Event" is the placeholder that saveOnly writes, and "New incident" is excluded as well,
        // so reopening a record shows only text the user actually typed.
        if (event != null && !TextUtils.isEmpty(event.getDescription()) &&
                !event.getDescription().equals("New incident") &&
                !event.getDescription().equals("Event") ) {
            incidentDescription.setText(event.getDescription());
        }

        // Show the active share group.
        AccountHelper ah = new AccountHelper(mContext);
        TextView sgText = (TextView) findViewById(R.id.iShareGroupText);
        sgText.setText(ah.getActiveShareGroupName());
    }

    /**
     * Offers the system location settings. The settings screen is started with request code 0, for
     * which onActivityResult has no case; on return, onResume restarts listening instead.
     */
    private void showGPSPrompt() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);

        builder.setMessage("CSaw needs GPS to set your Lat Lng coordinates.");
        builder.setPositiveButton("Enable GPS", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                CreateActivity.this.startActivityForResult(new Intent(
                        Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
            }
        });
        builder.setNegativeButton("No Thanks", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        android.app.AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * Registers this activity for GPS updates at most every 2000 ms and only after 5 m of
     * movement, as the requestLocationUpdates arguments specify. Called from onCreate and
     * onResume.
     */
    private void startLocListen() {
        mLocationManager =
                (LocationManager)
                        mContext.getSystemService(Context.LOCATION_SERVICE);

        // Use GPS to get location update.
        mLocationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                2000L, 5.0f,
                this);
    }

    private void stopLocListen() {
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(this);
        }
    }

    /**
     * The URI is saved only when set; the record id is always saved, so it survives recreation
     * along with the rotation value.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (photoUri != null) {
            savedInstanceState.putString(PHOTO_URI_STATE, photoUri.toString());
        }

        savedInstanceState.putInt(ROTATE_X_DEGREES_STATE, rotateXDegrees);

        savedInstanceState.putLong(NEW_ID_STATE, mNewId);
    }

    /**
     * This runs after onCreate, so the restored values override those onCreate read from the
     * intent.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState.containsKey(PHOTO_URI_STATE)) {
            photoUri = Uri.parse(savedInstanceState.getString(PHOTO_URI_STATE));
        }

        rotateXDegrees = savedInstanceState.getInt(ROTATE_X_DEGREES_STATE);

        mNewId = savedInstanceState.getLong(NEW_ID_STATE);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.create, menu);
        return true;
    }

    /**
     * The action-bar Up button goes through the same discard logic as Cancel and Back, so an empty
     * entry is deleted and a filled one asks first.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rtn = true;

        switch (item.getItemId()) {
            case R.id.action_create_save: {
                saveAndSend();
                break;
            }
            case android.R.id.home:
                onCancelButton(null);
                break;

            default:
                rtn = super.onOptionsItemSelected(item);
        }

        return rtn;
    }


    /**
     * The Done key hides the soft keyboard and consumes the action; any other editor action
     * returns false and keeps its default handling.
     */
    public void addDescriptionListener() {
        EditText editText = (EditText) findViewById(R.id.incidentDescription);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    handled = true;
                }
                return handled;
            }
        });
    }

    /**
     * Set location values to controls and variables.
     *
     * @param latLong
     */
    private void setLatLong(float[] latLong) {
        ((TextView) findViewById(R.id.latLabelId)).setText("Lat: ");
        ((TextView) findViewById(R.id.longLabelId)).setText("Long: ");

        ((TextView) findViewById(R.id.latId)).setText(Float
                .toString(latLong[0]));
        ((TextView) findViewById(R.id.longId)).setText(Float
                .toString(latLong[1]));

        // saveOnly reads these fields, not the text views, when writing coordinates.
        mLatitude = latLong[0];
        mLongitude = latLong[1];

        // The lookup starts only while the description is empty, so each coordinate update that
        // arrives before the user types triggers a new lookup. The callback checks again before
        // writing.
        if (incidentDescription.getText().toString().isEmpty()) {
            getRegionUserAsync(latLong[0], latLong[1]);
        }
    }

    /**
     * @return the location
     */
    private Location getLocation() {
        // Computed only while nothing is cached. If no provider has a last-known fix, mLocation
        // stays null and the next call searches again.
        if (mLocation == null) {
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            List<String> providers = lm.getProviders(true);

            /* Loop over the providers backwards, keeping the best last known location. */
            Location l = null;

            // Walks the enabled providers from last to first, keeping whichever last-known fix
            // LocationHelper ranks better than the current best.
            for (int i = providers.size() - 1; i >= 0; i--) {
                if (LocationHelper.isBetterLocation(lm.getLastKnownLocation(providers.get(i)), l)) {
                    l = lm.getLastKnownLocation(providers.get(i));
                }
            }
            mLocation = l;
        }
        return mLocation;
    }

    /**
     * Get the location, and set the UI and stored variables.
     */
    public void setLocation() {
        // Get location.
        float gps[] = new float[2];

        // When no location is available, nothing changes and mLatitude/mLongitude keep their
        // previous values, 0 at first.
        Location l = getLocation();

        if (l != null) {
            gps[0] = (float) l.getLatitude();
            gps[1] = (float) l.getLongitude();
            setLatLong(gps);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored, and the current attachment stays as it was.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case (ATTACH_IMAGE_ACTIVITY_REQUEST_CODE):
                    // This reuses the cached fix from getLocation; it re-reads providers only if
                    // no fix has been cached yet.
                    setLocation();

                    // Obtain the image data.
                    Uri selectedImage = data.getData();
                    // The DATA column holds the file-system path of the chosen image.
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};

                    Cursor cursor = getContentResolver().query(selectedImage,
                            filePathColumn, null, null, null);
                    try {
                        cursor.moveToFirst();

                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        // Some gallery apps return URIs with no file path in this column, which
                        // leads to the "different Gallery" message.
                        if (cursor.getString(columnIndex) != null) {
                            String mediaPath = "file://" + cursor.getString(columnIndex);

                            ImageView image = (ImageView) findViewById(R.id.imageView);
                            image.setVisibility(View.VISIBLE);

                            // Read in image, keeping the previous URI if it fails.
                            Uri temp = photoUri;
                            photoUri = Uri.parse(mediaPath);
                            photo = BitmapHelper.readBitmap(photoUri, mPicWidth);

                            if (photo != null) {
                                image.setImageBitmap(photo);
                                
                                TextView tapToCapture = (TextView) findViewById(R.id.iTapImageText);
                                tapToCapture.setVisibility(View.GONE);
                            } else {
                                Toast.makeText(this, "Invalid image selection", Toast.LENGTH_SHORT).show();
                                photoUri = temp;
                            }
                        } else {
                            Toast.makeText(this, "Please use different Gallery", Toast.LENGTH_SHORT).show();
                        }
                    } finally {
                        // The finally block closes the cursor on every path, including when
                        // reading the path column throws.
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                    break;
                
                case (ATTACH_FILE_ACTIVITY_REQUEST_CODE):
                    // In multiple-selection mode each picked item overwrites photoUri in turn, so
                    // only the last one is kept as the attachment.
                    if (data.getBooleanExtra(FilePickerActivity.EXTRA_ALLOW_MULTIPLE, false)) {
                        // For JellyBean and above
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            ClipData clip = data.getClipData();

                            if (clip != null) {
                                for (int i = 0; i < clip.getItemCount(); i++) {
                                    Uri uri = clip.getItemAt(i).getUri();
                                    photoUri = uri;
                                }
                            }
                            // For older versions
                        } else {
                            ArrayList<String> paths = data.getStringArrayListExtra(FilePickerActivity.EXTRA_PATHS);

                            if (paths != null) {
                                for (String path: paths) {
                                    Uri uri = Uri.parse(path);
                                    photoUri = uri;
                                }
                            }
                        }

                    } else {
                        // In single-file mode, the picker URI is converted to a File and then to a
                        // file URI so that getPath below gives a real path.
                        photoUri = Uri.fromFile(Utils.getFileForUri(data.getData()));
                    }

                    final ImageView image = (ImageView) findViewById(R.id.imageView);
                    image.setVisibility(View.VISIBLE);

                    // Files that are not images decode to null and are shown with a generic
                    // attachment icon instead.
                    photo = BitmapHelper.readBitmap(photoUri, mPicWidth);
                    if (photo != null) {
                        image.setImageBitmap(photo);
                    } else {
                        image.setImageResource(R.drawable.ic_attach_file_black);
                    }

                    final TextView tapToCapture = (TextView) findViewById(R.id.iTapImageText);
                    tapToCapture.setVisibility(View.GONE);

                    // check file size
                    File file = new File(photoUri.getPath());
                    // Converts bytes to megabytes; for example, 15728640 bytes gives 15.0 MB,
                    // which is above the 10 MB threshold and shows the warning.
                    double fileSizeInMB = (file.length() / 1024.0) / 1024.0;

                    if (fileSizeInMB > 10) {
                        android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(mContext);
                        alertDialogBuilder.setTitle("Warning").setMessage("Attachment file size is " + fileSizeInMB + " MB large")
                                .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .setNegativeButton("Cancle", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();

                                        // Choosing the negative button drops the attachment and
                                        // restores the "tap to capture" placeholder.
                                        photoUri = null;
                                        image.setVisibility(View.GONE);
                                        tapToCapture.setVisibility(View.VISIBLE);
                                    }
                                });

                        android.app.AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                    }

                    break;

            }

        }

    }

    /**
     * Back goes through the same discard check as Cancel rather than simply closing the screen.
     */
    @Override
    public void onBackPressed() {
        onCancelButton(null);
    }

    /**
     * Saves first so the record, including any placeholder description, persists, then hands the
     * id to the photo screen and closes this one.
     */
    public void onCameraButton(View v) {
        saveOnly();

        Intent tpa = new Intent(this, TakePhotoActivity.class);
        tpa.putExtra("IncidentId", mNewId);
        startActivity(tpa);

        finish();
    }

    public void onAttachButton(View v) {
        Intent galleryIntent = new Intent(Intent.ACTION_PICK,
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // The picked image comes back in onActivityResult under request code 1.
        startActivityForResult(galleryIntent, ATTACH_IMAGE_ACTIVITY_REQUEST_CODE);
    }

    /**
     * Only the description text decides the outcome: an attached photo or a location alone still
     * counts as "no values" and is deleted without asking.
     */
    public void onCancelButton(View view) {
        String desc = incidentDescription.getText().toString();
        if (TextUtils.isEmpty(desc)) {
            // No values entered. Delete.
            IncidentData.deleteLocal(mResolver, mNewId);
            // Navigates to the parent screen, then shows a toast telling the user the entry was
            // discarded.
            NavUtils.navigateUpFromSameTask(this);
            Toast.makeText(mContext, "Event discarded", Toast.LENGTH_SHORT).show();
        } else {
            // Values entered. Confirm deletion.
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

            // set title
            alertDialogBuilder.setTitle("Delete Event");

            // set dialog message
            alertDialogBuilder
                    .setMessage("Do you want to discard the Event?")
                    .setCancelable(false)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        // Deletes the unsent local record and leaves; choosing "No" keeps the user
                        // on this screen with everything intact.
                        public void onClick(DialogInterface dialog, int id) {
                            // Remove unsent data record
                            IncidentData.deleteLocal(mResolver, mNewId);

                            NavUtils.navigateUpFromSameTask(CreateActivity.this);
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Noop.
                        }
                    });

            // create alert dialog
            AlertDialog alertDialog = alertDialogBuilder.create();

            // show it
            alertDialog.show();
        }
    }

    /**
     * Opens the tag wizard for this record, passing the id under the key "incidentId".
     */
    public void onTagButton(View view) {
        Intent ti = new Intent(mContext, WizardActivity.class);
        ti.putExtra("incidentId", mNewId);
        startActivity(ti);
    }

    /**
     * Opens the file picker for a single existing file, with no folder creation, starting at
     * external storage; the result arrives under request code 2.
     */
    public void onAttachFileButton(View view) {
        Intent i = new Intent(this, FilePickerActivity.class);

        i.putExtra(FilePickerActivity.EXTRA_ALLOW_MULTIPLE, false);
        i.putExtra(FilePickerActivity.EXTRA_ALLOW_CREATE_DIR, false);
        i.putExtra(FilePickerActivity.EXTRA_MODE, FilePickerActivity.MODE_FILE);

        // Start in the external storage directory.
        i.putExtra(FilePickerActivity.EXTRA_START_PATH, Environment.getExternalStorageDirectory().getPath());

        startActivityForResult(i, ATTACH_FILE_ACTIVITY_REQUEST_CODE);
    }

    public void onSaveButton(View view) {
        saveAndSend();
    }

    /**
     * Builds the column values and updates the record with mNewId, returning how many rows
     * changed. Callers treat 1 as success.
     */
    public int saveOnly() {
        AccountHelper ah = new AccountHelper(this);
        ContentValues values = new ContentValues();
        EditText editText;

        editText = (EditText) findViewById(R.id.incidentDescription);

        // Check if description is empty; fall back to the first tag name.
        if (editText.getText().toString().isEmpty()) {
            IncidentProcessor ip = new IncidentProcessor(this);
            Incident event = ip.findById(mNewId);
            String description;

            if (event != null) {
                Tag firstTag = event.firstTag(this);
                if (firstTag != null) {
                    description = firstTag.getName();
                } else {
                    description = "Event";
                }
            } else {
                description = "Event";
            }

            editText.setText(description);
        }

        // Save the values.
        values.put("description", editText.getText().toString());
        // A null photoUri is stored as null, which clears any earlier picture reference on the
        // record.
        values.put("picUrl", photoUri != null ? photoUri.toString() : null);

        values.put("ownerGroupId", ah.getActiveShareGroupId());

        // Both coordinates must be non-zero; otherwise no position, accuracy or altitude columns
        // are written at all.
        if (mLatitude != 0 && mLongitude != 0) {
            // Only store location when coordinates are known.
            Float accF = 0f;
            Long altL = 0L;
            Location loc = getLocation();
            if (loc != null) {
                accF = loc.getAccuracy();
                // Altitude is rounded to a whole number; for example, 1352.6 becomes 1353.
                altL = Math.round(loc.getAltitude());
            }
            values.put("latitude", Float.toString(mLatitude));
            values.put("longitude", Float.toString(mLongitude));

            values.put("accuracy", accF.toString());
            values.put("altitude", altL.toString());
        }
        
        // Local time with no zone offset, in the form year-month-dayTHH:mm:ss.
        values.put("timestamp", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()));
        // The "upload" status marks the record for the sync started by saveAndSend.
        values.put("syncStatus", "upload");

        int count = IncidentData.update(mResolver, mNewId, values);

        return count;
    }

    public void saveAndSend() {
        // The confirmation toast appears only when exactly one row was updated, but syncing and
        // closing happen either way.
        int count = saveOnly();
        if (count == 1) {
            Toast.makeText(mContext,
                    "Event saved and will be loaded to Cmore", Toast.LENGTH_LONG).show();
        }

        IncidentData.syncNow(mContext);

        finish();
    }

    @Override
    public void onPause() {
        // Stops GPS updates while the screen is not visible.
        stopLocListen();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Keep the coordinates embedded in the photo.
        if (!LOCATION_SET.contentEquals(mLocView.getText())) {
            startLocListen();
        }
    }

    @Override
    public void onDestroy() {
        // Location updates are removed first; recognizer shutdown errors are only logged so that
        // super.onDestroy always runs.
        stopLocListen();

        if (mRecognizer != null) {
            try {
                mRecognizer.destroy();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        super.onDestroy();
    }

    public void onSpeak(View view) {
        // Acts as a toggle: the listener's flag says whether a session is running, and pressing
        // again stops it.
        if (mVoiceListener.isIsListening()) {
            mRecognizer.stopListening();
        } else {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            // Set key / values of the intent
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-GB");
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, "en-GB");
            
            // Partial results let VoiceListener update the field while the user speaks; at most
            // two alternatives are requested.
            intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 2);
            intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getClass().getPackage().getName());

            // startListening can throw when no recognition service is available; the user then
            // gets a toast instead of a crash.
            try {
                mRecognizer.startListening(intent);
            } catch (Exception e) {
                Toast.makeText(this, "Error initializing speech to text engine.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Set the location, if better than an existing value.
     */
    @Override
    public void onLocationChanged(Location location) {
        // Only fixes that LocationHelper ranks better than the cached one update the fields, the
        // label and mLocation.
        if (location != null) {
            if (LocationHelper.isBetterLocation(location, mLocation)) {
                mLocation = location;

                // Set the UI values.
                float[] gps = new float[]{
                        (float) location.getLatitude(),
                        (float) location.getLongitude()
                };
                setLatLong(gps);
                
                // The accuracy is rounded to whole metres for the label; for example, 12.6 shows
                // as 13.
                mLocView.setText(
                    String.format(
                        getResources().getString(R.string.accuracy),
                        Math.round(location.getAccuracy())
                    )
                );
            }
        }
    }

    /**
     * The LocationListener interface requires these methods; provider and status changes need no
     * handling here.
     */
    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    /**
     * Looks up a region name for the coordinates off the main thread and pre-fills the description
     * with it.
     */
    public void getRegionUserAsync(final float latitude, final float longitude) {
        AsyncTask<Object, Void, String> runner = new AsyncTask<Object, Void, String>() {
            @Override
            protected String doInBackground(Object... params) {
                IncidentActions incidentActions = new IncidentActions(getApplicationContext());
                // The float arguments were boxed as Float by execute's varargs, so they are cast
                // back here.
                return incidentActions.getRegion((Float)params[0], (Float)params[1]);
            }

            @Override
            protected void onPostExecute(String value) {
                // Null or empty answers are ignored, and the last stored region is left unchanged.
                if (value != null && (!value.isEmpty())) {
                    region = value;

                    // onPostExecute already runs on the main thread, so runOnUiThread runs the
                    // block immediately.
                    CreateActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // set value in description only if the description is empty
                            if (incidentDescription.getText().toString().isEmpty()) {
                                // Adds a trailing comma and space; for example, a region "Region"
                                // gives "Region, ", ready for the user to continue.
                                incidentDescription.setText(
                                        region + ", "
                                );
                                incidentDescription.requestFocus();
                                // Puts the cursor after the inserted text so typing continues from
                                // the end.
                                incidentDescription.setSelection(incidentDescription.getText().length());
                            }
                        }
                    });
                }
            }
        };

        runner.execute(latitude, longitude);
    }

}
