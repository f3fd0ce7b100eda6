/*
 * Shows a dialog of share groups. Picking one stores it as active, resets tag notifications, asks
 * the home-screen widgets to update and closes the activity, while cancelling just closes it.
 * Group names and ids come from AccountHelper as parallel arrays matched by index.
 */
package csir.cmore.csaw;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import csir.cmore.lib.AccountHelper;
import csir.cmore.lib.providers.TagContract;

import java.util.Arrays;
import java.util.List;

public class ShareGroupsActivity extends Activity {
    public String TAG = "ShareGroupActivity";
    
    private AccountHelper mAccount;
    private Context mContext;
    
    /**
     * The same string as AppWidgetManager.ACTION_APPWIDGET_UPDATE.
     */
    private static final String ACTION_UPDATE = "android.appwidget.action.APPWIDGET_UPDATE";
    private static final TagContract TAG_CONTRACT = new TagContract();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sharegroups);
        mAccount = new AccountHelper(this);
        mContext = getApplicationContext();
        
        List<String> nameList = Arrays.asList(new AccountHelper(getApplicationContext())
                .getShareGroupNames());
        // Position i in the id list is the id of the name at position i. The dialog's click index
        // relies on that.
        final List<String> idList = Arrays.asList(new AccountHelper(getApplicationContext())
                .getShareGroupIds());
        final CharSequence[] items = nameList.toArray(new CharSequence[nameList.size()]);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select ShareGroup");
        builder.setCancelable(true);
        // Pre-checks the active group's name. If the name is not in the list, indexOf gives -1 and
        // no item is checked.
        builder.setSingleChoiceItems(items, nameList.indexOf(new AccountHelper(
                getApplicationContext())
                .getActiveShareGroupName()), new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // The choice is saved before the widgets are told to refresh, so they can pick up
                // the new group.
                setActiveShareGroup(idList.get(item));
                updateWidget();
                dialog.dismiss();
                finish();
            }
        });
        AlertDialog shareGroupDialog = builder.create();
        shareGroupDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });

        shareGroupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        shareGroupDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        shareGroupDialog.show();
    }

    public void updateWidget(){
        // The explicit intent reaches WidgetProvider with all of its widget ids, so every placed
        // widget is updated.
        Intent intent = new Intent(this, WidgetProvider.class);
        intent.setAction(ACTION_UPDATE);
        int widgetIds[] = AppWidgetManager.getInstance(mContext).getAppWidgetIds(
                new ComponentName(mContext, WidgetProvider.class));
        intent.putExtra(
                AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
        sendBroadcast(intent);
    }

    public void setActiveShareGroup(String newActiveShareGroupId) {
        mAccount.setActiveShareGroupId(newActiveShareGroupId);
        // The name at the same index as the chosen id becomes the active name.
        int index = Arrays.asList(mAccount.getShareGroupIds()).indexOf(newActiveShareGroupId);
        String sgName = mAccount.getShareGroupNames()[index];
        mAccount.setActiveShareGroupName(sgName);
        Log.d(TAG, "Updating ShareGroup from Widget to " + sgName);
        
        configureNotificationTags();
    }
    
    /**
     * Clears the tag notifications, then reads every tag's serverId, ordered by tagDomainId and
     * then name. Tags are added back only if getTagNotificationList reports null or empty after
     * the clear, and in that case every tag is added.
     */
    public void configureNotificationTags() {

        mAccount.clearTagNotificaitons();

        Cursor cursor = getContentResolver().query(TAG_CONTRACT.CONTENT_URI,
                TAG_CONTRACT.PROJECTION,
                null, null,
                "tagDomainId, name ASC");
        String[] entryValues;
        try {
            entryValues = new String[cursor.getCount()];
            while (cursor.moveToNext()) {
                // The cursor position runs from 0 to count-1, matching the array's bounds.
                entryValues[cursor.getPosition()] = cursor.getString(cursor
                        .getColumnIndex("serverId"));
            }
    
            List<String> tags = mAccount.getTagNotificationList();
            if (tags == null || tags.isEmpty()) {
                for (String tag : entryValues) {
                    mAccount.addTagNotification(tag);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    
    }
}
