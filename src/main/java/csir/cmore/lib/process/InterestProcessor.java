/*
 * Pulls interests from the server into local storage. syncUpdates asks InterestActions for
 * interests whose server id is above the highest one already stored, and saves them through the
 * base class. Interests have no references to resolve, and deletes are not synced.
 */
package csir.cmore.lib.process;

import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import csir.cmore.lib.models.Interest;
import csir.cmore.lib.network.InterestActions;
import csir.cmore.lib.providers.InterestContract;

import java.util.ArrayList;
import java.util.List;

public class InterestProcessor extends BaseProcessor<InterestContract, Interest> {
    private static final String TAG = "InterestProcessor";

    private List<Long> changes = new ArrayList<>();

    protected InterestProcessor() {
        super(new InterestContract(), Interest.class, null);
    }

    public InterestProcessor(Context context) {
        super(new InterestContract(), Interest.class, context);
    }

    @Override
    public boolean updateServerReferences(Interest entity) {
        // Returns true to report the server references as complete, because an interest has none
        // to fill in.
        return true;
    }

    @Override
    public void updateLocalReferences(Interest entity) {
    }

    @Override
    public void syncDeletes() {
    }

    @Override
    public void syncUpdates() {
        InterestActions actions = new InterestActions(mContext);
        // The highest stored server id marks where the incremental pull starts, so only newer
        // interests are fetched.
        long lastServerId = getLatestServerId();

        List<Interest> newEntities = actions.getInterests(lastServerId);

        try {
            // An empty batch skips saveEntities. A failure while saving is printed, and the sync
            // ends without a retry.
            if (!newEntities.isEmpty()) {
                saveEntities(newEntities);
            }
        } catch (OperationApplicationException | RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void addChange(Long id) {
        changes.add(id);
    }
}
