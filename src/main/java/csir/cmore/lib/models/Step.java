/*
 * Models a transition in a workflow. It records the server ids of the state it leaves and the
 * state it enters, plus its workflow id, and resolves those ids into State and MessageStep objects
 * through the content resolver. getCurrentState and getPreviousState look up a State by its
 * serverId column, and getStepMessages finds MessageStep rows whose stepId equals this step's
 * server id. The remaining methods convert the step among a database row, ContentValues and JSON.
 */
package csir.cmore.lib.models;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import csir.cmore.lib.providers.MessageStepContract;
import csir.cmore.lib.providers.StateContract;
import csir.cmore.lib.providers.StepContract;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a step or link between states in an incident workflow.
 * 
 */
public class Step extends BaseCmoreEntity {
	
	private static final String TAG = "Step";
	private Long mWorkflowId;
	/**
	 * Server id of the state this step leads to; it is matched against the state table's serverId
	 * column, not its local _id.
	 */
	private Long mCurrentStateId;
	/**
	 * Server id of the state this step leaves from; State.getNextSteps searches on this column.
	 */
	private Long mPreviousStateId;
	private static final StateContract STATE_CONTRACT = new StateContract();
	private static final MessageStepContract MESSAGE_STEP_CONTRACT = new MessageStepContract();

	/* Getters */

    public State getCurrentState(Context context){
    	State currentState = null;
    	
    	// With no current state id, no query runs and null is returned. If several rows share the
    	// serverId, the one with the lowest local _id wins, since results are sorted ascending and
    	// only the first row is read.
    	if (mCurrentStateId != null){
    		String selection = "serverId = ?";
        	String[] selectionArgs = {mCurrentStateId.toString()};
        	
        	ContentResolver cr = context.getContentResolver();
        	Cursor c = cr.query(STATE_CONTRACT.CONTENT_URI, STATE_CONTRACT.PROJECTION, selection, 
        			selectionArgs, "_id ASC");
        	
        	try{
        		if(c.moveToFirst()){
        			currentState = new State();
					currentState.loadEntity(c);
        		}
        	}finally{
        		if (c != null)
        			c.close();
        	}
    	}
    	return currentState;
    }

	/**
	 * Gets the associated previous state in the incident workflow
	 * @param context the Application context
     */
	public State getPreviousState(Context context){
		State previousState = null;
		// Same lookup as getCurrentState but keyed on mPreviousStateId; returns null when the id
		// is unset or no matching state is stored.
		if (mPreviousStateId != null){
			String selection = "serverId = ?";
			String[] selectionArgs = {mPreviousStateId.toString()};

			ContentResolver cr = context.getContentResolver();
			Cursor c = cr.query(STATE_CONTRACT.CONTENT_URI, STATE_CONTRACT.PROJECTION, selection,
					selectionArgs, "_id ASC");

			try{
				if(c.moveToFirst()){
					previousState = new State();
					previousState.loadEntity(c);
				}
			}finally{
				if (c != null)
					c.close();
			}
		}
		return previousState;
	}

	/**
	 * Gets all the stepMessage "children" for a given step
	 * @param context the application context
     */
	public List<MessageStep> getStepMessages(Context context){
		List<MessageStep> messageSteps = new ArrayList<MessageStep>();
		// The stepId column of the message-step table holds the step's server id, so a step with
		// no server id returns an empty list without a query.
		if(mServerId != null){
			String  selection = "stepId = ?";
			String[] selectionArgs = {mServerId.toString()};

			ContentResolver cr = context.getContentResolver();
			Cursor c = cr.query(MESSAGE_STEP_CONTRACT.CONTENT_URI, MESSAGE_STEP_CONTRACT.PROJECTION,
					selection, selectionArgs, "_id ASC");

			try{
				while(c.moveToNext()){
					MessageStep messageStep = new MessageStep();
					messageStep.loadEntity(c);
					messageSteps.add(messageStep);
				}
			}finally{
				if (c != null)
					c.close();
			}
		}
		return messageSteps;
	}
	
	public Long getWorkflowId(){
		return mWorkflowId;
	}
	
    public Long getCurrentStateId() {
        return mCurrentStateId;
    }
    
	public Long getPreviousStateId(){
		return mPreviousStateId;
	}
	
	@Override
	public ContentValues getContentValues() {
		ContentValues values = super.getContentValues();
		// Null ids are put as nulls, which loadEntity reads back as null thanks to its isNull
		// checks.
		values.put("currentStateId", getCurrentStateId());
		values.put("previousStateId", getPreviousStateId());
		values.put("workflowId", getWorkflowId());
		return values;
	}

	@Override
	public void loadJson(JSONObject json) {
		try {
			mServerId = (json.isNull("id")) ? null : json.getLong("id");
			
			// A missing id aborts the load through the catch below, leaving the state and workflow
			// ids unchanged.
			if(mServerId == null)
				throw new JSONException("JSON contact missing required 'id' field");
				
			mCurrentStateId = (json.isNull("currentStateId")) ? null : json.getLong("currentStateId");
			mWorkflowId = (json.isNull("workflowId")) ? null : json.getLong("workflowId");										
			mPreviousStateId = (json.isNull("previousStateId")) ? null : json.getLong("previousStateId");
							
		} catch (Exception ex) {
			Log.e(TAG, "Error parsing Interest JSON. " + ex.toString());
		}
	}

	@Override
	public void loadEntity(Cursor c) {
		super.loadEntity(c);
        mCurrentStateId = (c.isNull(StepContract.NUM_CURRENT_STATE_ID)) ? null : c.getLong(StepContract.NUM_CURRENT_STATE_ID);
        mWorkflowId = (c.isNull(StepContract.NUM_WORKFLOW_ID)) ? null : c.getLong(StepContract.NUM_WORKFLOW_ID);
        mPreviousStateId = (c.isNull(StepContract.NUM_PREVIOUS_STATE_ID)) ? null : c.getLong(StepContract.NUM_PREVIOUS_STATE_ID);
	}

	@Override
	public JSONObject toJSONObject() {
		JSONObject json = new JSONObject();
		try {
			
			// Unlike the server id, the state and workflow ids are sent even when 0; only null
			// omits them.
			if (mServerId != null && mServerId != 0)
				json.put("id", mServerId);
			
			if(mPreviousStateId != null)
				json.put("previousStateId", mPreviousStateId);
			
			if(mCurrentStateId != null )
				json.put("currentStateId", mCurrentStateId);
			
			if(mWorkflowId != null)
				json.put("workflowId", mWorkflowId);			
			
			// Tags the upload as Mobile, as State and MessageStep also do.
			json.put("uploadType", "Mobile");
		} catch (Exception ex) {
			Log.i("Step", "Error converting Incident to JSONObject" + ex.toString());
		} 
		
		return json;
	}

}
