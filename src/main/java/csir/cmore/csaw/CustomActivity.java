/*
 * Creates or edits one locally stored incident and attaches a parent tag plus optional child tags
 * to it, each with field values from a form. onCreate resolves the tags from intent extras and
 * either inserts a new incident row or reuses a passed id. It then shows the form fragment and
 * starts location tracking. Location fixes fill the coordinate labels and, while the description
 * is empty, trigger a background region lookup that prefills it. Saving goes through saveAndSend:
 * saveOnly updates the incident row, then onUpload writes message-tag and tag-value rows and the
 * incident is synced. Cancelling deletes the row. Several fields are static and so are shared
 * across instances.
 */
package csir.cmore.csaw;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NavUtils;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import csir.cmore.csaw.wizard.fragment.WidgetFormFragment;
import csir.cmore.lib.AccountHelper;
import csir.cmore.lib.CmoreConstants;
import csir.cmore.lib.models.Incident;
import csir.cmore.lib.models.Tag;
import csir.cmore.lib.models.TagFieldLookup;
import csir.cmore.lib.models.TagValue;
import csir.cmore.lib.network.IncidentActions;
import csir.cmore.lib.process.IncidentProcessor;
import csir.cmore.lib.process.TagProcessor;
import csir.cmore.lib.providers.MessageTagContract;
import csir.cmore.lib.providers.TagShortContract;
import csir.cmore.lib.providers.TagValueContract;
import csir.cmore.lib.support.BitmapHelper;
import csir.cmore.lib.support.LocationHelper;
import csir.cmore.lib.support.VoiceListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The activity registers itself as the GPS listener in startLocListen, so onLocationChanged below
 * receives fixes only between onResume and onPause.
 */
public class CustomActivity extends FragmentActivity implements android.location.LocationListener {
    private static final String TAG = "CustomActivity";

    /**
     * Passed to requestPermissions in onCreate and matched in onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_REQUEST = 1338;

    /**
     * Bundle keys under which onSaveInstanceState stores the parent tag and its label.
     */
    public static final String ARG_TAG = "tagFields";
    public static final String TAG_LABEL = "tagLabel";

    /**
     * Request codes that tell onActivityResult whether a result came from the gallery chooser or
     * the camera.
     */
    private static final int ATTACH_IMAGE_ACTIVITY_REQUEST_CODE = 1;
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 3;

    // Keys for storing activity state in the Bundle.
    private static final String PHOTO_URI_STATE = "CreateActivity.photoUri";
    private static final String ROTATE_X_DEGREES_STATE = "CreateActivity.rotateXDegrees";
    private static final String NEW_ID_STATE = "CreateActivity.newId";
    public static final String CALLED_FROM_WIDGET = "Called from widget";
    private static final String LOCATION_SET = "Location set by GPS";

    /**
     * Static so it outlives the instance; onCreate reassigns it on every creation, either to a new
     * fragment or to the one the FragmentManager restored.
     */
    private static WidgetFormFragment mWidgetFormFragment;

    private String mImagePath;
    /**
     * Written by the region lookup's onPostExecute and read back in the same callback.
     */
    private static String region;

    // A local tag to use to save the incident
    private static Tag mTag;
    /**
     * Child tag server ids as strings, taken from the ChildrenIds extra.
     */
    private static List<String> mChildren;
    /**
     * The parent tag first (when found), then one entry per child id; onCreate rebuilds it on each
     * creation, and onUpload writes one message-tag row per entry.
     */
    private static ArrayList<Tag> mAllTags;
    private static boolean mFirstRun;
    /**
     * Fallback title for saveOnly when the stored incident has no first tag.
     */
    private static String mTagLabel;
    /**
     * Local incident row id used by save, upload and delete; onRestoreInstanceState overwrites the
     * value onCreate assigned.
     */
    private Long mNewId = null;
    private static final TagValueContract TAG_VALUE_CONTRACT = new TagValueContract();
    private static final TagShortContract TAG_SHORT_CONTRACT = new TagShortContract();
    private static final MessageTagContract MESSAGE_TAG_CONTRACT = new MessageTagContract();
    private static String TITLE = "Crime";
    EditText incidentDescription = null;

