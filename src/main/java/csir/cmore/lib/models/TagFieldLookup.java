/*
 * Models one lookup value of a tag field, convertible between a content-provider row,
 * ContentValues for writing back, and server JSON. A lookup can have child lookups: getLookups
 * queries the lookup table for rows whose serverLookupId equals this object's server id, in
 * ascending sortOrder, and caches them. On the server side the parent link is named
 * parentTagFieldLookupId, the owning field tagMetaFieldId and the media item icon.
 */
package csir.cmore.lib.models;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import csir.cmore.lib.providers.TagFieldLookupContract;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TagFieldLookup extends BaseCmoreEntity implements Serializable {
    private static final String TAG = "TagFieldLookup";
    private static final TagFieldLookupContract TAG_FIELD_LOOKUP_CONTRACT = new TagFieldLookupContract();

    private Long mTagFieldId;
    private Long mServerTagFieldId;
    private Integer mOrder;
    private String mValue;
    private Long mLookupId;
    private Long mServerLookupId;
    private String mPicUrl;
    private String mMediaItem;

    /**
     * Child cache: null until getLookups first runs, then kept even when empty, so later provider
     * changes are not seen.
     */
    private List<TagFieldLookup> mLookups;

    public TagFieldLookup() {
        super();
    }

    public String getPicUrl() { return mPicUrl; }
    public void setPicUrl(String picUrl) { this.mPicUrl = picUrl; }
    public String getMediaItem() { return mMediaItem; }
    /**
     * Parses the same way as for tags: the mediaItemId entry of the JSON string becomes a Long,
     * and a null string, empty id, missing key or malformed JSON gives null.
     */
    public Long getMediaItemId() {
        try{
            if(mMediaItem != null){
                JSONObject mediaItem = new JSONObject(mMediaItem);
                String mediaItemId = mediaItem.getString("mediaItemId");
                if(!mediaItemId.isEmpty()){
                    return Long.parseLong(mediaItemId);
                }
            }
        }catch (JSONException ex){
            Log.e(TAG, ex.toString());
        }
        return null;
    }
    public Long getTagFieldId() { return mTagFieldId; }
    public Long getServerTagFieldId() { return mServerTagFieldId; }
    public Integer getOrder() { return mOrder; }
    public String getValue() { return mValue; }
    public Long getLookupId() { return mLookupId; }
    public Long getServerLookupId() { return mServerLookupId; }

    /**
     * Children are matched by serverLookupId against this lookup's server id rather than its local
     * id, so getServerId must be non-null. For example, a lookup with server id 12 returns every
     * row whose serverLookupId is 12, ordered by sortOrder.
     */
    public List<TagFieldLookup> getLookups(Context context) {

        if(mLookups == null){

            mLookups = new ArrayList<>();

            String [] PROJECTION = TAG_FIELD_LOOKUP_CONTRACT.PROJECTION;
            String SELECTION = "serverLookupId = ?";
            String[] SELECTION_ARGS = {getServerId().toString()};
            ContentResolver cr = context.getContentResolver();
            Cursor c = cr.query(
                    TAG_FIELD_LOOKUP_CONTRACT.CONTENT_URI,
                    PROJECTION, SELECTION,
                    SELECTION_ARGS,
                    "sortOrder ASC"
            );

            try {
                while (c.moveToNext()){

                    TagFieldLookup tfl = new TagFieldLookup();
                    tfl.loadEntity(c);
                    mLookups.add(tfl);
                }
            } finally {
                if(c != null){c.close();}
            }
        }
        return mLookups;
    }

    public void setTagFieldId(Long value) { mTagFieldId = value; }
    public void setServerTagFieldId(Long value) { mServerTagFieldId = value; }
    public void setOrder(Integer value) { mOrder = value; }
    public void setValue(String value) { this.mValue = value; }
    public void setLookupId(Long value) { mLookupId = value; }
    public void setServerLookupId(Long value) { mServerLookupId = value; }

    @Override
    public void loadEntity(Cursor c) {
        super.loadEntity(c);

        // Reads positions 3 to 10 in the order tagFieldId, serverTagFieldId, sortOrder, value,
        // lookupId, serverLookupId, picUrl, mediaItem, and the projection must keep that order.
        int cnt = 3;
        mTagFieldId = c.getLong(cnt++);
        mServerTagFieldId = c.getLong(cnt++);
        mOrder = c.getInt(cnt++);
        mValue = c.getString(cnt++);
        mLookupId = c.getLong(cnt++);
        mServerLookupId = c.getLong(cnt++);
        mPicUrl = c.getString(cnt++);
        mMediaItem = c.getString(cnt++);
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues values = super.getContentValues();

        values.put("tagFieldId", getTagFieldId());
        values.put("serverTagFieldId", getServerTagFieldId());
        // The Integer order is stored in the sortOrder column that getLookups sorts by.
        values.put("sortOrder", getOrder());
        values.put("value", getValue());
        values.put("lookupId", getLookupId());
        values.put("serverLookupId", getServerLookupId());
        values.put("picUrl", getPicUrl());
        values.put("mediaItem", getMediaItem());

        return values;
    }

    @Override
    public JSONObject toJSONObject() {
        // Server id, field id and parent id are sent only when positive, and value only when
        // non-empty. Order is sent whenever non-null, including 0. Local ids, picture URL and
        // media item are not sent.
        JSONObject jo = new JSONObject();
        try {
            if(mServerId !=null && mServerId > 0){
                jo.put("id", mServerId);
            }
            if(mServerTagFieldId != null && mServerTagFieldId > 0){
                jo.put("tagMetaFieldId", mServerTagFieldId);
            }
            if(mOrder != null){
                jo.put("order", mOrder);
            }
            if(!TextUtils.isEmpty(mValue)){
                jo.put("value", mValue);
            }
            if(mServerLookupId !=null && mServerLookupId > 0){
                jo.put("parentTagFieldLookupId", mServerLookupId);
            }
        } catch (Exception ex) {
            Log.i(TAG, "Error converting to JSONObject" + ex.toString());
        }
        return jo;
    }

    @Override
    public void loadJson(JSONObject jo) {
        try {
            // Each key is optional, and a missing or null one sets its field to null. Local ids
            // and picUrl are left untouched, and on an error the fields set earlier remain while
            // the rest keep their old values.
            mServerId = !jo.isNull("id") ? jo.getLong("id") : null;
            mServerTagFieldId = !jo.isNull("tagMetaFieldId") ? jo.getLong("tagMetaFieldId") : null;
            mOrder = !jo.isNull("order") ? jo.getInt("order") : null;
            mValue = !jo.isNull("value") ? jo.getString("value") : null ;
            mServerLookupId = !jo.isNull("parentTagFieldLookupId") ? jo.getLong("parentTagFieldLookupId") : null ;
            mMediaItem = !jo.isNull("icon") ? jo.getString("icon") : null ;

        } catch (Exception ex) {
            Log.e(TAG, "Error" + ex.getStackTrace().toString());
        }
    }
}
