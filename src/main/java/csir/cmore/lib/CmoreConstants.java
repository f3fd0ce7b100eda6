package csir.cmore.lib;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class CmoreConstants {

    public static final String PREF_NOTIFY = "notificationSwitch";

    // Intent action for sync status.
    public static final String ACTION_SYNC_STATUS = "SyncStatus";
    // Extra name for sync status. This data is broadcast with ACTION_SYNC_STATUS.
    public static final String KEY_SYNC_REQUESTED = "SyncRequested";

    // Account constants.
    public static final String ACCOUNT_TYPE = "csir.cmore.sync";


    // Authenticator constants.
    public static final String PARAM_USERNAME = "username";
    public static final String PARAM_SERVER_ADDRESS = "serverAddress";
    public static final String PARAM_AUTHTOKEN_TYPE = "authtokenType";
    public static final String AUTHTOKEN_TYPE = "csir.cmore.sync";

    public static final String PACKAGE_CSCOPE = "csir.cmore.cscope";
    public static final String PACKAGE_CCHAT = "csir.cmore.cchat";
    public static final String PACKAGE_CSHOT = "csir.cmore.cshot";
    public static final String PACKAGE_CSAW = "csir.cmore.csaw";
    public static final String PACKAGE_TRACKME = "csir.cmore.trackme";
    public static final String AUTHENTICATOR_ACTIVITY = "csir.cmore.sync.authenticator.AuthenticatorActivity";

    public static final String KEY_SERVER_ADDRESS = "serverAddress";
    public static final String KEY_FIRST_NAME = "firstName";
    public static final String KEY_LAST_NAME = "lastName";
    public static final String KEY_USERNAME = "username";
    public static final String KEY_USER_ID = "userId";
    public static final String KEY_USER_CLIENT_ID = "userClientId";
    public static final String KEY_TOKEN_COUNTER = "tokenCounter";

    public static final String KEY_SHARE_GROUP_IDS = "shareGroupIds";
    public static final String KEY_SHARE_GROUP_NAMES = "shareGroupNames";
    public static final String KEY_ACTIVE_SHARE_GROUP_ID = "shareGroupID";
    public static final String KEY_ACTIVE_SHARE_GROUP_NAME = "shareGroupName";
    public static final String KEY_NOTIFICATION_TAGS = "notifyGroup";
    public static final String KEY_GCM_REG_ID = "gcmRegId";
    public static final String KEY_TARGET_ID ="targetId";
    public static final String KEY_TARGET_TYPE ="targetType";


    /**
     * The date format used for local timestamps.
     */
    public static final String LOCAL_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    public enum TagFieldDataType {
        _invalid,
        String,
        Text,
        Number,
        DateTime,
        Date,
        Boolean,
        Lookup,
        Media,
        Message,
        FixedLookup,
        DynamicLookup
    }

    public enum ClientServiceType {
        Tracking,
        FrontPhoto,
        RearPhoto,
        Video,
        Audio,
        Notification,
        RemoteWipe
    }

    /**
     * Gets the root folder.
     * @param context
     * @return the root folder
     */
    public static String getRootFolder(Context context) {
        return (context == null ? 

        // without a context, fall back to the default external path
        Environment.getExternalStorageDirectory() + File.separator + "Android" + File.separator + "data" + File.separator + CmoreConstants.ACCOUNT_TYPE + File.separator + "files"

        // the root pathway for the app
        : context.getExternalFilesDir(null).getPath());
    }

    /**
     * Gets the watch folder.
     *
     * @param context
     *            the context
     * @return the watch folder
     */
    public static String getWatchFolder(Context context) {
        return getRootFolder(context) + File.separator + "watch";
    }

    /**
     * Gets the image folder.
     *
     * @param context
     *            the context
     * @return the image folder
     */
    public static String getImageFolder(Context context) {
        return (getRootFolder(context) + File.separator + "imageCache");
    }

    /**
     * Gets the media folder.
     *
     * @param context
     *            the context
     * @return the media folder
     */
    public static String getMediaFolder(Context context) {
        return (getRootFolder(context) + File.separator + "mediaCache");
    }

    /**
     * Gets the chat folder.
     *
     * @param context
     *            the context
     * @return the chat folder
     */
    public static String getChatFolder(Context context) {
        return (getRootFolder(context) + File.separator + "chat");
    }

}
