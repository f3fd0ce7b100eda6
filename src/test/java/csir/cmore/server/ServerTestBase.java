package csir.cmore.server;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import csir.cmore.lib.process.UserProcessor;
import csir.cmore.lib.providers.CommentContract;
import csir.cmore.lib.providers.IncidentContract;
import csir.cmore.lib.providers.UserContract;
import csir.cmore.sync.SyncTables;

import org.json.JSONObject;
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
    private SyncTables mTables;

    @Before
    public void startServer() throws Exception {
        mServer = new CmoreServer();
        String base = mServer.start();
        mContext = RuntimeEnvironment.getApplication();
        JSONObject login = mServer.list("logins").getJSONObject(0);
        JSONObject user = mServer.list("users").getJSONObject(0);
        AccountManager am = AccountManager.get(mContext);
        Account account = new Account(login.getString("username"), "csir.cmore.sync");
        am.addAccountExplicitly(account, login.getString("password"), null);
        am.setUserData(account, "serverAddress", base);
        am.setUserData(account, "authtoken", login.getString("token"));
        am.setUserData(account, "username", user.getString("username"));
        am.setUserData(account, "userId", user.getString("userId"));
        mTables = SyncTables.install(new UserContract(), new IncidentContract(), new CommentContract());
        new UserProcessor(mContext).syncUpdates();
    }

    @After
    public void stopServer() {
        mServer.stop();
        mTables.shutdown();
    }
}
