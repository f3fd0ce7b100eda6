package csir.cmore.lib.network;

import android.accounts.AuthenticatorException;
import android.accounts.NetworkErrorException;
import android.accounts.OperationCanceledException;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import csir.cmore.lib.AccountHelper;
import csir.cmore.lib.CmoreConstants;
import csir.cmore.lib.models.IdMap;
import csir.cmore.lib.support.BitmapHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides utility methods for communicating with the server.
 */
public class NetworkUtilities {

    private static final String TAG = "NetworkUtilities";
    /**
     * Relative URL for authentication.
     */
    public static final String REL_AUTH_URI = "/api/token/login";

    /**
     * Number of token refreshes allowed on a 401 before httpAction re-authenticates the account
     * instead. With 2, a refresh is made while getTokenCount() is 0 or 1.
     */
    public static final int MAX_TOKEN_RESETS = 2;
    public static final String IMAGE_MODE_CROP = "Crop";
    public static final String IMAGE_MODE_STRETCH = "Stretch";
    public static final String IMAGE_MODE_PAD = "Pad";
    public static final String IMAGE_MODE_BOXPAD = "BoxPad";
    public static final String IMAGE_MODE_MAX = "Max";
    public static final String IMAGE_MODE_MIN = "Min";

    /**
     * Returned by httpAction in place of a body when the server answers 204, so callers can test
     * for it by equality.
     */
    public static final String GOOD_PATCH_RESPONSE = "Patched successfully";

    public static final String PARAM_USERNAME = "username";
    public static final String PARAM_PASSWORD = "password";
    public static final String PARAM_USER_CLIENT = "clientType";
    public static final String PARAM_UNIQUE_ID = "uniqueId";
    public static final String PARAM_DISPLAY_NAME = "displayName";

    /**
     * Resolved once at class load with a null context, so every instance caches into the same
     * folders.
     */
    public static final String IMAGE_PATH = CmoreConstants.getImageFolder(null);
    public static final String MEDIA_PATH = CmoreConstants.getMediaFolder(null);

    /**
     * Static, so it serialises request execution across all instances and subclasses in the
     * process. Only the execute call is held under it; response bodies are read after release.
     */
    protected static final Object httpClientLock = new Object();

    protected final Context mContext;
    protected final AccountHelper mAccount;
    private final OkHttpClient httpClient;
    /**
     * Static and shared by all instances. It counts httpAction calls since a request last executed
     * and drives the periodic connectivity check.
     */
    private static int mOfflineCount = 0;

