package csir.cmore.csaw.wizard;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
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

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import csir.cmore.csaw.R;
import csir.cmore.csaw.wizard.fragment.FormFragment;
import csir.cmore.csaw.wizard.fragment.TagDomainFragment;
import csir.cmore.csaw.wizard.fragment.TagFragment;
import csir.cmore.lib.models.Incident;
import csir.cmore.lib.models.MessageTag;
import csir.cmore.lib.models.Tag;
import csir.cmore.lib.models.TagDomain;
import csir.cmore.lib.models.TagField;
import csir.cmore.lib.models.TagFieldLookup;
import csir.cmore.lib.models.TagValue;
import csir.cmore.lib.process.IncidentProcessor;
import csir.cmore.lib.process.MessageTagProcessor;
import csir.cmore.lib.process.TagDomainProcessor;
import csir.cmore.lib.process.TagFieldLookupProcessor;
import csir.cmore.lib.process.TagFieldProcessor;
import csir.cmore.lib.process.TagProcessor;
import csir.cmore.lib.process.TagValueProcessor;
import csir.cmore.lib.support.ISO8601;
import csir.cmore.sync.SyncHost;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WizardActivityTest {

    private Context mContext;
    private long mIncidentId;

    @Before
    public void setUp() throws Exception {
        SyncHost.install(null);
        mContext = RuntimeEnvironment.getApplication();
        catalogue();
    }

    /** The tag catalogue and two incidents as the host's sync leaves them: server JSON read by the models, saved by the processors. */
    private void catalogue() throws Exception {
        JSONArray json = new JSONArray("[{id:1,name:'Hazards',icon:{mediaItemId:5},tags:[{tagId:10,tagDomainId:1,"
                + "name:'Fire',tagMetaFields:[{id:100,tagId:10,name:'Name',dataType:'String',order:1},"
                + "{id:101,tagId:10,name:'Notes',dataType:'Text',order:2},{id:102,tagId:10,name:'Count',dataType:'Number',order:3},"
                + "{id:103,tagId:10,name:'Injured',dataType:'Boolean',order:4},{id:104,tagId:10,name:'Day',dataType:'Date',order:5},"
                + "{id:105,tagId:10,name:'When',dataType:'DateTime',order:6},{id:106,tagId:10,name:'Kind',dataType:'Lookup',order:7},"
                + "{id:107,tagId:10,name:'Severity',dataType:'FixedLookup',order:8},"
                + "{id:108,tagId:10,name:'Road',dataType:'DynamicLookup',order:9},"
                + "{id:109,tagId:10,name:'Related',dataType:'Message',order:10,acceptedTagId:10}]}]},"
                + "{id:2,name:'Empty'},{id:3,name:'System',tags:[{tagId:30,tagDomainId:3,name:'Ping'}]},"
                + "{id:4,name:'Services',tags:[{tagId:40,tagDomainId:4,name:'Water'}]}]");
        JSONArray lookups = new JSONArray("[{id:1000,tagMetaFieldId:106,order:1,value:'Bush'},"
                + "{id:1001,tagMetaFieldId:106,order:2,value:'House'},"
                + "{id:1002,tagMetaFieldId:106,order:1,value:'Dry',parentTagFieldLookupId:1000},"
                + "{id:1003,tagMetaFieldId:107,order:1,value:'High'},{id:1004,tagMetaFieldId:108,order:1,value:'N1'},"
                + "{id:1005,tagMetaFieldId:108,order:2,value:'N4'}]");
        List<TagDomain> domains = new ArrayList<>();
        List<Tag> tags = new ArrayList<>();
        List<TagField> fields = new ArrayList<>();
        for (int i = 0; i < json.length(); i++) {
            TagDomain domain = new TagDomain();
            domain.loadJson(json.getJSONObject(i));
            domains.add(domain);
            JSONArray t = json.getJSONObject(i).optJSONArray("tags");
            for (int j = 0; t != null && j < t.length(); j++) {
                Tag tag = new Tag();
                tag.loadJson(t.getJSONObject(j));
                tags.add(tag);
                JSONArray f = t.getJSONObject(j).optJSONArray("tagMetaFields");
                for (int k = 0; f != null && k < f.length(); k++) {
                    TagField field = new TagField();
                    field.loadJson(f.getJSONObject(k));
                    fields.add(field);
                }
            }
        }
        new TagDomainProcessor(mContext).saveEntities(domains);
        new TagProcessor(mContext).saveEntities(tags);
        new TagFieldProcessor(mContext).saveEntities(fields);
        List<TagFieldLookup> values = new ArrayList<>();
        for (int i = 0; i < lookups.length(); i++) {
            TagFieldLookup lookup = new TagFieldLookup();
            lookup.loadJson(lookups.getJSONObject(i));
            values.add(lookup);
        }
        new TagFieldLookupProcessor(mContext).saveEntities(values);
        List<Incident> incidents = new ArrayList<>();
        for (String text : new String[]{"{messageId:500,userId:2,description:'Smoke over the hill'}",
                "{messageId:501,userId:1,description:'Our incident'}"}) {
            Incident incident = new Incident();
            incident.loadJson(new JSONObject(text));
            incidents.add(incident);
        }
        IncidentProcessor incidentProcessor = new IncidentProcessor(mContext);
        incidentProcessor.saveEntities(incidents);
        MessageTag messageTag = new MessageTag();
        messageTag.loadJson(new JSONObject("{id:900,tagId:10,messageId:500}"));
        new MessageTagProcessor(mContext).saveEntities(Collections.singletonList(messageTag));
        mIncidentId = incidentProcessor.getLocalId(501L);
    }

    /** Started as CreateActivity's tag button and TagListActivity's add-tag action start it. */
    private WizardActivity start() throws InterruptedException {
        Intent intent = new Intent(mContext, WizardActivity.class).putExtra("incidentId", mIncidentId);
        final WizardActivity activity = Robolectric.buildActivity(WizardActivity.class, intent).setup().get();
        waitFor(() -> grid(page(activity, TagDomainFragment.class)).getChildCount() > 0);
        return activity;
    }

    /** Lets the loaders and icon downloads, which run off the main thread, deliver, and the views lay out. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        }
        assertTrue(done.getAsBoolean());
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

    private static View pick(Fragment page, String label) throws InterruptedException {
        final GridView grid = grid(page);
        waitFor(() -> grid.getChildCount() > 0);
        int position = texts(grid, R.id.label).indexOf(label);
        grid.performItemClick(grid.getChildAt(position), position, 0);
        ShadowLooper.idleMainLooper();
        return grid.getChildAt(position);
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

    private static int drawn(View item) {
        return shadowOf(((ImageView) item.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId();
    }

    private WizardActivity openForm() throws InterruptedException {
        WizardActivity activity = start();
        pick(page(activity, TagDomainFragment.class), "Hazards");
        pick(page(activity, TagFragment.class), "Fire");
        return activity;
    }

    /** Done: returns the TagValues stored for the MessageTag stored for the incident, by tag field name. */
    private Map<String, String> done(WizardActivity activity) {
        forward(page(activity, FormFragment.class)).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        MessageTag messageTag = null;
        for (MessageTag stored : new MessageTagProcessor(mContext).getAll()) {
            messageTag = stored.getMessageId() == mIncidentId ? stored : messageTag;
        }
        assertEquals(new TagProcessor(mContext).getLocalId(10L), (long) messageTag.getTagId());
        assertEquals("upload", messageTag.getSyncStatus());
        Map<String, String> values = new HashMap<>();
        TagFieldProcessor fields = new TagFieldProcessor(mContext);
        for (TagValue value : new TagValueProcessor(mContext).getAll()) {
            assertEquals(messageTag.getId(), value.getMessageTagId());
            assertEquals("upload", value.getSyncStatus());
            values.put(fields.findById(value.getTagFieldId()).getName(), value.getValue());
        }
        assertEquals(10, values.size());
        return values;
    }

    @Test
    public void domainsWithTagsAreListedWithTheirIconsAndPickingOneMovesOn() throws Exception {
        final WizardActivity activity = start();
        final GridView domains = grid(page(activity, TagDomainFragment.class));
        assertEquals(Arrays.asList("Hazards", "Services"), texts(domains, R.id.label));
        // Hazards' icon is fetched from the server, which this host has no address of; Services has none
        waitFor(() -> drawn(domains.getChildAt(0)) == R.drawable.no_image);
        assertEquals(R.drawable.tag, drawn(domains.getChildAt(1)));

        pick(page(activity, TagDomainFragment.class), "Hazards");
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Hazards", page(activity, TagFragment.class).getTitle());
    }

    @Test
    public void tagsOfTheDomainAreListedAndThePagerKeysMoveAsTheActivitySays() throws Exception {
        WizardActivity activity = start();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        TagDomainFragment domains = page(activity, TagDomainFragment.class);
        pick(domains, "Hazards");
        TagFragment tags = page(activity, TagFragment.class);
        assertEquals(Arrays.asList("Fire"), texts(grid(tags), R.id.label));
        assertEquals(View.GONE, forward(tags).getVisibility());

        tags.getView().findViewById(R.id.back).performClick();
        assertEquals(0, pager.getCurrentItem());
        assertEquals("NEXT >>", forward(domains).getText().toString());
        forward(domains).performClick();
        assertEquals(1, pager.getCurrentItem());

        pick(tags, "Fire");
        assertEquals(2, pager.getCurrentItem());
        assertEquals("Done", forward(page(activity, FormFragment.class)).getText().toString());
        activity.onBackPressed();
        assertEquals(1, pager.getCurrentItem());
        forward(tags).performClick();
        assertEquals(2, pager.getCurrentItem());

        // choosing another domain drops the pages after it
        activity.onBackPressed();
        activity.onBackPressed();
        pick(domains, "Services");
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(Arrays.asList("Water"), texts(grid(page(activity, TagFragment.class)), R.id.label));

        shadowOf(activity).clickMenuItem(R.id.action_tag_cancel);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void formShowsAnEditorPerFieldByItsDataType() throws Exception {
        WizardActivity activity = openForm();
        String[] names = {"Name", "Notes", "Count", "Injured", "Day", "Kind", "Severity", "Road", "Related"};
        Class<?>[] editors = {EditText.class, EditText.class, EditText.class, Switch.class, Button.class,
                Button.class, Button.class, AutoCompleteTextView.class, Button.class};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], editors[i], field(activity, names[i], R.id.tag_field_value).getClass());
        }
        assertTrue(field(activity, "When", R.id.add_date).isClickable());

        assertEquals(Arrays.asList("Bush", "House"), choose(activity, "Kind", "Bush"));
        assertEquals(Arrays.asList("Dry"), choose("Dry"));
        assertEquals(Arrays.asList("High"), choose(activity, "Severity", "High"));
        assertEquals("Dry", ((Button) field(activity, "Kind", R.id.tag_field_value)).getText().toString());
        ListAdapter roads = ((AutoCompleteTextView) field(activity, "Road", R.id.tag_field_value)).getAdapter();
        assertEquals(Arrays.asList("N1", "N4"), Arrays.asList(roads.getItem(0), roads.getItem(1)));
        // the incidents carrying the accepted tag are offered
        assertEquals(Arrays.asList("Smoke over the hill"), choose(activity, "Related", "Smoke over the hill"));
    }

    @Test
    public void doneStoresTheTagAndOneValuePerFieldForUpload() throws Exception {
        WizardActivity activity = openForm();
        ((EditText) field(activity, "Name", R.id.tag_field_value)).setText("Smoke");
        ((EditText) field(activity, "Notes", R.id.tag_field_value)).setText("Dense");
        ((EditText) field(activity, "Count", R.id.tag_field_value)).setText("3");
        field(activity, "Injured", R.id.tag_field_value).performClick();
        field(activity, "Day", R.id.tag_field_value).performClick();
        pickDate(2016, 2, 4);
        field(activity, "When", R.id.add_date).performClick();
        pickDate(2016, 2, 5);
        field(activity, "When", R.id.add_time).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(10, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        choose(activity, "Kind", "House");
        choose(activity, "Severity", "High");
        ((EditText) field(activity, "Road", R.id.tag_field_value)).setText("N4");
        choose(activity, "Related", "Smoke over the hill");

        Map<String, String> values = done(activity);
        assertEquals("Smoke", values.get("Name"));
        assertEquals("Dense", values.get("Notes"));
        assertEquals("3", values.get("Count"));
        assertEquals("true", values.get("Injured"));
        assertEquals("House", values.get("Kind"));
        assertEquals("High", values.get("Severity"));
        assertEquals("N4", values.get("Road"));
        assertEquals("500", values.get("Related"));
        assertTrue(values.get("Day"), values.get("Day").matches("2016-03-04T\\d\\d:\\d\\d:\\d\\d[+-]\\d\\d:\\d\\d"));
        Calendar when = ISO8601.toCalendar(values.get("When"));
        assertEquals("2016-03-05 10:30", String.format(Locale.US, "%tF %<tR", when));
    }

    @Test
    public void fieldsLeftEmptyAreStoredWithoutAValue() throws Exception {
        Map<String, String> values = done(openForm());
        assertEquals(Collections.nCopies(10, (String) null), new ArrayList<>(values.values()));
    }
}
