// Stands in for the C-more sync app's content providers: one SQLite database holding the contracts' tables,
// served under each contract's authority (csir.cmore.sync.<ITEM_NAME>ContentProvider).
package csir.cmore.sync;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import csir.cmore.lib.providers.BaseContract;

import org.robolectric.shadows.ShadowContentResolver;

public class SyncTables extends ContentProvider {

    private final SQLiteDatabase mDb = SQLiteDatabase.create(null);

    /**
     * Creates the tables of these contracts in a new database and serves them under their authorities.
     *
     * @return the provider; its shutdown() closes the database
     */
    public static SyncTables install(BaseContract... contracts) {
        SyncTables provider = new SyncTables();
        for (BaseContract contract : contracts) {
            contract.onCreate(provider.mDb);
            ShadowContentResolver.registerProviderInternal(contract.AUTHORITY, provider);
        }
        return provider;
    }

    @Override
    public void shutdown() {
        mDb.close();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return mDb.query(uri.getPathSegments().get(0), projection, selection, args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, mDb.insert(uri.getPathSegments().get(0), null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return mDb.update(uri.getPathSegments().get(0), values, selection, args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return mDb.delete(uri.getPathSegments().get(0), selection, args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