    /**
     * Constructor for NetworkUtilities object
     *
     * @param context Android Application context object
     */
    public NetworkUtilities(Context context) {
        mContext = context;
        mAccount = new AccountHelper(context);
        // Connect timeout is 10 s, read and write 30 s each. getMediaUrl builds its own client and
        // does not use these.
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Get the linked AccountHelper instance
     *
     * @return AccountHelper
     */
    public AccountHelper getAccountHelper() {
        return mAccount;
    }

    /**
     * Submit a HTTP request to the server, inject the authentication header and
     * automatically handle Authentication errors by fetching a new token or
     * re-authenticating the account when the token resets are used up.
     *
     * @param rb Prepared HTTP request Builder object
     * @return Response String
     * @throws java.io.IOException          in case of general server comms error
     * @throws AuthenticatorException       when server authentication exception occurs, e.g. login credentials are invalid
     * @throws OperationCanceledException   when operation cancelled, i.e. if thread interrupted
     */
    public String httpAction(Request.Builder rb) throws IOException, AuthenticatorException,
            OperationCanceledException {
        Response response = null;
        String res;

        // Ensure internet is available before proceeding with request
        mOfflineCount++;
        boolean isConnected;
        if (mOfflineCount > 1) {
            Log.d(TAG, "**Request retry number: " + mOfflineCount);
        }
        // On the fourth call in a row without an executed request, connectivity is checked with
        // true instead of false and the count starts over. Any executed request resets the
        // counter, whatever its status code.
        if (mOfflineCount > 3) {
            isConnected = AccountHelper.isConnected(mContext, true);
            mOfflineCount = 0;
        } else {
            isConnected = AccountHelper.isConnected(mContext, false);
        }
        if (!isConnected) {
            throw new IOException("HTTP Request cancelled. Internet Connection not available");
        }

        // Inject authentication header
        rb.addHeader("Authorization", mAccount.getAuthString());
        // The Authorization header was appended above, so the builder must not already hold one;
        // addHeader does not replace.
        Request request = rb.build();
        int responseCode;
        // Execute HTTP request
        synchronized (httpClientLock) {
            response = httpClient.newCall(request).execute();
            mOfflineCount = 0;
            responseCode = response.code();
            Log.d(TAG, "Server returned: " + response.toString());
        }

        // A 404 counts as an answer, not an error. Its body is returned like a 200 or 201, so
        // callers must tell a missing resource apart by the body itself.
        if (responseCode == 200 || responseCode == 201 || responseCode == 404) {
            res = response.body().string();
            return res;
        } else if (responseCode == 204) {
            // A 204 has no body, so the fixed marker string is returned instead.
            return GOOD_PATCH_RESPONSE;
        } else if (responseCode == 401 && mAccount.getTokenCount() < MAX_TOKEN_RESETS) {
            // The first response is closed before retrying so its connection is released. Only one
            // retry is made per call.
            response.close();
            // getNewToken runs outside the lock. The old Authorization header is removed below so
            // the resent request carries only the new token.
            mAccount.getNewToken();
            // Update request with new header and resend
            request = request.newBuilder()
                    .removeHeader("Authorization")
                    .addHeader("Authorization", mAccount.getAuthString())
                    .build();
            synchronized (httpClientLock) {
                response = httpClient.newCall(request).execute();
                responseCode = response.code();
                Log.d(TAG, "Retry. Server returned: " + response.toString());
            }

            if (responseCode == 200 || responseCode == 201 || responseCode == 404) {
                res = response.body().string();
                // Only a successful retry reaches completeAuthRequest, which may reset the token
                // counter. A failing retry leaves the counter as it is.
                return completeAuthRequest(responseCode, res);
            } else if (responseCode == 204) {
                return completeAuthRequest(responseCode, GOOD_PATCH_RESPONSE);
            }
            Log.e(TAG, "Authentication exception executing HTTP action");
            // Any other status on the retry, including a second 401, ends as an
            // AuthenticatorException carrying the response body.
            throw new AuthenticatorException(response.body().string());

        } else if (responseCode == 401 && mAccount.getTokenCount() >= MAX_TOKEN_RESETS) {
            // Refresh attempts are used up. The account is re-authenticated and this request is
            // not resent.
            mAccount.reAuthenticate();
            throw new AuthenticatorException(response.body().string());
        }
        // Every other status, such as 400 or 500, is logged and raised as an IOException with the
        // status message.
        Log.d(TAG, "Response Body: " + response.body().string());
        throw new IOException(response.message());
    }

    /**
     * Finalise the reply state from an authenticated server request
     *
     * @param responseCode the HTTP response code
     * @param res the HTTP response body String
     * @return Response String
     */
    private String completeAuthRequest(int responseCode, String res) {
        // The counter is reset only for 200, 201 and 204 answers, and only when an account exists.
        // A 404 leaves it unchanged.
        if (responseCode != 404) {
            if (mAccount.getAccount() != null) {
                mAccount.resetTokenCounter();
            }
        }
        return res;
    }

    /**
     * Perform a HTTP GET request
     *
     * @param url to request, String
     * @return Response body String
     * @throws IOException                  in case of general server comms error
     * @throws AuthenticatorException       when server authentication exception occurs, e.g. login credentials are invalid
     * @throws OperationCanceledException   when operation cancelled, i.e. if thread interrupted
     */
    public String httpGet(String url) throws IOException, AuthenticatorException,
            OperationCanceledException {
        Log.v(TAG, "HTTP GET");
        Request.Builder rb = new Request.Builder().url(url);
        return httpAction(rb);
    }

    /**
     * Perform a HTTP POST request
     *
     * @param url to request, String
     * @param s Request body, String, i.e. the post data
     * @return Response body String
     * @throws IOException                  in case of general server comms error
     * @throws AuthenticatorException       when server authentication exception occurs, e.g. login credentials are invalid
     * @throws OperationCanceledException   when operation cancelled, i.e. if thread interrupted
     */
    public String httpPost(String url, String s) throws IOException, AuthenticatorException,
            OperationCanceledException {
        Log.v(TAG, "POST Request Url: " + url);
        Log.v(TAG, "POST Request data: " + s);
        MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json;charset=utf-8");
        Request.Builder rb = new Request.Builder()
                .url(url)
                .post(RequestBody.create(MEDIA_TYPE_JSON, s));
        return httpAction(rb);
    }

    /**
     * Perform a HTTP PATCH request
     *
     * @param url to request, String
     * @param s Request body, String, i.e. the post data
     * @return Response body String
     * @throws IOException                  in case of general server comms error
     * @throws AuthenticatorException       when server authentication exception occurs, e.g. login credentials are invalid
     * @throws OperationCanceledException   when operation cancelled, i.e. if thread interrupted
     */
    public String httpPatch(String url, String s) throws IOException, AuthenticatorException,
            OperationCanceledException {
        Log.v(TAG, "PATCH Request data: " + s);
        MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json;charset=utf-8");
        Request.Builder rb = new Request.Builder()
                .url(url)
                .patch(RequestBody.create(MEDIA_TYPE_JSON, s));
        return httpAction(rb);
    }

    /**
     * Perform a HTTP DELETE request
     *
     * @param url to request, String
     * @return Response body String
     * @throws IOException                  in case of general server comms error
     * @throws AuthenticatorException       when server authentication exception occurs, e.g. login credentials are invalid
     * @throws OperationCanceledException   when operation cancelled, i.e. if thread interrupted
     */
    public String httpDelete(String url) throws IOException, AuthenticatorException,
            OperationCanceledException {
        Log.v(TAG, "HTTP DELETE");
        Request.Builder rb = new Request.Builder()
                .url(url)
                .delete();
        return httpAction(rb);
    }

    /**
     * Perform a HTTP POST request for an Image file. Uses compression, but bitmaps can be fairly
     * large still.
     *
     * @param url to request, String
     * @param picUri of file, Uri
     * @param cv key-value content to be set as form data pairs, ContentValues
     * @return Response body String
     * @throws IOException                  in case of general server comms error
     * @throws AuthenticatorException       when server authentication exception occurs, e.g. login credentials are invalid
     * @throws OperationCanceledException   when operation cancelled, i.e. if thread interrupted
     */
    public String httpImagePost(String url, Uri picUri, ContentValues cv)
            throws IOException, AuthenticatorException, OperationCanceledException {

        MultipartBody.Builder multiBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM);

        // Null values are sent as empty strings so every key still yields a form part.
        for (String key : cv.keySet()) {
            multiBuilder.addFormDataPart(key, cv.getAsString(key) == null ? "" : cv.getAsString(key));
        }

        if (picUri != null) {
            Log.v(TAG, "Image POST: " + picUri.toString());
            // The part's filename is the Uri's last path segment unchanged, even though the bytes
            // are re-encoded.
            String filename = picUri.getLastPathSegment();
            MediaType MEDIA_TYPE_JPEG = MediaType.parse("image/jpeg");

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The image is decoded and re-encoded as JPEG at quality 90, so the part is always
            // typed image/jpeg whatever the source format.
            Bitmap b = BitmapHelper.readBitmap(picUri, 1280);
            // If the bitmap cannot be read, the file part is still sent, with zero bytes.
            if (b != null) {
                b.compress(Bitmap.CompressFormat.JPEG, 90, baos);
            }

            multiBuilder.addPart(
                    Headers.of("Content-Disposition", "form-data; name=\"file\"; filename=\"" + filename + "\"", "Content-Transfer-Encoding", "binary"),
                    RequestBody.create(MEDIA_TYPE_JPEG, baos.toByteArray()));
        }

        RequestBody requestBody = multiBuilder.build();
        Request.Builder rb = new Request.Builder()
                .url(url)
                .post(requestBody);

        return httpAction(rb);
    }

