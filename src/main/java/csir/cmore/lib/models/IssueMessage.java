/*
 * Stores the issue type, category and priority for one message and links them to both the
 * message's local id and its server id. Rows pass through loadEntity and getContentValues, while
 * server data comes in through loadJson; toJSONObject returns an empty object. The server message
 * id also serves as the entity's mServerId, and both setServerMessageId and loadJson keep the two
 * equal. findByMessageId reads the saved row for a local message id.
 */
package csir.cmore.lib.models;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import csir.cmore.lib.providers.IssueMessageContract;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model that represents an issue message. This is the bridge between the network,
 * local database and content provider.
 */
public class IssueMessage extends BaseCmoreEntity {

    private static final IssueMessageContract ISSUE_MESSAGE_CONTRACT
            = new IssueMessageContract();

    /**
     * Local id of the message row. loadJson does not set it, so it has to be attached with
     * setMessageId before saving.
     */
    private Long mMessageId;
    private Long mServerMessageId;
    private String mIssueType;
    private String mIssueCategory;
    private String mIssuePriority;

    public Long getMessageId() {
        return mMessageId;
    }

    public Long getServerMessageId() {
        return mServerMessageId;
    }

    public String getIssueType() {
        return mIssueType;
    }

    public String getIssueCategory() {
        return mIssueCategory;
    }
    public String getIssuePriority() {
        return mIssuePriority;
    }

    public void setMessageId(Long value) {
        mMessageId = value;
    }

    /**
     * Sets both fields together so they cannot drift apart.
     */
    public void setServerMessageId(Long value) {
        mServerMessageId = value;
        mServerId = value;
    }

    public void setIssueType( String val) {
        mIssueType = val;
    }

    public void setIssueCategory(String val) {
        mIssueCategory = val;
    }

    public void setIssuePriority(String val) {
        mIssuePriority = val;
    }

    @Override
    public void loadEntity(Cursor c) {
        super.loadEntity(c);

        // Both ids use primitive getters, so a NULL column loads as a non-null Long.
        mMessageId = c.getLong(IssueMessageContract.NUM_MESSAGEID);
        mServerMessageId = c.getLong(IssueMessageContract.NUM_SERVERMESSAGEID);
        mIssueType = c.getString(IssueMessageContract.NUM_ISSUE_TYPE);
        mIssueCategory = c.getString(IssueMessageContract.NUM_ISSUE_CATEGORY);
        mIssuePriority = c.getString(IssueMessageContract.NUM_ISSUE_PRIORITY);
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues values = super.getContentValues();

        values.put("messageId", getMessageId());
        values.put("serverMessageId", getServerMessageId());
        values.put("issueType", getIssueType());
        values.put("issueCategory", getIssueCategory());
        values.put("issuePriority", getIssuePriority());

        return values;
    }

    /**
     * Returns an object with no fields.
     */
    @Override
    public JSONObject toJSONObject() {
        return new JSONObject();
    }

    @Override
    public void loadJson(JSONObject json) throws JSONException {
        mIssueType = !json.isNull("issueType") ? json.getString("issueType") : null;
        mIssueCategory = !json.isNull("issueCategory") ? json.getString("issueCategory") : null;
        mIssuePriority = !json.isNull("issuePriority") ? json.getString("issuePriority") : null;
        // The server's messageId is the server message id. A missing one leaves both ids null
        // instead of throwing.
        mServerMessageId = !json.isNull("messageId") ? json.getLong("messageId") : null;
        mServerId = mServerMessageId;
    }

    /**
     * Returns the row whose messageId equals the given local message id (the first one if several
     * match), or null when none does. A miss is detected by the inherited id still being null.
     * messageId must be non-null, or toString throws.
     */
    public static IssueMessage findByMessageId(Context context, Long messageId) {

        IssueMessage issue = new IssueMessage();
        final String SELECTION = "messageId = ?";
        final ContentResolver cr = context.getContentResolver();
        Cursor c = cr.query(ISSUE_MESSAGE_CONTRACT.CONTENT_URI,
                ISSUE_MESSAGE_CONTRACT.PROJECTION, SELECTION, new String[]{ messageId.toString() }, null);

        try {
            // A null cursor is handled the same as no match.
            if (c != null && c.moveToNext()) {
                issue.loadEntity(c);
            }
        } finally {
            if (c != null)
                c.close();
        }

        return issue.getId() != null ? issue : null;
    }
}
