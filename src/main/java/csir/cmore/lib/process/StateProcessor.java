/*
 * Pulls states from the server into local storage and logs how long the network fetch took.
 * syncUpdates is the only hook with a body. The class extends BaseProcessor without type
 * arguments, so its overrides take BaseCmoreEntity.
 */
package csir.cmore.lib.process;

import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.util.Log;

import csir.cmore.lib.models.BaseCmoreEntity;
import csir.cmore.lib.models.State;
import csir.cmore.lib.network.StateActions;
import csir.cmore.lib.providers.StateContract;

import java.util.List;

public class StateProcessor extends BaseProcessor {

    public StateProcessor(Context context) {
        super(new StateContract(), State.class, context);
    }

    @Override
    public boolean updateServerReferences(BaseCmoreEntity entity) {
        return false;
    }

    @Override
    public void updateLocalReferences(BaseCmoreEntity entity) {
    }

    @Override
    public void syncDeletes() {
    }

    @Override
    public void syncUpdates() {
        StateActions actions = new StateActions(mContext);
        // Only states above the highest stored server id are requested.
        long lastServerId = getLatestServerId();

        long startTime = System.nanoTime();
        List<State> newEntities = actions.getStates(lastServerId);
        long endTime = System.nanoTime();
        // The nanoTime difference divided by 1,000,000 gives whole milliseconds. For example,
        // 250,400,000 ns logs as 250ms.
        long duration = (endTime - startTime) / 1000000;
        Log.d("StateProcessor", "Number of entities: " + newEntities.size() + " retrieved in " + duration + "ms");
        try {
            // An empty batch skips saving. A save failure is printed and swallowed.
            if (!newEntities.isEmpty()) {
                saveEntities(newEntities);
            }
        } catch (OperationApplicationException | RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void addChange(Long id) {
    }
}
