package csir.cmore.lib;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import csir.cmore.lib.providers.IncidentContract;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Helper class for working with accounts.
 */
public class AccountHelper {

    /**
     * Checks to see if a network connection is available.
     *
     * @param context   Application context
     */
    public static boolean isConnected(Context context) {
        return isConnected(context, false);
    }
    public static boolean isConnected(Context context, boolean testConnection) {
        if (mConnected == null || !mConnected || testConnection) {

            AccountHelper accountHelper = new AccountHelper(context);
            boolean mAutoSync =
                    ContentResolver.getSyncAutomatically(accountHelper.getAccount(), new IncidentContract().AUTHORITY);

            boolean mMasterSync = ContentResolver.getMasterSyncAutomatically();
            TelephonyManager tm = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
            int mDataActivity;
            mDataActivity = tm.getDataState();
            if (mDataActivity == TelephonyManager.DATA_CONNECTED) {
            }

            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            mConnected = false;
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo != null) {
                mConnected = activeNetworkInfo.isConnected();
            }
        }
        return mConnected;
    }

    private final AccountManager mAccountManager;
    private final Context mContext;
    private Account mAccount;
    private String mAuthToken;
    private String mAuthString;
    private String mBaseUrl;
    private Long mUserId;
    private Long mClientId;
    private String mUsername;
    private static Boolean mConnected = null;

    private static final String TAG = "AccountHelper";
    private static final String KEY_GLOBAL_VAR = "MyGlobalVariable";
    private static final String KEY_GLOBAL_CHAT = "MyGlobalChat";
    private static final String KEY_WIDGET_ID = "MyWidgetId";

    public AccountHelper(Context context) {
        mContext = context;
        mAccountManager = AccountManager.get(context);
        loadAccount();
    }

    private void loadAccount() {
        Account[] accounts = mAccountManager.getAccountsByType(CmoreConstants.ACCOUNT_TYPE);
        if (accounts.length > 0) {
            mAccount = accounts[0];
            mAuthToken = mAccountManager.getUserData(mAccount, AccountManager.KEY_AUTHTOKEN);
            mAuthString = "Token " + mAuthToken;
            mBaseUrl = mAccountManager.getUserData(mAccount, CmoreConstants.KEY_SERVER_ADDRESS);
            mUsername = mAccountManager.getUserData(mAccount, CmoreConstants.KEY_USERNAME);

            String userId = mAccountManager.getUserData(mAccount, CmoreConstants.KEY_USER_ID);
            try {
                mUserId = Long.parseLong(userId);
            }
            catch (Exception e) {
                mUserId = null;
            }

            String clientId = mAccountManager.getUserData(mAccount, CmoreConstants.KEY_USER_CLIENT_ID);
            try {
                mClientId = Long.parseLong(clientId);
            }
            catch (Exception e) {
                mClientId = null;
            }
        }
    }
    public AccountManager getAccountManager() {
        return mAccountManager;
    }

    /**
     * Returns the account.
     *
     * @return The account
     */
    public Account getAccount() {
        return mAccount;
    }

    /**
     * Returns the authorization string built from the authentication token.
     *
     * @return The authorization string
     */
    public String getAuthString() {
        return mAuthString;
    }

    /**
     * Returns the server address.
     *
     * @return The server address
     */
    public String getBaseUrl() {
        return mBaseUrl;
    }

    public String getUsername() { return mUsername; }

    public Long getUserId() {
        return mUserId;
    }

    public Long getClientId() {
        return mClientId;
    }

    public String getGlobalVar() {

        return mAccountManager.getUserData(mAccount, KEY_GLOBAL_VAR);
    }

    public Long getActiveChatServerId() {
        String value = mAccountManager.getUserData(mAccount, KEY_GLOBAL_CHAT);
        if (value != null && !TextUtils.isEmpty(value))
            return Long.valueOf(Long.parseLong(value));
        else
            return Long.valueOf(0);
    }

    public String getDomain() {
        String myDomain;
        if (mBaseUrl != null) {
            String[] myDomainArr = mBaseUrl.split("/");
            myDomain = myDomainArr[myDomainArr.length - 2];
        }
        else
            myDomain = null;

        return myDomain;
    }

    public String[] getShareGroupNames() {
        String groupNames = mAccountManager.getUserData(mAccount, CmoreConstants.KEY_SHARE_GROUP_NAMES);
              return groupNames != null ? groupNames.split(",") : null;
    }

    public String[] getShareGroupIds() {
        String groupIds = mAccountManager.getUserData(mAccount, CmoreConstants.KEY_SHARE_GROUP_IDS);
        return groupIds != null ? groupIds.split(",") : null;
    }

    public String getActiveShareGroupId() {
        return mAccountManager.getUserData(mAccount, CmoreConstants.KEY_ACTIVE_SHARE_GROUP_ID);
    }

    public void setActiveShareGroupId(String value) {
        mAccountManager.setUserData(mAccount, CmoreConstants.KEY_ACTIVE_SHARE_GROUP_ID, value);
    }

    public String getActiveShareGroupName() {
        return mAccountManager.getUserData(mAccount, CmoreConstants.KEY_ACTIVE_SHARE_GROUP_NAME);
    }

    public void setActiveShareGroupName(String value) {
        mAccountManager.setUserData(mAccount, CmoreConstants.KEY_ACTIVE_SHARE_GROUP_NAME, value);
    }

    public int getCsawWidgetId() {
        String value = mAccountManager.getUserData(mAccount, KEY_WIDGET_ID);
        if (value != null && !TextUtils.isEmpty(value))
            return Integer.parseInt(value);
        else
            return 0;
    }

    public List<String> getTagNotificationList() {
        List<String> list = new ArrayList<String>();

        String noti = mAccountManager.getUserData(mAccount, CmoreConstants.KEY_NOTIFICATION_TAGS);
        if (noti != null && !noti.isEmpty())
            list.addAll(Arrays.asList(noti.split(",")));
        else
            list = null;

        return list;
    }

    public void clearTagNotificaitons() {
        mAccountManager.setUserData(mAccount, CmoreConstants.KEY_NOTIFICATION_TAGS, "");
    }

    public void addTagNotification(String tag) {
        String noti =  mAccountManager.getUserData(mAccount, CmoreConstants.KEY_NOTIFICATION_TAGS);
        if (noti != null && !noti.isEmpty())
            noti += "," + tag;
        else
            noti = tag;
        mAccountManager.setUserData(mAccount, CmoreConstants.KEY_NOTIFICATION_TAGS, noti);
    }

    public void removeTagNotification(String tag) {
        List<String> selectedTags = getTagNotificationList();
        if (selectedTags == null)
            selectedTags = new ArrayList<String>();
        if (selectedTags.contains(tag))
            selectedTags.remove(tag);

        String notifiy = "";
        for (String selectedTag : selectedTags)
            notifiy += (notifiy.length() != 0 ? "," : "") + selectedTag;

        mAccountManager.setUserData(mAccount, CmoreConstants.KEY_NOTIFICATION_TAGS, notifiy);
    }

    public void setGlobalVar(String value) {
        mAccountManager.setUserData(mAccount, KEY_GLOBAL_VAR, value);
    }

    public void setActiveChatServerId(Long value) {
        mAccountManager.setUserData(mAccount, KEY_GLOBAL_CHAT, value.toString());
    }

    public void setCsawWidgetId(int value) {
        mAccountManager.setUserData(mAccount, KEY_WIDGET_ID, String.valueOf(value));
    }


    public void connectNewServer(String url) throws AuthenticatorException, OperationCanceledException, IOException {
        if (mAccount == null)
        {
            Intent csyncIntent= new Intent (Intent.ACTION_VIEW);
            csyncIntent.setClassName(CmoreConstants.ACCOUNT_TYPE, CmoreConstants.AUTHENTICATOR_ACTIVITY);
            csyncIntent.putExtra(CmoreConstants.PARAM_USERNAME, "");
            csyncIntent.putExtra(CmoreConstants.PARAM_SERVER_ADDRESS, url);
            csyncIntent.putExtra(CmoreConstants.PARAM_AUTHTOKEN_TYPE, CmoreConstants.AUTHTOKEN_TYPE);
            mContext.startActivity(csyncIntent);
        }
        else {
            mAccountManager.setUserData(mAccount, CmoreConstants.KEY_SERVER_ADDRESS, url);
            getNewToken();
        }

    }

    public void getNewToken() throws AuthenticatorException, OperationCanceledException, IOException {
        Log.d(TAG, "Retrying with new token");
        mAccountManager.invalidateAuthToken(CmoreConstants.AUTHTOKEN_TYPE, mAuthToken);
        mAuthToken = mAccountManager.blockingGetAuthToken(mAccount, CmoreConstants.AUTHTOKEN_TYPE, false);
        loadAccount();
        Log.d(TAG, "New authentication token received");
        incrementTokenCount();
    }

    //----------------------------------Token Counter ----------------------------------------------
    public int getTokenCount() {
        int counter;
        try {
            counter = Integer.parseInt(mAccountManager.getUserData(mAccount, CmoreConstants.KEY_TOKEN_COUNTER));
        } catch (NumberFormatException exc) {
            //if counter not found - reset
            resetTokenCounter();
            counter = 0;
        }
        return counter;
    }
    public void incrementTokenCount() {
        mAccountManager.setUserData(mAccount, CmoreConstants.KEY_TOKEN_COUNTER, "" + (getTokenCount() + 1));
    }
    public void resetTokenCounter() {
        mAccountManager.setUserData(mAccount, CmoreConstants.KEY_TOKEN_COUNTER, "0");
    }
    public void resetTokenCounter(Account account) {
        mAccountManager.setUserData(account, CmoreConstants.KEY_TOKEN_COUNTER, "0");
    }


    /**
     * Is C-more installed on the device? If not, its store page is opened.
     */
    public boolean isCmoreInstalled() {
        boolean installed = isAppInstalled(CmoreConstants.ACCOUNT_TYPE);
        if (!installed) {
            try {
                mContext.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + CmoreConstants.ACCOUNT_TYPE)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (ActivityNotFoundException anfe) {
                //No market app installed - fall back to the web store.
                mContext.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + CmoreConstants.ACCOUNT_TYPE)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }
        return installed;

    }

    private boolean isAppInstalled(String packageName) {
        PackageManager pm = mContext.getPackageManager();
        boolean installed = false;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    public void createAccount() {
        Intent intent = new Intent(android.provider.Settings.ACTION_ADD_ACCOUNT).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(android.provider.Settings.EXTRA_ACCOUNT_TYPES, new String[]{CmoreConstants.ACCOUNT_TYPE});
        mContext.startActivity(intent);
    }

    public void changeAccount() {

    }

    public void deleteAccount(AccountManagerCallback<Boolean> callback) {
        Account account = getAccount();
        if (account != null) {
            mAccountManager.removeAccount(account, callback, new Handler());
        }
    }

    public void reAuthenticate() {
        Intent csyncIntent= new Intent (Intent.ACTION_VIEW);
        csyncIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        csyncIntent.setClassName(CmoreConstants.ACCOUNT_TYPE, CmoreConstants.AUTHENTICATOR_ACTIVITY);
        csyncIntent.putExtra(CmoreConstants.PARAM_USERNAME, "");

        String server;
        server = mAccountManager.getUserData(mAccount, CmoreConstants.KEY_SERVER_ADDRESS);
        csyncIntent.putExtra(CmoreConstants.PARAM_SERVER_ADDRESS, server);
        csyncIntent.putExtra(CmoreConstants.PARAM_AUTHTOKEN_TYPE, CmoreConstants.AUTHTOKEN_TYPE);
        mContext.startActivity(csyncIntent);
    }

    public void logout() {

    }
}
