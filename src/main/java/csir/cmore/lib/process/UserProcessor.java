/*
 * Fetches users from the network, starting from the newest server id stored locally, and saves
 * them through the base processor's batch save. It also fills in a missing local id from the
 * user's server id. Change ids are kept in a list.
 */
package csir.cmore.lib.process;

import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import csir.cmore.lib.models.User;
import csir.cmore.lib.network.UserActions;
import csir.cmore.lib.providers.UserContract;

import java.util.ArrayList;
import java.util.List;

public class UserProcessor extends BaseProcessor<UserContract, User>{

    private static final String TAG = "UserProcessor";
    private List<Long> changes = new ArrayList<>();

    protected UserProcessor()
    {
        super(new UserContract(), User.class, null);
    }

    public UserProcessor(Context context)
    {
        super(new UserContract(), User.class, context);
    }

    @Override
    public boolean updateServerReferences(User entity) {
        return true;
    }

    @Override
    public void updateLocalReferences(User entity) {
        // A null or non-positive id, such as 0, is replaced by the local id looked up from the
        // server id; a positive id is kept.
        if(entity.getId() == null || entity.getId() <= 0)
            entity.setId(getLocalId(entity.getServerId()));
    }

    @Override
    public void syncDeletes() {

    }

    @Override
    public void syncUpdates() {
        UserActions ua = new UserActions(mContext);
        // The newest stored server id is handed to the fetch as its starting point.
        long lastServerId = getLatestServerId();
        List<User> newEntities = ua.getUsers(lastServerId);
        try {
            // An empty result skips the save; save failures are printed rather than rethrown, so
            // the sync still returns normally.
            if(!newEntities.isEmpty())
                saveEntities(newEntities);
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void addChange(Long id)
    {
        // Ids are appended in call order, and duplicates are kept.
        changes.add(id);
    }
}
