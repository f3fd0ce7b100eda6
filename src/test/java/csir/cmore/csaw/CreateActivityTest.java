package csir.cmore.csaw;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nononsenseapps.filepicker.FilePickerActivity;
import com.nononsenseapps.filepicker.FilePickerFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

import csir.cmore.csaw.wizard.WizardActivity;
import csir.cmore.lib.providers.IncidentContract;
import csir.cmore.lib.providers.MessageTagContract;
import csir.cmore.lib.providers.TagContract;
import csir.cmore.server.ServerTestBase;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CreateActivityTest extends ServerTestBase {
    private ContentResolver mResolver;
    private long mId;

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        mResolver = mContext.getContentResolver();
        LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** What IncidentListActivity.createEventAndShowForm does on the floating button. */
    private CreateActivity start() {
        Uri row = IncidentData.insert(mResolver, "New incident");
        mId = Long.parseLong(row.getLastPathSegment());
        return open(new Intent(mContext, CreateActivity.class).putExtra(IncidentListActivity.NEW_INCIDENT_ID, mId));
    }

    private CreateActivity open(Intent intent) {
        return Robolectric.buildActivity(CreateActivity.class, intent).setup().get();
    }

    private String column(String name) {
        Cursor c = mResolver.query(Uri.parse(new IncidentContract().CONTENT_URI + "/" + mId), new String[]{name}, null, null, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    private File jpeg(File file) throws Exception {
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    /** Clicks the form's button with this label. */
    private void click(Activity activity, String label) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void dictatedDescriptionFillsTheField() {
        CreateActivity activity = start();
        activity.findViewById(R.id.incidentSpeak).performClick();
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        assertNotNull(shadowOf(recognizer).getLastRecognizerIntent());
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("Smoke over the hill")));
        shadowOf(recognizer).triggerOnResults(results);
        assertEquals("Smoke over the hill", text(activity, R.id.incidentDescription));
    }

    @Test
    public void gpsFixFillsLocationAccuracyAndRegion() {
        CreateActivity activity = start();
        gpsFix(-25.75, 28.25, 12);
        assertEquals("-25.75", text(activity, R.id.latId));
        assertEquals("28.25", text(activity, R.id.longId));
        assertEquals("Lat: ", text(activity, R.id.latLabelId));
        assertEquals(String.format(activity.getString(R.string.accuracy), 12), text(activity, R.id.iLocationSet));
        assertEquals("Pretoria East, ", text(activity, R.id.incidentDescription));
    }

    @Test
    public void cameraPhotoComesBackToTheForm() throws Exception {
        CreateActivity activity = start();
        activity.findViewById(R.id.iTapImageText).performClick();
        assertEquals("upload", column("syncStatus"));
        assertEquals("Event", column("description"));
        assertTrue(activity.isFinishing());
        Intent toCamera = shadowOf(activity).getNextStartedActivity();
        assertEquals(TakePhotoActivity.class.getName(), toCamera.getComponent().getClassName());

        TakePhotoActivity taker = Robolectric.buildActivity(TakePhotoActivity.class, toCamera).setup().get();
        ShadowActivity.IntentForResult camera = shadowOf(taker).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Cursor output = mResolver.query((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT),
                new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
        output.moveToFirst();
        File photo = jpeg(new File(output.getString(0)));
        output.close();
        shadowOf(taker).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());

        CreateActivity form = open(shadowOf(taker).getNextStartedActivity());
        assertEquals(View.VISIBLE, form.findViewById(R.id.imageView).getVisibility());
        assertNotNull(((ImageView) form.findViewById(R.id.imageView)).getDrawable());
        assertEquals(View.GONE, form.findViewById(R.id.iTapImageText).getVisibility());
        ((TextView) form.findViewById(R.id.incidentDescription)).setText("Flood");
        click(form, "Save");
        assertEquals(Uri.fromFile(photo).toString(), column("picUrl"));
    }

    @Test
    public void galleryPickShowsTheImage() throws Exception {
        CreateActivity activity = start();
        click(activity, "Gallery");
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        Uri image = MediaStore.scanFile(mResolver, jpeg(new File(mContext.getExternalFilesDir(null), "DCIM/fire.jpg")));
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(image));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageView).getVisibility());
        assertNotNull(((ImageView) activity.findViewById(R.id.imageView)).getDrawable());
        assertEquals(View.GONE, activity.findViewById(R.id.iTapImageText).getVisibility());
    }

    @Test
    public void pickedFileReachesTheIncident() throws Exception {
        CreateActivity activity = start();
        click(activity, "File");
        ShadowActivity.IntentForResult toPicker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FilePickerActivity.class.getName(), toPicker.intent.getComponent().getClassName());
        File report = new File(mContext.getExternalFilesDir(null), "report.pdf");
        new FileOutputStream(report).close();

        FilePickerActivity picker = Robolectric.buildActivity(FilePickerActivity.class, toPicker.intent).setup().get();
        FilePickerFragment fragment = (FilePickerFragment) picker.getSupportFragmentManager()
                .findFragmentByTag("filepicker_fragment");
        picker.onFilePicked(fragment.toUri(report));
        shadowOf(activity).receiveResult(toPicker.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageView).getVisibility());
        click(activity, "Save");
        assertEquals(Uri.fromFile(report).toString(), column("picUrl"));
        mHost.sync(INCIDENTS);
        assertTrue(mServer.list("comments").toString().contains("report.pdf"));
    }

    @Test
    public void tagButtonOpensTheWizardForThisIncident() {
        CreateActivity activity = start();
        click(activity, "Tag");
        Intent wizard = shadowOf(activity).getNextStartedActivity();
        assertEquals(WizardActivity.class.getName(), wizard.getComponent().getClassName());
        assertEquals(mId, wizard.getLongExtra("incidentId", 0));
    }

    @Test
    public void saveStoresTheIncidentAndTheSyncUploadsIt() throws Exception {
        CreateActivity activity = start();
        ((TextView) activity.findViewById(R.id.incidentDescription)).setText("Fallen tree");
        gpsFix(-25.75, 28.25, 12);
        click(activity, "Save");

        assertEquals("Fallen tree", column("description"));
        assertEquals("1", column("ownerGroupId"));
        assertEquals(-25.75, Double.parseDouble(column("latitude")), 0.001);
        assertEquals(28.25, Double.parseDouble(column("longitude")), 0.001);
        assertNotNull(column("timestamp"));
        assertEquals("upload", column("syncStatus"));
        assertTrue(syncRequests() > 0);
        assertTrue(activity.isFinishing());

        mHost.sync(INCIDENTS);
        assertEquals("uploaded", column("syncStatus"));
        assertTrue(Long.parseLong(column("serverId")) > 0);
        assertTrue(mServer.list("incidents").toString().contains("\"description\":\"Fallen tree\""));
    }

    @Test
    public void emptyDescriptionFallsBackToTheFirstTag() {
        CreateActivity activity = start();
        ContentValues tag = new ContentValues();
        tag.put("name", "Fire");
        Uri tagRow = mResolver.insert(new TagContract().CONTENT_URI, tag);
        ContentValues messageTag = new ContentValues();
        messageTag.put("tagId", Long.parseLong(tagRow.getLastPathSegment()));
        messageTag.put("messageId", mId);
        mResolver.insert(new MessageTagContract().CONTENT_URI, messageTag);
        click(activity, "Save");
        assertEquals("Fire", column("description"));
    }

    @Test
    public void cancelRemovesTheNewRow() {
        CreateActivity activity = start();
        click(activity, "Cancel");
        assertNull(column("syncStatus"));
        assertEquals("Event discarded", ShadowToast.getTextOfLatestToast());

        activity = start();
        ((TextView) activity.findViewById(R.id.incidentDescription)).setText("Typed");
        shadowOf(activity).clickMenuItem(android.R.id.home);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(column("syncStatus"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertNull(column("syncStatus"));
        assertFalse(dialog.isShowing());
    }
}
