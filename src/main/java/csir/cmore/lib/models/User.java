/*
 * Models a user profile with names, organisation, icon, contact details and status, moved between
 * a cursor, ContentValues and server JSON. loadEntity and getContentValues cover every field,
 * reading by column index and writing by column name after the base class. loadJson requires a
 * userId and then derives mDisplayName from the names. toJSONObject sends back only the id, names,
 * status and information. The icon URL is set only from the cursor or through setIconUrl, never by
 * loadJson.
 */
package csir.cmore.lib.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import csir.cmore.lib.providers.UserContract;

import org.json.JSONException;
import org.json.JSONObject;

public class User extends BaseCmoreEntity {

    private static final String TAG = "User";

    private String mUserName;
    private String mFirstName;
    private String mLastName;
    /**
     * Starts as an empty string so a new user has a non-null display name. loadJson also falls
     * back to an empty string.
     */
    private String mDisplayName = "";
    private Long mOrganizationServerId;
    private String mOrganizationTitle;
    private String mLastActivity;
    private Long mIconServerId;
    private String  mDisplayPicUrl;
    private String mEmail;
    private String mCellphoneNo;
    private String mStatus;
    private String mInformation;

    public String getUserName() {
        return mUserName;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getIconUrl() {
        return mDisplayPicUrl;
    }

    public Long getOrganizationServerId() {
        return mOrganizationServerId;
    }

    public String getOrganizationTitle() {
        return mOrganizationTitle;
    }

    public String getLastActivity() {
        return mLastActivity;
    }

    public Long getIconServerId() {
        return mIconServerId;
    }

    public String getStatus(){ return mStatus; }

    public String getInformation(){ return mInformation; }

    public String getEmail(){ return mEmail; }

    public String getCellphoneNo(){ return mCellphoneNo; }

    public void setIconUrl(String iconUrl){ mDisplayPicUrl = iconUrl; }



    @Override
    public void loadEntity(Cursor c) {
        super.loadEntity(c);

        mUserName = c.getString(UserContract.NUM_USERNAME);
        mFirstName = c.getString(UserContract.NUM_FIRSTNAME);
        mLastName = c.getString(UserContract.NUM_LASTNAME);
        mDisplayName = c.getString(UserContract.NUM_DISPLAYNAME);
        // The display picture URL is read here and written back under the thumbFilePath column.
        // Column indexes must match the contract's projection.
        mDisplayPicUrl = c.getString(UserContract.NUM_DISPLAYPICURL);
        mOrganizationServerId = c.getLong(UserContract.NUM_ORGANIZATIONID);
        mOrganizationTitle = c.getString(UserContract.NUM_ORGANIZATION);
        mLastActivity = c.getString(UserContract.NUM_LASTACTIVITY);
        mIconServerId = c.getLong(UserContract.NUM_ICONID);
        mStatus = c.getString(UserContract.NUM_STATUS);
        mInformation = c.getString(UserContract.NUM_INFORMATION);
        mEmail = c.getString(UserContract.NUM_EMAIL);
        mCellphoneNo = c.getString(UserContract.NUM_CELLPHONE);
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues values = super.getContentValues();
        values.put("username", getUserName());
        values.put("firstName", getFirstName());
        values.put("lastName", getLastName());
        values.put("displayName", getDisplayName());
        values.put("thumbFilePath", getIconUrl());
        values.put("organisationId", getOrganizationServerId());
        // The organisation title goes to the organisation column, while loadJson reads it from the
        // organisationTitle key.
        values.put("organisation", getOrganizationTitle());
        values.put("lastActivityDate", getLastActivity());
        values.put("iconId", getIconServerId());
        values.put("status", getStatus());
        values.put("info", getInformation());
        values.put("email", getEmail());
        values.put("cell", getCellphoneNo());
        return values;
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();
        try {
            // Any non-zero id is sent, including negatives, unlike the positive-only checks in the
            // tag models.
            if (mServerId != null && mServerId != 0){
                json.put("userId", mServerId);
            }

            // Names are sent only when neither null nor empty.
            if (!TextUtils.isEmpty(mFirstName)) {
                json.put("firstName", mFirstName);
            }

            if (!TextUtils.isEmpty(mLastName)) {
                json.put("lastName", mLastName);
            }

            // Status and information are put unconditionally. With Android's org.json, putting a
            // null value removes the key, so a null field is simply absent.
            json.put("status", mStatus);
            json.put("information", mInformation);

        } catch (Exception ex) {
            Log.i(TAG, "Error converting User to JSONObject" + ex.toString());
        }
        return json;
    }

    @Override
    public void loadJson(JSONObject json) {
        try {
            // A null json object, or a missing or null userId, leaves mServerId null and throws.
            // The catch logs it, and every other field keeps its old value.
            mServerId = json == null ? null : (json.isNull("userId") == true ? null : json.getLong("userId"));
            if (mServerId == null) {
                throw new JSONException("JSON properties missing required 'userId' field");
            }

            mUserName = json.isNull("username") == true ? null : json.getString("username");
            mFirstName = json.isNull("firstName") == true ? null : json.getString("firstName");
            mLastName = json.isNull("lastName") == true ? null : json.getString("lastName");
            mLastActivity = json.isNull("lastActivityDate") == true ? null : json.getString("lastActivityDate");
            mOrganizationServerId = json.isNull("organisationId") == true ? null : json.getLong("organisationId");
            mOrganizationTitle = json.isNull("organisationTitle") == true ? null : json.getString("organisationTitle");
            mIconServerId = json.isNull("iconId") == true ? null : json.getLong("iconId");
            mStatus = json.isNull("status") == true ? null : json.getString("status");
            mInformation = json.isNull("information") == true ? null : json.getString("information");
            mEmail = json.isNull("email") == true ? null : json.getString("email");
            // The server key cellphoneNo is stored in the cell column.
            mCellphoneNo = json.isNull("cellphoneNo") == true ? null : json.getString("cellphoneNo");

            // The display name uses both names when both are non-null, so first name "first" and
            // last name "last" give "first last". Otherwise it falls back to the username, and to
            // an empty string if that is null too. A user with only a first name therefore shows
            // the username. Two empty names give a single space.
            if (mFirstName != null && mLastName != null){
                mDisplayName = mFirstName + " " + mLastName;
            }else{
                mDisplayName = mUserName;
            }

            if (mDisplayName == null){
                mDisplayName = "";
            }


        } catch (Exception ex) {
            Log.i(TAG, "Error parsing JSON feature: " + ex.toString());
        }
    }
}
