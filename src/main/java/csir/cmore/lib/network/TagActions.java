/*
 * Synchronises tag domains, tags and tag fields with three web API endpoints that share one base
 * URL. The list getters request everything above a known server id, keep only entries that carry a
 * server id, and give each an image URL for a 144 by 144 crop; the single getters fetch one record
 * by id. The post methods send local records one at a time and, when the server answers with a
 * number, pass that number and the local id to the matching processor. Deletes go to the shared
 * deleteEntities helper with the matching endpoint.
 */
package csir.cmore.lib.network;

import android.content.Context;

import csir.cmore.lib.models.IdMap;
import csir.cmore.lib.models.Tag;
import csir.cmore.lib.models.TagDomain;
import csir.cmore.lib.models.TagField;
import csir.cmore.lib.process.TagDomainProcessor;
import csir.cmore.lib.process.TagFieldProcessor;
import csir.cmore.lib.process.TagProcessor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

//match the tags web api
public class TagActions extends NetworkUtilities {

    private static final String TAG = TagActions.class.getSimpleName();
    /**
     * These URLs are built in field initializers, which Java runs after the base constructor
     * returns, so the inherited mAccount must be ready once super(context) finishes; the URLs then
     * stay fixed for the life of the instance.
     */
    public final String mTagDomainUrl = mAccount.getBaseUrl() + "/api/Tag/Domain";
    public final String mTagUrl = mAccount.getBaseUrl() + "/api/Tag";
    public final String mTagFieldUrl = mAccount.getBaseUrl() + "/api/Tag/Field";

    public TagActions(Context context) {
        super(context);
    }

    //get tag domains
    public List<TagDomain> getTagDomains(long latestServerId) {
        List<TagDomain> tagDomains = new ArrayList<TagDomain>();

        // With latestServerId 0 the request ends in ?$filter=id%20gt%200, the encoded form of the
        // filter "id gt 0".
        String url = mTagDomainUrl + "?$filter=id%20gt%20" + Long.toString(latestServerId);

        try {
            String response = httpGet(url);

            if (response != null && !response.isEmpty()) {
                JSONArray serverTagDomains = new JSONArray(response);

                // Walking the array from its last element puts the returned list in the reverse of
                // the response order; for a response of three domains, index 2 is added first and
                // index 0 last.
                for (int i = serverTagDomains.length() - 1; i >= 0; i--) {
                    TagDomain tagDomain = new TagDomain();
                    tagDomain.loadJson(serverTagDomains.getJSONObject(i));

                    // Entries whose parsed server id is null are dropped, and the image URL is
                    // built only for those kept.
                    if (tagDomain.getServerId() != null) {
                        tagDomain.setPicUrl(getImageUrl(
                                tagDomain.getMediaItemId(),
                                144, 144, "Crop"));

                        tagDomains.add(tagDomain);
                    }
                }
            }
        } catch (Exception ex) {
            // A failure part way through keeps the domains already added and returns them, so a
            // short list does not prove the server has no more.
            ex.printStackTrace();
        }

        return tagDomains;
    }


