package csir.cmore.lib.models;

/**
 * Pairs the local id of a row with the id the server gave it (0 while never uploaded).
 */
public class IdMap {
    private long mId;
    private long mServerId;

    public IdMap(long id, long serverId) {
        mId = id;
        mServerId = serverId;
    }

    /**
     * @return the local _id of the row
     */
    public long getId() {
        return mId;
    }

    /**
     * @return the server id of the row, 0 when it was never uploaded
     */
    public long getServerId() {
        return mServerId;
    }
}
