package csir.cmore.csaw;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SearchView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;

import csir.cmore.lib.models.Incident;
import csir.cmore.lib.process.IncidentProcessor;
import csir.cmore.server.ServerTestBase;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IncidentListActivityTest extends ServerTestBase {

    @Test
    public void listShowsIncidentsNewestFirstWithoutSystemMessages() throws Exception {
        String longText = String.join(" ", Collections.nCopies(30, "smoke"));
        save(7, null, longText);
        save(9, "system", "State changed");
        save(8, null, "Road closed");
        IncidentListActivity activity = start();
        until(() -> rows(activity).size() == 2);
        assertEquals(Arrays.asList("Road closed", longText.substring(0, 100) + "..."), rows(activity));
        View row = list(activity).getChildAt(0);
        assertEquals("Thandi", text(row, R.id.rUsername));
        assertTrue(text(row, R.id.rTime).endsWith("ago"));
        assertEquals(View.VISIBLE, row.findViewById(R.id.rSuccess).getVisibility());
        assertEquals(View.GONE, activity.findViewById(android.R.id.empty).getVisibility());
    }

    @Test
    public void aRowScrolledIntoViewShowsOnlyItsOwnDescription() throws Exception {
        save(7, null, "");
        for (long id = 8; id < 20; id++) {
            save(id, null, "Report " + id);
        }
        IncidentListActivity activity = start();
        until(() -> rows(activity).size() > 0);
        list(activity).scrollBy(0, 10000);
        List<String> rows = rows(activity);
        assertEquals("", rows.get(rows.size() - 1));
    }

    @Test
    public void emptyMessageWithoutIncidentsReinstallPromptWithoutProvider() throws Exception {
        IncidentListActivity activity = start();
        until(() -> activity.findViewById(android.R.id.empty).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, activity.findViewById(android.R.id.empty).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.error).getVisibility());

        ShadowContentResolver.registerProviderInternal(INCIDENTS, null);
        IncidentListActivity unreachable = start();
        until(() -> unreachable.findViewById(R.id.error).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, unreachable.findViewById(R.id.error).getVisibility());
        assertEquals(View.GONE, unreachable.findViewById(android.R.id.empty).getVisibility());
        unreachable.findViewById(R.id.callToAction).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(unreachable).getNextStartedActivity().getAction());
    }

    @Test
    public void pullAndMenuSyncAskTheSyncAppAndTheSpinnerFollowsIt() throws Exception {
        IncidentListActivity activity = start();
        int requests = syncRequests();
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) activity.findViewById(R.id.list_refresh);
        pull(refresh);
        assertEquals(requests + 1, syncRequests());
        assertTrue(refresh.isRefreshing());
        mHost.sync(INCIDENTS);
        until(() -> rows(activity).size() == 2);
        assertFalse(refresh.isRefreshing());
        assertEquals(Arrays.asList("Leaking meter at the school", "Burst pipe on Lynnwood Road"), rows(activity));

        shadowOf(activity).clickMenuItem(R.id.listSync);
        assertEquals(requests + 2, syncRequests());
        assertTrue(refresh.isRefreshing());
    }

    @Test
    public void searchFiltersByDescriptionAndClearingBringsAllBack() throws Exception {
        save(7, null, "Smoke over the hill");
        save(8, null, "Road closed");
        IncidentListActivity activity = start();
        until(() -> rows(activity).size() == 2);
        SearchView search = (SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.list_filter).getActionView();
        search.setQuery("smo", false);
        until(() -> rows(activity).size() == 1);
        List<Integer> shown = new ArrayList<>();
        list(activity).getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                shown.add(list(activity).getAdapter().getItemCount());
            }
        });
        save(10, null, "Smoke in the valley");
        // the list reloads once, still filtered (a second loader without the filter would show all three)
        until(() -> shown.size() > 1);
        assertEquals(Collections.singletonList(2), shown);
        assertEquals(Arrays.asList("Smoke in the valley", "Smoke over the hill"), rows(activity));

        search.setQuery("", false);
        until(() -> rows(activity).size() == 3);
        assertEquals(Arrays.asList("Smoke in the valley", "Road closed", "Smoke over the hill"), rows(activity));
    }

    @Test
    public void tappingARowOpensTheDetailAtThatIncident() throws Exception {
        save(7, null, "Smoke over the hill");
        long localId = Long.parseLong(IncidentData.insert(mContext.getContentResolver(), "Unsynced").getLastPathSegment());
        IncidentListActivity activity = start();
        until(() -> rows(activity).size() == 2);
        ShadowActivity shadow = shadowOf(activity);

        list(activity).getChildAt(1).performClick();
        Intent synced = shadow.getNextStartedActivityForResult().intent;
        assertEquals(DetailPagerActivity.class.getName(), synced.getComponent().getClassName());
        assertEquals(7L, synced.getLongExtra(IncidentListFragment.KEY_LIST_ID, -1));

        list(activity).getChildAt(0).performClick();
        Intent unsynced = shadow.getNextStartedActivityForResult().intent;
        assertEquals(0L, unsynced.getLongExtra(IncidentListFragment.KEY_LIST_ID, -1));
        assertEquals(localId, unsynced.getLongExtra(IncidentListFragment.KEY_LOCAL_LIST_ID, -1));
    }

    @Test
    public void floatingButtonOpensCreateForANewLocalIncident() throws Exception {
        IncidentListActivity activity = start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        activity.findViewById(R.id.fab).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CreateActivity.class.getName(), intent.getComponent().getClassName());
        Incident incident = IncidentData.getIncident(mContext, intent.getLongExtra(IncidentListActivity.NEW_INCIDENT_ID, -1));
        assertEquals("New incident", incident.getDescription());
        assertEquals(Long.valueOf(0), incident.getServerId());
    }

    /** Drags the list down far and lets go, as a user pulls to refresh. */
    private static void pull(SwipeRefreshLayout view) throws Exception {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        for (int y = 150; y <= 1100; y += 50) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 1100, 0));
        // The spinner asks for the refresh when its animation ends in a drawn frame; Robolectric draws none,
        // so end its children's animations as that frame would.
        Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        animationEnd.setAccessible(true);
        for (int i = 0; i < view.getChildCount(); i++) {
            animationEnd.invoke(view.getChildAt(i));
        }
    }

    private IncidentListActivity start() {
        return Robolectric.setupActivity(IncidentListActivity.class);
    }

    private void save(long serverId, String type, String description) throws Exception {
        Incident incident = new Incident();
        incident.loadJson(new JSONObject().put("messageId", serverId).put("userId", 2).put("messageType", type)
                .put("description", description).put("dateOccurred", "2024-05-01T10:00:00"));
        incident.setDisplayname("Thandi");
        new IncidentProcessor(mContext).saveEntities(Collections.singletonList(incident));
    }

    private static RecyclerView list(IncidentListActivity activity) {
        return (RecyclerView) activity.findViewById(R.id.list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The descriptions the list shows, top to bottom. */
    private static List<String> rows(IncidentListActivity activity) {
        RecyclerView list = list(activity);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(text(list.getChildAt(i), R.id.rDescription));
        }
        return texts;
    }
}
