/*
 * Static helpers around the incident content provider. Reads go through IncidentProcessor, and
 * writes go through a ContentResolver against the contract's content URI, with "/" and the id
 * appended for single rows. Delete and discard change the row's syncStatus instead of removing it.
 * syncNow starts a sync and refreshes the widget through updateWidget.
 */
package csir.cmore.csaw;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import csir.cmore.lib.AccountHelper;
import csir.cmore.lib.models.Incident;
import csir.cmore.lib.process.IncidentProcessor;
import csir.cmore.lib.providers.IncidentContract;
import csir.cmore.lib.support.NotificationHelper;

import java.util.List;

public class IncidentData {
    private final static IncidentContract INCIDENT_CONTRACT = new IncidentContract();

    /**
     * Does nothing when the connection check fails. Skips the request when a sync is already
     * pending, so requests do not pile up, but still refreshes the widget.
     */
    public static void syncNow(Context context) {
        if ( NotificationHelper.checkConnection(context)) {
            AccountHelper ah = new AccountHelper(context);
            if (!ContentResolver.isSyncPending(ah.getAccount(), INCIDENT_CONTRACT.AUTHORITY)) {

                // requestSync only queues the sync, so the widget refresh below can run before new
                // data arrives.
                ContentResolver.requestSync(ah.getAccount(), INCIDENT_CONTRACT.AUTHORITY, new Bundle());
            }
            updateWidget(context);
        }
    }

    public static List<Incident> getIncidents(Context context){
        IncidentProcessor processor = new IncidentProcessor(context);
        return processor.getAll();
    }

    public static Incident getIncident(Context context, Long id){
        IncidentProcessor processor = new IncidentProcessor(context);
        return processor.findById(id);
    }

    /**
     * Removes the row outright, unlike delete. For example, id 42 targets CONTENT_URI + "/42".
     * Returns the number of rows removed.
     */
    public static int deleteLocal(ContentResolver cr, long id){
        Uri uri = Uri.parse(INCIDENT_CONTRACT.CONTENT_URI +
                "/" + id);
        return cr.delete(uri, null,
                null);
    }

    /**
     * Keeps the row and only sets syncStatus to "delete". Returns the number of rows updated.
     */
    public static int delete(ContentResolver cr, long id){
        ContentValues values = new ContentValues();
        values.put("syncStatus",
                "delete");
        Uri uri = Uri.parse(INCIDENT_CONTRACT.CONTENT_URI +
                "/" + id);
        return cr.update(uri, values, null,
                null);
    }

    public static int discard(ContentResolver cr, long id){
        ContentValues values = new ContentValues();
        values.put("syncStatus",
                "discardIncident");
        Uri uri = Uri.parse(INCIDENT_CONTRACT.CONTENT_URI +
                "/" + id);
        return cr.update(uri, values, null,
                null);
    }

    /**
     * Flags the new row as local with syncStatus "inserted". Returns the URI the provider assigns.
     */
    public static Uri insert(ContentResolver cr, String description){
        ContentValues values = new ContentValues();
        values.put("syncStatus",
                "inserted");
        values.put("description", description);
        values.put("local", true);
        return cr.insert(INCIDENT_CONTRACT.CONTENT_URI, values);
    }

    public static int update(ContentResolver cr, long id, ContentValues values){
        Uri uri = Uri.parse(INCIDENT_CONTRACT.CONTENT_URI +
                "/" + id);
        return cr.update(uri, values, null, null);
    }

    /**
     * Broadcasts APPWIDGET_UPDATE to WidgetProvider with every placed widget id. The array is
     * empty when no widget exists.
     */
    public static void updateWidget(Context context) {
        Intent intent = new Intent(context, WidgetProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] ids = appWidgetManager
                .getAppWidgetIds(new ComponentName(context, WidgetProvider.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        context.sendBroadcast(intent);
    }

}
