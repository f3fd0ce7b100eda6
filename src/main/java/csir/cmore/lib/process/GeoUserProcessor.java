/*
 * Keeps local GeoUser rows in step with the server: syncUpdates pulls the latest users through
 * GeoUserActions and saves them with the inherited saveEntities, while syncDeletes drops rows
 * older than a day instead of mirroring server deletes.
 */
package csir.cmore.lib.process;

import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import csir.cmore.lib.models.GeoUser;
import csir.cmore.lib.network.GeoUserActions;
import csir.cmore.lib.providers.GeoUserContract;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class GeoUserProcessor extends BaseProcessor<GeoUserContract, GeoUser> {
    private static final String TAG = "GeoUserProcessor";
    private List<Long> changes = new ArrayList<>();
    protected GeoUserProcessor() {
        super(new GeoUserContract(), GeoUser.class, null);
    }

    public GeoUserProcessor(Context context) {
        super(new GeoUserContract(), GeoUser.class, context);
    }

    @Override
    public boolean updateServerReferences(GeoUser entity) {
        return true;
    }

    @Override
    public void updateLocalReferences(GeoUser entity) {
        // A null or non-positive id marks an unsaved entity, so its local id is looked up by
        // server id.
        if (entity.getId() == null || entity.getId() <= 0){
            entity.setId(getLocalId(entity.getServerId()));
        }
    }

    @Override
    public void syncDeletes() {
        // no need to sync deleted; delete users older than a day no matter what
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        c.add(Calendar.DATE, -1);
        // The fixed-width pattern makes text order match time order, so "timestamp < ?" compares
        // dates.
        String yesterday = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                .format(c.getTime());
        mResolver.delete(mContract.CONTENT_URI, "timestamp < ?",
                new String[]{yesterday});
    }

    @Override
    public void syncUpdates() {
        GeoUserActions actions = new GeoUserActions(mContext);
        List<GeoUser> newEntities = actions.getLatest();
        try {
            saveEntities(newEntities);
        } catch (OperationApplicationException | RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void addChange(Long id) {
        // Duplicate ids are kept.
        changes.add(id);
    }
}
