package csir.cmore.csaw;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import csir.cmore.lib.process.TagFieldProcessor;
import csir.cmore.lib.providers.IncidentContract;
import csir.cmore.lib.providers.MessageTagContract;
import csir.cmore.lib.providers.TagValueContract;
import csir.cmore.lib.support.ISO8601;
import csir.cmore.server.ServerTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The widget's quick report, started as the widget starts it for the tag Water with a child tag (Electricity).
 */
@RunWith(RobolectricTestRunner.class)
public class CustomActivityTest extends ServerTestBase {
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEUlEQVR4nGP4z8DA0MDAAKEAGHsC/7F5280AAAAASUVORK5CYII=";

    @Before
    public void setUp() {
        mHost.sync(INCIDENTS);
    }

    @Test
    public void saveStoresTheTaggedIncidentForUploadAndTheSyncSendsIt() throws Exception {
        ActivityController<CustomActivity> controller = start(1L, "2");
        CustomActivity activity = controller.get();
        assertEquals("Everyone", ((TextView) activity.findViewById(R.id.iInfo)).getText().toString());
        ((EditText) field(activity, "Street")).setText("Duncan Street");
        ((EditText) field(activity, "Households affected")).setText("12");
        field(activity, "Water off").performClick();
        field(activity, "Leak source").performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // Pipe, then its sub-lookup
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertNotNull(field(activity, "Outage size")); // the child tag's fields follow
        row(activity, "Noticed at").findViewById(R.id.add_time).performClick(); // the time first, then the date
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(14, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        row(activity, "Noticed at").findViewById(R.id.add_date).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(2024, 4, 3);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // a GPS fix fills the coordinates and, from the server, the region
        gpsFix(-25.78, 28.28, 5);
        EditText description = (EditText) activity.findViewById(R.id.incidentDescription);
        waitFor(() -> description.getText().length() > 0);
        assertEquals("Pretoria East, ", description.getText().toString());
        assertEquals("-25.78", ((TextView) activity.findViewById(R.id.latId)).getText().toString());

        activity.findViewById(R.id.incidentSpeak).performClick();
        Bundle heard = new Bundle();
        heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("Pipe burst at the corner")));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard);
        assertEquals("Pipe burst at the corner", description.getText().toString());

        activity.findViewById(R.id.iAttachButton).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // Take Photo
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        // the camera writes the file:// output the activity keeps (the platform hands the camera the URI the
        // media scanner gives it for that file, which the stand-in scanner leaves out)
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        Uri photo = Uri.parse(state.getString("CreateActivity.photoUri"));
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        try (FileOutputStream out = new FileOutputStream(photo.getPath())) {
            out.write(Base64.getDecoder().decode(PNG));
        }
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertNotNull(((ImageView) activity.findViewById(R.id.iAttachButton)).getDrawable());

        shadowOf(activity).clickMenuItem(R.id.action_create_save);
        assertTrue(activity.isFinishing());
        assertTrue(syncRequests() > 0);
        String incident = one(new IncidentContract().CONTENT_URI, "description = 'Pipe burst at the corner'",
                "_id || ' ' || syncStatus || ' ' || ownerGroupId || ' ' || latitude || ' ' || (picUrl = '" + photo + "')");
        assertEquals("upload 1 -25.78 1", incident.substring(incident.indexOf(' ') + 1));
        String id = incident.substring(0, incident.indexOf(' '));
        assertEquals("2", one(new MessageTagContract().CONTENT_URI, "a.messageId = " + id + " AND a.syncStatus = 'upload'",
                "count(*)"));
        String noticed = one(new TagValueContract().CONTENT_URI, "value LIKE '2024-05-03T14:30:%'", "value");
        assertEquals("Duncan Street,12," + noticed + ",true,Main line", one(new TagValueContract().CONTENT_URI,
                "syncStatus = 'upload' AND value IS NOT NULL", "group_concat(value)"));

        mHost.sync(INCIDENTS);
        JSONArray incidents = mServer.list("incidents");
        JSONArray messageTags = mServer.list("messageTags");
        JSONArray tagValues = mServer.list("tagValues");
        long messageId = 0;
        for (int i = 0; i < incidents.length(); i++) {
            if (incidents.getJSONObject(i).optString("description").equals("Pipe burst at the corner")) {
                messageId = incidents.getJSONObject(i).getLong("messageId");
            }
        }
        List<String> values = new ArrayList<>();
        int tags = 0;
        for (int i = 0; i < messageTags.length(); i++) {
            if (messageTags.getJSONObject(i).getLong("messageId") == messageId) {
                tags++;
                for (int j = 0; j < tagValues.length(); j++) {
                    JSONObject value = tagValues.getJSONObject(j);
                    if (value.getLong("messageTagId") == messageTags.getJSONObject(i).getLong("id")
                            && !value.isNull("value")) {
                        values.add(value.getString("value"));
                    }
                }
            }
        }
        assertEquals(2, tags);
        assertEquals(Arrays.asList("Duncan Street", "12", noticed, "true", "Main line"), values);
    }

    @Test
    public void anUntouchedDateTimeFieldStoresTheDateAndTimeItShows() throws Exception {
        CustomActivity activity = start(1L).get();
        View noticed = row(activity, "Noticed at");
        String shown = ((TextView) noticed.findViewById(R.id.add_date)).getText() + " "
                + ((TextView) noticed.findViewById(R.id.add_time)).getText();
        shadowOf(activity).clickMenuItem(R.id.action_create_save);
        String stored = one(new TagValueContract().CONTENT_URI,
                "tagFieldId = " + new TagFieldProcessor(mContext).getLocalId(4L), "value");
        assertEquals(shown, new SimpleDateFormat("yyyy-M-d HH:mm").format(ISO8601.toCalendar(stored).getTime()));
    }

    @Test
    public void rotationKeepsOneNewIncidentAndTheFormItShows() {
        CustomActivity activity = start(1L).recreate().get();
        assertEquals("1", one(new IncidentContract().CONTENT_URI, "description = 'New Event'", "count(*)"));
        ((EditText) field(activity, "Street")).setText("Duncan Street");
        shadowOf(activity).clickMenuItem(R.id.action_create_save);
        assertEquals("1", one(new TagValueContract().CONTENT_URI, "value = 'Duncan Street'", "count(*)"));
    }

    @Test
    public void aPickedImageWithoutAFilePathIsRefused() {
        CustomActivity activity = start(1L).get();
        activity.findViewById(R.id.iAttachButton).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // Pick from Gallery
        ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
        // the documents picker's URI, which no provider here answers
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent()
                .setData(Uri.parse("content://com.android.providers.media.documents/document/image%3A1")));
        assertEquals("Please use different Gallery", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelRemovesTheNewIncident() {
        CustomActivity activity = start(1L, "2").get();
        String id = one(new IncidentContract().CONTENT_URI, "description = 'New Event'", "_id");
        ((EditText) activity.findViewById(R.id.incidentDescription)).setText("Pipe burst at the corner");
        activity.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE)
                .performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0", one(new IncidentContract().CONTENT_URI, "_id = " + id, "count(*)"));
    }

    @Test
    public void saveTagsATagWithoutFields() {
        CustomActivity activity = start(3L).get(); // Crime
        shadowOf(activity).clickMenuItem(R.id.action_create_save);
        assertEquals("1", one(new MessageTagContract().CONTENT_URI, "t.serverId = 3 AND a.syncStatus = 'upload'",
                "count(*)"));
    }

    private ActivityController<CustomActivity> start(long tagId, String... children) {
        Intent intent = new Intent(mContext, CustomActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(WidgetProvider.EXTRA_ID, tagId)
                .putExtra(WidgetProvider.EXTRA_CHILDREN, new ArrayList<>(Arrays.asList(children)))
                .putExtra(WidgetProvider.FIRST_RUN, true);
        return Robolectric.buildActivity(CustomActivity.class, intent).setup();
    }

    /** The editor of the form's field with this prompt. */
    private static View field(Activity activity, String prompt) {
        View row = row(activity, prompt);
        return row == null ? null : row.findViewById(R.id.tag_field_value);
    }

    /** The form's row of the field with this prompt. */
    private static View row(Activity activity, String prompt) {
        ViewGroup rows = (ViewGroup) activity.findViewById(R.id.dynamic_fragments);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView label = (TextView) rows.getChildAt(i).findViewById(R.id.prompt);
            if (label != null && label.getText().toString().equals(prompt)) {
                return rows.getChildAt(i);
            }
        }
        return null;
    }

    private String one(Uri uri, String selection, String column) {
        try (Cursor c = mContext.getContentResolver().query(uri, new String[]{column}, selection, null, null)) {
            assertTrue(selection, c.moveToFirst());
            return c.getString(0);
        }
    }
}
