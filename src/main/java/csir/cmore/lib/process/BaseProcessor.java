/*
 * Generic data access for one feature's table behind a content provider: reads rows from the
 * contract's CONTENT_URI into entity objects by reflection (newInstance then loadEntity), writes
 * entities back, and tracks synchronisation through a "syncStatus" column that holds
 * "synchronised", "upload", "uploaded", "change" or "delete". Subclasses supply the reference
 * fixing that runs before every save (updateLocalReferences) and while collecting uploads
 * (updateServerReferences), plus the sync steps themselves. The resolver exists only when a
 * context was passed to the constructor or after Initialise, and every query method needs it. Most
 * selections and sort orders prefix their column names with JOIN_DISCRIMINATOR, while the updates
 * and deletes by id or serverId use bare column names.
 */
package csir.cmore.lib.process;

import android.accounts.Account;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SyncAdapterType;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import csir.cmore.lib.AccountHelper;
import csir.cmore.lib.R;
import csir.cmore.lib.models.BaseCmoreEntity;
import csir.cmore.lib.models.IdMap;
import csir.cmore.lib.providers.BaseContract;
import csir.cmore.lib.providers.ChatContract;
import csir.cmore.lib.providers.ChatMessageContract;
import csir.cmore.lib.providers.ChatUserContract;
import csir.cmore.lib.providers.IncidentContract;
import csir.cmore.lib.providers.UserContract;

import java.util.ArrayList;
import java.util.List;

/**
 * Processes the entities for a specific feature.
 *
 * @param <T> The contract for the specific feature.
 * @param <E> The entity for the specific feature.
 */
abstract public class BaseProcessor<T extends BaseContract, E extends BaseCmoreEntity> {
    public static final String BENCHMARK = "Processor-BENCHMARKING";
    private static final String TAG = "BaseProcessor";
    /**
     * Prepended to column names with no separator added, so a non-empty value must carry its own;
     * a value of "t." turns findById's selection into "t._id = ?". It lets queries name a unique
     * column when the provider URI returns a join.
     */
    protected final String JOIN_DISCRIMINATOR;
    protected T mContract;
    protected Context mContext;
    protected Session mSession;
    protected Class<E> mEntityClass;
    protected ContentResolver mResolver;

    /**
     * The content resolver is only set when a context is given.
     */
    BaseProcessor(T contract, Class<E> entityClass, Context context) {
        // An empty discriminator leaves every column name unqualified.
        this(contract, entityClass, context, "");
    }

    /**
     * Used for queries to return a correct unique column
     */
    BaseProcessor(T contract, Class<E> entityClass, Context context, String joinDiscriminator) {
        mContract = contract;
        mEntityClass = entityClass;
        mContext = context;
        // A null context is allowed here; the resolver then stays null until Initialise supplies
        // one from a session.
        if (mContext != null) {
            mResolver = mContext.getContentResolver();
        }
        JOIN_DISCRIMINATOR = joinDiscriminator;
    }

    /**
     * Replaces any constructor context with the session's context and rebuilds the resolver from
     * it, so a processor built without a context must get this call before any query.
     */
    protected void Initialise(Session session) {
        this.mSession = session;
        this.mContext = session.getContext();
        this.mResolver = mContext.getContentResolver();
    }

