package csir.cmore.csaw;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.RemoteViews;

import java.util.ArrayList;

import csir.cmore.lib.AccountHelper;

/**
 * Widget provider for a grid of tags. It reacts to its own click and gear-button broadcasts, and
 * only when the Cmore app is installed and an account exists.
 */
public class WidgetProvider extends AppWidgetProvider {
    public final static String TAG = "WidgetProvider";
    public final static String ACTION_UPDATE = AppWidgetManager.ACTION_APPWIDGET_UPDATE;
    public final static String ACTION_CHANGE_GROUP = "csir.cmore.csaw.WidgetProvider.ACTION_CHANGE_GROUP";
    public final static String ACTION_ONCLICK = "csir.cmore.csaw.WidgetProvider.ACTION_ONCLICK";
    public static final String EXTRA_LABEL = "Label";
    public static final String EXTRA_ID = "TagId";
    public static final String EXTRA_CHILDREN = "ChildrenIds";

    // widget id
    public static int WIDGET_ID = 0;
    public static String widgetTitle;
    /**
     * Static state, so it only lasts while the process lives. It is set when a broadcast arrives
     * with no account, so the next broadcast rebuilds the views whatever its action.
     */
    public static boolean invalidate = false;

    public final static String EXTRA_ITEM = "Item";
    public static final String FIRST_RUN = "FirstRun";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        Log.d(TAG, "onUpdate ");
        AccountHelper accountHelper = new AccountHelper(context);
        // Only the first instance's id is kept here, and onReceive later stores it through
        // setWidgetId.
        WIDGET_ID = appWidgetIds[0];
        // With no account the title is "No Account"; otherwise it is the active share group name.
        if(accountHelper.getAccount() == null)
            widgetTitle = "No Account";
        else
            widgetTitle = accountHelper.getActiveShareGroupName();

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                R.layout.widget_layout);

        for (int id : appWidgetIds) {
            // Set up the intent that starts the GridWidgetService, which will
            // provide the views for this collection.
            Intent intent = new Intent(context, GridWidgetService.class);
            // Add the app widget ID to the intent extras.
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
            // Intent.filterEquals ignores extras, so the id-bearing extras are copied into the
            // data URI. This keeps each instance's service intent distinct and stops the system
            // reusing one adapter factory for all of them.
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

            // Set up the RemoteViews object to use a RemoteViews adapter.
            // This adapter connects
            // to a RemoteViewsService  through the specified intent.
            // This is how you populate the data.
            remoteViews.setRemoteAdapter(id, R.id.tagGridView, intent);

            // The empty view is displayed when the collection has no items.
            remoteViews.setEmptyView(R.id.tagGridView, R.id.empty_view);

            remoteViews.setTextViewText(R.id.widget_title, widgetTitle);

            Intent icIntent = new Intent(context, WidgetProvider.class);
            icIntent.setData(Uri.parse(icIntent.toUri(Intent.URI_INTENT_SCHEME)));

            // set the action for the intent.
            icIntent.setAction(ACTION_ONCLICK);
            // Add the app widget ID to the intent extras.
            icIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
            // With request code 0 and FLAG_UPDATE_CURRENT, any matching PendingIntent has its
            // extras replaced by this intent's.
            PendingIntent icPendingIntent = PendingIntent.getBroadcast(context,
                    0, icIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            // The intent template is filled in
            // WidgetService for which item is clicked.
            remoteViews.setPendingIntentTemplate(R.id.tagGridView, icPendingIntent);

            // The gear button sends the whole id array. onReceive answers this action by opening
            // ShareGroupsActivity.
            Intent intentChangeGroup = new Intent(ACTION_CHANGE_GROUP);
            // Add the app widget IDs to the intent extras.
            intentChangeGroup.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);

            PendingIntent pendingIntentChangeGroup = PendingIntent.getBroadcast(context,
                    0, intentChangeGroup,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            remoteViews.setOnClickPendingIntent(R.id.gearButton, pendingIntentChangeGroup);

            AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
            // Makes the grid's factory reload, so the items follow the group that is now active.
            widgetManager.notifyAppWidgetViewDataChanged(id, R.id.tagGridView);
        }

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
    }

    /**
     * Builds the widget views with the grid bound to GridWidgetService.
     */
    private RemoteViews updateWidgetListView(Context context,
                                             int appWidgetId) {

        // which layout to show on widget
        RemoteViews remoteViews = new RemoteViews(
                context.getPackageName(), R.layout.widget_layout);

        // RemoteViews Service needed to provide adapter for ListView
        Intent svcIntent = new Intent(context, GridWidgetService.class);
        // passing app widget id to that RemoteViews Service
        svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // setting a unique Uri to the intent
        svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));
        // setting adapter to listview of the widget
        remoteViews.setRemoteAdapter(appWidgetId, R.id.tagGridView,
                svcIntent);
        // setting an empty view in case of no data
        remoteViews.setEmptyView(R.id.tagGridView, R.id.empty_view);

        return remoteViews;
    }

    /**
     * Handles the widget's own actions after the base class has dispatched the standard widget
     * broadcasts.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // This runs first, so onUpdate and onDisabled still run even when the checks below return
        // early.
        super.onReceive(context, intent);
        Log.d(TAG, "onReceive " + intent.getAction());

        AccountHelper accountHelper = new AccountHelper(context);

        // Without the Cmore app installed, every action is ignored, including item and gear
        // clicks.
        if(!accountHelper.isCmoreInstalled()){
            return;
        } else if(accountHelper.getAccount() == null) {
            // This broadcast's action is dropped once the account is created; the flag makes the
            // next one rebuild the views.
            invalidate = true;
            accountHelper.createAccount();
        } else {
            // The stored id is only written when an id has been captured (above 0) and it differs
            // from the stored one.
            if(accountHelper.getCsawWidgetId() != WIDGET_ID && WIDGET_ID > 0)
                setWidgetId(context, WIDGET_ID);


            if(intent.getAction().equals(ACTION_UPDATE) || invalidate){ // When widget updates
                invalidate = false;
                int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);

                AppWidgetManager mgr = AppWidgetManager.getInstance(context);
                // A missing id array means nothing is rebuilt.
                for (int appWidgetId : appWidgetIds != null ? appWidgetIds : new int[0]) {
                    RemoteViews rv = updateWidgetListView(context, appWidgetId);

                    // The partial update keeps the title and click templates set in onUpdate,
                    // because updateWidgetListView only sets the adapter and the empty view.
                    mgr.partiallyUpdateAppWidget(appWidgetId, rv);
                }

            }
            if(ACTION_CHANGE_GROUP.equals(intent.getAction())) {
                Intent settings = new Intent(context, ShareGroupsActivity.class);
                settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(settings);
            }else if(intent.getAction().equals(ACTION_ONCLICK)){

                Intent i = new Intent(context, CustomActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // The id defaults to 0 when the clicked item carried none, and the children list
                // may be null.
                long id = intent.getLongExtra(EXTRA_ID, 0);
                i.putExtra(EXTRA_ID, id);

                ArrayList<String> arr = intent.getStringArrayListExtra(EXTRA_CHILDREN);
                i.putExtra(EXTRA_CHILDREN, arr);

                // Every launch from the widget is marked as a first run.
                i.putExtra(FIRST_RUN, true);
                context.startActivity(i);
            }
        }
    }

    public void setWidgetId(Context context, int id) {
        AccountHelper accountHelper = new AccountHelper(context);
        accountHelper.setCsawWidgetId(id);

    }

    @Override
    public void onDisabled(Context context) {
        // Called when the last instance is removed; it resets the stored id to 0.
        setWidgetId(context, 0);
        super.onDisabled(context);
    }
}
