package csir.cmore.csaw;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.widget.AutoCompleteTextView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import csir.cmore.csaw.wizard.WizardActivity;
import csir.cmore.lib.models.Incident;
import csir.cmore.lib.process.IncidentProcessor;
import csir.cmore.lib.process.TagFieldProcessor;
import csir.cmore.lib.process.TagProcessor;
import csir.cmore.lib.providers.MessageTagContract;
import csir.cmore.lib.providers.TagFieldLookupContract;
import csir.cmore.lib.providers.TagValueContract;
import csir.cmore.server.ServerTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The "Edit incident" screen, opened as DetailFragment's edit action opens it, on the server's incident 101
 * (tag Water, Street "Lynnwood Road") as the host's sync leaves it.
 */
@RunWith(RobolectricTestRunner.class)
public class TagListActivityTest extends ServerTestBase {
    private Long mIncidentId;

    @Before
    public void setUp() {
        mHost.sync(INCIDENTS);
        mIncidentId = new IncidentProcessor(mContext).getLocalId(101L);
    }

    @Test
    public void showsDescriptionCoordinatesAndTagValues() {
        TagListActivity activity = open();
        assertEquals("Burst pipe on Lynnwood Road", text(activity, R.id.edit_description));
        assertEquals("S", text(activity, R.id.vertical_indication));
        assertEquals("E", text(activity, R.id.horizontal_indication));
        activity.findViewById(R.id.vertical_indication).performClick();
        activity.findViewById(R.id.horizontal_indication).performClick();
        assertEquals("25.77", text(activity, R.id.edit_latitude));
        assertEquals("N", text(activity, R.id.vertical_indication));
        assertEquals("-28.27", text(activity, R.id.edit_longitude));
        assertEquals("W", text(activity, R.id.horizontal_indication));

        assertEquals("Water", ((TextView) list(activity).findViewById(R.id.tName)).getText().toString());
        assertEquals("Lynnwood Road", edit(activity, 1).getText().toString());
        // the Water tag's 8 other fields get empty values to upload
        for (long field : new long[]{2, 3, 4, 5, 6, 7, 8, 11}) {
            assertEquals("", edit(activity, field).getText().toString());
        }
        assertEquals(8, count(new TagValueContract().CONTENT_URI, "syncStatus = 'upload'"));
    }

    @Test
    public void editsValuesOfEveryKindAndSavesThemToTheServer() throws Exception {
        addTag(2L); // Electricity holds the FixedLookup field
        TagListActivity activity = open();
        edit(activity, 1).setText("Lynnwood Road 12");
        assertEquals(InputType.TYPE_CLASS_NUMBER, edit(activity, 3).getInputType());
        edit(activity, 3).setText("40");

        edit(activity, 4).performClick();
        settle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2024, 4, 3);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(edit(activity, 4).getText().toString().startsWith("2024-05-03 ")); // the picker keeps the time of day

        pick(activity, 7, 0);
        assertEquals("Pipe", edit(activity, 7).getText().toString());
        pick(activity, 10, 1);
        assertEquals("Whole suburb", edit(activity, 10).getText().toString());

        AutoCompleteTextView part = edit(activity, 11);
        part.performClick();
        part.requestFocus();
        assertTrue(part.isPopupShowing());
        settle();
        ListView options = ((ListPopupWindow) ReflectionHelpers.getField(part, "mPopup")).getListView();
        options.performItemClick(options.getChildAt(2), 2, 2);
        assertEquals("Smart meter", part.getText().toString());

