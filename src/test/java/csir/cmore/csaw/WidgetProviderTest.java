package csir.cmore.csaw;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import csir.cmore.lib.AccountHelper;
import csir.cmore.lib.CmoreConstants;
import csir.cmore.server.ServerTestBase;
import csir.cmore.sync.SyncHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home-screen widget as the launcher runs it, beside the sync app and the server (group 1 "Everyone" has the
 * top-level tags Water and Crime; group 2 "Responders" has only Electricity, under Water).
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetProviderTest extends ServerTestBase {
    private ShadowAppWidgetManager mWidgets;

    @Before
    public void setUp() {
        mWidgets = shadowOf(AppWidgetManager.getInstance(mContext));
    }

    @Test
    public void showsTheActiveGroupsTopLevelTagsOnceSignedIn() {
        AccountManager.get(mContext).removeAccountExplicitly(new AccountHelper(mContext).getAccount());
        int id = mWidgets.createWidget(WidgetProvider.class, R.layout.widget_layout);
        View widget = mWidgets.getViewFor(id);
        assertEquals("No Account", title(widget));
        assertEquals(0, bindGrid(widget).getCount());
        assertEquals(View.VISIBLE, widget.findViewById(R.id.empty_view).getVisibility());
        assertEquals(Settings.ACTION_ADD_ACCOUNT, shadowOf(mContext).getNextStartedActivity().getAction());
        shadowOf(mContext).clearNextStartedActivities();

        // The user signs in to the sync app, which syncs; the app's own sync requests update the widget
        SyncHost.install(mBase).sync(INCIDENTS);
        IncidentData.updateWidget(mContext);
        shadowOf(Looper.getMainLooper()).idle();
        mWidgets.reconstructWidgetViewAsIfPhoneWasRotated(id); // the launcher rebuilds it from the last views
        widget = mWidgets.getViewFor(id);
        assertEquals("Everyone", title(widget));
        GridView grid = bindGrid(widget);
        assertEquals(2, grid.getChildCount());
        assertEquals(Arrays.asList("Water", "Crime"), Arrays.asList(label(grid, 0), label(grid, 1)));
        assertNotNull(((ImageView) grid.getChildAt(0).findViewById(R.id.itemIcon)).getDrawable());
        assertEquals(View.GONE, widget.findViewById(R.id.empty_view).getVisibility());

        grid.performItemClick(grid.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(mContext).getNextStartedActivity();
        assertEquals(CustomActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(1L, started.getLongExtra(WidgetProvider.EXTRA_ID, 0));
        assertEquals(Collections.emptyList(), started.getStringArrayListExtra(WidgetProvider.EXTRA_CHILDREN));
        assertTrue(started.getBooleanExtra(WidgetProvider.FIRST_RUN, false));
        openShareGroups(id);
    }

    @Test
    public void withoutTheSyncAppItOpensItsStorePage() {
        shadowOf(mContext.getPackageManager()).removePackage(CmoreConstants.ACCOUNT_TYPE);
        mWidgets.createWidget(WidgetProvider.class, R.layout.widget_layout);
        IncidentData.updateWidget(mContext);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(mContext).getNextStartedActivity();
        assertEquals("market://details?id=" + CmoreConstants.ACCOUNT_TYPE, started.getDataString());
    }

    @Test
    public void theGearPicksTheActiveShareGroup() {
        mHost.sync(INCIDENTS);
        AccountHelper account = new AccountHelper(mContext);
        account.addTagNotification("3");
        int id = mWidgets.createWidget(WidgetProvider.class, R.layout.widget_layout);
        ShareGroupsActivity groups = openShareGroups(id);

        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(groups.isFinishing());
        assertEquals("2", account.getActiveShareGroupId());
        assertEquals("Responders", account.getActiveShareGroupName());
        List<String> notified = account.getTagNotificationList();
        Collections.sort(notified);
        assertEquals(Arrays.asList("1", "2", "3"), notified);
        mWidgets.reconstructWidgetViewAsIfPhoneWasRotated(id);
        View widget = mWidgets.getViewFor(id);
        assertEquals("Responders", title(widget));
        assertEquals(0, bindGrid(widget).getCount());
        assertEquals(View.VISIBLE, widget.findViewById(R.id.empty_view).getVisibility());
        openShareGroups(id);
    }

    @Test
    public void cancellingTheShareGroupsChangesNothing() {
        mHost.sync(INCIDENTS);
        int id = mWidgets.createWidget(WidgetProvider.class, R.layout.widget_layout);
        ShareGroupsActivity groups = openShareGroups(id);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(0, dialog.getListView().getCheckedItemPosition());
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(groups.isFinishing());
        AccountHelper account = new AccountHelper(mContext);
        assertEquals("1", account.getActiveShareGroupId());
        assertEquals("Everyone", account.getActiveShareGroupName());
        assertEquals(null, account.getTagNotificationList());
        assertEquals(2, bindGrid(mWidgets.getViewFor(id)).getCount());
    }

    private ShareGroupsActivity openShareGroups(int id) {
        mWidgets.getViewFor(id).findViewById(R.id.gearButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(mContext).getNextStartedActivity();
        assertEquals(ShareGroupsActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(ShareGroupsActivity.class, started).setup().get();
    }

    private static String title(View widget) {
        return ((TextView) widget.findViewById(R.id.widget_title)).getText().toString();
    }

    private static String label(GridView grid, int position) {
        return ((TextView) grid.getChildAt(position).findViewById(R.id.itemLabel)).getText().toString();
    }

    /**
     * Does what the launcher's RemoteViews adapter does: creates GridWidgetService's factory, loads it and lays
     * out its cells (collection children, whose fill-in intents the grid's template sends) in the widget's grid.
     */
    private static GridView bindGrid(View widget) {
        GridView grid = (GridView) widget.findViewById(R.id.tagGridView);
        final RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(GridWidgetService.class)
                .onGetViewFactory(new Intent(RuntimeEnvironment.getApplication(), GridWidgetService.class));
        factory.onCreate();
        factory.onDataSetChanged();
        grid.setAdapter(new BaseAdapter() {
            public int getCount() { return factory.getCount(); }
            public Object getItem(int position) { return null; }
            public long getItemId(int position) { return factory.getItemId(position); }
            public View getView(int position, View convertView, ViewGroup parent) {
                RemoteViews cell = factory.getViewAt(position);
                ReflectionHelpers.callInstanceMethod(cell, "addFlags", ClassParameter.from(int.class,
                        ReflectionHelpers.getStaticField(RemoteViews.class, "FLAG_WIDGET_IS_COLLECTION_CHILD")));
                return cell.apply(parent.getContext(), parent);
            }
        });
        grid.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 600, 600);
        return grid;
    }
}