    /**
     * Perform a HTTP POST request for a Media file. Usually a File Uri is used.
     *
     * @param url to request, String
     * @param mediaUrl of file, Uri
     * @param cv key-value content to be set as form data pairs, ContentValues
     * @return Response body String
     * @throws IOException                  in case of general server comms error
     * @throws AuthenticatorException       when server authentication exception occurs, e.g. login credentials are invalid
     * @throws OperationCanceledException   when operation cancelled, i.e. if thread interrupted
     */
    public String httpMediaPost(String url, Uri mediaUrl, ContentValues cv)
            throws IOException, AuthenticatorException, OperationCanceledException {

        MultipartBody.Builder multiBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM);

        for (String key : cv.keySet()) {
            multiBuilder.addFormDataPart(key, cv.getAsString(key) == null ? "" : cv.getAsString(key));
        }

        if (mediaUrl != null) {
            Log.v(TAG, "Media POST: " + mediaUrl.getPath());
            String filename = mediaUrl.toString();

            // OkHttp reads the file when the request body is written, not here. The file must
            // therefore still exist when httpAction runs.
            File file = new File(mediaUrl.getPath());
            String mimeType = null;
            try {
                String extension = filename.split("\\.")[filename.split("\\.").length - 1];
                MimeTypeMap mime = MimeTypeMap.getSingleton();
                mimeType = mime.getMimeTypeFromExtension(extension);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (mimeType == null) {
                mimeType = "application/octet-stream";
            }
            MediaType MEDIA_TYPE = MediaType.parse(mimeType);
            Log.d(TAG, "Setting: " + file.getName());

            multiBuilder.addPart(
                    Headers.of("Content-Disposition", "form-data; name=\"file\"; filename=\"" + file.getName() + "\"", "Content-Transfer-Encoding", "binary"),
                    RequestBody.create(MEDIA_TYPE, file));
        }

        RequestBody requestBody = multiBuilder.build();
        Request.Builder rb = new Request.Builder()
                .url(url)
                .post(requestBody);

        return httpAction(rb);
    }