        shadowOf(activity).clickMenuItem(R.id.action_tag_save);
        assertEquals("change", value(1, "syncStatus"));
        assertEquals("upload", value(3, "syncStatus"));
        mHost.sync(INCIDENTS);
        JSONArray values = mServer.list("tagValues");
        String held = "";
        for (int i = 0; i < values.length(); i++) {
            held += values.getJSONObject(i).optString("tagMetaFieldId") + "=" + values.getJSONObject(i).optString("value") + ";";
        }
        for (String expected : new String[]{"1=Lynnwood Road 12;", "3=40;", "4=2024-05-03 ", "7=Pipe;",
                "10=Whole suburb;", "11=Smart meter;"}) {
            assertTrue(held, held.contains(expected));
        }
    }

    @Test
    public void lookupsTakeTheEntryChosenWithTheKeyboard() {
        addTag(2L); // Electricity holds the FixedLookup field
        TagListActivity activity = open();
        for (long serverTagFieldId : new long[]{7, 10}) {
            for (int i = 0; i < 30; i++) { // more entries than the list shows
                ContentValues values = new ContentValues();
                values.put("tagFieldId", new TagFieldProcessor(mContext).getLocalId(serverTagFieldId));
                values.put("sortOrder", 3 + i);
                values.put("value", "Part " + i);
                mContext.getContentResolver().insert(new TagFieldLookupContract().CONTENT_URI, values);
            }
            edit(activity, serverTagFieldId).performClick();
            ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            settle();
            for (int i = 0; i < 20; i++) { // down the list with the arrow key, which binds the rows scrolled in
                items.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
                items.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN));
            }
            items.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            items.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
            assertEquals("Part 18", edit(activity, serverTagFieldId).getText().toString());
        }
    }

    @Test
    public void removingATagMarksItDeletedAndTakesItFromTheList() throws Exception {
        TagListActivity activity = open();
        list(activity).findViewById(R.id.tButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();

        assertEquals(1, count(new MessageTagContract().CONTENT_URI, "a.serverId = 1 AND a.syncStatus = 'delete'"));
        assertEquals(0, list(activity).getAdapter().getCount());
        assertTrue(syncRequests() > 0);
        mHost.sync(INCIDENTS);
        assertEquals(1, mServer.list("messageTags").length());
    }

    @Test
    public void addingATagOpensTheWizardAndShowsTheNewTagOnReturn() {
        TagListActivity activity = open();
        shadowOf(activity).clickMenuItem(R.id.action_tag_add);
        ShadowActivity.IntentForResult wizard = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(WizardActivity.class.getName(), wizard.intent.getComponent().getClassName());
        assertEquals(mIncidentId, (Long) wizard.intent.getLongExtra("incidentId", 0));

        addTag(2L);
        shadowOf(activity).receiveResult(wizard.intent, Activity.RESULT_OK, null);
        settle();
        assertEquals(2, list(activity).getAdapter().getCount());
        list(activity).setSelection(0); // the list keeps Water in view, the new tag sorts above it
        settle();
        assertEquals("Electricity", ((TextView) list(activity).getChildAt(0).findViewById(R.id.tName)).getText().toString());
    }

    @Test
    public void saveWritesTheIncidentReturnsItAndTheServerGetsIt() throws Exception {
        TagListActivity activity = open();
        ((TextView) activity.findViewById(R.id.edit_description)).setText("Burst pipe fixed");
        activity.findViewById(R.id.horizontal_indication).performClick();
        shadowOf(activity).clickMenuItem(R.id.action_tag_save);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("Burst pipe fixed", result.getStringExtra("description"));
        assertEquals("-25.77", result.getStringExtra("latitude"));
        assertEquals("-28.27", result.getStringExtra("longitude"));
        Incident incident = new IncidentProcessor(mContext).findById(mIncidentId);
        assertEquals("change", incident.getSyncStatus());
        assertEquals(-28.27f, incident.getLongitude(), 0.001f);
        assertTrue(syncRequests() > 0);

        mHost.sync(INCIDENTS);
        JSONObject held = mServer.list("incidents").getJSONObject(0);
        assertEquals("Burst pipe fixed", held.getString("description"));
        JSONArray coordinates = new JSONObject(held.get("geometry").toString()).getJSONArray("coordinates");
        assertEquals(-28.27, coordinates.getDouble(0), 0.001);
        assertEquals(-25.77, coordinates.getDouble(1), 0.001);
    }

    @Test
    public void cancelLeavesEverythingAsItWas() {
        TagListActivity activity = open();
        ((TextView) activity.findViewById(R.id.edit_description)).setText("Something else");
        edit(activity, 1).setText("Elsewhere");
        shadowOf(activity).clickMenuItem(R.id.action_tag_cancel);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        Incident incident = new IncidentProcessor(mContext).findById(mIncidentId);
        assertEquals("Burst pipe on Lynnwood Road", incident.getDescription());
        assertEquals("synchronised", incident.getSyncStatus());
        assertEquals("Lynnwood Road", value(1, "value"));
    }

    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Opens the screen with the intent DetailFragment's edit action sends for incident 101. */
    private TagListActivity open() {
        Intent intent = new Intent(mContext, TagListActivity.class);
        intent.putExtra("incidentId", mIncidentId);
        intent.putExtra("description", "Burst pipe on Lynnwood Road");
        intent.putExtra("latitude", "-25.77");
        intent.putExtra("longitude", "28.27");
        TagListActivity activity = Robolectric.buildActivity(TagListActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    /** Adds the tag to incident 101 as WizardActivity.onUpload does. */
    private void addTag(long serverTagId) {
        ContentValues values = new ContentValues();
        values.put("tagId", new TagProcessor(mContext).getLocalId(serverTagId));
        values.put("messageId", mIncidentId);
        values.put("syncStatus", "upload");
        mContext.getContentResolver().insert(new MessageTagContract().CONTENT_URI, values);
    }

    private static ListView list(Activity activity) {
        return (ListView) activity.findViewById(R.id.tag_fragment);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps the value editor of a lookup field and the given item of the list it shows. */
    private void pick(Activity activity, long serverTagFieldId, int position) {
        edit(activity, serverTagFieldId).performClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        settle();
        // as a tap does: the list asks the item's id (which moves the cursor there), then clicks
        items.performItemClick(items.getChildAt(position), position, items.getItemIdAtPosition(position));
    }

    /** A column of the newest TagValue row of the tag field with the given server id. */
    private String value(long serverTagFieldId, String column) {
        Cursor c = mContext.getContentResolver().query(new TagValueContract().CONTENT_URI, null, "tagFieldId = ?",
                new String[]{"" + new TagFieldProcessor(mContext).getLocalId(serverTagFieldId)}, "_id DESC");
        c.moveToFirst();
        String value = c.getString(c.getColumnIndex(column));
        c.close();
        return value;
    }

    /** The value editor of the tag field with the given server id. */
    private AutoCompleteTextView edit(Activity activity, long serverTagFieldId) {
        return (AutoCompleteTextView) list(activity).findViewWithTag(value(serverTagFieldId, "_id"));
    }

    private int count(android.net.Uri uri, String selection) {
        Cursor c = mContext.getContentResolver().query(uri, null, selection, null, null);
        int count = c.getCount();
        c.close();
        return count;
    }
}
