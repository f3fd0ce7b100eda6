// Stands in for the phone's media provider, which Robolectric lacks: the platform asks it to scan the file://
// outputs of camera intents and hands the camera the content:// URI it answers. It keeps the files scanned or put in
// the gallery (insert) and answers their content:// URIs with their columns (MediaStore.MediaColumns.DATA, the
// file's path).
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

import java.util.ArrayList;
import java.util.List;

public class MediaScanner extends ContentProvider {
    private final List<ContentValues> mFiles = new ArrayList<>();

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle out = new Bundle();
        if ("scan_file".equals(method)) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, arg);
            out.putParcelable(Intent.EXTRA_STREAM, insert(MediaStore.Files.getContentUri("external"), values));
        }
        return out;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String last = uri.getLastPathSegment();
        int index = last != null && last.matches("\\d+") ? Integer.parseInt(last) - 1 : -1;
        if (projection == null || index < 0 || index >= mFiles.size()) {
            return null;
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        MatrixCursor.RowBuilder row = cursor.newRow();
        for (String column : projection) {
            row.add(mFiles.get(index).get(column));
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        mFiles.add(values);
        return ContentUris.withAppendedId(uri, mFiles.size());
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
