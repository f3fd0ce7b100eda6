package csir.cmore.csaw;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import csir.cmore.lib.models.Comment;
import csir.cmore.lib.process.CommentProcessor;
import csir.cmore.lib.process.IncidentProcessor;
import csir.cmore.server.ServerTestBase;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The incident's page, reached from the list, the sync app's notification or another incident's Message field,
 * with its comment thread, the comment composer and the menu, against the sync app's and the server's stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class DetailPagerActivityTest extends ServerTestBase {

    @Before
    public void setUp() throws Exception {
        // the other user tags incident 103 with Electricity, whose "Related report" field points at incident 101
        String messageTag = postAs(PIETER, "message/tag", "{\"tagId\":2,\"messageId\":103}");
        postAs(PIETER, "message/tagvalue", "{\"tagMetaFieldId\":9,\"messageTagId\":" + messageTag + ",\"value\":\"101\"}");
        mHost.sync(INCIDENTS);
    }

    private DetailPagerActivity open(Intent intent) throws InterruptedException {
        DetailPagerActivity activity = Robolectric.buildActivity(DetailPagerActivity.class, intent).setup().get();
        waitFor(() -> ((ViewPager) activity.findViewById(R.id.pager)).getAdapter() != null);
        return activity;
    }

    private DetailPagerActivity open(long serverId) throws InterruptedException {
        return open(new Intent(mContext, DetailPagerActivity.class).putExtra("ListIndex", serverId));
    }

    /** The page on screen. */
    private static DetailFragment page(DetailPagerActivity activity) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        for (android.support.v4.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof DetailFragment && f.isMenuVisible()) {
                return (DetailFragment) f;
            }
        }
        throw new AssertionError("no page at " + pager.getCurrentItem());
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The texts of the page's tag header, one line per tag field. */
    private static String tags(View page) {
        StringBuilder out = new StringBuilder();
        ViewGroup tags = (ViewGroup) page.findViewById(R.id.tag_info_container);
        for (int i = 0; i < tags.getChildCount(); i++) {
            ViewGroup fields = (ViewGroup) tags.getChildAt(i).findViewById(R.id.data);
            out.append(text(tags.getChildAt(i), R.id.tag_name)).append('\n');
            for (int j = 0; j < fields.getChildCount(); j++) {
                View field = fields.getChildAt(j);
                out.append(text(field, R.id.tag_field_key)).append(text(field, R.id.tag_field_value)).append('\n');
            }
        }
        return out.toString();
    }

    /** The last comment of the thread, as the list shows it. */
    private static View lastComment(DetailFragment page) {
        ShadowLooper.idleMainLooper();
        ListView list = page.getListView();
        return list.getAdapter().getView(list.getCount() - 1, null, list);
    }

    /** Waits for the thread to end with that text (the comments load in the background); returns the last comment. */
    private static View threadEndsWith(DetailFragment page, String text) throws InterruptedException {
        waitFor(() -> text.equals(text(lastComment(page), R.id.comment)));
        return lastComment(page);
    }

    private Comment localComment(String description) {
        for (Comment comment : new CommentProcessor(mContext).getAll()) {
            if (description.equals(comment.getDescription())) {
                return comment;
            }
        }
        return null;
    }

    private JSONObject serverComment(String description) throws Exception {
        JSONArray comments = mServer.list("comments");
        for (int i = 0; i < comments.length(); i++) {
            if (description.equals(comments.getJSONObject(i).optString("description"))) {
                return comments.getJSONObject(i);
            }
        }
        return null;
    }

    /** Picks an item of the attachment dialog; returns what it starts. */
    private static Intent attach(DetailPagerActivity activity, DetailFragment page, int item) {
        page.getView().findViewById(R.id.commentAdd_attachment).performClick();
        ShadowLooper.idleMainLooper();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /** Opens the edit screen from the menu. */
    private static TagListActivity edit(DetailPagerActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.action_edit_incident);
        return Robolectric.buildActivity(TagListActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
    }

    /** Saves the edit and hands its result back to the page. */
    private static void save(DetailPagerActivity activity, TagListActivity tagList) {
        shadowOf(tagList).clickMenuItem(R.id.action_tag_save);
        shadowOf(activity).receiveResult(tagList.getIntent(), shadowOf(tagList).getResultCode(),
                shadowOf(tagList).getResultIntent());
    }

    private static void send(DetailFragment page, String text) {
        ((EditText) page.getView().findViewById(R.id.user_comment)).setText(text);
        assertEquals(View.VISIBLE, page.getView().findViewById(R.id.send_comment).getVisibility());
        page.getView().findViewById(R.id.send_comment).performClick();
    }

    private byte[] png() throws Exception {
        return Base64.getDecoder().decode(mServer.list("media").getJSONObject(0).getString("data"));
    }

    /** What the camera does with the output it is given. */
    private void takePhoto(Intent camera) throws Exception {
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (Cursor file = mContext.getContentResolver().query(output, new String[]{MediaStore.MediaColumns.DATA},
                null, null, null)) {
            file.moveToFirst();
            Files.write(new File(file.getString(0)).toPath(), png());
        }
    }

    @Test
    public void showsTheIncidentItsTagsAndItsCommentsWithTheirPhotos() throws Exception {
        DetailPagerActivity activity = open(103);
        DetailFragment page = page(activity);
        View view = page.getView();

        assertEquals("Leaking meter at the school", text(view, R.id.dDescription));
        assertEquals("Lat: -25.79", text(view, R.id.dLatLabel));
        assertEquals("Lng: 28.29", text(view, R.id.dLongLabel));
        assertEquals("Pieter Botha", text(view, R.id.dUsername));
        assertTrue(text(view, R.id.time).startsWith("02/05/2024 "));
        assertEquals("Everyone", text(view, R.id.dShareGroup));
        assertEquals("Open", text(view, R.id.dWorkflowStatus));
        String tags = tags(view);
        assertTrue(tags, tags.contains("Water\n") && tags.contains("Leak source: 2\n"));
        assertTrue(tags, tags.contains("Electricity\nRelated report: Burst pipe on Lynnwood Road\n"));

        // the other user's photo comment, once in view: downloaded from the server's media and shown
        lastComment(page);
        waitFor(() -> new CommentProcessor(mContext).findByServerId(105L).getPicUrl() != null);
        String picUrl = new CommentProcessor(mContext).findByServerId(105L).getPicUrl();
        assertTrue(picUrl, picUrl.startsWith("file://") && picUrl.contains("/301"));
        assertTrue(new File(Uri.parse(picUrl).getPath()).exists());
        waitFor(() -> lastComment(page).findViewById(R.id.commentImage).getVisibility() == View.VISIBLE);
        View row = lastComment(page);
        assertEquals("Pieter Botha", text(row, R.id.commentUsername));
        assertTrue(text(row, R.id.commentDate).endsWith(" ago"));
        assertNotNull(((ImageView) row.findViewById(R.id.commentImage)).getDrawable());

        // the Message field opens the incident it names
        ViewGroup tagList = (ViewGroup) view.findViewById(R.id.tag_info_container);
        ((ViewGroup) tagList.getChildAt(0).findViewById(R.id.data)).getChildAt(0).performClick();
        Intent related = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailPagerActivity.class.getName(), related.getComponent().getClassName());
        assertEquals(101L, related.getLongExtra("ListIndex", 0));
    }

    @Test
    public void swipingShowsTheNeighbourTitledWithItsFirstTagAndServerId() throws Exception {
        DetailPagerActivity activity = open(103);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals("Water 103", pager.getAdapter().getPageTitle(pager.getCurrentItem()));

        pager.setCurrentItem(pager.getCurrentItem() + 1);
        ShadowLooper.idleMainLooper();

        assertEquals("Water 101", pager.getAdapter().getPageTitle(pager.getCurrentItem()));
        assertEquals("Burst pipe on Lynnwood Road", text(page(activity).getView(), R.id.dDescription));
    }

    @Test
    public void theSyncAppsNotificationOfACommentOpensItsIncident() throws Exception {
        String tree = postAs(PIETER, "incident", "{\"description\":\"Fallen tree\",\"ownerGroupId\":1}");
        Request comment = new Request.Builder().url(mBase + "/api/comment").header("Authorization", "Token " + PIETER)
                .post(new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("rootMessageId", tree)
                        .addFormDataPart("description", "Road blocked").build()).build();
        Long.parseLong(new OkHttpClient().newCall(comment).execute().body().string()); // the server took it
        mHost.sync(INCIDENTS);

        NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        DetailPagerActivity activity = open(shadowOf(notification.contentIntent).getSavedIntent());

        assertEquals("Fallen tree", text(page(activity).getView(), R.id.dDescription));
        threadEndsWith(page(activity), "Road blocked");
    }

    @Test
    public void aTypedCommentIsStoredShownAndUploaded() throws Exception {
        DetailPagerActivity activity = open(101);
        DetailFragment page = page(activity);

        send(page, "Crew on site");

        assertEquals("upload", localComment("Crew on site").getSyncStatus());
        threadEndsWith(page, "Crew on site");
        mHost.sync(INCIDENTS);
        JSONObject uploaded = serverComment("Crew on site");
        assertEquals(101, uploaded.getLong("rootMessageId"));
        assertEquals("tester", uploaded.getString("username"));
    }

    @Test
    public void aCameraPhotoGoesWithTheComment() throws Exception {
        DetailPagerActivity activity = open(101);
        DetailFragment page = page(activity);
        Intent camera = attach(activity, page, 0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        takePhoto(camera);
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, page.getView().findViewById(R.id.image_section).getVisibility());

        send(page, "The meter");

        String picUrl = localComment("The meter").getPicUrl();
        assertTrue(picUrl, picUrl.startsWith("file://") && new File(Uri.parse(picUrl).getPath()).length() > 0);
        mHost.sync(INCIDENTS);
        assertEquals("Image", serverComment("The meter").getJSONObject("mediaItem").getString("mediaType"));
    }

    @Test
    public void aGalleryImageGoesWithTheComment() throws Exception {
        File picture = new File(Environment.getExternalStorageDirectory(), "valve.png");
        Files.write(picture.toPath(), png());
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, picture.getPath());
        Uri item = mContext.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        DetailPagerActivity activity = open(101);
        DetailFragment page = page(activity);

        Intent gallery = attach(activity, page, 1);
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(item));
        send(page, "The valve");

        assertEquals("file://" + picture.getPath(), localComment("The valve").getPicUrl());
    }

    @Test
    public void aPickedFileGoesWithTheComment() throws Exception {
        File report = new File(Environment.getExternalStorageDirectory(), "report.pdf");
        Files.write(report.toPath(), "%PDF-1.4".getBytes());
        DetailPagerActivity activity = open(101);
        DetailFragment page = page(activity);

        Intent picker = attach(activity, page, 3);
        assertEquals("com.nononsenseapps.filepicker.FilePickerActivity", picker.getComponent().getClassName());
        // the picker answers with a URI of its FileProvider, whose "root" path is the file system's root
        Uri picked = Uri.parse("content://csir.cmore.csaw.provider/root" + report.getCanonicalPath());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(View.VISIBLE, page.getView().findViewById(R.id.image_section).getVisibility());
        send(page, "The report");

        assertEquals("file://" + report.getCanonicalPath(), localComment("The report").getPicUrl());
        // no app on this phone opens it
        shadowOf(mContext).checkActivities(true);
        ListView thread = page.getListView();
        thread.performItemClick(threadEndsWith(page, "The report"), thread.getCount() - 1, 0);
        assertEquals("No application found to open file", ShadowToast.getTextOfLatestToast());
        mHost.sync(INCIDENTS);
        assertEquals("File", serverComment("The report").getJSONObject("mediaItem").getString("mediaType"));
    }

    @Test
    public void theAttachmentChoicesAndTheCameraPhotoStayThroughRotations() throws Exception {
        ActivityController<DetailPagerActivity> controller = Robolectric.buildActivity(DetailPagerActivity.class,
                new Intent(mContext, DetailPagerActivity.class).putExtra("ListIndex", 101L)).setup();
        waitFor(() -> ((ViewPager) controller.get().findViewById(R.id.pager)).getAdapter() != null);
        page(controller.get()).getView().findViewById(R.id.commentAdd_attachment).performClick();
        ShadowLooper.idleMainLooper();

        controller.recreate(); // with the choices shown
        ShadowLooper.idleMainLooper();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        Intent camera = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        DetailPagerActivity rotated = controller.recreate().get(); // with the camera open
        takePhoto(camera);
        shadowOf(rotated).receiveResult(camera, Activity.RESULT_OK, null);
        send(page(rotated), "The meter");

        String picUrl = localComment("The meter").getPicUrl();
        assertTrue(picUrl, picUrl != null && new File(Uri.parse(picUrl).getPath()).length() > 0);
    }

    @Test
    public void myLocationIsSentAsASharedLocation() throws Exception {
        DetailPagerActivity activity = open(101);
        DetailFragment page = page(activity);
        Intent locate = attach(activity, page, 2);
        LocationActivity locationActivity = Robolectric.buildActivity(LocationActivity.class, locate).setup().get();
        gpsFix(-25.75, 28.23, 4);

        locationActivity.findViewById(R.id.save_location).performClick();
        ShadowActivity shadow = shadowOf(locationActivity);
        shadowOf(activity).receiveResult(locate, shadow.getResultCode(), shadow.getResultIntent());

        String link = "http://maps.google.com/maps?q=-25.75,28.23(comment location)&iwloc=A&hl=es";
        assertEquals("upload", localComment(link).getSyncStatus());
        View shared = threadEndsWith(page, "Shared location");
        assertEquals(View.VISIBLE, shared.findViewById(R.id.commentImage).getVisibility());
    }

    @Test
    public void removingTheChosenImageDropsIt() throws Exception {
        DetailPagerActivity activity = open(101);
        DetailFragment page = page(activity);
        Intent camera = attach(activity, page, 0);
        takePhoto(camera);
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);

        page.getView().findViewById(R.id.image_cancel).performClick();
        send(page, "No picture");

        assertNull(localComment("No picture").getPicUrl());
        assertEquals(View.GONE, page.getView().findViewById(R.id.image_section).getVisibility());
    }

    @Test
    public void shareSendsTheIncidentAsTextAndNavigateOpensTheMap() throws Exception {
        DetailPagerActivity activity = open(103);
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.action_detail_discard).isVisible());

        shadowOf(activity).clickMenuItem(R.id.action_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(
                "Water 103 by Pieter Botha\nLeaking meter at the school\n\nhttp://maps.google.com/maps?q=-25.79,28.29("));

        shadowOf(activity).clickMenuItem(R.id.action_detail_navigate);
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals("geo", map.getData().getScheme());
        assertEquals("geo:0,0?q=-25.79,28.29(Leaking%20meter%20at%20the%20school)", map.getDataString());
    }

    @Test
    public void editingShowsTheEditedDescriptionAndLocation() throws Exception {
        DetailPagerActivity activity = open(103);
        DetailFragment page = page(activity);

        shadowOf(activity).clickMenuItem(R.id.action_edit_incident);
        Intent edit = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(TagListActivity.class.getName(), edit.getComponent().getClassName());
        TagListActivity tagList = Robolectric.buildActivity(TagListActivity.class, edit).setup().get();
        assertEquals("Leaking meter at the school", text(tagList.getWindow().getDecorView(), R.id.edit_description));
        ((EditText) tagList.findViewById(R.id.edit_description)).setText("Meter replaced");
        ((EditText) tagList.findViewById(R.id.edit_latitude)).setText("-25.8");
        shadowOf(tagList).clickMenuItem(R.id.action_tag_save);
        shadowOf(activity).receiveResult(edit, shadowOf(tagList).getResultCode(), shadowOf(tagList).getResultIntent());

        assertEquals("Meter replaced", text(page.getView(), R.id.dDescription));
        assertEquals("Lat: -25.8", text(page.getView(), R.id.dLatLabel));
        assertEquals("Long: 28.29", text(page.getView(), R.id.dLongLabel));
    }

    @Test
    public void editingAwayTheLocationLeavesNoneToNavigateToOrEdit() throws Exception {
        DetailPagerActivity activity = open(103);
        DetailFragment page = page(activity);
        TagListActivity tagList = edit(activity);
        ((EditText) tagList.findViewById(R.id.edit_latitude)).setText("");
        ((EditText) tagList.findViewById(R.id.edit_longitude)).setText("");
        save(activity, tagList);
        assertEquals(View.GONE, page.getView().findViewById(R.id.dLatLabel).getVisibility());

        shadowOf(activity).clickMenuItem(R.id.action_detail_navigate);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Location not set for this incident...", ShadowToast.getTextOfLatestToast());

        // a new location, set on the next edit, shows again
        tagList = edit(activity);
        assertEquals("", text(tagList.getWindow().getDecorView(), R.id.edit_latitude));
        ((EditText) tagList.findViewById(R.id.edit_latitude)).setText("-25.7");
        ((EditText) tagList.findViewById(R.id.edit_longitude)).setText("28.2");
        save(activity, tagList);
        assertEquals(View.VISIBLE, page.getView().findViewById(R.id.dLatLabel).getVisibility());
        assertEquals("Lat: -25.7", text(page.getView(), R.id.dLatLabel));
    }

    @Test
    public void discardingMyIncidentMarksItAndSyncs() throws Exception {
        // an incident this user reported, uploaded by the sync app
        Uri mine = IncidentData.insert(mContext.getContentResolver(), "Hydrant open");
        ContentValues values = new ContentValues();
        values.put("syncStatus", "upload");
        values.put("ownerGroupId", 1);
        IncidentData.update(mContext.getContentResolver(), Long.parseLong(mine.getLastPathSegment()), values);
        mHost.sync(INCIDENTS);
        long serverId = new IncidentProcessor(mContext).findById(Long.parseLong(mine.getLastPathSegment())).getServerId();
        DetailPagerActivity activity = open(serverId);
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.action_detail_discard).isVisible());

        shadowOf(activity).clickMenuItem(R.id.action_detail_discard);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals("discardIncident", new IncidentProcessor(mContext).findByServerId(serverId).getSyncStatus());
        assertTrue(activity.isFinishing());
        assertEquals(1, syncRequests());
        mHost.sync(INCIDENTS);
        assertNull(new IncidentProcessor(mContext).findByServerId(serverId));
        JSONArray steps = mServer.list("messageSteps");
        assertEquals(serverId, steps.getJSONObject(steps.length() - 1).getLong("messageId"));
        assertEquals(3, steps.getJSONObject(steps.length() - 1).getLong("stepId"));
    }
}
