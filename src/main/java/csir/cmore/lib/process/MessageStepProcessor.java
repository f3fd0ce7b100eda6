/*
 * Downloads message steps and then writes each step's current state name into the incident it
 * belongs to. syncUpdates fetches steps above the highest stored server id, saves them, and passes
 * the same batch to updateIncidents. updateLocalReferences fills in a missing local message id
 * from the server message id.
 */
package csir.cmore.lib.process;

import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import csir.cmore.lib.models.MessageStep;
import csir.cmore.lib.models.State;
import csir.cmore.lib.models.Step;
import csir.cmore.lib.network.MessageStepActions;
import csir.cmore.lib.providers.MessageStepContract;

import java.util.List;

public class MessageStepProcessor extends BaseProcessor<MessageStepContract, MessageStep> {
    private static final String TAG = "MessageStepProcessor";

    public MessageStepProcessor(Context context) {
        super(new MessageStepContract(), MessageStep.class, context);
    }

    @Override
    public boolean updateServerReferences(MessageStep messageStep) {
        return false;
    }

    @Override
    public void updateLocalReferences(MessageStep messageStep) {
        // A null or non-positive message id means only the server-side message is known, so the
        // local incident id is looked up from that.
        if (messageStep.getMessageId() == null || messageStep.getMessageId() <= 0) {
            IncidentProcessor incidentProcessor = new IncidentProcessor(mContext);
            messageStep.setMessageId(incidentProcessor.getLocalId(messageStep.getServerMessageId()));
        }

    }

    @Override
    public void syncDeletes() {
    }

    /**
     * firstSync is passed on to saveEntities. The no-argument syncUpdates passes false.
     */
    public void syncUpdates(boolean firstSync) {
        MessageStepActions actions = new MessageStepActions(mContext);
        long lastServerId = getLatestServerId();

        List<MessageStep> newEntities = actions.getMessageSteps(lastServerId);
        try {
            if (!newEntities.isEmpty()) {
                saveEntities(newEntities, firstSync);
                // Runs only after a save that did not throw, and uses each step's messageId as the
                // local incident key.
                updateIncidents(newEntities);
            }
        } catch (OperationApplicationException | RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void syncUpdates() {
        syncUpdates(false);
    }

    public void updateIncidents(List<MessageStep> newEntities) {
        StepProcessor stepProcessor = new StepProcessor(mContext);
        IncidentProcessor incidentProcessor = new IncidentProcessor(mContext);
        for (MessageStep messageStep : newEntities) {
            // The step id is looked up as a server id. If the step is not stored locally or has no
            // current state, its incident is left unchanged.
            Step step = (Step) stepProcessor.findByServerId(messageStep.getStepId());
            State state = step == null ? null : step.getCurrentState(mContext);
            if (state != null) {
                ContentValues values = new ContentValues();
                values.put("currentState", state.getName());
                incidentProcessor.update(messageStep.getMessageId(), values);
            }
        }
    }

    @Override
    public void addChange(Long id) {

    }
}
