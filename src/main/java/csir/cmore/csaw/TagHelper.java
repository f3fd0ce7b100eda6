/*
 * Looks up a picture URL for each of four tag model types and writes it into that model's content
 * provider row, off the UI thread. Each public downloadIconAsync overload wraps its arguments in
 * an AsyncTask whose background step calls the private downloadIcon overload for the same type.
 * Those overloads all follow one pattern: read the media item id, skip null or zero, ask
 * NetworkUtilities for an image URL, set it on the object, then update the single row addressed by
 * the object's id. The four static contract instances are shared and serve only to build those row
 * URIs.
 */
package csir.cmore.csaw;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import csir.cmore.lib.models.Tag;
import csir.cmore.lib.models.TagDomain;
import csir.cmore.lib.models.TagField;
import csir.cmore.lib.models.TagFieldLookup;
import csir.cmore.lib.network.NetworkUtilities;
import csir.cmore.lib.providers.TagContract;
import csir.cmore.lib.providers.TagDomainContract;
import csir.cmore.lib.providers.TagFieldContract;
import csir.cmore.lib.providers.TagFieldLookupContract;

/**
 * Resolves icon URLs for tag domains, tags, tag fields and tag field lookups
 * and stores them in the corresponding content provider entries.
 */
public class TagHelper {
    public static final String TAG = "TagHelper";
    private static final TagDomainContract TAG_DOMAIN_CONTRACT = new TagDomainContract();
    private static final TagContract TAG_CONTRACT = new TagContract();
    private static final TagFieldContract TAG_FIELD_CONTRACT = new TagFieldContract();
    private static final TagFieldLookupContract TAG_FIELD_LOOKUP_CONTRACT = new TagFieldLookupContract();
    private Context mContext;

    /**
     * Does the network lookup and the provider write on the calling thread, so it is private and
     * reached only through downloadIconAsync. A null or zero media id leaves both the object and
     * the stored row untouched.
     */
    private static void downloadIcon(TagDomain tagDomain, Context c) {
        Long mediaItemId = tagDomain.getMediaItemId();
        // The null check must come first, because the next comparison unboxes the Long and would
        // throw NullPointerException on null.
        if (mediaItemId != null) {
            if(mediaItemId!=0) {
                NetworkUtilities networkUtilities = new NetworkUtilities(c);
                String path = networkUtilities.getImageUrl(mediaItemId, 144);
                // The URL is set on the caller's object as well as in the stored row, and the row
                // value is read back from the object.
                tagDomain.setPicUrl(path);
                ContentValues values = new ContentValues();
                values.put("picUrl", tagDomain.getPicUrl());
                // Builds the item URI by appending the id to the contract's base URI, so id 7
                // gives CONTENT_URI/7; with no selection the update touches only that row.
                Uri uri = Uri.parse(TAG_DOMAIN_CONTRACT.CONTENT_URI+"/"+tagDomain.getId());
                ContentResolver cr = c.getContentResolver();
                cr.update(uri, values, null, null);
            }
        }
    }

    /**
     * Must be started from the UI thread, as AsyncTask requires; it returns at once, and the URL
     * lands in the row later with no callback to the caller.
     */
    public static void downloadIconAsync(TagDomain tagDomain, Context c) {
        AsyncTask<Object, Void, Void> task = new AsyncTask<Object, Void, Void>() {
            @Override
            protected Void doInBackground(Object... params) {
                // The casts rely on the argument order in execute below: the model first, then the
                // Context.
                downloadIcon((TagDomain) params[0], (Context) params[1]);
                return null;
            }
        };
        task.execute(tagDomain, c);
    }

    /**
     * Same steps as the TagDomain overload, but writing to the tag table through TAG_CONTRACT.
     */
    private static void downloadIcon(Tag tag, Context c) {
        Long mediaItemId = tag.getMediaItemId();
        if (mediaItemId != null) {
            if(mediaItemId!=0) {
                NetworkUtilities networkUtilities = new NetworkUtilities(c);
                String path = networkUtilities.getImageUrl(mediaItemId, 144);
                tag.setPicUrl(path);
                ContentValues values = new ContentValues();
                values.put("picUrl", tag.getPicUrl());
                Uri uri = Uri.parse(TAG_CONTRACT.CONTENT_URI+"/"+tag.getId());
                ContentResolver cr = c.getContentResolver();
                cr.update(uri, values, null, null);
            }
        }

    }

    public static void downloadIconAsync(Tag tag, Context c) {
        AsyncTask<Object, Void, Void> task = new AsyncTask<Object, Void, Void>() {
            @Override
            protected Void doInBackground(Object... params) {
                downloadIcon((Tag) params[0], (Context) params[1]);
                return null;
            }
        };
        task.execute(tag, c);
    }

    /**
     * Same steps as the other overloads, targeting the tag field table.
     */
    private static void downloadIcon(TagField tagField, Context c) {
        Long mediaItemId = tagField.getMediaItemId();
        if (mediaItemId != null) {
            if(mediaItemId!=0) {
                NetworkUtilities networkUtilities = new NetworkUtilities(c);
                String path = networkUtilities.getImageUrl(mediaItemId, 144);
                tagField.setPicUrl(path);
                ContentValues values = new ContentValues();
                values.put("picUrl", tagField.getPicUrl());
                Uri uri = Uri.parse(TAG_FIELD_CONTRACT.CONTENT_URI+"/"+tagField.getId());
                ContentResolver cr = c.getContentResolver();
                cr.update(uri, values, null, null);
            }
        }
    }

    public static void downloadIconAsync(TagField tagField, Context c) {
        AsyncTask<Object, Void, Void> task = new AsyncTask<Object, Void, Void>() {
            @Override
            protected Void doInBackground(Object... params) {
                downloadIcon((TagField) params[0], (Context) params[1]);
                return null;
            }
        };
        task.execute(tagField, c);
    }

    /**
     * Same steps again, targeting the tag field lookup table.
     */
    private static void downloadIcon(TagFieldLookup tagFieldLookup, Context c) {
        Long mediaItemId = tagFieldLookup.getMediaItemId();
        if (mediaItemId != null) {
            if(mediaItemId!=0) {
                NetworkUtilities networkUtilities = new NetworkUtilities(c);
                String path = networkUtilities.getImageUrl(mediaItemId, 144);
                tagFieldLookup.setPicUrl(path);
                ContentValues values = new ContentValues();
                values.put("picUrl", tagFieldLookup.getPicUrl());
                Uri uri = Uri.parse(TAG_FIELD_LOOKUP_CONTRACT.CONTENT_URI+"/"+tagFieldLookup.getId());
                ContentResolver cr = c.getContentResolver();
                cr.update(uri, values, null, null);
            }
        }
    }

    public static void downloadIconAsync(TagFieldLookup tagFieldLookup, Context c) {
        AsyncTask<Object, Void, Void> task = new AsyncTask<Object, Void, Void>() {
            @Override
            protected Void doInBackground(Object... params) {
                downloadIcon((TagFieldLookup) params[0], (Context) params[1]);
                return null;
            }
        };
        task.execute(tagFieldLookup, c);
    }

}
