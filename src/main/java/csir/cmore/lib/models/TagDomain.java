/*
 * Models a tag domain that is stored through a content provider and exchanged with a server as
 * JSON. A record comes in from the server through loadJson, is written locally through
 * getContentValues, and is read back from cursors through loadEntity, either one row at a time or
 * through the static finders. Its tags are filled either from the JSON "tags" array or, when that
 * list is still unset, by a query on the tag contract keyed by the local id. The list is cached in
 * mTags after first use.
 */
package csir.cmore.lib.models;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import csir.cmore.lib.providers.TagContract;
import csir.cmore.lib.providers.TagDomainContract;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TagDomain extends BaseCmoreEntity implements Serializable {
    private static final String TAG = "TagDomain";

    private static final TagDomainContract TAG_DOMAIN_CONTRACT = new TagDomainContract();
    private static final TagContract TAG_CONTRACT = new TagContract();

    /**
     * Name, picture URL and a JSON string describing the media item, kept in the same order as the
     * columns that loadEntity reads.
     */
    private String mName;
    private String mPicUrl;
    private String mMediaItem;

    /**
     * Null means not yet loaded; it is set by loadJson when the JSON has "tags", or by getTags on
     * first call.
     */
    private List<Tag> mTags;

    public TagDomain() {
        super();
    }

    public String getPicUrl() { return mPicUrl; }
    public void setPicUrl(String picUrl) { this.mPicUrl = picUrl; }
    public String getMediaItem() { return mMediaItem; }
    /**
     * Parses mMediaItem as JSON and returns its "mediaItemId" string as a Long, for example
     * {"mediaItemId":"42"} gives 42. A missing key or bad JSON is logged, and null is returned, as
     * it is for a null or empty value.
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

    /**
     * The first call queries tags whose tagDomainId equals the local id, ordered by sortOrder. The
     * result, even when empty, is cached, so later calls skip the query and do not see later
     * database changes.
     */
    public List<Tag> getTags(Context context) {
        if(mTags == null){
            String SELECTION = "tagDomainId = ?";
            String[] SELECTION_ARGS = {mId.toString()};
            ContentResolver cr = context.getContentResolver();
            Cursor c = cr.query(
                    TAG_CONTRACT.CONTENT_URI,
                    TAG_CONTRACT.PROJECTION, SELECTION,
                    SELECTION_ARGS,
                    "sortOrder ASC"
            );

            mTags = new ArrayList<>();
            try {
                while (c.moveToNext()){

                    Tag tag = new Tag();
                    tag.loadEntity(c);
                    mTags.add(tag);
                }
            } finally {
                if(c != null){c.close();}
            }
        }

        return mTags;
    }


    @Override
    public void loadEntity(Cursor c) {
        super.loadEntity(c);

        // Reads by position from index 3; indices 0 to 2 are not read here, so the projection or
        // table must list name, picUrl and mediaItem in this order.
        int cnt = 3;
        mName = c.getString(cnt++);
        mPicUrl = c.getString(cnt++);
        mMediaItem = c.getString(cnt++);
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues values = super.getContentValues();

        values.put("name", getName());
        values.put("picUrl", getPicUrl());
        values.put("mediaItem", getMediaItem());

        return values;
    }

    @Override
    public JSONObject toJSONObject() {
        // Sends the local id as "clientId" and the server id as "tagDomainId" only when it is
        // non-zero. Picture and media item are not included.
        JSONObject jo = new JSONObject();
        try {
            if(mId != null){
                jo.put("clientId", mId);
            }
            if(mServerId !=null && mServerId != 0){
                jo.put("tagDomainId", mServerId);
            }
            if(!TextUtils.isEmpty(mName)){
                jo.put("name", mName);
            }
        } catch (Exception ex) {
            Log.i(TAG, "Error converting TagDomain to JSONObject" + ex.toString());
        }
        return jo;
    }

    @Override
    public void loadJson(JSONObject jo) {
        try {
            // A missing id is an error: the throw below lands in this method's own catch, so the
            // error is only logged and the remaining fields keep their old values.
            mServerId = !jo.isNull("id") ? jo.getLong("id") : null;
            if(mServerId == null){
                throw new JSONException("JSON object missing required 'id' field");
            }
            mName = !jo.isNull("name") ? jo.getString("name") : null;
            // The server's "icon" object is kept as the raw mediaItem JSON string that
            // getMediaItemId parses.
            mMediaItem = !jo.isNull("icon") ? jo.getString("icon") : null ;

            JSONArray jArray = !jo.isNull("tags") ? jo.getJSONArray("tags") : null;
            if(jArray != null){
                // Replaces any cached tag list, so getTags returns these parsed tags without
                // querying.
                mTags = new ArrayList<>();

                for (int i = 0; i < jArray.length(); i++) {
                    Tag t = new Tag();
                    t.loadJson(jArray.getJSONObject(i));

                    mTags.add(t);
                }
            }
        } catch (Exception ex) {
            Log.i(TAG, "Error parsing JSON object: " + ex.toString());
        }
    }

    /**
     * Returns the first row whose name matches exactly, or null when none match.
     */
    public static TagDomain findByName(Context context, String name){
        TagDomain tagDomain = new TagDomain();

        String SELECTION = "name = ?";
        ContentResolver cr = context.getContentResolver();
        Cursor curr = cr.query(
                TAG_DOMAIN_CONTRACT.CONTENT_URI,
                TAG_DOMAIN_CONTRACT.PROJECTION, SELECTION,
                new String[] { name },
                null
        );

        try {
            if (curr.moveToNext()) {
                tagDomain.loadEntity(curr);
            }else{
                tagDomain = null;
            }
        } finally {
            curr.close();
        }

        return tagDomain;
    }

    public static TagDomain findById(Context context, Long id){
        TagDomain tagDomain = new TagDomain();

        ContentResolver cr = context.getContentResolver();

        // Appending the id to the content URI selects one row. The null projection relies on the
        // provider's default column order matching the positions loadEntity reads.
        Uri entityUri = ContentUris.withAppendedId(TAG_DOMAIN_CONTRACT.CONTENT_URI, id);
        Cursor curr = cr.query(
                entityUri,
                null, null,
                null,
                null
        );

        try {
            if (curr.moveToNext()) {
                tagDomain.loadEntity(curr);
            }else{
                tagDomain = null;
            }
        } finally {
            curr.close();
        }

        return tagDomain;
    }
}
