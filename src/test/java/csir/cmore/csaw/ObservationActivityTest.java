package csir.cmore.csaw;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import csir.cmore.lib.CmoreConstants;
import csir.cmore.sync.SyncHost;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ObservationActivityTest {

    @Before
    public void setUp() {
        SyncHost.install(null);
    }

    @Test
    public void photoGoesToTheWatchFolderCancelLeavesNothing() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File watch = new File(CmoreConstants.getWatchFolder(context));

        ObservationActivity cancelled = Robolectric.buildActivity(ObservationActivity.class).setup().get();
        ShadowActivity.IntentForResult camera = shadowOf(cancelled).getNextStartedActivityForResult();
        shadowOf(cancelled).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.isFinishing());
        assertFalse(watch.exists() && watch.list().length > 0);

        ObservationActivity activity = Robolectric.buildActivity(ObservationActivity.class).setup().get();
        camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        File photo = output(camera.intent);
        FileOutputStream out = new FileOutputStream(photo);
        out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        out.close();
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());

        assertArrayEquals(new String[]{photo.getName()}, watch.list());
        assertTrue(photo.getName().startsWith("obs_"));
        assertEquals(4, new File(watch, photo.getName()).length());
        assertEquals("Observation will be uploaded", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aRotationWhileTheCameraIsOpenKeepsItsPhoto() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ActivityController<ObservationActivity> controller = Robolectric.buildActivity(ObservationActivity.class).setup();
        Intent camera = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        File photo = output(camera);

        ObservationActivity rotated = controller.recreate().get();
        assertNull(shadowOf(rotated).getNextStartedActivityForResult());
        new FileOutputStream(photo).close();
        shadowOf(rotated).receiveResult(camera, Activity.RESULT_OK, new Intent());

        assertArrayEquals(new String[]{photo.getName()}, new File(CmoreConstants.getWatchFolder(context)).list());
    }

    /** The file the camera writes its photo to. */
    private static File output(Intent camera) {
        Cursor output = RuntimeEnvironment.getApplication().getContentResolver().query(
                (Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT),
                new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
        output.moveToFirst();
        File photo = new File(output.getString(0));
        output.close();
        return photo;
    }
}
