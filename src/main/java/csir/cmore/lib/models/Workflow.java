/*
 * Describes a workflow with a name and a message type, plus its steps, which are loaded lazily
 * from the step table through the content resolver. getSteps queries steps by this workflow's
 * local id the first time it is called and returns the same list afterwards. The other methods map
 * name and message type between a cursor, ContentValues and server JSON. The JSON also carries the
 * server id and a fixed upload type.
 */
package csir.cmore.lib.models;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import csir.cmore.lib.providers.StepContract;
import csir.cmore.lib.providers.WorkflowContract;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Workflow extends BaseCmoreEntity {

    private static final String TAG = "Workflow";
    private static final StepContract STEP_CONTRACT = new StepContract();

    private String mName;
    private String mMessageType;
    /**
     * Null until getSteps first runs. After that the list is reused, so steps stored later are not
     * seen by this instance.
     */
    private List<Step> mSteps;

    public String getName(){return mName;}
    public String getMessageType(){return mMessageType;}

    public List<Step> getSteps(Context context){
        if (mSteps == null) {
            String selection = "workflowId = ?";
            // mId must be non-null here, since toString is called on it.
            String[] selectionArgs = {mId.toString()};

            ContentResolver cr = context.getContentResolver();
            // Steps are returned ordered by ascending _id.
            Cursor c = cr.query(STEP_CONTRACT.CONTENT_URI,
                    STEP_CONTRACT.PROJECTION,
                    selection,
                    selectionArgs,
                    "_id ASC");

        mSteps = new ArrayList<Step>();

        try {
            while (c.moveToNext()) {
                Step step = new Step();

                // Each Step fills itself from the current cursor row, which uses the step contract
                // projection.
                step.loadEntity(c);
                mSteps.add(step);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
        return mSteps;
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues values = super.getContentValues();

        values.put("messageType", this.getMessageType());
        values.put("name", this.getName());

        return values;
    }

    @Override
    public void loadJson(JSONObject json) {

        try {
            mServerId = json.isNull("id") == true ? null : json.getLong("id");
            // Without an id, parsing stops here. The exception is caught and logged, leaving name
            // and message type unchanged.
            if (mServerId == null) {
                throw new JSONException("JSON contact missing required 'id' field");
            }

            mName = json.isNull("name") == true ? null : json.getString("name");
            mMessageType = json.isNull("messageType") == true ? null : json.getString("messageType");

        } catch (Exception ex) {
            Log.e(TAG, "Error parsing Interest JSON. " + ex.toString());
        }
    }

    @Override
    public void loadEntity(Cursor c) {
        super.loadEntity(c);

        // Null columns are mapped to null explicitly rather than read as strings.
        mMessageType = c.isNull(WorkflowContract.NUM_MESSAGETYPE) == true ? null : c.getString(WorkflowContract.NUM_MESSAGETYPE);
        mName = c.isNull(WorkflowContract.NUM_NAME) == true ? null : c.getString(WorkflowContract.NUM_NAME);
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();

        try {
            if (mServerId != null && mServerId != 0) {
                json.put("id", mServerId);
            }

            if (!TextUtils.isEmpty(mName)){
                json.put("name", mName);
            }

            if (mMessageType != null) {
                json.put("messageType", mMessageType);
            }

            // uploadType is always Mobile, whatever the workflow's fields.
            json.put("uploadType", "Mobile");

        } catch (Exception ex) {
            Log.i(TAG, "Error converting Incident to JSONObject" + ex.toString());
        }
        return json;
    }
}
