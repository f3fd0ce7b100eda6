/*
 * Models one workflow state, stored locally and synced from the server, and finds the steps that
 * lead into or out of it. getNextSteps and getPreviousSteps query the step table through the
 * content resolver, matching step columns against this state's server id, and build each Step with
 * Step.loadEntity. The remaining methods convert the state among a database row, ContentValues and
 * JSON, with loadJson requiring a server id.
 */
package csir.cmore.lib.models;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import csir.cmore.lib.providers.StateContract;
import csir.cmore.lib.providers.StepContract;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a single state in the workflow sequence.
 * 
 */
public class State extends BaseCmoreEntity {
	private static final String TAG = "State";
	private static final StepContract STEP_CONTRACT = new StepContract();
	/**
	 * Stays null until loaded; loadEntity and loadJson both turn a missing value into false.
	 */
	private Boolean mEndState;
	private String mName;
	private String mDescription;
	

	/* Getters */

    public Boolean getEndState() {
        return mEndState;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getName() {
        return mName;
    }

    /**
     * Gets all the steps whose previous state is this state.
     * @param context the Application context
     */
    public List<Step> getNextSteps(Context context){
		// Steps are matched on previousStateId equal to this state's server id, so a state with no
		// server id gets an empty list without a query. Results come in ascending local _id order.
		List<Step> nextSteps = new ArrayList<Step>();
    	if (mServerId != null){
	   		String selection = "previousStateId = ?";
	    	String[] selectionArgs = {mServerId.toString()};
	    	
	    	ContentResolver cr = context.getContentResolver();
	    	Cursor c = cr.query(STEP_CONTRACT.CONTENT_URI, STEP_CONTRACT.PROJECTION, selection, 
	    			selectionArgs, "_id ASC");
	    	
	    	try{
	    		while(c.moveToNext()){
					Step step = new Step();
					step.loadEntity(c);
					nextSteps.add(step);
	    		}
	    	}finally{
	    		if (c != null)
	    			c.close();
	    	}
    	}
    	
    	return nextSteps;
    }

	/**
	 * Gets all the steps whose current state is this state.
	 * @param context the Application context
     */
	public List<Step> getPreviousSteps(Context context){
		List<Step> previousSteps = new ArrayList<Step>();
		if (mServerId != null){
			// The mirror of getNextSteps: steps whose currentStateId is this state's server id, in
			// ascending _id order.
			String selection = "currentStateId = ?";
			String[] selectionArgs = {mServerId.toString()};

			ContentResolver cr = context.getContentResolver();
			Cursor c = cr.query(STEP_CONTRACT.CONTENT_URI, STEP_CONTRACT.PROJECTION, selection,
					selectionArgs, "_id ASC");

			try{
				while(c.moveToNext()){
					Step step = new Step();
					step.loadEntity(c);
					previousSteps.add(step);
				}
			}finally{
				if (c != null)
					c.close();
			}
		}

		return previousSteps;
	}

    /* Overrides */

	@Override
	public ContentValues getContentValues() {
		ContentValues values = super.getContentValues();
		values.put("description", getDescription());
		// Put as a Boolean; a null mEndState writes a NULL column, which loadEntity reads back as
		// false.
		values.put("endState", getEndState());
		values.put("name", getName());
		return values;
	}

	@Override
	public void loadEntity(Cursor c) {
		super.loadEntity(c);
        // Any non-zero integer reads as true; NULL and 0 both read as false.
        mEndState = (c.isNull(StateContract.NUM_END_STATE) || c.getInt(StateContract.NUM_END_STATE) == 0)  ? false : true;
        mName = (c.isNull(StateContract.NUM_NAME)) ? null : c.getString(StateContract.NUM_NAME);
        mDescription = (c.isNull(StateContract.NUM_DESCRIPTION)) ? null : c.getString(StateContract.NUM_DESCRIPTION);
	}

	@Override
	public void loadJson(JSONObject json) {
		try {
			mServerId = (json.isNull("id")) ? null : json.getLong("id");
			
			// Without a server id, the thrown JSONException is caught below, so name, description
			// and endState are left as they were.
			if(mServerId == null)
				throw new JSONException("JSON contact missing required 'id' field");
			
			// An absent or null endState key gives false, matching loadEntity.
			mEndState = (json.isNull("endState")) ? false : json.getBoolean("endState");
			mName = (json.isNull("name")) ? null : json.getString("name");
			mDescription = (json.isNull("description")) ? null : json.getString("description");
			
		} catch (Exception ex) {
			Log.e(TAG, "Error parsing Interest JSON. " + ex.toString());
		}
	}

	@Override
	public JSONObject toJSONObject() {
		JSONObject json = new JSONObject();
		try {
			
			// A server id of 0 is treated as unset and left out.
			if (mServerId != null && mServerId != 0)
				json.put("id", mServerId);
			
			if(!TextUtils.isEmpty(mName))
				json.put("name", mName);
			
			if(!TextUtils.isEmpty(mDescription))
				json.put("description", mDescription);
			
			if(mEndState != null)
				json.put("endState", mEndState);
			
			json.put("uploadType", "Mobile");
			
		} catch (Exception ex) {
			Log.i("State","Error converting Incident to JSONObject" + ex.toString());
		} 
		
		return json;
	}

}
