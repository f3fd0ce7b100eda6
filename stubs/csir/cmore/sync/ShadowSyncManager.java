// Stands in for the phone's sync manager where Robolectric's ContentResolver has none (isSyncPending): the
// requests themselves are recorded by Robolectric, and the host runs a sync when SyncHost.sync is called.
package csir.cmore.sync;

import android.accounts.Account;
import android.content.ContentResolver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

@Implements(ContentResolver.class)
public class ShadowSyncManager extends ShadowContentResolver {

    /**
     * No sync is left pending: the host runs each one through SyncHost.sync.
     */
    @Implementation
    protected static boolean isSyncPending(Account account, String authority) {
        return false;
    }
}
