/*
 * Represents one value of a tag field attached to a message tag, stored locally with both local
 * and server ids for the field and the message tag. The cursor and ContentValues methods map all
 * ids and the text value. JSON carries only the server ids and the value. getTagValue is a static
 * lookup through the content resolver that fetches the newest stored value for a given local field
 * and message tag pair.
 */
package csir.cmore.lib.models;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import csir.cmore.lib.providers.TagValueContract;

import org.json.JSONObject;

public class TagValue extends BaseCmoreEntity {
    private static final String TAG = "TagValue";
    private static final TagValueContract TAG_VALUE_CONTRACT = new TagValueContract();

    private Long mTagFieldId;
    private Long mMessageTagId;
    private String mValue;
    private Long mServerTagFieldId;
    private Long mServerMessageTagId;


    public Long getTagFieldId() {
        return mTagFieldId;
    }

    public Long getServerTagFieldId() { return mServerTagFieldId; }

    public Long getMessageTagId() {
        return mMessageTagId;
    }

    public Long getServerMessageTagId() { return mServerMessageTagId; }

    public String getValue() {
        return mValue;
    }


    public void setTagFieldId(Long value){
        this.mTagFieldId = value;
    }

    public void setMessageTagId(Long value){
        this.mMessageTagId = value;
    }

    public void setValue(String value) {
        mValue = value;
    }

    public void setServerTagFieldId(Long value){
        this.mServerTagFieldId = value;
    }

    public void setServerMessageTagId(Long value){
        this.mServerMessageTagId = value;
    }


    @Override
    public void loadEntity(Cursor c) {
        super.loadEntity(c);

        // Columns are read by index, so the cursor's columns must follow the contract projection
        // order.
        mTagFieldId = c.getLong(TagValueContract.NUM_TAGFIELDID);
        mServerTagFieldId = c.getLong(TagValueContract.NUM_SERVERTAGFIELDID);
        mMessageTagId = c.getLong(TagValueContract.NUM_MESSAGETAGID);
        mServerMessageTagId = c.getLong(TagValueContract.NUM_SERVERMESSAGETAGID);
        mValue = c.getString(TagValueContract.NUM_VALUE);

    }

    @Override
    public ContentValues getContentValues() {
        ContentValues values = super.getContentValues();

        values.put("tagFieldId",getTagFieldId());
        values.put("serverTagFieldId",getServerTagFieldId());
        values.put("messageTagId",getMessageTagId());
        values.put("serverMessageTagId",getServerMessageTagId());

        values.put("value", getValue());

        return values;
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        try {
            if (mServerId != null && mServerId > 0){
                json.put("id", mServerId);
            }

            // The server field id travels under the key tagMetaFieldId, which loadJson reads back
            // into the same field.
            if (mServerTagFieldId != null && mServerTagFieldId > 0){
                json.put("tagMetaFieldId", mServerTagFieldId);
            }

            if (mServerMessageTagId != null && mServerMessageTagId > 0){
                json.put("messageTagId", mServerMessageTagId);
            }

            // Unlike the ids, the value is sent whenever it is non-null, so an empty string is
            // still included.
            if (mValue != null){
                json.put("value", mValue);
            }
        } catch (Exception ex) {
            Log.i(TAG, "Error converting to JSONObject " + ex.toString());
        }
        return json;
    }

    @Override
    public void loadJson(JSONObject json) {
        try {
            mServerId = json.isNull("id") == true ? null : json.getLong("id");
            // A missing or null key sets the field to null. A conversion error is only logged, and
            // the fields after it are left unassigned.
            mServerTagFieldId = json.isNull("tagMetaFieldId") == true ? null : json.getLong("tagMetaFieldId");
            mServerMessageTagId = json.isNull("messageTagId") == true ? null : json.getLong("messageTagId");
            mValue = json.isNull("value") == true ? null : json.getString("value");

        } catch (Exception ex){
            Log.e(TAG, "Error" + ex.getStackTrace().toString());
        }
    }

    /**
     * Both ids must be non-null, since toString is called on them. The result is an empty string
     * when no row matches.
     */
    public static String getTagValue(Context context, Long tagFieldId, Long messageTagId){
        String tagValue = "";

        String[] projection = {"_id", "value"};

        String selection = "tagFieldId = ? AND messageTagId = ?";
        String[] selectionArgs =  { tagFieldId.toString(), messageTagId.toString()};

        ContentResolver cr = context.getContentResolver();

        // Sorting by _id descending puts the highest _id first. For example, if rows 4 and 9
        // match, row 9's value is returned.
        Cursor c = cr.query(
                TAG_VALUE_CONTRACT.CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                "_id DESC"
        );

        try {
            // Only the newest row is used
            if (c.moveToNext()) {
                // Index 1 is the value column, second in the projection above.
                tagValue = c.getString(1);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return tagValue;
    }
}
