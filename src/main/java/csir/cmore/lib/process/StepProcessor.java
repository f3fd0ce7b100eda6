/*
 * Pulls steps from the server into local storage, fetching only those above the highest stored
 * server id and saving batches that are not empty. It extends BaseProcessor without type
 * arguments, so its overrides take BaseCmoreEntity. MessageStepProcessor uses findByServerId on
 * this class to reach a step's current state.
 */
package csir.cmore.lib.process;

import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import csir.cmore.lib.models.BaseCmoreEntity;
import csir.cmore.lib.models.Step;
import csir.cmore.lib.network.StepActions;
import csir.cmore.lib.providers.StepContract;

import java.util.List;

public class StepProcessor extends BaseProcessor {
    protected StepProcessor() {
        super(new StepContract(), Step.class, null);
    }

    public StepProcessor(Context context) {
        super(new StepContract(), Step.class, context);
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
        StepActions actions = new StepActions(mContext);
        long lastServerId = getLatestServerId();

        List<Step> newEntities = actions.getSteps(lastServerId);
        try {
            if (!newEntities.isEmpty()) {
                // Save errors are printed and the sync returns without retrying.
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
