/*
 * Exchanges tag field lookups with the lookup web API: it downloads new lookups with image URLs,
 * fetches single ones, posts new local lookups and patches changed ones. After each accepted
 * upload it records the server id through the lookup processor. Deletes go through the shared
 * deleteEntities helper.
 */
package csir.cmore.lib.network;

import android.content.Context;

import csir.cmore.lib.models.IdMap;
import csir.cmore.lib.models.TagFieldLookup;
import csir.cmore.lib.process.TagFieldLookupProcessor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//TagFieldLookup
//Match the web api values so that they can be exchanged
public class TagFieldLookupActions extends NetworkUtilities {

    private static final String TAG = TagFieldLookupActions.class.getSimpleName();

    public final String mTagFieldLookupUrl = mAccount.getBaseUrl() + "/api/Tag/Field/Lookup";

    public TagFieldLookupActions(Context context) {
        super(context);
    }

    /**
     * Takes a boxed Long, so calls with a primitive long resolve to the public overload below;
     * serverId.toString() runs outside the try block, so a null id throws NullPointerException to
     * the caller. The response is read as an array, and an empty array makes getJSONObject(0)
     * throw, which is caught and yields null.
     */
    private TagFieldLookup getTagFieldLookup(Long serverId) throws IOException, JSONException {

        String url = mTagFieldLookupUrl + "/" + serverId.toString();

        //returns the first TagFieldLookup of the server response for the given id

        try {
            String response = httpGet(url);

            if (response != null && !response.isEmpty()) {

                JSONArray serverLookups = new JSONArray(response);

                TagFieldLookup aTagFieldLookup = new TagFieldLookup();
                aTagFieldLookup.loadJson(serverLookups.getJSONObject(0));
                return aTagFieldLookup;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public List<TagFieldLookup> getTagFieldLookups(long latestServerId) {
        List<TagFieldLookup> newLookups = new ArrayList<TagFieldLookup>();

        String url = mTagFieldLookupUrl + "?$filter=id%20gt%20" + latestServerId;
        try {
            String response = httpGet(url);

            if (response != null && !response.isEmpty()) {
                JSONArray serverLookups = new JSONArray(response);

                // Unlike the tag getters, this walks the array forward, so the result keeps the
                // server's order.
                for (int i = 0; i < serverLookups.length(); i++) {
                    TagFieldLookup lookup = new TagFieldLookup();
                    lookup.loadJson(serverLookups.getJSONObject(i));

                    if (lookup.getServerId() != null) {
                        lookup.setPicUrl(super.getImageUrl(lookup.getMediaItemId(), 144, 144, "Crop"));
                        newLookups.add(lookup);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return newLookups;
    }


    /**
     * Here the response is read as a single JSON object, not an array; the result is never null,
     * and it stays unfilled when the response is null or empty.
     */
    public TagFieldLookup getTagFieldLookup(long serverId) {
        TagFieldLookup lookup = new TagFieldLookup();

        String url = mTagFieldLookupUrl + "/" + Long.toString(serverId);
        try {
            String response = httpGet(url);

            if (response != null && !response.isEmpty()) {

                lookup.loadJson(new JSONObject(response));

                if (lookup.getServerId() != null) {
                    lookup.setPicUrl(super.getImageUrl(lookup.getMediaItemId(), 144, 144, "Crop"));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return lookup;
    }

    //post for tag field lookup creations

    public void postTagFieldLookups(List<TagFieldLookup> fieldLookups) {

        for (TagFieldLookup lookup : fieldLookups) {
            try {

                //create a json object form the TagFieldLookup Object
                JSONObject postData = lookup.toJSONObject();

                // The reply must be the new server id as decimal text, parsed below; anything else
                // is caught, and no server id is recorded for the local row.
                String response = httpPost(mTagFieldLookupUrl, postData.toString());

                if (response != null && !response.isEmpty()) {
                    //get the server assigned Id
                    Long sId = Long.parseLong(response);

                    //update the tag field lookup table
                    TagFieldLookupProcessor lookupProcessor = new TagFieldLookupProcessor(mContext);

                    lookupProcessor.updateUpload(lookup.getId(), sId);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }


    //Patch TagFieldLookup changes to the web service
    public void patchTagFieldLookups(List<TagFieldLookup> fieldLookups) {

        for (TagFieldLookup lookup : fieldLookups) {
            try {

                //create a json object form the TagFieldLookup Object
                JSONObject patchData = lookup.toJSONObject();

                // The target URL ends in the lookup's own server id, so a lookup with server id 9
                // is patched at /api/Tag/Field/Lookup/9.
                String patchUrl = mTagFieldLookupUrl + "/" + lookup.getServerId();

                String response = httpPatch(patchUrl, patchData.toString());

                // Only this exact reply text counts as success; any other text skips the local
                // update, and a null reply throws NullPointerException, which the catch below
                // prints before moving on. On success the existing server id is recorded again.
                if (response.equals("Patched successfully")) {
                    //update database

                    TagFieldLookupProcessor lookupProcessor = new TagFieldLookupProcessor(mContext);

                    lookupProcessor.updateUpload(lookup.getId(), lookup.getServerId());
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public List<Long> deleteTagFieldLookups(List<IdMap> deletes) throws IOException {
        return super.deleteEntities(deletes, mTagFieldLookupUrl);
    }
}
