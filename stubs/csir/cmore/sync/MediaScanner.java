// Stands in for the phone's media provider, which Robolectric lacks: the platform asks it to scan the file://
// outputs of camera intents and hands the camera the content:// URI it answers. It keeps the files scanned or put in
// the gallery (insert) and answers their image rows (id, path, orientation, date taken), newest first, as the
// gallery and the camera flows read them.
package csir.cmore.sync;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaScanner extends ContentProvider {
    private final List<String> mPaths = new ArrayList<>();

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle out = new Bundle();
        if ("scan_file".equals(method)) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, arg);
            out.putParcelable(Intent.EXTRA_STREAM, insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values));
        }
        return out;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        if (projection == null) {
            return null;
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        String last = uri.getLastPathSegment();
        long only = last != null && last.matches("\\d+") ? Long.parseLong(last) : 0;
        for (int id = mPaths.size(); id > 0; id--) {
            if (only != 0 && id != only) {
                continue;
            }
            String path = mPaths.get(id - 1);
            MatrixCursor.RowBuilder row = cursor.newRow();
            row.add(MediaStore.MediaColumns._ID, id);
            row.add(MediaStore.MediaColumns.DATA, path);
            row.add(MediaStore.Images.ImageColumns.ORIENTATION, 0);
            row.add(MediaStore.Images.ImageColumns.DATE_TAKEN, new File(path).lastModified());
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        mPaths.add(values.getAsString(MediaStore.MediaColumns.DATA));
        return ContentUris.withAppendedId(uri, mPaths.size());
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
