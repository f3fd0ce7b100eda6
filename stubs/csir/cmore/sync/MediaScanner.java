// Stands in for the phone's media provider, which Robolectric lacks: the platform asks it to scan the file://
// outputs of camera intents and puts the content:// URI it answers into the intent. It keeps the scanned paths
// and answers their image rows (id, path, orientation, date taken), newest first, as the gallery and the camera
// flows read them.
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
        if (arg != null) {
            mPaths.add(arg);
            out.putParcelable(Intent.EXTRA_STREAM,
                    ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mPaths.size()));
        }
        return out;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        MatrixCursor c = new MatrixCursor(projection);
        long only = uri.getLastPathSegment().matches("\\d+") ? ContentUris.parseId(uri) : 0;
        for (long id = mPaths.size(); id > 0; id--) {
            if (only != 0 && id != only) {
                continue;
            }
            String path = mPaths.get((int) id - 1);
            MatrixCursor.RowBuilder row = c.newRow();
            row.add(MediaStore.Images.ImageColumns._ID, id);
            row.add(MediaStore.Images.ImageColumns.DATA, path);
            row.add(MediaStore.Images.ImageColumns.ORIENTATION, 0);
            row.add(MediaStore.Images.ImageColumns.DATE_TAKEN, new File(path).lastModified());
        }
        return c;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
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
