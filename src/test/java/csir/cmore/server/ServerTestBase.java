package csir.cmore.server;

import android.content.Context;

import csir.cmore.lib.process.UserProcessor;
import csir.cmore.sync.SyncHost;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the server, adds the sync account that points at it and syncs the users, as the sync app does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {

    protected CmoreServer mServer;
    protected Context mContext;
    protected SyncHost mHost;

    @Before
    public void startServer() throws Exception {
        mServer = new CmoreServer();
        String base = mServer.start();
        mContext = RuntimeEnvironment.getApplication();
        mHost = SyncHost.install(base);
        new UserProcessor(mContext).syncUpdates();
    }

    @After
    public void stopServer() {
        mServer.stop();
    }
}
