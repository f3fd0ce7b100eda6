/*
 * Holds a tag link record with two sets of ids: local row ids for the tag, group and parent tag,
 * and the matching server ids. loadEntity fills both sets from a cursor by column index, and
 * getContentValues writes them back under column names. Both run after the base class has handled
 * its own columns. The JSON methods carry only the server ids plus the base mServerId, so loadJson
 * leaves the local ids unchanged.
 */
package csir.cmore.lib.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import csir.cmore.lib.providers.TagShortContract;

import org.json.JSONObject;

public class TagShort extends BaseCmoreEntity {

    private static final String TAG = "TagShort";

    private static final TagShortContract TAG_SHORT_CONTRACT = new TagShortContract();

    /**
     * Server-side ids; these are the only ids that go into or come out of JSON.
     */
    private Long mServerTagId;
    private Long mServerGroupId;
    private Long mServerParentTagId;

    /**
     * Local database ids for the same tag, group and parent tag.
     */
    private Long mTagId;
    private Long mGroupId;
    private Long mParentTagId;




    public Long getServerTagId() {
        return mServerTagId;
    }

    public Long getServerGroupId() {
        return mServerGroupId;
    }

    public Long getServerParentTagId() {
        return mServerParentTagId;
    }

    public Long getTagId() {
        return mTagId;
    }

    public Long getGroupId() {
        return mGroupId;
    }

    public Long getParentTagId() {
        return mParentTagId;
    }

    public void setServerTagId(Long mServerTagId) {
        this.mServerTagId = mServerTagId;
    }

    public void setServerGroupId(Long mServerGroupId) {
        this.mServerGroupId = mServerGroupId;
    }

    public void setServerParentTagId(Long mServerParentTagId) {
        this.mServerParentTagId = mServerParentTagId;
    }

    public void setTagId(Long mTagId) {
        this.mTagId = mTagId;
    }

    public void setGroupId(Long mGroupId) {
        this.mGroupId = mGroupId;
    }

    public void setParentTagId(Long mParentTagId) {
        this.mParentTagId = mParentTagId;
    }


    @Override
    public void loadEntity(Cursor c) {
        super.loadEntity(c);

        // Columns are read by fixed index constants, so the cursor must use the contract's
        // projection order.
        mTagId = c.getLong(TagShortContract.NUM_TAGID);

        mServerTagId = c.getLong(TagShortContract.NUM_SERVERTAGID);

        mGroupId = c.getLong(TagShortContract.NUM_GROUPID);
        mServerGroupId = c.getLong(TagShortContract.NUM_SERVERGROUPID);

        mParentTagId = c.getLong(TagShortContract.NUM_PARENTTAGID);
        mServerParentTagId = c.getLong(TagShortContract.NUM_SERVERPARENTTAGID);


    }

    @Override
    public ContentValues getContentValues() {
        ContentValues values = super.getContentValues();

        values.put("tagId",getTagId());

        values.put("serverTagId",getServerTagId());

        values.put("groupId",getGroupId());
        values.put("serverGroupId",getServerGroupId());

        // The local parent tag id is stored under the column name parentId, while its JSON
        // counterpart uses parentTagId.
        values.put("parentId",getParentTagId());
        values.put("serverParentTagId",getServerParentTagId());

        return values;
    }


    @Override
    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        try {
            // Each id is sent only when positive. A server tag id of 0 or -1 leaves its key out of
            // the object entirely.
            if (mServerId != null && mServerId > 0){
                json.put("id", mServerId);
            }

            if (mServerTagId != null && mServerTagId > 0){
                json.put("tagId", mServerTagId);
            }

            if (mServerGroupId != null && mServerGroupId > 0){
                json.put("groupId", mServerGroupId);
            }

            if (mServerParentTagId != null && mServerParentTagId > 0){
                json.put("parentTagId", mServerParentTagId);
            }

        } catch (Exception ex) {
            Log.i(TAG, "Error converting to JSONObject " + ex.toString());
        }
        return json;
    }

    @Override
    public void loadJson(JSONObject json) {
        try {
            // isNull is true for both a missing key and an explicit JSON null, so either case sets
            // the field to null. A value that getLong cannot convert throws, and the catch only
            // logs it. Fields assigned before that point keep their new values, and later ones
            // keep their old ones.
            mServerId = json.isNull("id") == true ? null : json.getLong("id");
            mServerTagId = json.isNull("tagId") == true ? null : json.getLong("tagId");
            mServerGroupId = json.isNull("groupId") == true ? null : json.getLong("groupId");
            mServerParentTagId = json.isNull("parentTagId") == true ? null : json.getLong("parentTagId");
        } catch (Exception ex){
            Log.e(TAG, "Error" + ex.getStackTrace().toString());
        }
    }
}
