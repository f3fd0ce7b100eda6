/*
 * Exchanges tag shorts with the share group web API through a single lookup by id, an incremental
 * download, posting of new records and patching of changed ones. After the server accepts an
 * upload, the local record is updated through the tag short processor; deletes use the shared
 * deleteEntities helper.
 */
package csir.cmore.lib.network;

import android.content.Context;

import csir.cmore.lib.models.IdMap;
import csir.cmore.lib.models.TagShort;
import csir.cmore.lib.process.TagShortProcessor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//Process tag short
public class TagShortActions extends NetworkUtilities {

    private static final String TAG = TagShortActions.class.getSimpleName();

    public final String mTagShortUrl = mAccount.getBaseUrl() + "/api/ShareGroup/TagShort";

    public TagShortActions(Context context) {
        super(context);
    }

    public TagShort getTagShort(Long serverId) throws IOException, JSONException {

        // A null serverId throws NullPointerException here, before the try. This uses an equality
        // filter, so for id 7 the URL ends in ?$filter=id%20eq%207; the reply is read as an array
        // whose first element is used, and an empty array throws inside the try so the method
        // returns null.
        String url = mTagShortUrl + "?$filter=id%20eq%20" + serverId.toString();

        //returns an existing TagShort with the specified server id

        try {
            String response = httpGet(url);

            if (response != null && !response.isEmpty()) {

                JSONArray serverTagShorts = new JSONArray(response);

                TagShort aTagShort = new TagShort();
                aTagShort.loadJson(serverTagShorts.getJSONObject(0));
                return aTagShort;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    //Get the tag short values from the web API
    public List<TagShort> getTagShorts(long latestServerId) {
        List<TagShort> newTagShorts = new ArrayList<TagShort>();

        String url = mTagShortUrl + "?$filter=id%20gt%20" + Long.toString(latestServerId);
        try {
            String response = httpGet(url);

            if (response != null && !response.isEmpty()) {
                JSONArray serverTagShorts = new JSONArray(response);

                // No image URL is set for tag shorts, entries without a server id are skipped, and
                // array order is kept.
                for (int i = 0; i < serverTagShorts.length(); i++) {
                    TagShort tagShort = new TagShort();
                    tagShort.loadJson(serverTagShorts.getJSONObject(i));

                    if (tagShort.getServerId() != null) {
                        newTagShorts.add(tagShort);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return newTagShorts;
    }

    //Send the tag short values to the web api
    public void postTagShorts(List<TagShort> tagShorts) {
        for (TagShort tagShort : tagShorts) {
            try {
                //create a json object form the TagShort Object
                JSONObject postData = tagShort.toJSONObject();

                String response = httpPost(mTagShortUrl, postData.toString());

                // The reply body is parsed as the server id; a non-numeric reply is caught below
                // and the local row is left as it was.
                if (response != null && !response.isEmpty()) {
                    //get the server assigned Id
                    Long sId = Long.parseLong(response);

                    //update the tag short table
                    TagShortProcessor tagShortProcessor = new TagShortProcessor(mContext);

                    tagShortProcessor.updateUpload(tagShort.getId(), sId);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    //Update the web api tag shorts
    public void patchTagShorts(List<TagShort> tagShorts) {
        for (TagShort tagShort : tagShorts) {
            try {
                JSONObject patchData = tagShort.toJSONObject();

                String patchUrl = mTagShortUrl + "/" + tagShort.getServerId();

                String response = httpPatch(patchUrl, patchData.toString());

                // Success is recognised only by this exact reply text; a null reply throws
                // NullPointerException inside the try and is only printed.
                if (response.equals("Patched successfully")) {
                    TagShortProcessor tagShortProcessor = new TagShortProcessor(mContext);
                    tagShortProcessor.updateUpload(tagShort.getId(), tagShort.getServerId());
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * IOException from deleteEntities is passed on to the caller rather than printed.
     */
    public List<Long> deleteTagShorts(List<IdMap> deletes) throws IOException {
        return super.deleteEntities(deletes, mTagShortUrl);
    }

}
