package csir.cmore.server;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import csir.cmore.lib.network.IncidentActions;
import csir.cmore.lib.support.NotificationHelper;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class IncidentActionsTest extends ServerTestBase {

    @Test
    public void findsTheRegionOfAPoint() {
        IncidentActions actions = new IncidentActions(mContext);

        assertEquals("Pretoria East", actions.getRegion(-25.78f, 28.28f));
        assertEquals("Pretoria West", actions.getRegion(-25.75f, 28.15f));
        assertEquals("", actions.getRegion(-26.2f, 28.04f));
    }

    @Test
    public void findsTheRegionOnceTheNetworkIsBack() {
        ConnectivityManager connectivity = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(NotificationHelper.checkConnection(mContext));
        shadowOf(connectivity).setActiveNetworkInfo(network);

        assertEquals("Pretoria East", new IncidentActions(mContext).getRegion(-25.78f, 28.28f));
    }
}
