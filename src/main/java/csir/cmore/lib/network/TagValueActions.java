/*
 * Exchanges message tag values with the message web API through single and incremental downloads,
 * posting of new values and patching of changed ones. After each accepted upload the local record
 * is updated through the tag value processor. The incremental download narrows its first request
 * using the first server id reported by the message tag processor.
 */
package csir.cmore.lib.network;

import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;

import csir.cmore.lib.models.IdMap;
import csir.cmore.lib.models.TagValue;
import csir.cmore.lib.process.MessageTagProcessor;
import csir.cmore.lib.process.TagValueProcessor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//match the tag value web api
public class TagValueActions extends NetworkUtilities {

    private static final String TAG = TagValueActions.class.getSimpleName();
    public final String mTagValueUrl = mAccount.getBaseUrl() + "/api/Message/TagValue";

    public TagValueActions(Context context) {
        super(context);
    }

    /**
     * Only AuthenticatorException and OperationCanceledException are caught here, so httpGet must
     * declare them. IOException and JSONException, including the one an empty array raises at
     * getJSONObject(0), reach the caller, as the throws clause allows.
     */
    public TagValue getTagValue(Long serverId) throws IOException, JSONException {

        String url = mTagValueUrl + "?$filter=id%20eq%20" + serverId.toString();

        //returns an existing TagValue with the specified server id

        try {
            String response = httpGet(url);

            if (response != null && !response.isEmpty()) {

                JSONArray serverTagValues = new JSONArray(response);

                TagValue aTagValue = new TagValue();
                aTagValue.loadJson(serverTagValues.getJSONObject(0));
                return aTagValue;
            }
        } catch (AuthenticatorException | OperationCanceledException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public List<TagValue> getTagValues(long latestServerId) {
        List<TagValue> newTagValues = new ArrayList<TagValue>();

        String url = mTagValueUrl + "?$filter=id%20gt%20" + Long.toString(latestServerId);
        // on a first sync only fetch values of message tags known locally
        if (latestServerId < 1) {
            // This runs for a latestServerId of 0 or below; if getFirstServerId returns 120, the
            // filter becomes "id gt 0 and messageTagId ge 120". The processor call sits outside
            // the try, so its exceptions are not caught here.
            url = url + "%20and%20messageTagId%20ge%20" +
                    (new MessageTagProcessor(mContext)).getFirstServerId();
        }
        try {
            String response = httpGet(url);

            if (response != null && !response.isEmpty()) {
                JSONArray serverTagValues = new JSONArray(response);

                for (int i = 0; i < serverTagValues.length(); i++) {
                    TagValue tagValue = new TagValue();
                    tagValue.loadJson(serverTagValues.getJSONObject(i));

                    // Values without a server id are skipped, and the response order is kept.
                    if (tagValue.getServerId() != null) {
                        newTagValues.add(tagValue);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return newTagValues;
    }

    //post tag values
    public void postTagValues(List<TagValue> tagValues) {
        for (TagValue tagValue : tagValues) {
            try {
                //create a json object form the TagValue Object
                JSONObject postData = tagValue.toJSONObject();

                String response = httpPost(mTagValueUrl, postData.toString());

                // A reply that is not a plain decimal id throws NumberFormatException, which is
                // caught so the next value is still posted.
                if (response != null && !response.isEmpty()) {
                    //get the server assigned Id
                    Long sId = Long.parseLong(response);

                    //update the tag value table
                    TagValueProcessor tagValueProcessor = new TagValueProcessor(mContext);

                    tagValueProcessor.updateUpload(tagValue.getId(), sId);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    //Save patch changes of tag values to the server
    public void patchTagValues(List<TagValue> tagValues) {
        for (TagValue tagValue : tagValues) {
            try {
                JSONObject patchData = tagValue.toJSONObject();

                String patchUrl = mTagValueUrl + "/" + tagValue.getServerId();

                String response = httpPatch(patchUrl, patchData.toString());

                // Only the exact reply text counts as success; other replies leave the local row
                // alone, and a null reply is caught as NullPointerException.
                if (response.equals("Patched successfully")) {
                    TagValueProcessor tagValueProcessor = new TagValueProcessor(mContext);
                    tagValueProcessor.updateUpload(tagValue.getId(), tagValue.getServerId());
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public List<Long> deleteTagValues(List<IdMap> deletes) throws IOException {
        // IOException from deleteEntities propagates to the caller.
        return super.deleteEntities(deletes, mTagValueUrl);
    }

}
