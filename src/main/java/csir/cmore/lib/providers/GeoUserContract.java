/*
 * Declares the GeoUsers table of eight position columns after the shared three, with cursor
 * indexes 3 to 10 in addColumn order.
 */
package csir.cmore.lib.providers;

public class GeoUserContract extends BaseContract {

    public static final String COLUMN_USERNAME = "username";
    public static final String COLUMN_AFFILIATION = "affiliation";
    public static final String COLUMN_TIMESTAMP = "timestamp";
    public static final String COLUMN_GEOMETRY = "geometry";
    public static final String COLUMN_LATITUDE = "latitude";
    public static final String COLUMN_LONGITUDE = "longitude";
    public static final String COLUMN_ALTITUDE = "altitude";
    public static final String COLUMN_CLIENTTYPE = "clienttype";

    public static final int NUM_USERNAME = 3;
    public static final int NUM_AFFILIATION = 4;
    public static final int NUM_TIMESTAMP = 5;
    public static final int NUM_GEOMETRY = 6;
    public static final int NUM_LATITUDE = 7;
    public static final int NUM_LONGITUDE = 8;
    public static final int NUM_ALTITUDE = 9;
    public static final int NUM_CLIENTTYPE = 10;

    /**
     * init builds the authority "csir.cmore.sync.GeoUserContentProvider", uses GeoUsers as both
     * table name and URI path, and creates an 11-name PROJECTION.
     */
    public GeoUserContract() {
        LIST_NAME = "GeoUsers";
        ITEM_NAME= "GeoUser";

        addColumn(COLUMN_USERNAME, dataTypes.text);
        addColumn(COLUMN_AFFILIATION, dataTypes.integer);
        addColumn(COLUMN_TIMESTAMP, dataTypes.text); //TODO: datetime
        addColumn(COLUMN_GEOMETRY, dataTypes.text);
        // Latitude and longitude are real columns, while altitude below and affiliation above are
        // declared integer.
        addColumn(COLUMN_LATITUDE, dataTypes.real);
        addColumn(COLUMN_LONGITUDE, dataTypes.real);
        addColumn(COLUMN_ALTITUDE, dataTypes.integer);
        addColumn(COLUMN_CLIENTTYPE, dataTypes.text);

        this.init();
    }
}
