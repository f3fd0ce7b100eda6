package csir.cmore.csaw;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import csir.cmore.csaw.wizard.WizardActivity;
import csir.cmore.lib.providers.IncidentContract;
import csir.cmore.sync.SyncHost;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Every screen starts beside the sync app with its layout inflated (0: the screen has no layout), given the extras
 * its callers give.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][]{
                {IncidentListActivity.class, R.id.list, new Object[]{}},
                {CreateActivity.class, R.id.incidentDescription, new Object[]{"IncidentId", 1L}},
                {CustomActivity.class, R.id.frameLayout_custom, new Object[]{"TagId", 1L,
                        "ChildrenIds", new ArrayList<String>(), "FirstRun", true}},
                {DetailPagerActivity.class, R.id.pager, new Object[]{"ListIndex", 1L}},
                {TagListActivity.class, R.id.edit_description, new Object[]{"incidentId", 1L,
                        "description", "Fire", "latitude", "-25.7", "longitude", "28.2"}},
                {LocationActivity.class, R.id.save_location, new Object[]{}},
                {TakePhotoActivity.class, 0, new Object[]{"IncidentId", 1L}},
                {ObservationActivity.class, 0, new Object[]{}},
                {ShareGroupsActivity.class, android.R.id.content, new Object[]{}},
                {WizardActivity.class, R.id.pager, new Object[]{"incidentId", 1L}},
        });
    }

    private final Class<? extends Activity> mType;
    private final int mViewId;
    private final Object[] mExtras;

    public ScreensTest(Class<? extends Activity> type, int viewId, Object[] extras) {
        mType = type;
        mViewId = viewId;
        mExtras = extras;
    }

    @Test
    public void startsWithItsLayout() {
        SyncHost.install(null);
        ContentValues incident = new ContentValues();
        incident.put(IncidentContract.COLUMN_SERVERID, 1L);
        incident.put(IncidentContract.COLUMN_DESCRIPTION, "Fire");
        incident.put(IncidentContract.COLUMN_TIMESTAMP, "2016-03-04T10:30:00");
        RuntimeEnvironment.getApplication().getContentResolver().insert(new IncidentContract().CONTENT_URI, incident);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), mType);
        for (int i = 0; i < mExtras.length; i += 2) {
            intent.putExtra((String) mExtras[i], (Serializable) mExtras[i + 1]);
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(mType, intent);
        controller.setup();
        if (mViewId != 0) {
            assertNotNull(controller.get().findViewById(mViewId));
            assertTrue(((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildCount() > 0);
        }
    }
}