    //get a tag domain
    public TagDomain getTagDomain(long serverId) {
        // Stays null when the response is null or empty; once the response is non-empty it is
        // replaced by a new object before parsing, so a parse failure returns that unfilled
        // TagDomain rather than null.
        TagDomain tagDomain = null;

        String url = mTagDomainUrl + "/" +
                Long.toString(serverId);

        try {
            String response = httpGet(url);

            if (response != null && !response.isEmpty()) {
                tagDomain = new TagDomain();                

                JSONObject serverTagDomain = new JSONObject(response);

                tagDomain.loadJson(serverTagDomain);

                if (tagDomain.getServerId() != null) {
                    tagDomain.setPicUrl(getImageUrl(
                            tagDomain.getMediaItemId(),
                            144, 144, "Crop"));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return tagDomain;
    }

    //get tags
    public List<Tag> getTags(long latestServerId) {
        List<Tag> newTags = new ArrayList<Tag>();

        String url = mTagUrl + "?$filter=id%20gt%20" + Long.toString(latestServerId);
        try {
            String response = httpGet(url);

            if (response != null && !response.isEmpty()) {
                JSONArray serverTags = new JSONArray(response);

                // Same reverse walk as getTagDomains, so tags come back with the last response
                // element first.
                for (int i = serverTags.length() - 1; i >= 0; i--) {
                    Tag tag = new Tag();
                    tag.loadJson(serverTags.getJSONObject(i));

                    if (tag.getServerId() != null) {
                        tag.setPicUrl(getImageUrl(
                                tag.getMediaItemId(),
                                144, 144, "Crop"));
                        newTags.add(tag);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return newTags;
    }

    //get a tag
    public Tag getTag(long serverId) {
        // Unlike getTagDomain, this never returns null: with no response or a failed parse the
        // caller gets a Tag that loadJson may not have filled.
        Tag tag = new Tag();

        String url = mTagUrl + "/" + Long.toString(serverId);

        try {
            String response = httpGet(url);

            if (response != null && !response.isEmpty()) {
                JSONObject responseObject=new JSONObject(response);
                tag.loadJson(responseObject);

                if (tag.getServerId() != null) {
                    tag.setPicUrl(getImageUrl(
                            tag.getMediaItemId(),
                            144, 144, "Crop"));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return tag;
    }


    //return an array list of the data tag fields
    public List<TagField> getTagFields(long latestServerId) {
        List<TagField> newTagFields = new ArrayList<TagField>();

        String url = mTagFieldUrl + "?$filter=id%20gt%20" + Long.toString(latestServerId);

        try {
            String response = httpGet(url);

            if (response != null && !response.isEmpty()) {

                JSONArray serverTagFields = new JSONArray(response);

                for (int i = serverTagFields.length() - 1; i >= 0; i--) {
                    TagField tagField = new TagField();
                    tagField.loadJson(serverTagFields.getJSONObject(i));

                    if (tagField.getServerId() != null) {
                        tagField.setPicUrl(getImageUrl(
                                tagField.getMediaItemId(),
                                144, 144, "Crop"));
                        newTagFields.add(tagField);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return newTagFields;
    }

    //get a tag field
    public TagField getTagField(long serverId) {
        // As with getTag, the result is never null, so a missing field cannot be detected with a
        // null check.
        TagField tagField = new TagField();

        String url = mTagFieldUrl + "/" + Long.toString(serverId);

        try {
            String response = httpGet(url);

            if (response != null && !response.isEmpty()) {
                JSONObject responseObject=new JSONObject(response);
                tagField.loadJson(responseObject);

                if (tagField.getServerId() != null) {
                    tagField.setPicUrl(getImageUrl(
                            tagField.getMediaItemId(),
                            144, 144, "Crop"));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return tagField;
    }


    //Save/add a new tag data domain to the web service
    public void postTagDomains(List<TagDomain> tagDomains) {

        // Each domain is posted in its own try block, so a network error or bad reply for one
        // domain is printed and the loop moves on to the next.
        for (TagDomain tagDomain : tagDomains) {
            try {
                //create a json object form the tagDomain Object
                JSONObject postData = tagDomain.toJSONObject();


                String response = httpPost(mTagDomainUrl, postData.toString());

                if (response != null && !response.isEmpty()) {
                    // The reply body must be the bare server id in decimal; a reply of 57 leads to
                    // updateUpload(tagDomain.getId(), 57), while a non-numeric reply throws
                    // NumberFormatException, is caught below and skips the update.
                    Long sId = Long.parseLong(response);

                    TagDomainProcessor tagDomainProcessor = new TagDomainProcessor(mContext);

                    tagDomainProcessor.updateUpload(tagDomain.getId(), sId);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }


    //Save/add a new tag to the web service
    public void postTags(List<Tag> tags) {


        // Same per-item flow as postTagDomains; a null or empty reply skips the local update
        // without any error.
        for (Tag tag : tags) {
            try {
                //create a json object form the tag Object
                JSONObject postData = tag.toJSONObject();

                String response = httpPost(mTagUrl, postData.toString());

                if (response != null && !response.isEmpty()) {
                    //get the server assigned Id
                    Long sId = Long.parseLong(response);

                    //update the tag table
                    TagProcessor tagProcessor = new TagProcessor(mContext);

                    tagProcessor.updateUpload(tag.getId(), sId);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }


    //Save/add a new tag field to the web service
    public void postTagFields(List<TagField> tagFields) {


        // Follows the same post, then record the server id, sequence as postTags, so the same
        // reply format rules apply.
        for (TagField tagField : tagFields) {
            try {
                //create a json object form the tagField Object
                JSONObject postData = tagField.toJSONObject();

                String response = httpPost(mTagFieldUrl, postData.toString());

                if (response != null && !response.isEmpty()) {
                    //get the server assigned Id
                    Long sId = Long.parseLong(response);

                    //update the tagField table
                    TagFieldProcessor tagFieldProcessor = new TagFieldProcessor(mContext);

                    tagFieldProcessor.updateUpload(tagField.getId(), sId);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }


    /**
     * Unlike the other methods, the delete helpers let IOException reach the caller instead of
     * printing it; the returned list comes straight from deleteEntities.
     */
    public List<Long> deleteTagDomains(List<IdMap> deletes) throws IOException {
        return super.deleteEntities(deletes, mTagDomainUrl);
    }


    public List<Long> deleteTags(List<IdMap> deletes) throws IOException {
        return super.deleteEntities(deletes, mTagUrl);
    }

    public List<Long> deleteTagFields(List<IdMap> deletes) throws IOException {
        return super.deleteEntities(deletes, mTagFieldUrl);
    }
}
