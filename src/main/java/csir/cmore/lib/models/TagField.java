/*
 * Models one field of a tag, with a data type, hint, order and optional accepted-tag link. It is
 * stored through a content provider and exchanged with a server as JSON. Each link is held twice:
 * as a local row id (mTagId, mAcceptedTagId), which is set only through setters or cursors, and as
 * a server id, which is filled from JSON and is the only form sent back. getLookups lazily loads
 * the top-level lookup options for this field by its server id and caches them.
 */
package csir.cmore.lib.models;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import csir.cmore.lib.CmoreConstants.TagFieldDataType;
import csir.cmore.lib.providers.TagFieldLookupContract;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TagField extends BaseCmoreEntity implements Serializable {
    private static final String TAG = "TagField";

    private static final TagFieldLookupContract TAG_FIELD_LOOKUP_CONTRACT = new TagFieldLookupContract();

    /**
     * Local database ids of the owning tag and its accepted tag. loadJson never sets them, so they
     * must be assigned through the setters before saving a field parsed from JSON.
     */
    private Long mTagId;
    private Long mServerTagId;
    private String mName;
    private TagFieldDataType mDataType;
    private String mPicUrl;
    private String mMediaItem;
    private String mHint;
    private Long mOrder;

    private Long mAcceptedTagId;
    private Long mAcceptedServerTagId;

    private List<TagFieldLookup> mTagFieldLookups;

    public TagField() {
        super();
    }

    public String getPicUrl() { return mPicUrl; }
    public void setPicUrl(String picUrl) { this.mPicUrl = picUrl; }
    public String getMediaItem() { return mMediaItem; }
    /**
     * Reads the "mediaItemId" string from the mediaItem JSON as a Long, for example
     * {"mediaItemId":"7"} gives 7. Invalid JSON or a missing key is logged, and null is returned.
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
    public Long getTagId() { return mTagId; }
    public Long getServerTagId() { return mServerTagId; }
    public String getName() { return mName; }
    public TagFieldDataType getDataType() { return mDataType; }
    public String getHint() { return mHint; }
    public Long getOrder() { return mOrder; }

    public Long getAcceptedTagId() { return mAcceptedTagId; }
    public Long getAcceptedServerTagId() { return mAcceptedServerTagId; }

    /**
     * Matches on the server field id rather than the local id. Rows with a null serverLookupId are
     * the top-level options, so child lookups are excluded. The first result is cached, even when
     * empty.
     */
    public List<TagFieldLookup> getLookups(Context context) {

        if(mTagFieldLookups == null){

            mTagFieldLookups = new ArrayList<>();

            String [] PROJECTION = TAG_FIELD_LOOKUP_CONTRACT.PROJECTION;
            String SELECTION = "serverTagFieldId = ? AND serverLookupId is null";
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
                    mTagFieldLookups.add(tfl);
                }
            } finally {
                if(c != null){c.close();}
            }
        }

        return mTagFieldLookups;
    }

    public void setTagId(Long value) { mTagId = value; }
    public void setServerTagId(Long value) { mServerTagId = value; }
    public void setHint(String value) { mHint = value; }
    public void setOrder(Long value) { mOrder = value; }

    public void setAcceptedTagId(Long value) { mAcceptedTagId = value; }
    public void setAcceptedServerTagId(Long value) { mAcceptedServerTagId = value; }

    @Override
    public void loadEntity(Cursor c) {
        super.loadEntity(c);

        // Positional read from index 3 onward. The order here must match the lookup projection and
        // the keys written by getContentValues.
        int cnt = 3;
        mTagId = c.getLong(cnt++);
        mServerTagId = c.getLong(cnt++);
        mName = c.getString(cnt++);
        // valueOf throws on a stored name it does not know. Values written by getContentValues
        // round-trip because they use toString of the same enum.
        mDataType = TagFieldDataType.valueOf(c.getString(cnt++));
        mPicUrl = c.getString(cnt++);
        mMediaItem = c.getString(cnt++);
        mHint = c.getString(cnt++);
        mOrder = c.getLong(cnt++);
        mAcceptedTagId = c.getLong(cnt++);
        mAcceptedServerTagId = c.getLong(cnt++);
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues values = super.getContentValues();

        // The keys mirror the column order read by loadEntity. Order is stored under "sortOrder",
        // the column that queries sort by.
        values.put("tagId", getTagId());
        values.put("serverTagId", getServerTagId());
        values.put("name", getName());
        values.put("dataType", getDataType().toString());
        values.put("picUrl", getPicUrl());
        values.put("mediaItem", getMediaItem());
        values.put("hint", getHint());
        values.put("sortOrder", getOrder());
        values.put("acceptedTagID", getAcceptedTagId());
        values.put("serverAcceptedTagID", getAcceptedServerTagId());

        return values;
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject jo = new JSONObject();
        try {
            // Only server-side ids are sent, and only when positive; the local mId, mTagId and
            // mAcceptedTagId never leave the device. An order of 0 is omitted as well as null.
            if(mServerId !=null && mServerId > 0){
                jo.put("id", mServerId);
            }
            if(mServerTagId != null && mServerTagId > 0){
                jo.put("tagId", mServerTagId);
            }
            if(!TextUtils.isEmpty(mName)){
                jo.put("name", mName);
            }
            if(mDataType != null){
                jo.put("dataType", mDataType.toString());
            }
            if(!TextUtils.isEmpty(mHint)){
                jo.put("hint", mHint);
            }
            if(mOrder != null && mOrder > 0){
                jo.put("order", mOrder);
            }
            if(mAcceptedServerTagId !=null && mAcceptedServerTagId > 0){
                jo.put("acceptedTagId", mAcceptedServerTagId);
            }
        } catch (Exception ex) {
            Log.i(TAG, "Error converting to JSONObject" + ex.toString());
        }
        return jo;
    }

    @Override
    public void loadJson(JSONObject jo) {
        try {
            mServerId = !jo.isNull("id") ? jo.getLong("id") : null;
            mName = !jo.isNull("name") ? jo.getString("name") : null;
            // Normalises the server type name before mapping it onto TagFieldDataType. A missing
            // or unrecognised type becomes _invalid rather than leaving mDataType null.
            String dt = !jo.isNull("dataType") ? jo.getString("dataType") : null ;
            if(dt != null){
                // All lookup variants map to the single Lookup type
                if(dt.startsWith("Lookup")){
                    dt ="Lookup";
                }

                // The inner catch keeps an unknown type from aborting the parse, so the remaining
                // fields are still read.
                try{
                    mDataType = TagFieldDataType.valueOf(dt);
                }catch (Exception ex){
                    mDataType = TagFieldDataType._invalid;
                    ex.printStackTrace();
                }
            }else{
                mDataType = TagFieldDataType._invalid;
            }

            // Only server ids are filled here; the local counterparts stay as they were.
            mServerTagId = !jo.isNull("tagId") ? jo.getLong("tagId") : null;
            // The "icon" object is stored as the raw mediaItem string parsed by getMediaItemId.
            mMediaItem = !jo.isNull("icon") ? jo.getString("icon") : null ;
            mHint = !jo.isNull("hint") ? jo.getString("hint") : null;
            mOrder = !jo.isNull("order") ? jo.getLong("order") : null;
            mAcceptedServerTagId = !jo.isNull("acceptedTagId") ? jo.getLong("acceptedTagId") : null;

        } catch (Exception ex) {
            Log.e(TAG, "Error" + ex.getStackTrace().toString());
        }
    }
}
