// Stands in for the C-more sync app (package csir.cmore.sync): its installed package, its account with the user
// data the library reads, its content providers (CmoreProvider) and its sync adapters for the Incident and Chat
// authorities.
package csir.cmore.sync;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import csir.cmore.lib.CmoreConstants;
import csir.cmore.lib.process.BaseProcessor;
import csir.cmore.lib.process.ChatMessageProcessor;
import csir.cmore.lib.process.ChatProcessor;
import csir.cmore.lib.process.ChatUserProcessor;
import csir.cmore.lib.process.CommentProcessor;
import csir.cmore.lib.process.GeoUserProcessor;
import csir.cmore.lib.process.IncidentProcessor;
import csir.cmore.lib.process.InterestProcessor;
import csir.cmore.lib.process.IssueMessageProcessor;
import csir.cmore.lib.process.MessageStepProcessor;
import csir.cmore.lib.process.MessageTagProcessor;
import csir.cmore.lib.process.StateProcessor;
import csir.cmore.lib.process.StepProcessor;
import csir.cmore.lib.process.TagDomainProcessor;
import csir.cmore.lib.process.TagFieldLookupProcessor;
import csir.cmore.lib.process.TagFieldProcessor;
import csir.cmore.lib.process.TagProcessor;
import csir.cmore.lib.process.TagShortProcessor;
import csir.cmore.lib.process.TagValueProcessor;
import csir.cmore.lib.process.UserProcessor;
import csir.cmore.lib.process.WorkflowProcessor;
import csir.cmore.lib.providers.BaseContract;
import csir.cmore.lib.providers.ChatContract;
import csir.cmore.lib.providers.IncidentContract;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import static org.robolectric.Shadows.shadowOf;

public class SyncHost {
    private static final String TAG = "SyncHost";

    // Made when used: TagFieldLookupProcessor caches the tag fields stored when it is made.
    private static final List<Function<Context, BaseProcessor>> INCIDENT_PROCESSORS = Arrays.asList(
            UserProcessor::new, TagDomainProcessor::new, TagProcessor::new, TagFieldProcessor::new,
            TagFieldLookupProcessor::new, TagShortProcessor::new, WorkflowProcessor::new, StateProcessor::new,
            StepProcessor::new, IncidentProcessor::new, MessageStepProcessor::new, MessageTagProcessor::new,
            TagValueProcessor::new, CommentProcessor::new, IssueMessageProcessor::new, GeoUserProcessor::new,
            InterestProcessor::new);
    private static final List<Function<Context, BaseProcessor>> CHAT_PROCESSORS = Arrays.asList(
            UserProcessor::new, ChatProcessor::new, ChatUserProcessor::new, ChatMessageProcessor::new);

    private final Context mContext;

    private SyncHost(Context context) {
        mContext = context;
    }

    /**
     * Installs the sync app on the Robolectric phone: its package, its account (user data pointing at the given
     * server address), the permissions the user grants, its sync adapters and its content providers.
     */
    public static SyncHost install(String serverAddress) {
        Application app = RuntimeEnvironment.getApplication();

        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = CmoreConstants.ACCOUNT_TYPE;
        packageInfo.applicationInfo = new ApplicationInfo();
        packageInfo.applicationInfo.packageName = CmoreConstants.ACCOUNT_TYPE;
        shadowOf(app.getPackageManager()).installPackage(packageInfo);

        Account account = new Account("tester", CmoreConstants.ACCOUNT_TYPE);
        Bundle userData = new Bundle();
        userData.putString(AccountManager.KEY_AUTHTOKEN, "tester-token");
        if (serverAddress != null) {
            userData.putString(CmoreConstants.KEY_SERVER_ADDRESS, serverAddress);
        }
        userData.putString(CmoreConstants.KEY_USERNAME, "tester");
        userData.putString(CmoreConstants.KEY_USER_ID, "1");
        userData.putString(CmoreConstants.KEY_USER_CLIENT_ID, "1");
        userData.putString(CmoreConstants.KEY_SHARE_GROUP_IDS, "1,2");
        userData.putString(CmoreConstants.KEY_SHARE_GROUP_NAMES, "Everyone,Responders");
        userData.putString(CmoreConstants.KEY_ACTIVE_SHARE_GROUP_ID, "1");
        userData.putString(CmoreConstants.KEY_ACTIVE_SHARE_GROUP_NAME, "Everyone");
        AccountManager.get(app).addAccountExplicitly(account, null, userData);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO);

        String incidentAuthority = new IncidentContract().AUTHORITY;
        String chatAuthority = new ChatContract().AUTHORITY;
        ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[]{
                new SyncAdapterType(incidentAuthority, CmoreConstants.ACCOUNT_TYPE, true, true),
                new SyncAdapterType(chatAuthority, CmoreConstants.ACCOUNT_TYPE, true, true)});
        ContentResolver.setIsSyncable(account, incidentAuthority, 1);
        ContentResolver.setIsSyncable(account, chatAuthority, 1);

        List<String> authorities = new ArrayList<>();
        for (BaseContract contract : CmoreProvider.CONTRACTS) {
            authorities.add(contract.AUTHORITY);
        }
        ProviderInfo providerInfo = new ProviderInfo();
        providerInfo.authority = TextUtils.join(";", authorities);
        Robolectric.buildContentProvider(CmoreProvider.class).create(providerInfo);
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        return new SyncHost(app);
    }

    /**
     * Does what the sync adapter of the given authority does: server deletes, then updates, in the order
     * the references need, between a started and a finished sync-status broadcast.
     */
    public void sync(String authority) {
        Log.d(TAG, "Sync " + authority);
        List<Function<Context, BaseProcessor>> processors =
                authority.equals(new ChatContract().AUTHORITY) ? CHAT_PROCESSORS : INCIDENT_PROCESSORS;
        // IncidentListFragment reads the extra under the action's name: true = started, false = finished
        mContext.sendBroadcast(new Intent(CmoreConstants.ACTION_SYNC_STATUS)
                .putExtra(CmoreConstants.ACTION_SYNC_STATUS, true));
        for (Function<Context, BaseProcessor> processor : processors) {
            processor.apply(mContext).syncDeletes();
        }
        if (processors == INCIDENT_PROCESSORS) {
            new IncidentProcessor(mContext).syncDiscards();
        }
        for (Function<Context, BaseProcessor> processor : processors) {
            processor.apply(mContext).syncUpdates();
        }
        mContext.sendBroadcast(new Intent(CmoreConstants.ACTION_SYNC_STATUS)
                .putExtra(CmoreConstants.ACTION_SYNC_STATUS, false));
    }
}