    private SpeechRecognizer mRecognizer;
    private VoiceListener mVoiceListener;

    /**
     * Bitmap decoded to mPicWidth for the preview.
     */
    private Bitmap photo = null;

    private ContentResolver mResolver;

    /**
     * Holds the chosen photo URI for both camera and gallery; saveOnly stores it as picUrl, and it
     * survives recreation through the saved state.
     */
    private Uri cameraPicUri = null;
	/*
	 * The degrees to rotate the current image.
	 * (Only makes sense if an image is currently set.)
	 */
    private int rotateXDegrees = 0;
    private Location mLocation = null;
    private LocationManager mLocationManager = null;
    /**
     * Preview width; onCreate replaces this default with screen width minus 44.
     */
    private int mPicWidth = 440;
    /**
     * Zero means no fix yet; saveOnly writes coordinates only when both are non-zero, so a fix
     * with either coordinate exactly 0 is not stored.
     */
    private float mLatitude = 0;
    private float mLongitude = 0;
    private TextView mLocView = null;
    private Context mContext;
    private AccountHelper ah;

    /**
     * The same three permissions that hasAllPermissions checks.
     */
    final String[] INITIAL_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA
    };


    /**
     * checkSelfPermission exists only from API 23, which is why callers run behind the SDK check
     * in onCreate.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean hasPermission(String perm) {
        return (PackageManager.PERMISSION_GRANTED == checkSelfPermission(perm));
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean hasAllPermissions() {
        return (hasPermission(Manifest.permission.CAMERA) && hasPermission(
                Manifest.permission.ACCESS_FINE_LOCATION) && hasPermission(
                Manifest.permission.WRITE_EXTERNAL_STORAGE));
    }

    /**
     * Re-checks all three permissions directly instead of reading grantResults, and closes the
     * activity if any is still denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST:

                if (!hasAllPermissions()) {
                    finish();
                }

                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom);

        // The request is asynchronous, so onCreate carries on before the user answers;
        // startLocListen checks the permission itself for that reason.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.d(TAG, "Checking permissions...");
            if (!hasAllPermissions()) {
                requestPermissions(INITIAL_PERMISSIONS, PERMISSIONS_REQUEST);

            }
        }

        mContext = this;
        mResolver = getContentResolver();
        mAllTags = new ArrayList<Tag>();

        Intent intent = getIntent();


        // A missing extra gives 0; if the lookup returns null, no parent tag is added and
        // mTagLabel keeps its previous static value.
        Long serverId = intent.getLongExtra("TagId", 0);
        Log.d(TAG, "Tag serverId: " + serverId);

        mTag = new TagProcessor(mContext).findByServerId(serverId);
        if (mTag != null) {
            mTagLabel = mTag.getName();
            mAllTags.add(mTag);
        }

        // Each id string is parsed with Long.parseLong, which throws NumberFormatException on
        // non-numeric text.
        mChildren = intent.getStringArrayListExtra("ChildrenIds");
        if (mChildren != null) {
            for (int k = 0; k < mChildren.size(); k++) {
                mAllTags.add(new TagProcessor(mContext).findByServerId(Long.parseLong(mChildren.get(k))));
            }
        }


        mFirstRun = intent.getBooleanExtra("FirstRun", false);

        // A row is inserted only on a fresh first run, so recreation after rotation does not add a
        // second one. The id is the insert URI's last path segment, so a URI ending in /57 gives
        // 57. Otherwise the IncidentId extra is used, defaulting to 0.
        if (mFirstRun && savedInstanceState == null) {
            mNewId = Long.parseLong(IncidentData.insert(getContentResolver(), "New Event").getLastPathSegment());
        } else {
            mNewId = getIntent().getLongExtra("IncidentId", 0);
        }

        incidentDescription = (EditText) findViewById(R.id.incidentDescription);

        // Leaves 44 pixels of margin, so a 1080-pixel-wide screen gives previews 1036 pixels wide.
        mPicWidth = BitmapHelper.getScreenWidth(mContext) - 44;
        mLocView = (TextView) findViewById(R.id.iLocationSet);

        TextView info = (TextView) findViewById(R.id.iInfo);
        AccountHelper ah = new AccountHelper(mContext);

        info.setText(ah.getActiveShareGroupName());

        setTitle("Create New Event");
        // Shows the best last known fix straight away; the GPS listener started next refines it.
        setLocation();
        startLocListen();
        addDescriptionListener();

        ImageButton iButton = (ImageButton) findViewById(R.id.incidentSpeak);
        mRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
        mVoiceListener = new VoiceListener(incidentDescription, iButton);
        mRecognizer.setRecognitionListener(mVoiceListener);

        // If the GPS provider is off, offer to open location settings; the activity continues
        // either way.
        LocationManager service = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        boolean enabled = service.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!enabled)
            showGPSPrompt();

        //Instantiate dynamic tags
        if (savedInstanceState == null) {
            mWidgetFormFragment = WidgetFormFragment.newInstance(mAllTags);
            getSupportFragmentManager().beginTransaction().add(R.id.frameLayout_custom, mWidgetFormFragment).commit();
        } else
            mWidgetFormFragment = (WidgetFormFragment) getSupportFragmentManager().findFragmentById(R.id.frameLayout_custom);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.create, menu);
        return true;
    }

    /**
     * Save runs the full save-and-sync path, and the home arrow behaves like cancel, including its
     * discard confirmation.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rv = true;
        switch (item.getItemId()) {
            case R.id.action_create_save:
                saveAndSend();
                break;
            case android.R.id.home:
                onCancelButton(null);
                break;
            default:
                rv = super.onOptionsItemSelected(item);
                break;
        }
        return rv;
    }

    /**
     * Hides the keyboard on the Done action. For any other action it returns false, so default
     * editor handling still runs.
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
     * Fills the coordinate labels and stores the values for saveOnly. Each call made while the
     * description is empty starts another region lookup.
     */
    private void setLatLong(float[] latLong) {
        TextView latLabel = (TextView) findViewById(R.id.latLabelId);
        latLabel.setText("Lat: ");
        TextView longLabel = (TextView) findViewById(R.id.longLabelId);
        longLabel.setText("Long: ");

        TextView lat = (TextView) findViewById(R.id.latId);
        lat.setText(Float.toString(latLong[0]));
        TextView lng = (TextView) findViewById(R.id.longId);
        lng.setText(Float.toString(latLong[1]));

        mLatitude = latLong[0];
        mLongitude = latLong[1];

        if ((incidentDescription.getText().toString().isEmpty()))
            getRegionUserAsync(latLong[0], latLong[1]);
    }

    /**
     * Returns the cached fix if there is one. Otherwise it scans the enabled providers from last
     * to first, keeping whichever last known location LocationHelper rates better than the current
     * pick, starting from null. If no provider has a fix, the result stays null and the next call
     * scans again.
     */
    private Location getLocation() {
        if (mLocation == null) {

            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            List<String> providers = lm.getProviders(true);

            /* Loop over the providers backwards, keeping the best last known location */
                Location l = null;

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
     * The settings screen is opened with request code 0, which neither case in onActivityResult's
     * switch handles.
     */
    private void showGPSPrompt() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("CSaw needs GPS to set your Lat Lng coordinates.");
        builder.setPositiveButton("Enable GPS", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);

            }
        });
        builder.setNegativeButton("No Thanks", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();

        //show alert
        dialog.show();
    }

    /**
     * Does nothing when no last known fix exists, leaving the labels for onLocationChanged to
     * fill.
     */
    public void setLocation() {
        float longlat[] = new float[2];
        Location l = getLocation();

        if (l != null) {
            longlat[0] = (float) l.getLatitude();
            longlat[1] = (float) l.getLongitude();
            setLatLong(longlat);
        }
    }

    /**
     * The lat and lng values are boxed into Float params and read back in doInBackground, where
     * the network lookup runs off the UI thread. Null or empty results are ignored. The
     * description is checked again because the user may have typed during the lookup; a result of
     * Northside becomes "Northside, " with the cursor at the end.
     */
    public void getRegionUserAsync(final float lat, final float lng) {
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object... params) {
                IncidentActions actions = new IncidentActions(getApplicationContext());
                String region = actions.getRegion((Float) params[0], (Float) params[1]);
                return region;
            }

            @Override
            protected void onPostExecute(Object result) {
                if ((result == null) || (((String) result).isEmpty()))
                    return;
                region = (String) result;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if ((incidentDescription.getText().toString().isEmpty())) {
                            incidentDescription.setText(region + ", ");

                            incidentDescription.requestFocus();
                            incidentDescription.setSelection(incidentDescription.getText().length());
                        }
                    }
                });
            }
        }.execute(lat, lng);
    }

    /**
     * Toggles on VoiceListener's listening flag, which drives the speak button. Otherwise it asks
     * for British English with partial results and at most two results; failures to start are
     * reported with a toast.
     */
    public void onSpeak(View view) {
        if (mVoiceListener.isIsListening()) {
            mRecognizer.stopListening();
        } else {
            Intent speechIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-GB");
            speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, "en-GB");
            speechIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
            speechIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 2);
            speechIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, this.getClass().getPackage().getName());
            try {
                mRecognizer.startListening(speechIntent);
            } catch (Exception e) {
                Toast.makeText(this, "Error initializing speech to text engine.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The camera writes to EXTRA_OUTPUT, so the file name (current milliseconds plus .jpg) is
     * fixed here and kept in cameraPicUri for onActivityResult. mkdir creates only the last folder
     * level.
     */
    public void onCameraButton() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        File folder = new File(CmoreConstants.getMediaFolder(mContext));
        if (!folder.exists()) {
            folder.mkdir();
        }

        String filePath = CmoreConstants.getMediaFolder(mContext) + File.separator + System.currentTimeMillis() + ".jpg";
        File imageFile = new File(filePath);

        mImagePath = "file://" + filePath;
        cameraPicUri = Uri.fromFile(imageFile);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraPicUri);
        startActivityForResult(cameraIntent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
    }

    /**
     * Returns a content URI that onActivityResult converts to a file path.
     */
    public void onAttachButton() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);

        startActivityForResult(Intent.createChooser(intent, "Select Picture"), ATTACH_IMAGE_ACTIVITY_REQUEST_CODE);
    }

    /**
     * Choices are matched by their label text, so renaming an option also requires changing the
     * comparisons below.
     */
    public void onAddImage(View view) {
        final CharSequence[] options = {"Take Photo", "Pick from Gallery", "Cancel",};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(options, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int item) {

                if (options[item].equals("Pick from Gallery")) {
                    onAttachButton();
                } else if (options[item].equals("Take Photo")) {
                    onCameraButton();
                } else if (options[item].equals("Cancel")) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    /**
     * The camera can cause the activity to be recreated, so the photo URI, rotation, incident id
     * and parent tag are saved here. The tag lists are not saved because onCreate rebuilds them
     * from the intent.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (cameraPicUri != null) {
            savedInstanceState.putString(PHOTO_URI_STATE, cameraPicUri.toString());
        }
        savedInstanceState.putInt(ROTATE_X_DEGREES_STATE, rotateXDegrees);
        savedInstanceState.putLong(NEW_ID_STATE, mNewId);
        savedInstanceState.putString(TAG_LABEL, mTagLabel);
        savedInstanceState.putSerializable(ARG_TAG, mTag);
    }

    /**
     * Runs after onCreate, so these values replace what onCreate set, notably the incident id that
     * would otherwise fall back to the intent extra.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState.containsKey(PHOTO_URI_STATE)) {
            cameraPicUri = Uri.parse(savedInstanceState.getString(PHOTO_URI_STATE));
        }
        rotateXDegrees = savedInstanceState.getInt(ROTATE_X_DEGREES_STATE);
        mNewId = savedInstanceState.getLong(NEW_ID_STATE);
        mTagLabel = savedInstanceState.getString(TAG_LABEL);
        mTag = (Tag) savedInstanceState.getSerializable(ARG_TAG);
    }

    /**
     * The gallery result is turned into a file path through the MediaStore DATA column. The camera
     * result reuses the URI prepared in onCameraButton. Whenever a path results, a preview scaled
     * to mPicWidth is shown.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode == RESULT_OK) {
            Uri picUri = null;
            switch (requestCode) {
                case ATTACH_IMAGE_ACTIVITY_REQUEST_CODE:
                    Uri selectedImage = intent.getData();
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                    try {
                        // -1 covers a null cursor, an empty cursor and a missing column alike; any
                        // of them leads to the different-gallery toast.
                        int columnIndex = cursor != null && cursor.moveToFirst() ? cursor.getColumnIndex(filePathColumn[0]) : -1;
                        if (columnIndex != -1 && cursor.getString(columnIndex) != null) {
                            mImagePath = "file://" + cursor.getString(columnIndex);
                            picUri = Uri.parse(mImagePath);
                            cameraPicUri = picUri;
                        } else {
                            mImagePath = null;
                            Toast.makeText(this, "Please use different Gallery", Toast.LENGTH_SHORT).show();
                        }
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                    break;
                case CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE:
                    picUri = cameraPicUri;
                    mImagePath = picUri.toString();
                    break;
            }
            if (mImagePath != null) {
                ImageView display = (ImageView) findViewById(R.id.iAttachButton);
                display.setVisibility(View.VISIBLE);
                photo = BitmapHelper.readBitmap(picUri, mPicWidth);

                display.setImageBitmap(photo);
            }
        } else if (resultCode == RESULT_CANCELED) {
            mImagePath = null;
        }
    }

    /**
     * Asks GPS for updates at most every 2000 ms and only after moving 5 metres. It does nothing
     * unless fine or coarse location is granted.
     */
    private void startLocListen() {
        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);

        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 5, this);
        }
    }

    private void stopLocListen() {
        if (mLocationManager != null) {
            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mLocationManager.removeUpdates(this);
            }
        }
    }

    /**
     * Listening is stopped here and restarted in onResume, so no fixes arrive while the activity
     * is in the background.
     */
    @Override
    public void onPause() {
        stopLocListen();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        startLocListen();
    }

    /**
     * For each tag, inserts a message-tag row linking the tag's local id to the incident, takes
     * its id from the returned URI, and asks the form fragment for that tag's values keyed by it.
     * Then it sets RESULT_OK and finishes, before saveAndSend's sync call runs.
     */
    public void onUpload() {
        for (Tag tag : mAllTags) {
            //create MessageTag
            ContentValues vals = new ContentValues();
            vals.put("tagId", tag.getId());
            vals.put("messageId", mNewId);
            vals.put("syncStatus", "upload");
            Uri messageUri = getContentResolver().insert(MESSAGE_TAG_CONTRACT.CONTENT_URI, vals);
            Long mtagId = Long.parseLong(messageUri.getLastPathSegment());

            //TagValues
            List<TagValue> tagValues = mWidgetFormFragment.getTagValues(tag.getId(), mtagId);

            insertTagValues(tagValues);
            Toast.makeText(this, "Tag added to the event", Toast.LENGTH_SHORT).show();
        }
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Returns the new row ids in input order; the only caller ignores them.
     */
    private List<Long> insertTagValues(List<TagValue> tagValues) {
        List<Long> ids = new ArrayList<>();
        for (TagValue tagValue : tagValues) {
            Long tagValueId = insertTagValue(tagValue);
            ids.add(tagValueId);
        }
        return ids;
    }

    /**
     * Each value row points at its message-tag row and is flagged for upload; the id is parsed
     * from the last segment of the returned URI.
     */
    private Long insertTagValue(TagValue tagValue) {
        ContentValues vals = new ContentValues();
        vals.put("messageTagId", tagValue.getMessageTagId());
        vals.put("value", tagValue.getValue());
        vals.put("tagFieldId", tagValue.getTagFieldId());
        vals.put("syncStatus", "upload");

        Uri tagValueUri = getContentResolver().insert(TAG_VALUE_CONTRACT.CONTENT_URI, vals);
        Long tagValueId = Long.parseLong(tagValueUri.getLastPathSegment());
        return tagValueId;
    }

    public void onSaveButton(View view) {
        saveAndSend();
    }

    /**
     * The incident row is updated before the tag rows are written. The saved toast appears only
     * when exactly one row was updated; the sync is triggered either way.
     */
    public void saveAndSend() {
        int count = saveOnly();
        onUpload();
        Log.d(TAG, "Count: " + count);
        if (count == 1) {
            Toast.makeText(mContext, "Event saved and will be loaded to Cmore", Toast.LENGTH_LONG).show();
        }
        IncidentData.syncNow(mContext);
        finish();
    }

    /**
     * An empty description is replaced by a title: the stored incident's first tag name, else
     * mTagLabel, or "Event" if the incident is not found. The title is written into the field so
     * the saved description is never empty. Returns the number of rows updated.
     */
    public int saveOnly() {
        AccountHelper ah = new AccountHelper(this);
        ContentValues incidentValues = new ContentValues();

        EditText editText = (EditText) findViewById(R.id.incidentDescription);
        Incident event;
        if (editText.getText().toString().isEmpty()) {
            event = new IncidentProcessor(this).findById(mNewId);
            String title;
            if (event != null) {
                Tag tag = event.firstTag(this);
                if (tag != null) {
                    title = tag.getName();
                } else {
                    title = mTagLabel;
                }
            } else {
                title = "Event";
            }
            editText.setText(title);
        }

        incidentValues.put("description", editText.getText().toString());

        String photoUri = cameraPicUri != null ? cameraPicUri.toString() : null;
        incidentValues.put("picUrl", photoUri);
        incidentValues.put("ownerGroupId", ah.getActiveShareGroupId());

        // Accuracy and altitude come from the cached fix and default to 0 without one; altitude is
        // rounded, so 1342.6 is stored as 1343.
        if ((mLatitude != 0) && (mLongitude != 0)) {
            Float accF = 0f;
            Long altL = 0l;
            Location loc = getLocation();

            if (loc != null) {
                accF = loc.getAccuracy();
                altL = Math.round(loc.getAltitude());
            }

            incidentValues.put("latitude", Float.toString(mLatitude));
            incidentValues.put("longitude", Float.toString(mLongitude));
            incidentValues.put("accuracy", accF.toString());
            incidentValues.put("altitude", altL.toString());
        }

        // Local time with a four-digit year, month and day, a literal T, then 24-hour time; there
        // are no milliseconds and no zone.
        incidentValues.put("timestamp",
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()));

        incidentValues.put("syncStatus", "upload");

        int count = IncidentData.update(mResolver, mNewId, incidentValues);
        Log.d(TAG, "Updated ?: " + count);
        return count;
    }

    /**
     * Back behaves like cancel, so leaving with text typed asks for confirmation first.
     */
    @Override
    public void onBackPressed() {
        onCancelButton(null);
    }

    /**
     * With an empty description the local row is deleted and the user is taken up without asking.
     * Otherwise a non-cancelable dialog asks first; Yes deletes and navigates up, No leaves
     * everything unchanged.
     */
    public void onCancelButton(View view) {
        if (TextUtils.isEmpty(incidentDescription.getText().toString())) {
            IncidentData.deleteLocal(mResolver, mNewId);
            NavUtils.navigateUpFromSameTask(CustomActivity.this);
            Toast.makeText(mContext, "Event discarded", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle("Delete Event");
            alertDialogBuilder.setMessage("Do you want to discard the Event?")
                    .setCancelable(false)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            IncidentData.deleteLocal(mResolver, mNewId);
                            NavUtils.navigateUpFromSameTask(CustomActivity.this);
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // if this button is clicked, just close
                            // the dialog box and do nothing
                            return;
                        }
                    });

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    }

    /**
     * Only a fix that LocationHelper rates better replaces the cached one. It then updates the
     * labels and shows the accuracy rounded to whole metres.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            // Determine whether new location is better than current best
            // estimate
            if (LocationHelper.isBetterLocation(location, mLocation)) {
                mLocation = location;

                float longlat[] = new float[2];
                longlat[0] = (float) location.getLatitude();
                longlat[1] = (float) location.getLongitude();

                setLatLong(longlat);
                mLocView.setText(String.format(getResources().getString(R.string.accuracy), Math.round(location.getAccuracy())));
            }
        }
    }

    /**
     * Required by LocationListener; provider and status changes need no handling here.
     */
    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }

    /**
     * Shows each lookup's value and icon in layout_tagfield_lookup rows, reusing recycled row
     * views.
     */
    public class TaglookupsAdapter extends ArrayAdapter<TagFieldLookup> {

        private final Context mContext;
        private final LayoutInflater mInflater;
        private final int mResource;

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

        private View createViewFromResource(LayoutInflater inflater, int position, View convertView,
                                            ViewGroup parent, int resource) {
            View view;
            TextView text;
            ImageView icon;

            if (convertView == null) {
                view = inflater.inflate(resource, parent, false);
            } else {
                view = convertView;
            }

            // Converts a wrong view type in the layout into an IllegalStateException with a
            // clearer message.
            try {
                text = (TextView) view.findViewById(R.id.tag_field_lookup_title);
                icon = (ImageView) view.findViewById(R.id.tag_field_lookup_icon);
            } catch (ClassCastException e) {
                Log.e("ArrayAdapter", "You must supply a resource ID for a TextView");
                throw new IllegalStateException(
                        "ArrayAdapter requires the resource ID to be a TextView", e);
            }

            TagFieldLookup fieldLookup = getItem(position);

            text.setText(fieldLookup.getValue());

            // Local icons are loaded from file; missing ones are downloaded
            String filePath = fieldLookup.getPicUrl();
            // A null picUrl starts an asynchronous download, and this row's icon is left as it is.
            // A file URL is loaded from disk, and any other URL shows the no-image drawable.
            if (filePath == null)
                TagHelper.downloadIconAsync(fieldLookup, getActivity());
            else {
                try {
                    if (filePath.startsWith("file")) {
                        File imgFile = new File(filePath.replaceFirst("file:///", "/"));
                        Uri imageUri = Uri.fromFile(imgFile);

                        Bitmap image = BitmapHelper.readBitmap(imageUri, 140);
                        icon.setImageBitmap(image);
                    } else {
                        Drawable noImage = ContextCompat.getDrawable(getActivity(), R.drawable.no_image);
                        icon.setImageDrawable(noImage);
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "Failed to load image");
                    ex.printStackTrace();
                }
            }


            return view;
        }
    }

    /**
     * Lets the inner adapter reach the enclosing activity in the same way a fragment would.
     */
    public CustomActivity getActivity() {
        return this;
    }

    public Context getContext() {
        return this;
    }
}
