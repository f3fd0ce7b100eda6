package csir.cmore.csaw.wizard;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.Switch;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import csir.cmore.csaw.R;
import csir.cmore.csaw.wizard.fragment.FormFragment;
import csir.cmore.csaw.wizard.fragment.TagDomainFragment;
import csir.cmore.csaw.wizard.fragment.TagFragment;
import csir.cmore.lib.models.MessageTag;
import csir.cmore.lib.models.TagValue;
import csir.cmore.lib.process.IncidentProcessor;
import csir.cmore.lib.process.MessageTagProcessor;
import csir.cmore.lib.process.TagFieldProcessor;
import csir.cmore.lib.process.TagProcessor;
import csir.cmore.lib.process.TagValueProcessor;
import csir.cmore.lib.support.ISO8601;
import csir.cmore.server.ServerTestBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WizardActivityTest extends ServerTestBase {

    private long mIncidentId;

    /** The sync app has synced the server's tag catalogue and incidents; the user tags "Leaking meter at the school". */
    @Before
    public void setUp() {
        mHost.sync(INCIDENTS);
        mIncidentId = new IncidentProcessor(mContext).getLocalId(103L);
    }

    /** Started as CreateActivity's tag button and TagListActivity's add-tag action start it. */
    private WizardActivity start() throws InterruptedException {
        Intent intent = new Intent(mContext, WizardActivity.class).putExtra("incidentId", mIncidentId);
        final WizardActivity activity = Robolectric.buildActivity(WizardActivity.class, intent).setup().get();
        waitFor(() -> grid(page(activity, TagDomainFragment.class)).getChildCount() > 0);
        return activity;
    }

    private static <T extends Fragment> T page(WizardActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && fragment.getView() != null) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    private static GridView grid(Fragment page) {
        return (GridView) page.getView().findViewById(R.id.tag_grid);
    }

    private static List<String> texts(ViewGroup parent, int textId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < parent.getChildCount(); i++) {
            texts.add(((TextView) parent.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    private static void pick(Fragment page, String label) throws InterruptedException {
        final GridView grid = grid(page);
        waitFor(() -> grid.getChildCount() > 0);
        int position = texts(grid, R.id.label).indexOf(label);
        grid.performItemClick(grid.getChildAt(position), position, 0);
        ShadowLooper.idleMainLooper();
    }

    private static View field(WizardActivity activity, String name, int id) {
        ViewGroup form = (ViewGroup) page(activity, FormFragment.class).getView().findViewById(R.id.dynamic_fragments);
        return form.getChildAt(texts(form, R.id.prompt).indexOf(name)).findViewById(id);
    }

    /** Opens the field's list and picks the row with the given text; returns the texts offered. */
    private static List<String> choose(WizardActivity activity, String name, String text) {
        field(activity, name, R.id.tag_field_value).performClick();
        return choose(text);
    }

    private static List<String> choose(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter adapter = dialog.getListView().getAdapter();
        List<String> offered = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, dialog.getListView());
            offered.add(((TextView) row.findViewById(R.id.tag_field_lookup_title)).getText().toString());
        }
        shadowOf(dialog).clickOnItem(offered.indexOf(text));
        ShadowLooper.idleMainLooper();
        return offered;
    }

    private static void pickDate(int year, int month, int day) {
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static Button forward(Fragment page) {
        return (Button) page.getView().findViewById(R.id.forward);
    }

    /** The resource the icon of the grid's item was made from; -1 for a downloaded picture. */
    private static int drawn(GridView grid, String label) {
        View item = grid.getChildAt(texts(grid, R.id.label).indexOf(label));
        return shadowOf(((ImageView) item.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId();
    }

    private WizardActivity openForm() throws InterruptedException {
        WizardActivity activity = start();
        pick(page(activity, TagDomainFragment.class), "Infrastructure");
        pick(page(activity, TagFragment.class), "Water");
        return activity;
    }

    /** Done: the MessageTag now stored for the incident, with its tag's server id checked. */
    private MessageTag done(WizardActivity activity, long serverTagId) {
        forward(page(activity, FormFragment.class)).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        List<MessageTag> added = new ArrayList<>();
        for (MessageTag stored : new MessageTagProcessor(mContext).getAll()) {
            if (stored.getMessageId() == mIncidentId && "upload".equals(stored.getSyncStatus())) {
                added.add(stored);
            }
        }
        assertEquals(1, added.size());
        assertEquals(new TagProcessor(mContext).getLocalId(serverTagId), (long) added.get(0).getTagId());
        return added.get(0);
    }

    /** The values stored for the MessageTag, each with syncStatus upload, by tag field name. */
    private Map<String, String> values(MessageTag messageTag) {
        Map<String, String> values = new HashMap<>();
        TagFieldProcessor fields = new TagFieldProcessor(mContext);
        for (TagValue value : new TagValueProcessor(mContext).getAll()) {
            if (messageTag.getId().equals(value.getMessageTagId())) {
                assertEquals("upload", value.getSyncStatus());
                values.put(fields.findById(value.getTagFieldId()).getName(), value.getValue());
            }
        }
        return values;
    }

    @Test
    public void domainsWithTagsAreListedWithTheirIconsAndPickingOneMovesOn() throws Exception {
        // two more domains on the server: one with a picture, one whose picture the server no longer has
        for (String[] domain : new String[][]{{"Roads", "301", "Pothole"}, {"Parks", "999", "Broken bench"}}) {
            String id = postAs(PIETER, "Tag/Domain", "{\"name\":\"" + domain[0] + "\",\"icon\":{\"mediaItemId\":"
                    + domain[1] + "}}");
            postAs(PIETER, "Tag", "{\"name\":\"" + domain[2] + "\",\"tagDomainId\":" + id + "}");
        }
        mHost.sync(INCIDENTS);
        WizardActivity activity = start();
        final GridView domains = grid(page(activity, TagDomainFragment.class));
        assertEquals(new HashSet<>(Arrays.asList("Infrastructure", "Safety", "Roads", "Parks")),
                new HashSet<>(texts(domains, R.id.label)));
        assertEquals(4, domains.getChildCount());
        // pictures are downloaded from /Media/{id} and shown once the domain rows hold them
        waitFor(() -> drawn(domains, "Roads") == -1 && drawn(domains, "Parks") == R.drawable.no_image);
        assertEquals(R.drawable.tag, drawn(domains, "Infrastructure"));

        pick(page(activity, TagDomainFragment.class), "Infrastructure");
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        assertEquals("Infrastructure", page(activity, TagFragment.class).getTitle());
    }

    @Test
    public void tagsOfTheDomainAreListedAndThePagerKeysMoveAsTheActivitySays() throws Exception {
        WizardActivity activity = start();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        TagDomainFragment domains = page(activity, TagDomainFragment.class);
        pick(domains, "Infrastructure");
        TagFragment tags = page(activity, TagFragment.class);
        assertEquals(Arrays.asList("Water", "Electricity"), texts(grid(tags), R.id.label));
        assertEquals(View.GONE, forward(tags).getVisibility());

        tags.getView().findViewById(R.id.back).performClick();
        assertEquals(0, pager.getCurrentItem());
        assertEquals("NEXT >>", forward(domains).getText().toString());
        forward(domains).performClick();
        assertEquals(1, pager.getCurrentItem());

        pick(tags, "Water");
        assertEquals(2, pager.getCurrentItem());
        assertEquals("Done", forward(page(activity, FormFragment.class)).getText().toString());
        activity.onBackPressed();
        assertEquals(1, pager.getCurrentItem());
        forward(tags).performClick();
        assertEquals(2, pager.getCurrentItem());

        // choosing another domain drops the pages after it
        activity.onBackPressed();
        activity.onBackPressed();
        pick(domains, "Safety");
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(Arrays.asList("Crime"), texts(grid(page(activity, TagFragment.class)), R.id.label));

        activity.onBackPressed();
        assertEquals(0, pager.getCurrentItem());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        WizardActivity again = start();
        assertNotNull(shadowOf(again).getOptionsMenu().findItem(R.id.action_tag_cancel));
        shadowOf(again).clickMenuItem(R.id.action_tag_cancel);
        assertTrue(again.isFinishing());
    }

    @Test
    public void formShowsAnEditorPerFieldByItsDataType() throws Exception {
        WizardActivity activity = openForm();
        String[] names = {"Street", "Details", "Households affected", "Expected repair", "Water off", "Leak source",
                "Photo", "Leak part"};
        Class<?>[] editors = {EditText.class, EditText.class, EditText.class, Button.class, Switch.class,
                Button.class, EditText.class, AutoCompleteTextView.class};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], editors[i], field(activity, names[i], R.id.tag_field_value).getClass());
        }
        assertTrue(field(activity, "Noticed at", R.id.add_date).isClickable());
        assertTrue(field(activity, "Noticed at", R.id.add_time).isClickable());
        assertEquals(Arrays.asList("Pipe", "Meter"), choose(activity, "Leak source", "Pipe"));
        assertEquals(Arrays.asList("Main line", "Household connection"), choose("Main line"));
        assertEquals("Main line", ((Button) field(activity, "Leak source", R.id.tag_field_value)).getText().toString());

        activity.onBackPressed();
        pick(page(activity, TagFragment.class), "Electricity");
        // the incidents that carry the accepted tag, Water
        assertEquals(Arrays.asList("Burst pipe on Lynnwood Road", "Leaking meter at the school"),
                choose(activity, "Related report", "Burst pipe on Lynnwood Road"));
        assertEquals(Arrays.asList("One street", "Whole suburb"), choose(activity, "Outage size", "Whole suburb"));
    }

    @Test
    public void doneStoresTheTagAndAValuePerFieldAndTheSyncUploadsThem() throws Exception {
        WizardActivity activity = openForm();
        ((EditText) field(activity, "Street", R.id.tag_field_value)).setText("Jan Shoba Street");
        ((EditText) field(activity, "Details", R.id.tag_field_value)).setText("Water in the road");
        ((EditText) field(activity, "Households affected", R.id.tag_field_value)).setText("12");
        field(activity, "Noticed at", R.id.add_date).performClick();
        pickDate(2024, 4, 2);
        field(activity, "Noticed at", R.id.add_time).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(10, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // a date picked after the time keeps the time
        field(activity, "Noticed at", R.id.add_date).performClick();
        pickDate(2024, 4, 3);
        field(activity, "Expected repair", R.id.tag_field_value).performClick();
        pickDate(2024, 4, 6);
        field(activity, "Water off", R.id.tag_field_value).performClick();
        choose(activity, "Leak source", "Meter");
        choose("Smart meter");
        ((EditText) field(activity, "Photo", R.id.tag_field_value)).setText("none");
        ((EditText) field(activity, "Leak part", R.id.tag_field_value)).setText("Valve");

        MessageTag messageTag = done(activity, 1L);
        Map<String, String> values = values(messageTag);
        assertEquals(9, values.size());
        assertEquals("Jan Shoba Street", values.get("Street"));
        assertEquals("Water in the road", values.get("Details"));
        assertEquals("12", values.get("Households affected"));
        assertEquals("true", values.get("Water off"));
        assertEquals("Smart meter", values.get("Leak source"));
        assertEquals("none", values.get("Photo"));
        assertEquals("Valve", values.get("Leak part"));
        assertEquals("2024-05-03 10:30", String.format(Locale.US, "%tF %<tR", ISO8601.toCalendar(values.get("Noticed at"))));
        assertTrue(values.get("Expected repair"),
                values.get("Expected repair").matches("2024-05-06T\\d\\d:\\d\\d:\\d\\d[+-]\\d\\d:\\d\\d"));

        mHost.sync(INCIDENTS);
        long serverId = new MessageTagProcessor(mContext).findById(messageTag.getId()).getServerId();
        assertEquals(1, held("messageTags", "id", serverId).getLong("tagId"));
        assertEquals(103, held("messageTags", "id", serverId).getLong("messageId"));
        for (TagValue value : new TagValueProcessor(mContext).getAll()) {
            if (messageTag.getId().equals(value.getMessageTagId())) {
                JSONObject held = held("tagValues", "id", value.getServerId());
                assertEquals(serverId, held.getLong("messageTagId"));
                assertEquals(value.getValue(), held.getString("value"));
            }
        }
    }

    @Test
    public void aFieldLeftEmptyIsStoredWithoutAValue() throws Exception {
        WizardActivity activity = start();
        pick(page(activity, TagDomainFragment.class), "Infrastructure");
        pick(page(activity, TagFragment.class), "Electricity");
        choose(activity, "Related report", "Burst pipe on Lynnwood Road");

        Map<String, String> values = values(done(activity, 2L));
        assertEquals("101", values.get("Related report"));
        assertTrue(values.containsKey("Outage size"));
        assertNull(values.get("Outage size"));
    }

    @Test
    public void aDateTimeFieldLeftAsShownIsStoredWithTheDateAndTimeShown() throws Exception {
        WizardActivity activity = openForm();
        String shown = ((TextView) field(activity, "Noticed at", R.id.add_date)).getText() + " "
                + ((TextView) field(activity, "Noticed at", R.id.add_time)).getText();

        Calendar stored = ISO8601.toCalendar(values(done(activity, 1L)).get("Noticed at"));
        assertEquals(shown, stored.get(Calendar.YEAR) + "-" + (stored.get(Calendar.MONTH) + 1) + "-"
                + stored.get(Calendar.DAY_OF_MONTH) + " " + String.format(Locale.US, "%tR", stored));
    }
}
