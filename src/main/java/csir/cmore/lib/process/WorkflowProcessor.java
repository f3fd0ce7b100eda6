/*
 * Fetches workflows from the network, starting from the newest server id stored locally, and saves
 * them through the base processor's batch save. Because the base type is raw, the entity hooks
 * take BaseCmoreEntity. Reference updates, deletes and change tracking do nothing here.
 */
package csir.cmore.lib.process;

import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import csir.cmore.lib.models.BaseCmoreEntity;
import csir.cmore.lib.models.Workflow;
import csir.cmore.lib.network.WorkflowActions;
import csir.cmore.lib.providers.WorkflowContract;

import java.util.List;

public class WorkflowProcessor extends BaseProcessor{

    public WorkflowProcessor(Context context)
    {
        super(new WorkflowContract(), Workflow.class, context);
    }

    @Override
    public boolean updateServerReferences(BaseCmoreEntity entity) {
        // Returns false for every entity.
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
        WorkflowActions wa = new WorkflowActions(mContext);
        long lastServerId = getLatestServerId();
        List<Workflow> newEntities = wa.getWorkflows(lastServerId);
        try {
            // With nothing fetched, no save is attempted; failures are printed and not rethrown.
            if(!newEntities.isEmpty())
                saveEntities(newEntities);
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void addChange(Long id) {

    }
}
