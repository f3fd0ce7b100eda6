/*
 * Talks to the server's incident, comment, workflow, message and region endpoints for the local
 * incident store. Fetch methods build OData-style query URLs, parse the JSON replies into Incident
 * objects and fill in display names from the local user table. Post, patch and picture methods
 * push local incidents, then write the new sync status back through IncidentProcessor. postImage
 * needs the server id that postIncidents stores, so an incident must be posted before its picture
 * is sent. Most failures are printed and swallowed, so callers see null, empty results or
 * unchanged rows rather than exceptions.
 */
package csir.cmore.lib.network;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import csir.cmore.lib.models.IdMap;
import csir.cmore.lib.models.Incident;
import csir.cmore.lib.process.IncidentProcessor;
import csir.cmore.lib.process.UserProcessor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used to do all the network actions associated with the incidents.
 * 
 */
public class IncidentActions extends NetworkUtilities {

    private static final String TAG = "IncidentActions";
    
    /**
     * These URLs are built in field initializers, which Java runs after super(context) returns, so
     * they rely on the base constructor having already set mAccount.
     */
    public final String mIncidentUrl = mAccount.getBaseUrl() + "/api/incident";
    public final String mCommentUrl = mAccount.getBaseUrl() + "/api/comment";
    public final String mWorkFlowUrl = mAccount.getBaseUrl() + "/api/Workflow/AddMessageStep";
    
    /**
     * Construct and initialize.
     * 
     * @param context The context to use
     */
    public IncidentActions(Context context) {
        super(context);
    }

    /**
     * The method to get incidents from the CM@ server.
     * 
     * @param latestServerId The ID of the latest Incident stored in the app
     * @return the list of new incidents
     */

