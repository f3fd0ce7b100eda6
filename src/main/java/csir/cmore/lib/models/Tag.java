/*
 * Models a tag that moves between a content-provider row (loadEntity reads it, getContentValues
 * writes it), a server JSON object (loadJson and toJSONObject) and plain fields. Its tag fields
 * are held in a list that loadJson fills from the server's tagMetaFields array, or that
 * getTagFields fills once from the tag field provider using the local id. The static findTagByName
 * looks a tag up by name, first within one domain and then across all domains. Local and server
 * ids are kept side by side, and the JSON form carries the server ones.
 */
package csir.cmore.lib.models;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import csir.cmore.lib.providers.TagContract;
import csir.cmore.lib.providers.TagFieldContract;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Tag extends BaseCmoreEntity implements Serializable {
    private static final String TAG = "Tag";

    private static final TagContract TAG_CONTRACT = new TagContract();
    private static final TagFieldContract TAG_FIELD_CONTRACT = new TagFieldContract();

    private String mName;
    private Long mTagDomainId;
    private Long mServerTagDomainId;
    private String mPicUrl;
    private String mMediaItem;
    private Long mOrder;

    /**
     * Field cache: null means not yet loaded, so getTagFields will query; an empty list means
     * loaded with none, and no query is repeated.
     */
    private List<TagField> mTagFields;

    public Tag() {
        super();
    }

    public String getPicUrl() { return mPicUrl; }
    public void setPicUrl(String picUrl) { this.mPicUrl = picUrl; }
    public String getMediaItem() { return mMediaItem; }
    /**
     * mMediaItem holds a JSON string whose mediaItemId entry, read as a string, is parsed to a
     * Long, so {"mediaItemId": 42} gives 42. A null media item, an empty id, a missing key or
     * malformed JSON (caught and logged) all give null.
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
    public String getName() { return mName; }
    public Long getTagDomainId() { return mTagDomainId; }
    public Long getServerTagDomainId() { return mServerTagDomainId; }
    public Long getOrder() { return mOrder; }

    /**
     * Queries tagId against the local mId, so mId must be set, and returns rows in ascending
     * sortOrder. The result is cached, so this instance never sees later inserts, and a list
     * already set by loadJson is returned without any query.
     */
    public List<TagField> getTagFields(Context context) {
        if(mTagFields == null){
            String SELECTION = "tagId = ?";
            String[] SELECTION_ARGS = {mId.toString()};
            ContentResolver cr = context.getContentResolver();
            Cursor c = cr.query(
                    TAG_FIELD_CONTRACT.CONTENT_URI,
                    TAG_FIELD_CONTRACT.PROJECTION, SELECTION,
                    SELECTION_ARGS,
                    "sortOrder ASC"
            );

            mTagFields = new ArrayList<>();
            try {
                while (c.moveToNext()){

                    TagField tagField = new TagField();
                    tagField.loadEntity(c);
                    mTagFields.add(tagField);
                }
            } finally {
                if(c != null){c.close();}
            }
        }

        return mTagFields;
    }


    public void setTagDomainId(Long value) { mTagDomainId = value; }
    public void setServerTagDomainId(Long value) { mServerTagDomainId = value; }
    public void setOrder(Long value) { mOrder = value; }

    @Override
    public void loadEntity(Cursor c) {
        super.loadEntity(c);

        // Columns are read by position from index 3 on, so the projection must list name,
        // tagDomainId, serverTagDomainId, picUrl, mediaItem and sortOrder in this order.
        int cnt = 3;
        mName = c.getString(cnt++);
        mTagDomainId = c.getLong(cnt++);
        mServerTagDomainId = c.getLong(cnt++);
        mPicUrl = c.getString(cnt++);
        mMediaItem = c.getString(cnt++);
        mOrder = c.getLong(cnt++);
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues values = super.getContentValues();

        values.put("name", getName());
        values.put("tagDomainId", getTagDomainId());
        values.put("serverTagDomainId", getServerTagDomainId());
        values.put("picUrl", getPicUrl());
        values.put("mediaItem", getMediaItem());
        // mOrder is stored under sortOrder, the column that the ordering queries sort by.
        values.put("sortOrder", getOrder());

        return values;
    }

    @Override
    public JSONObject toJSONObject() {
        // Only fields with a value are added: a null or zero server id, a missing or non-positive
        // server domain id or order, and an empty name are left out, so order 0 is not sent. The
        // local domain id, picture URL and media item are never sent.
        JSONObject jo = new JSONObject();
        try {
            if(mId != null){
                jo.put("clientId", mId);
            }
            if(mServerId !=null && mServerId != 0){
                jo.put("tagId", mServerId);
            }
            if(mServerTagDomainId != null && mServerTagDomainId > 0){
                jo.put("tagDomainId", mServerTagDomainId);
            }
            if(!TextUtils.isEmpty(mName)){
                jo.put("name", mName);
            }
            if(mOrder != null && mOrder > 0){
                jo.put("order", mOrder);
            }
        } catch (Exception ex) {
            Log.i(TAG, "Error converting Tag to JSONObject" + ex.toString());
        }
        return jo;
    }

    @Override
    public void loadJson(JSONObject jo) {
        try {
            // A missing or null tagId throws into the catch below, so the rest is skipped and
            // mServerId stays null.
            mServerId = !jo.isNull("tagId") ? jo.getLong("tagId") : null;
            if(mServerId == null){
                throw new JSONException("JSON object missing required 'tagId' field");
            }
            mName = !jo.isNull("name") ? jo.getString("name") : null;
            mServerTagDomainId = !jo.isNull("tagDomainId") ? jo.getLong("tagDomainId") : null;
            // The server's icon is kept as the media item string that getMediaItemId parses.
            mMediaItem = !jo.isNull("icon") ? jo.getString("icon") : null ;
            mOrder = !jo.isNull("order") ? jo.getLong("order") : null ;

            // When present, this replaces the field cache, so getTagFields returns these fields
            // without a query.
            JSONArray jArray = !jo.isNull("tagMetaFields") ? jo.getJSONArray("tagMetaFields") : null;
            if(jArray != null){
                mTagFields = new ArrayList<>();

                for (int i = 0; i < jArray.length(); i++) {
                    TagField tf = new TagField();
                    tf.loadJson(jArray.getJSONObject(i));

                    mTagFields.add(tf);
                }
            }
        } catch (Exception ex) {
            Log.i(TAG, "Error parsing JSON object: " + ex.toString());
        }
    }

    /**
     * Returns the first row matching both domain and name, or else the first row with that name in
     * any domain, or else null. For example, a name stored only under domain 7 is still found when
     * domain 5 is asked for. tagDomainId must not be null.
     */
    public static Tag findTagByName(Context context, String tagName, Long tagDomainId){
        Tag tag = new Tag();
        String SELECTION = "tagDomainId = ? AND name = ?";
        ContentResolver cr = context.getContentResolver();
        Cursor curr = cr.query(
                TAG_CONTRACT.CONTENT_URI,
                TAG_CONTRACT.PROJECTION, SELECTION,
                new String[] { tagDomainId.toString(), tagName },
                null
        );

        try {
            if (curr.moveToNext()) {
                tag.loadEntity(curr);
            }
        } finally {
            curr.close();
        }

        // Not found in the given domain: fall back to a lookup by name alone
        if(tag.getName() == null){
            SELECTION = "name = ?";
            curr = cr.query(
                    TAG_CONTRACT.CONTENT_URI,
                    TAG_CONTRACT.PROJECTION, SELECTION,
                    new String[] { tagName },
                    null
            );

            try {
                if (curr.moveToNext()) {
                    tag.loadEntity(curr);
                }
            } finally {
                curr.close();
            }
        }

        // A match is recognised by a non-null name after loading.
        return (tag.getName() == null) ? null : tag;
    }
}
