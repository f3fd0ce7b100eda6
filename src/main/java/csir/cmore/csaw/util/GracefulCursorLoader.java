package csir.cmore.csaw.util;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.support.v4.content.CursorLoader;
import android.support.v4.os.OperationCanceledException;
import android.util.Log;

/**
 * A CursorLoader that does not fail when the C-more provider cannot be reached:
 * it then delivers a cursor whose getCount() is -1.
 */
public class GracefulCursorLoader extends CursorLoader {
    private static final String TAG = "GracefulCursorLoader";

    public GracefulCursorLoader(Context context, Uri uri, String[] projection, String selection,
                                String[] selectionArgs, String sortOrder) {
        super(context, uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public Cursor loadInBackground() {
        Cursor cursor = null;
        try {
            cursor = super.loadInBackground();
        } catch (OperationCanceledException e) {
            throw e;
        } catch (RuntimeException e) {
            Log.e(TAG, "Could not query " + getUri(), e);
        }
        return cursor != null ? cursor : new UnavailableCursor(getProjection() != null ? getProjection() : new String[0]);
    }

    /**
     * Empty cursor that tells the loader's user that the provider is unavailable.
     */
    private static class UnavailableCursor extends MatrixCursor {
        UnavailableCursor(String[] columns) {
            super(columns);
        }

        @Override
        public int getCount() {
            return -1;
        }
    }
}