    public List<Incident> getIncidents(long latestServerId) {

        List<Incident> newIncidents = new ArrayList<Incident>();
        
        // The query asks for ids above latestServerId whose current step is not an end state,
        // newest first, capped at 300. With open ids 101..500 and latestServerId 100, the reply
        // holds 500 down to 201, and 101..200 are not fetched.
        String getUrl = mIncidentUrl + "?$filter=messageId%20gt%20" + Long.toString(latestServerId) + "%20and%20currentMsgStep/step/currentState/endState%20eq%20false&$orderby=messageId%20desc&$top=300";
        
        try {
            String incidentResponse = httpGet(getUrl);
            if (incidentResponse != null && !incidentResponse.isEmpty()) {
                JSONArray serverIncidents = new JSONArray(incidentResponse);
                // Walking the array backwards turns the server's descending order into ascending
                // order: a reply of [500, ..., 201] becomes a list of [201, ..., 500].
                for (int i = serverIncidents.length() - 1; i >= 0; i--) {
                    // Only JSONException is caught per item, so a malformed entry is skipped. Any
                    // other exception reaches the outer catch, which ends the loop and returns the
                    // incidents gathered so far.
                    try {
                    Incident incident = new Incident();
                    incident.loadJson(serverIncidents.getJSONObject(i));
                    incident.setDisplayname(
                            new UserProcessor(mContext).findByServerId(incident.getUserId())
                            .getDisplayName());
                    newIncidents.add(incident);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
        	e.printStackTrace();
        }

        return newIncidents;
    }

    /**
     * The method to get an incident from the CM@ server.
     * 
     * @param serverId The id of the incident on the server
     * @return the incident from the server
     */
    public Incident getIncident(long serverId) {
        String getUrl = mIncidentUrl + "/" + Long.toString(serverId);
        Incident incident = null;

        try {
            // Perform HTTP Get on URL
            String incidentResponse = httpGet(getUrl);
            // Returns null both when the reply is empty and when any step fails, so callers cannot
            // tell the two apart.
            if (incidentResponse != null && !incidentResponse.isEmpty()) {
                incident = new Incident();
                incident.loadJson(new JSONObject(incidentResponse));
                incident.setDisplayname(
                        new UserProcessor(mContext).findByServerId(incident.getUserId())
                        .getDisplayName());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return incident;
    }

    /**
     * The method to post incidents to the CM@ server.
     * 
     * @param incidents The list of incidents to post
     */    
    
    public void postIncidents(List<Incident> incidents) {
        for (Incident incident : incidents) {
            try {
                // Get the JSON object for the incident
                JSONObject postData = incident.toJSONObject();
                String response = httpPost(mIncidentUrl, postData.toString());

                // Parse the serverId
                if (response != null && !response.isEmpty()) {
                    // The reply body is taken as the new server id. A non-numeric body throws, the
                    // catch prints it, and the local row is left unchanged.
                    Long sId = Long.parseLong( response );
                    ContentValues values = new ContentValues();
                    // An incident with a picture path is stored as uploadPicture rather than
                    // uploaded, because its picture goes up in a separate request through
                    // postIncidentPictures and postImage.
                    if ((incident.getPicUrl() != null) && (!incident.getPicUrl().isEmpty())) {
                        values.put("syncStatus", "uploadPicture");
                    } else {
                        values.put("syncStatus", "uploaded");
                    }
                    values.put("serverId", sId);
                    IncidentProcessor cp = new IncidentProcessor(mContext);
                    cp.update(incident.getId(), values);
                }
            } catch (Exception e) {
            	e.printStackTrace();
            }
        }
    }

    /**
     * Sends the description with dateOccurred as JSON null, then sends the location in a separate
     * updateGeometry call. The row is marked uploaded only when the patch reply is exactly
     * "Patched successfully"; the geometry call's result is not checked.
     */
    public void patchIncidents(List<Incident> incidents) {
        for (Incident incident : incidents) {
            try {
                JSONObject postData = new JSONObject();
                postData.put("description", incident.getDescription());
                postData.put("dateOccurred", null);
                String response = httpPatch(mIncidentUrl + "/" + incident.getServerId(), postData.toString());
                Log.d(TAG, "Patch response: " + response);
                // A missing coordinate, or one that is exactly zero, counts as no location, so the
                // literal body null is posted to clear the server geometry.
                if ((incident.getLatitude() == null) || (incident.getLatitude() == 0)
                        || (incident.getLongitude() == null) || (incident.getLongitude() == 0)) {
                    httpPost(mIncidentUrl + "(" + incident.getServerId() + ")/updateGeometry", "null");
                } else {
                    JSONObject geom = new JSONObject();
                    geom.put("type", "Point");
                    JSONArray coordinates = new JSONArray();
                    // GeoJSON puts longitude before latitude, and altitude is added as a third
                    // coordinate.
                    coordinates.put(incident.getLongitude()).put(incident.getLatitude()).put(incident.getAltitude());
                    geom.put("coordinates", coordinates);
                    httpPost(mIncidentUrl + "(" + incident.getServerId() + ")/updateGeometry", geom.toString());
                }

                if (response != null && !response.isEmpty()) {
                    if (response.equals("Patched successfully")) {
                        ContentValues values = new ContentValues();
                        values.put("syncStatus", "uploaded");
                        IncidentProcessor cp = new IncidentProcessor(mContext);
                        cp.update(incident.getId(), values);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Skips incidents with no picture path. A failed or zero-id upload leaves the row as it was.
     */
    public void postIncidentPictures(List<Incident> incidents) {

        for (Incident incident : incidents) {
            Long serverId = null;
            if ((incident.getPicUrl() != null) && (!incident.getPicUrl().isEmpty())) {
                try {
                    serverId = postImage(incident);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (serverId != null && serverId != 0) {
                    ContentValues values = new ContentValues();
                    values.put("syncStatus", "uploaded");
                    // picUrl is cleared when the path contains jpg, png or gif anywhere, ignoring
                    // case. For example "/sdcard/IMG_1.JPG" is cleared, while "clip.mp4" is kept
                    // alongside the uploaded status.
                    if (incident.getPicUrl().toLowerCase().contains("jpg")
                            || incident.getPicUrl().toLowerCase().contains("png")
                            || incident.getPicUrl().toLowerCase().contains("gif"))
                        values.put("picUrl", "");
                    IncidentProcessor cp = new IncidentProcessor(mContext);
                    cp.update(incident.getId(), values);
                }
            }
        }
    }

    /**
     * The method to delete incidents from the CM@ server.
     * 
     * @param pdeletes The list of IDs to delete
     */    
    public List<Long> deleteIncidents(List<IdMap> pdeletes) throws IOException {
    	return super.deleteEntities(pdeletes, mIncidentUrl);

    }

    /**
     * Items with server id 0 exist only locally and need no request. An item's local id is added
     * only if no exception occurred first, so a failed workflow post leaves it out of the returned
     * list.
     */
    public List<Long> discardedIncident(List<IdMap> discards, Long userId)
            throws IOException {

        List<Long> discarded = new ArrayList<Long>();

        for (IdMap item : discards) {

            try {
                if (item.getServerId() != 0) {

                    // Move the message to workflow step 3
                    JSONObject data = new JSONObject();
                    data.put("messageId", item.getServerId()).put("stepId", 3);
                    httpPost(mWorkFlowUrl, data.toString());
                }
                // Discarded ids
                discarded.add(item.getId());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return discarded;
    }


    /**
     * The method to post the picture of an incident to the CM@ server as a comment.
     * 
     * @param incident The incident whose picture to post
     * @return the server id of the comment, or null if the upload failed
     */

    public Long postImage(Incident incident) throws IOException {

    	// Location fields are added only when both latitude and longitude are present. They travel
    	// as form fields next to the picture.
    	ContentValues values = new ContentValues();
    	if ((incident.getLatitude() != null) &&  (incident.getLongitude() != null)) { 
    			values.put("latitude", incident.getLatitude().toString());
    			values.put("longitude", incident.getLongitude().toString());
    			values.put("altitude", incident.getAltitude().toString());
    			values.put("accuracy", incident.getAccuracy().toString());
    	}
    	// pass the incident id to the comment
    	values.put("rootMessageId", incident.getServerId().toString());
        Uri picUri = Uri.parse(incident.getPicUrl());
        Long serverId = null;
        try {
            String response = httpMediaPost(mCommentUrl, picUri, values);
            Log.d(TAG, "Comment POST response: " + response);
            serverId = Long.parseLong( response );
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
        }
        return serverId;
    }

    /**
     * Reads the generic message endpoint into an Incident without setting a display name. Returns
     * null if the fetch or parse fails.
     */
    public Incident getMessage(Long messageId) {
        Incident message = null;
        String getUrl = mAccount.getBaseUrl() + "/api/message/" + messageId.toString();

        try {
            // Perform HTTP Get on URL
            String messageResponse = httpGet(getUrl);
            if (!messageResponse.isEmpty()) {
                JSONObject jsonMessage = new JSONObject(messageResponse);
                message = new Incident();
                message.loadJson(jsonMessage);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return message;
    }

    public String getRegion(float latitude, float longitude) {
        String regionName = "";
        String getUrl = mAccount.getBaseUrl() + "/api/region/find?";
        getUrl += "latitude=" + latitude + "&longitude=" + longitude;

        try {
            String regionResponse = httpGet(getUrl);
            // The server may answer with the text null when no region matches. That reply, an
            // empty reply, or any failure leaves the result as an empty string; otherwise the
            // region's name field is returned.
            if (!regionResponse.isEmpty() && !regionResponse.equals("null")) {
                JSONObject jsonRegion = new JSONObject(regionResponse);
                regionName = jsonRegion.getString("name");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return regionName;
    }
}