    /**
     * Reads from the cursor's current position to the end and always closes it. Any exception,
     * such as an entity class without a public no-argument constructor, is printed and the
     * entities loaded so far are returned. A null cursor makes moveToNext throw inside the try, so
     * the result is an empty list.
     */
    public List<E> getEntities(Cursor c) {
        List<E> entities = new ArrayList<>();
        try {
            while (c.moveToNext()) {
                E entity = mEntityClass.newInstance();
                entity.loadEntity(c);
                entities.add(entity);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return entities;
    }

    /**
     * No selection and no sort order, so rows come back in the provider's default order.
     */
    public List<E> getAll() {
        Cursor c = null;
        List<E> entities = null;
        String[] projection = mContract.PROJECTION;
        c = mResolver.query(mContract.CONTENT_URI, projection, null, null, null);

        entities = getEntities(c);
        return entities;
    }

    public E findById(Long id) {
        String selection = JOIN_DISCRIMINATOR + "_id = ?";
        return getEntity(id, selection);
    }

    public E findByServerId(Long serverId) {
        String selection = JOIN_DISCRIMINATOR + "serverId = ?";
        return getEntity(serverId, selection);
    }

    /**
     * Returns only the first matching row, or null when nothing matches or loading fails; id must
     * be non-null because it is turned into the selection argument.
     */
    protected E getEntity(Long id, String selection) {
        E entity = null;
        Cursor c = null;
        String[] projection = mContract.PROJECTION;
        String[] selectionArgs = {id.toString()};
        c = mResolver.query(mContract.CONTENT_URI, projection, selection, selectionArgs, null);
        try {
            if (c.moveToNext()) {
                entity = mEntityClass.newInstance();
                entity.loadEntity(c);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return entity;
    }

    /**
     * Returns 0 both for a null serverId and when no local row has that serverId. If several local
     * rows share the serverId, the descending _id sort with LIMIT 1 picks the newest; local ids 3
     * and 8 for serverId 50 give 8.
     */
    public long getLocalId(Long serverId) {
        long id = 0;
        if (serverId == null) {
            return id;
        }

        String[] projection = {"_id"};
        String selection = JOIN_DISCRIMINATOR + "serverId = ?";
        String[] selectionArgs = {serverId.toString()};
        String sortOrder = JOIN_DISCRIMINATOR + "_id DESC LIMIT 1";
        Cursor c = mResolver.query(mContract.CONTENT_URI, projection, selection, selectionArgs, sortOrder);

        try {
            if (c.moveToNext()) {
                // Column 0 is _id because it is the only projected column.
                id = c.getLong(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return id;
    }

    /**
     * Returns 0 when no row has this local id; localId must be non-null since it is converted with
     * toString.
     */
    public long getServerId(Long localId) {
        long id = 0;
        String[] projection = {"serverId"};
        String selection = JOIN_DISCRIMINATOR + "_id = ?";
        String[] selectionArgs = {localId.toString()};
        String sortOrder = JOIN_DISCRIMINATOR + "_id DESC LIMIT 1";
        Cursor c = mResolver.query(mContract.CONTENT_URI, projection, selection, selectionArgs, sortOrder);

        try {
            if (c.moveToNext()) {
                id = c.getLong(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return id;
    }

    /**
     * Highest serverId in the table, or 0 when the table has no rows.
     */
    public long getLatestServerId() {
        long serverId = 0;
        String[] projection = {"serverId"};
        String sortOrder = JOIN_DISCRIMINATOR + "serverId DESC LIMIT 1";
        Cursor c = mResolver.query(mContract.CONTENT_URI, projection, null, null, sortOrder);

        try {
            if (c.moveToNext()) {
                serverId = c.getLong(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return serverId;
    }

    /**
     * Lowest positive serverId; rows with 0 or a negative value are skipped, so serverIds {0, 5,
     * 9} give 5, and a table holding only 0 gives 0.
     */
    public long getFirstServerId() {
        long serverId = 0;
        String[] projection = {"serverId"};
        String selection = JOIN_DISCRIMINATOR + "serverId > 0";
        String sortOrder = JOIN_DISCRIMINATOR + "serverId ASC LIMIT 1";
        Cursor c = mResolver.query(mContract.CONTENT_URI, projection, selection, null, sortOrder);

        try {
            if (c.moveToFirst()) {
                serverId = c.getLong(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return serverId;
    }

    /**
     * Each entity first has its references fixed and is flagged "synchronised", so getUploads,
     * getUpdates and getDeleted will not pick it up. Unless this is the first sync, an update by
     * _id is tried; any entity whose update touched no row, or that has no id, joins one bulk
     * insert. For example, an entity with id 7 when local row 7 is gone gets 0 from update and is
     * inserted instead. On a first sync no updates are tried and every entity is inserted.
     */
    public void saveEntities(List<E> newEntities, boolean firstSync) throws RemoteException, OperationApplicationException {
        //  Split Inserts and Updates
        ArrayList<ContentValues> contentValues = new ArrayList<>();
        for (E entity : newEntities) {
            int updated = 0;

            //  Check that any local references informed from the server exist
            updateLocalReferences(entity);

            ContentValues values = entity.getContentValues();
            values.put("syncStatus", "synchronised");
            if (!firstSync && entity.getId() != null) {
                updated = mResolver.update(mContract.CONTENT_URI, values, "_id = ?", new String[]{entity.getId().toString()});
            }
            if (updated <= 0) {
                contentValues.add(values);
            }
        }

        //  Bulk insert the new values
        ContentValues[] cValues = new ContentValues[contentValues.size()];
        // The array is sized exactly to the list; an empty list still calls bulkInsert with an
        // empty array.
        mResolver.bulkInsert(mContract.CONTENT_URI, contentValues.toArray(cValues));
        // Observers are notified once for the whole batch rather than once per row.
        mResolver.notifyChange(mContract.CONTENT_URI, null);
    }
    /**
     * Defaults to a normal sync, so existing rows are updated in place.
     */
    public void saveEntities(List<E> newEntities) throws RemoteException, OperationApplicationException {
        saveEntities(newEntities, false);
    }

    /**
     * Saves the new entity to the database. It will be inserted when no Id is found,
     * otherwise it is updated.
     */
    public void saveEntity(E newEntity, String syncStatus) throws RemoteException, OperationApplicationException {
        // A null syncStatus keeps whatever status the entity's own content values hold. An id that
        // is null or 0 means insert, and the new row id is written back into the entity so a later
        // save becomes an update. An update that matches no row inserts nothing here, unlike
        // saveEntities.
        updateLocalReferences(newEntity);
        ContentValues values = newEntity.getContentValues();
        if (syncStatus != null) {
            values.put("syncStatus", syncStatus);
        }
        if (newEntity.getId() == null || newEntity.getId() == 0)
        {
            Uri uri = mResolver.insert(mContract.CONTENT_URI, values);
            // parseId reads the numeric last path segment of the URI the provider returned for the
            // new row.
            newEntity.setId(ContentUris.parseId(uri));
        } else {
            mResolver.update(mContract.CONTENT_URI, values, "_id = ?", new String[]{newEntity.getId().toString()});
        }

        mResolver.notifyChange(mContract.CONTENT_URI, null);
    }

    /**
     * Abstract method: Classes extending {@link BaseProcessor} should run a update local
     * references that exist.
     *
     * @param entity Entity with missing Id reference to a remote entity.
     */
    public abstract void updateLocalReferences(E entity);

    /**
     * Abstract method: Classes extending {@link BaseProcessor} should run a update server
     * references that exist.
     *
     * @param entity Entity with missing Id reference to a server entity.
     * @return success or not.
     */
    public abstract boolean updateServerReferences(E entity);

    /**
     * Get all entities to be uploaded to the Cmore server.
     *
     * @return List of upload entities.
     */
    public List<E> getUploads() {
        // Collects rows flagged "upload". A row is included only when updateServerReferences
        // returns true, and rejected rows keep their flag and are offered again on the next call.
        // An exception ends the loop, and the entities gathered so far are returned.
        Cursor c = null;
        List<E> entities = new ArrayList<>();

        String[] projection = mContract.PROJECTION;
        String selection = JOIN_DISCRIMINATOR + "syncStatus = ?";
        String[] selectionArgs = {"upload"};
        c = mResolver.query(mContract.CONTENT_URI, projection, selection, selectionArgs, null);

        try {
            while (c.moveToNext()) {
                E entity = mEntityClass.newInstance();
                entity.loadEntity(c);
                if (updateServerReferences(entity)) {
                    entities.add(entity);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return entities;
    }

    /**
     * Update the state of the upload based on the response received.
     */
    public int updateUpload(Long id, Long serverId) {
        // Marks the row "uploaded" and records the id the server assigned; the return value is the
        // number of rows changed, 0 when no row has that _id. A null id fails when it is unboxed
        // for Long.toString.
        ContentValues values = new ContentValues();
        values.put("syncStatus", "uploaded");
        values.put("serverId", serverId);
        String whereClause = "_id = ?";
        return mResolver.update(mContract.CONTENT_URI, values, whereClause, new String[]{Long.toString(id)});
    }

    /**
     * Writes the given values as they are, with no syncStatus change, to the row with this _id and
     * returns the number of rows changed.
     */
    public int update(Long id, ContentValues values) {
        String whereClause = "_id = ?";
        return mResolver.update(mContract.CONTENT_URI, values, whereClause, new String[]{Long.toString(id)});
    }

    /**
     * Get all entities to be deleted from the Cmore server.
     */
    public List<IdMap> getDeleted() {
        // Pairs each row flagged "delete" with its serverId; getLong(0) and getLong(1) follow the
        // order of the projection, _id then serverId.
        List<IdMap> deletes = new ArrayList<>();
        String[] projection = {"_id", "serverId"};
        String selection = JOIN_DISCRIMINATOR + "syncStatus = ?";
        String[] selectionArgs = {"delete"};
        Cursor c = mResolver.query(mContract.CONTENT_URI, projection, selection, selectionArgs, null);

        try {
            while (c.moveToNext()) {
                deletes.add(new IdMap(c.getLong(0), c.getLong(1)));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return deletes;
    }

    public abstract void syncDeletes();

    public abstract void syncUpdates();

    /**
     * Issues one delete per id and sums the rows removed, so an empty list returns 0 and ids with
     * no row add nothing.
     */
    public int removeDeleted(List<Long> ids) {
        int count = 0;
        for (long id : ids) {
            String whereClause = "_id = ?";
            int r = mResolver.delete(mContract.CONTENT_URI, whereClause, new String[]{Long.toString(id)});
            count = count + r;
        }

        return count;
    }

    /**
     * Removes every row carrying this serverId, not just one, and returns how many were deleted.
     */
    public int deleteByServerId(Long serverId)
    {
        String whereClause = "serverId = ?";
        int r = mResolver.delete(mContract.CONTENT_URI, whereClause, new String[]{Long.toString(serverId)});
        return r;
    }

    /**
     * Collects rows flagged "change"; the count is logged before getEntities consumes and closes
     * the cursor.
     */
    public List<E> getUpdates() {
        List<E> entities = new ArrayList<>();
        Cursor c = null;

        String[] projection = mContract.PROJECTION;
        String selection = JOIN_DISCRIMINATOR + "syncStatus = ?";
        String[] selectionArgs = {"change"};
        c = mResolver.query(mContract.CONTENT_URI, projection, selection, selectionArgs, null);
        Log.d(TAG, "Number of entities to send: " + c.getCount());
        entities = getEntities(c);
        return entities;
    }

    /**
     * Request a sync on this contract's authority, or else on the chat or incident authority.
     */
    public void requestSync() {
        // A sync is requested only when none is already pending for the chosen authority, so
        // repeated calls do not stack requests. If this contract's own authority is not syncable
        // for the account, chat-message, chat-user and user contracts fall back to the chat
        // authority and every other contract to the incident authority.
        AccountHelper ah = new AccountHelper(mContext);

        // These contracts are created only to compare their AUTHORITY values.
        ChatMessageContract chatMessageContract = new ChatMessageContract();
        ChatUserContract chatUserContract = new ChatUserContract();
        UserContract userContract = new UserContract();

        if (isSyncable(ah.getAccount(), mContract.AUTHORITY)) {
            if (!ContentResolver.isSyncPending(ah.getAccount(), mContract.AUTHORITY)) {
                ContentResolver.requestSync(ah.getAccount(), mContract.AUTHORITY, new Bundle());
            }
        } else if (mContract.AUTHORITY.equals(chatMessageContract.AUTHORITY)
                || mContract.AUTHORITY.equals(chatUserContract.AUTHORITY)
                || mContract.AUTHORITY.equals(userContract.AUTHORITY)) {
            ChatContract chatContract = new ChatContract();
            if (!ContentResolver.isSyncPending(ah.getAccount(), chatContract.AUTHORITY)) {
                ContentResolver.requestSync(ah.getAccount(), chatContract.AUTHORITY, new Bundle());
            }
        } else {
            IncidentContract incidentContract = new IncidentContract();
            if (!ContentResolver.isSyncPending(ah.getAccount(), incidentContract.AUTHORITY)) {
                ContentResolver.requestSync(ah.getAccount(), incidentContract.AUTHORITY, new Bundle());

            }
        }
    }

    /**
     * Uses the first registered sync adapter whose account type and authority both match.
     * getIsSyncable returns a positive value for syncable, 0 for not syncable and a negative value
     * for unknown, and only a positive value counts. With no matching adapter the result is false.
     */
    private Boolean isSyncable(Account account, String authority) {
        //  Look for a sync adapter matching the account type and authority
        SyncAdapterType[] types = ContentResolver.getSyncAdapterTypes();
        for (SyncAdapterType type : types) {
            if (account.type.equals(type.accountType)
                    && type.authority.equals(authority)) {
                return ContentResolver.getIsSyncable(account, type.authority) > 0;
            }
        }
        return false;
    }

    public abstract void addChange(Long id);

    /**
     * Posts a notification that opens an activity in another package by explicit class name and
     * passes serverId as the "ListIndex" extra.
     */
    public void notifyEvent(Long serverId, String message, String title) {
        // Preparing Intents
        Intent notificationIntent = new Intent(Intent.ACTION_MAIN);
        notificationIntent.setClassName("csir.cmore.csaw", "csir.cmore.csaw.DetailPagerActivity");
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationIntent.putExtra("ListIndex", serverId);

        // The serverId, narrowed to int, is the request code, so each event keeps its own
        // PendingIntent and extras. Ids that differ only above 32 bits, such as 1 and 4294967297,
        // map to the same code.
        PendingIntent contentIntent = PendingIntent.getActivity(mContext,
                serverId.intValue(), notificationIntent, 0);

        // Building notifications
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // Big-text style shows the full message when expanded, auto-cancel removes the
        // notification when tapped, and DEFAULT_ALL applies the default sound, vibration and
        // lights.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(
                        mContext).setSmallIcon(R.drawable.cmore_logo_eye)
                        .setContentTitle(title).setContentText(message)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                        .setAutoCancel(true).setDefaults(Notification.DEFAULT_ALL);

        mBuilder.setContentIntent(contentIntent);

        // The notification id is fixed at 2, so each new event replaces the one already shown
        // rather than adding another.
        notificationManager.notify(2, mBuilder.build());
    }
}
