package csir.cmore.lib.support;

import android.content.Context;
import android.widget.Toast;

import csir.cmore.lib.AccountHelper;

/**
 * Tells the user about the state of the network.
 */
public class NotificationHelper {

    /**
     * Checks for a network connection and tells the user when there is none.
     *
     * @param context the context to show the message in
     * @return true when a connection is available
     */
    public static boolean checkConnection(Context context) {
        boolean connected = AccountHelper.isConnected(context, true);
        if (!connected) {
            Toast.makeText(context, "No network connection.", Toast.LENGTH_SHORT).show();
        }
        return connected;
    }
}
