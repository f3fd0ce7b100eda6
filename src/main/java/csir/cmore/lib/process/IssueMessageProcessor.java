/*
 * Binds issue messages to their contract and passes "b." as an extra argument to the base class.
 * Every sync hook here does nothing, so this class neither downloads nor uploads issue messages.
 */
package csir.cmore.lib.process;

import android.content.Context;

import csir.cmore.lib.models.IssueMessage;
import csir.cmore.lib.providers.IssueMessageContract;

public class IssueMessageProcessor extends BaseProcessor<IssueMessageContract, IssueMessage> {
    protected IssueMessageProcessor() {
        super(new IssueMessageContract(), IssueMessage.class, null, "b.");
    }

    public IssueMessageProcessor(Context context) {
        super(new IssueMessageContract(), IssueMessage.class, context, "b.");
    }

    @Override
    public boolean updateServerReferences(IssueMessage entity) {
        // Always reports the server references as unresolved.
        return false;
    }

    @Override
    public void updateLocalReferences(IssueMessage entity) {
    }

    @Override
    public void syncDeletes() {
    }

    @Override
    public void syncUpdates() {
    }

    @Override
    public void addChange(Long id) {

    }
}
