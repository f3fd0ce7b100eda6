// Stands in for the content providers of the C-more sync app (package csir.cmore.sync): one SQLite database
// holding every contract's table, served under every contract's authority.
package csir.cmore.sync;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import csir.cmore.lib.providers.BaseContract;
import csir.cmore.lib.providers.ChatContract;
import csir.cmore.lib.providers.ChatMessageContract;
import csir.cmore.lib.providers.ChatUserContract;
import csir.cmore.lib.providers.CommentContract;
import csir.cmore.lib.providers.GeoUserContract;
import csir.cmore.lib.providers.IncidentContract;
import csir.cmore.lib.providers.InterestContract;
import csir.cmore.lib.providers.IssueMessageContract;
import csir.cmore.lib.providers.MessageStepContract;
import csir.cmore.lib.providers.MessageTagContract;
import csir.cmore.lib.providers.NotificationContract;
import csir.cmore.lib.providers.StateContract;
import csir.cmore.lib.providers.StepContract;
import csir.cmore.lib.providers.TagContract;
import csir.cmore.lib.providers.TagDomainContract;
import csir.cmore.lib.providers.TagFieldContract;
import csir.cmore.lib.providers.TagFieldLookupContract;
import csir.cmore.lib.providers.TagShortContract;
import csir.cmore.lib.providers.TagValueContract;
import csir.cmore.lib.providers.UserContract;
import csir.cmore.lib.providers.WorkflowContract;

import java.util.HashMap;
import java.util.Map;

/**
 * Serves content://AUTHORITY/LIST_NAME and .../LIST_NAME/id for every contract. MessageTags are read joined to
 * Tags under alias a (for the tag's name), IssueMessages joined to Incidents under alias b; writes go to the
 * plain tables.
 */
public class CmoreProvider extends ContentProvider {
    private static final String TAG = "CmoreProvider";
    private static final String DATABASE_NAME = "cmore.db";

    public static final BaseContract[] CONTRACTS = {new ChatContract(), new ChatMessageContract(),
            new ChatUserContract(), new CommentContract(), new GeoUserContract(), new IncidentContract(),
            new InterestContract(), new IssueMessageContract(), new MessageStepContract(), new MessageTagContract(),
            new NotificationContract(), new StateContract(), new StepContract(), new TagContract(),
            new TagDomainContract(), new TagFieldContract(), new TagFieldLookupContract(), new TagShortContract(),
            new TagValueContract(), new UserContract(), new WorkflowContract()};

    private final Map<String, BaseContract> mContracts = new HashMap<>();
    private final Map<String, String[]> mJoins = new HashMap<>();
    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        for (BaseContract contract : CONTRACTS) {
            mContracts.put(contract.AUTHORITY, contract);
        }
        mJoins.put(new MessageTagContract().AUTHORITY,
                new String[]{"MessageTags a LEFT JOIN Tags t ON a.tagId = t._id", "a."});
        mJoins.put(new IssueMessageContract().AUTHORITY,
                new String[]{"IssueMessages b LEFT JOIN Incidents i ON b.messageId = i._id", "b."});
        mHelper = new SQLiteOpenHelper(getContext(), DATABASE_NAME, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (BaseContract contract : CONTRACTS) {
                    contract.onCreate(db);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                for (BaseContract contract : CONTRACTS) {
                    contract.onUpgrade(db, oldVersion, newVersion);
                }
            }
        };
        return true;
    }

    /**
     * Adds the item id of an item URI to the selection.
     */
    private String where(Uri uri, String alias, String selection) {
        if (uri.getPathSegments().size() < 2) {
            return selection;
        }
        String id = alias + BaseContract.COLUMN_ID + " = " + ContentUris.parseId(uri);
        return TextUtils.isEmpty(selection) ? id : id + " AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        BaseContract contract = mContracts.get(uri.getAuthority());
        String[] join = mJoins.containsKey(uri.getAuthority()) ? mJoins.get(uri.getAuthority())
                : new String[]{contract.LIST_NAME, ""};
        String alias = join[1];
        String sql = "";
        for (String column : projection == null ? contract.PROJECTION : projection) {
            // the built-in columns are in both joined tables
            boolean own = column.equals(BaseContract.COLUMN_ID) || column.equals(BaseContract.COLUMN_SERVERID)
                    || column.equals(BaseContract.COLUMN_SYNCSTATUS);
            sql += (sql.isEmpty() ? "SELECT " : ", ") + (own ? alias + column + " AS " + column : column);
        }
        sql += " FROM " + join[0];
        selection = where(uri, alias, selection);
        if (!TextUtils.isEmpty(selection)) {
            sql += " WHERE " + selection;
        }
        if (!TextUtils.isEmpty(sortOrder)) {
            sql += " ORDER BY " + sortOrder;
        }
        Cursor c = mHelper.getReadableDatabase().rawQuery(sql, selectionArgs);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        BaseContract contract = mContracts.get(uri.getAuthority());
        return uri.getPathSegments().size() < 2 ? contract.CONTENT_TYPE : contract.CONTENT_ITEM_TYPE;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        BaseContract contract = mContracts.get(uri.getAuthority());
        long id = mHelper.getWritableDatabase().insertOrThrow(contract.LIST_NAME, null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(contract.CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        BaseContract contract = mContracts.get(uri.getAuthority());
        int count = mHelper.getWritableDatabase().update(contract.LIST_NAME, values, where(uri, "", selection),
                selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        BaseContract contract = mContracts.get(uri.getAuthority());
        int count = mHelper.getWritableDatabase().delete(contract.LIST_NAME, where(uri, "", selection),
                selectionArgs);
        Log.d(TAG, "Deleted " + count + " from " + uri);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
