/*
 * Builds the SQLite schema and content-provider names for one table from a list of registered
 * columns. A subclass constructor sets LIST_NAME and ITEM_NAME, calls addColumn for each column,
 * then calls init. init derives the authority, URI, MIME types, PROJECTION and CREATE TABLE text
 * from those values. The shared columns _id, serverId and syncStatus always come first, so
 * registered columns start at index 3.
 */
package csir.cmore.lib.providers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseContract implements BaseColumns {

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_SERVERID = "serverId";
    public static final String COLUMN_SYNCSTATUS = "syncStatus";

    public static final String SYNC_SYNCHRONISED = "synchronised";
    public static final String SYNC_CHANGED = "change";
    public static final String SYNC_DELETE = "delete";
    public static final String SYNC_INSERTED = "inserted";
    public static final String SYNC_UPLOAD_READY = "upload";
    public static final String SYNC_UPLOADED = "uploaded";
    public static final String SYNC_UPLOAD_READY_WHEN_NETWORK_ALLOWS = "uploadInBetterNetwork";

    public String LIST_NAME;
    public String ITEM_NAME;

    protected enum dataTypes {
        integer, text, real
    }

    public String CONTENT_TYPE;
    public String CONTENT_ITEM_TYPE;
    public String AUTHORITY;
    public Uri CONTENT_URI;
    public String[] PROJECTION;

    private String DATABASE_CREATE;

    /**
     * These are the fixed slots of the three shared columns in PROJECTION; subclass NUM_ constants
     * continue from 3 and stay correct only if they follow addColumn order.
     */
    public static final int NUM_ID = 0;
    public static final int NUM_SERVERID = 1;
    public static final int NUM_SYNCSTATUS = 2;

    private ContentValues colTypes = new ContentValues();
    /**
     * Keeps the order of addColumn calls, which decides both projection positions and table column
     * order; colTypes only supplies each column's type word.
     */
    private List<String> columns = new ArrayList<>();

    protected void addColumn(String colName, dataTypes type)
    {
        colTypes.put(colName, type.toString());
        columns.add(colName);
    }

    protected void init()
    {
        AUTHORITY = "csir.cmore.sync."+ITEM_NAME+"ContentProvider";
        CONTENT_URI = Uri.parse("content://"+AUTHORITY+"/"+LIST_NAME);
        CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE+"/"+LIST_NAME;
        CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE+"/"+ITEM_NAME;

        // The array is sized from the distinct names in colTypes, while the loop below walks every
        // entry of columns, so each column name must be registered only once.
        PROJECTION = new String[colTypes.size()+3];

        PROJECTION[NUM_ID] = COLUMN_ID;
        PROJECTION[NUM_SERVERID] = COLUMN_SERVERID;
        PROJECTION[NUM_SYNCSTATUS] = COLUMN_SYNCSTATUS;

        // For ChatContract this starts as "create table Chats(_id integer primary key
        // autoincrement,serverId integer,syncStatus text" and each loop pass appends text such as
        // ", title text".
        DATABASE_CREATE = "create table " + LIST_NAME
                + "("+COLUMN_ID+" integer primary key autoincrement,"
                + COLUMN_SERVERID+" integer,"
                + COLUMN_SYNCSTATUS+" text";
        int i = 0;
        for(String col:columns)
        {
            PROJECTION[i + 3] = col;
            DATABASE_CREATE += ", "+col+" "+colTypes.getAsString(col);
            i++;
        }
        DATABASE_CREATE += ");";
    }

    /**
     * Requires init to have run first, because DATABASE_CREATE stays null until then.
     */
    public void onCreate(SQLiteDatabase database)
    {
        database.execSQL(DATABASE_CREATE);
    }

    /**
     * Both version numbers are ignored: every upgrade drops the table, with all its rows, and
     * recreates it empty.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(BaseContract.class.getName(), "Upgrading database from version "
                + oldVersion + " to " + newVersion
                + ", which will destroy all old data in table " + LIST_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + LIST_NAME);
        onCreate(db);
    }
}