    /**
     * Helper for deleting entities list and returning the deleted local ids
     *
     * @param deletes List of IDMaps to be deleted
     * @param url to request, String
     * @return List of ids that were deleted, including dead ids which don't exist anymore
     */
    public List<Long> deleteEntities(List<IdMap> deletes, String url) throws IOException {
        List<Long> deleted = new ArrayList<>();
        for (IdMap map : deletes) {
            try {
                // A server id of zero means the entity was never uploaded, so no request is made
                // and it counts as deleted.
                if (map.getServerId() != 0) {
                    // httpDelete returns normally on 404, so entities already gone from the server
                    // are also reported as deleted.
                    httpDelete(url + "/" + map.getServerId());
                }
                // Deleted on the server, or never on the server (server id is zero), so add to
                // the successful deletion list
                deleted.add(map.getId());
            } catch (Exception e) {
                // A failed delete is logged and its id left out of the result, so the caller can
                // try it again later. The loop continues with the rest.
                e.printStackTrace();
            }
        }
        return deleted;
    }

    /**
     * Connects to the Cmore server and authenticates the provided username and password.
     *
     * @param username  Username to authenticate
     * @param password  Password to authenticate
     * @param baseUrl   Base url of the server
     *
     * @return The server authToken or null if authentication was unsuccessful
     */
    public String authenticate(String username, String password, String baseUrl)
            throws NetworkErrorException {
        Response response;
        String authToken = null;
        // If any argument is empty, no request is made and null is returned.
        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password) &&
                !TextUtils.isEmpty(baseUrl)) {

            // Device identity sent to the server. For example, maker Foo, model M1 and serial 123
            // give "FOO _ M1 _ 123" and display name "FOO M1".
            String uniqueId = Build.MANUFACTURER.toUpperCase() + " _ "
                    + Build.MODEL + " _ " + Build.SERIAL;
            String displayName = Build.MANUFACTURER.toUpperCase() + " " + Build.MODEL;

            RequestBody formBody = new FormBody.Builder()
                    .add(PARAM_USERNAME, username)
                    .add(PARAM_PASSWORD, password)
                    .add(PARAM_USER_CLIENT, "MobileClient")
                    .add(PARAM_UNIQUE_ID, uniqueId)
                    .add(PARAM_DISPLAY_NAME, displayName)
                    .build();
            String url = baseUrl + REL_AUTH_URI;
            Log.i(TAG, "Authenticating to: " + url);
            // This call bypasses httpAction, so no Authorization header, connectivity check or
            // token retry applies.
            Request request = new Request.Builder()
                    .url(url)
                    .post(formBody)
                    .build();

            // Authenticate and get the new token
            try {
                synchronized (httpClientLock) {
                    response = httpClient.newCall(request).execute();
                }
                // A 2xx answer without a usable securityToken returns null rather than throwing.
                if (response.isSuccessful()) {
                    try {
                        JSONObject jsonResp = new JSONObject(response.body().string());
                        authToken = jsonResp.getString("securityToken");
                    } catch (JSONException e) {
                            e.printStackTrace();
                    }
                    if (authToken != null && authToken.length() > 0) {
                        Log.v(TAG, "Successful authentication");
                    } else {
                        Log.e(TAG, "Empty securityToken received " + response.toString());
                        authToken = null;
                    }
                } else {
                    // A 5xx or 401 raises NetworkErrorException, the 401 with the server's body as
                    // its message. Any other failed status is only logged and null is returned.
                    if (response.code() >= 500) {
                        Log.e(TAG, "Error authenticating cause of server issues"
                                + response.toString());
                        throw new NetworkErrorException(response.code() + " error");
                    } else if (response.code() == 401) {
                        Log.e(TAG, "Error authenticating cause of user account issues "
                                + response.toString());
                        throw new NetworkErrorException(response.body().string());
                    } else {
                        Log.e(TAG, "Error authenticating " + response.toString());
                    }
                }
            } catch (IOException e) {
                // Transport failures are converted so callers only need to handle
                // NetworkErrorException.
                Log.e(TAG, "IOException when getting authtoken", e);
                throw new NetworkErrorException();
            }
        }
        return authToken;
    }

    /**
     * Convenience method for getting an image url when no padding, mode or max size allowed is
     * required
     *
     * @param mediaItemId Unique id of the image MediaItem to retrieve from the server
     * @return Local path to the image file on disk
     */
    public String getImageUrl(Long mediaItemId) {
        // No size and no mode are given, so the cached filename is the bare id.
        return getImageUrl(mediaItemId, 0, 0, null);
    }

    /**
     * Convenience method for getting an image url when no padding or mode is required, but max
     * size allowed is required
     *
     * @param mediaItemId  Unique id of the image MediaItem to retrieve from the server
     * @param width The max desired width for the image
     * @return Local path to the image file on disk
     */
    public String getImageUrl(Long mediaItemId, int width) {
        // Width alone implies Max mode. getImageFilename(id, width) produces the matching
        // filename.
        return getImageUrl(mediaItemId, width, 0, IMAGE_MODE_MAX);
    }

    /**
     * Download the batch image resource from server and return it's local path. If
     * image currently exists on disk then no download will be performed and existing local path
     * returned.
     *
     * @param mediaItemId  Unique id of the image MediaItem to retrieve from the server
     * @param width The max desired width for the image
     * @param height The max desired height for the image
     * @param mode  The image mode e.g. "Stretch", "Pad", "Max", "Min", etc.
     * @return Local path to the image file on disk
     */
    public String getImageUrl(Long mediaItemId, int width, int height, String mode) {
        String mediaUrl;
        File folder, file;

        if (mediaItemId == null) {
            return null;
        }
        try {
            mediaUrl = mAccount.getBaseUrl() + "/Media/" + mediaItemId + "?metadata=false&upscale=false";
            // Mode is only sent when a width or height is, mirroring getImageFilename so each size
            // and mode variant caches to its own file. For example, id 42, width 300 and mode Max
            // give &width=300&mode=Max and filename 42_width=300_mode=Max.
            if (width > 0 || height > 0) {
                if (width > 0) {
                    mediaUrl += "&width=" + width;
                }
                if (height > 0) {
                    mediaUrl += "&height=" + height;
                }
                if (mode != null && !mode.equals("")) {
                    mediaUrl += "&mode=" + mode;
                }
            }
            folder = new File(IMAGE_PATH);
            if (!folder.exists()) if (!folder.mkdirs()) {
                Log.d(TAG, "Could not create directory: " + IMAGE_PATH);
                return null;
            }
            String filename = getImageFilename(mediaItemId, width, height, mode);
            file = new File(IMAGE_PATH + File.separator + filename);
            if (!file.exists()) {
                Log.d(TAG, "Downloading " + filename + " from " + mediaUrl);
                try {
                    // This is a direct call under the shared lock, so a 401 here is not retried
                    // with a new token and ends as an empty string.
                    Request request = new Request.Builder()
                            .url(mediaUrl)
                            .addHeader("Authorization", mAccount.getAuthString())
                            .build();

                    Response rResponse;
                    synchronized (httpClientLock) {
                        rResponse = httpClient.newCall(request).execute();
                    }

                    if (rResponse == null || rResponse.code() == 404) {
                        return "";
                    }
                    if (!rResponse.isSuccessful()) {
                        throw new IOException("Unexpected code " + rResponse);
                    }
                    InputStream input = rResponse.body().byteStream();
                    OutputStream output = new FileOutputStream(file.getPath());
                    byte data[] = new byte[1024];
                    long total = 0;
                    int count;
                    while ((count = input.read(data)) != -1) {
                        total += count;
                        output.write(data, 0, count);
                    }

                    // Flushing output
                    output.flush();
                    // Closing streams
                    output.close();
                    input.close();

                } catch (Exception e) {
                    e.printStackTrace();
                    // A partially written file is removed so the next call downloads again instead
                    // of returning a truncated cache entry.
                    file.delete();
                    return "";
                }
            }
            return "file://" + file.getPath();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Download the full media resource from server and return it's local path. If
     * media file currently exists on disk then no download will be performed and existing local
     * path returned.
     *
     * @param mediaItemId  Unique id of the MediaItem to retrieve from the server
     * @return Local path to the media file on disk
     */
    public String getMediaUrl(Long mediaItemId) {
        // Same return contract as getImageUrl, but metadata=true is requested and the cache name
        // is the bare id, so there is one file per item.
        String mediaUrl;

        if (mediaItemId == null) {
            return null;
        }
        try {
            mediaUrl = mAccount.getBaseUrl() + "/Media/" + mediaItemId + "?metadata=true&upscale=false";
            File folder = new File(MEDIA_PATH);
            if (!folder.exists()) if (!folder.mkdirs()) {
                Log.d(TAG, "Could not create directory: " + MEDIA_PATH);
                return null;
            }
            String filename = getMediaFilename(mediaItemId);
            File file = new File(MEDIA_PATH + File.separator + filename);
            if (!file.exists()) {
                Log.d(TAG, "Downloading " + filename + " from " + mediaUrl);
                try {
                    // A fresh client with OkHttp's default timeouts, used outside httpClientLock,
                    // so this download does not wait on other requests.
                    OkHttpClient client = new OkHttpClient();
                    Request request = new Request.Builder()
                            .url(mediaUrl)
                            .addHeader("Authorization", mAccount.getAuthString())
                            .build();

                    Response rResponse = client.newCall(request).execute();

                    if (rResponse.code() == 404) {
                        return "";
                    }
                    if (!rResponse.isSuccessful()) {
                        throw new IOException("Unexpected code " + rResponse);
                    }
                    InputStream input = rResponse.body().byteStream();
                    OutputStream output = new FileOutputStream(file.getPath());
                    byte data[] = new byte[1024];
                    long total = 0;
                    int count;
                    while ((count = input.read(data)) != -1) {
                        total += count;
                        output.write(data, 0, count);
                    }

                    // Flushing output
                    output.flush();
                    // closing streams
                    output.close();
                    input.close();

                } catch (Exception e) {
                    e.printStackTrace();
                    file.delete();
                    return "";
                }
            }
            return "file://" + file.getPath();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Return the mediaitem filename for the given mediaitem id
     *
     * @param mediaItemId Uniqueid of mediaitem to retrieve
     * @return Mediaitem id as string
     */
    public String getImageFilename(long mediaItemId) {
        return getImageFilename(mediaItemId, 0,0, null);
    }

    /**
     * Return the image filename for the given mediaitem id and max width
     *
     * @param mediaItemId Uniqueid of mediaitem to retrieve
     * @param maxwidth Max image width
     * @return Mediaitem id with size suffix as string
     */
    public String getImageFilename(long mediaItemId, int maxwidth) {
        return getImageFilename(mediaItemId, maxwidth, 0, IMAGE_MODE_MAX);
    }

    /**
     * Return the image filename for the given mediaitem id, size and mode
     *
     * @param mediaItemId Uniqueid of mediaitem to retrieve
     * @param maxwidth Max image width
     * @param maxheight Max image height
     * @param mode  The image mode
     * @return Mediaitem id with size and mode suffixes as string
     */
    public String getImageFilename(Long mediaItemId, int maxwidth, int maxheight, String mode) {
        // Must build the same suffixes in the same order as the query in getImageUrl, or cached
        // files will not be found. A null id throws NullPointerException on unboxing.
        String filename;
        filename = Long.toString(mediaItemId);
        if (maxwidth > 0 || maxheight > 0) {
            if (maxwidth > 0) {
                filename += "_width=" + maxwidth;
            }
            if (maxheight > 0) {
                filename += "_height=" + maxheight;
            }
            if (mode != null && !mode.equals("")) {
                filename += "_mode=" + mode;
            }
        }
        return filename;
    }

    /**
     * Return the mediaitem filename for the given mediaitem id
     *
     * @param mediaItemId   Uniqueid of mediaitem to retrieve
     * @return Mediaitem id as string
     */
    public String getMediaFilename(Long mediaItemId) {
        String filename;
        // Media cache names carry no size or mode suffix.
        filename = Long.toString(mediaItemId);
        return filename;
    }

}
