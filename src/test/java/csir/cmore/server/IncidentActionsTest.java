package csir.cmore.server;

import csir.cmore.lib.network.IncidentActions;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class IncidentActionsTest extends ServerTestBase {

    @Test
    public void findsTheRegionOfAPoint() {
        IncidentActions actions = new IncidentActions(mContext);

        assertEquals("Pretoria East", actions.getRegion(-25.78f, 28.28f));
        assertEquals("Pretoria West", actions.getRegion(-25.75f, 28.15f));
        assertEquals("", actions.getRegion(-26.2f, 28.04f));
    }
}
