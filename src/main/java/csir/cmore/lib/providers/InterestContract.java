/*
 * Declares the Interests table of eight columns after the shared three (description, color,
 * timestamp, geometry and a position with accuracy), with cursor indexes 3 to 10.
 */
package csir.cmore.lib.providers;

public class InterestContract extends BaseContract {

    public static final String COLUMN_DESCRIPTION = "description";
    public static final String COLUMN_COLOR = "color";
    public static final String COLUMN_TIMESTAMP = "timestamp";
    public static final String COLUMN_GEOMETRY = "geometry";
    public static final String COLUMN_LATITUDE = "latitude";
    public static final String COLUMN_LONGITUDE = "longitude";
    public static final String COLUMN_ALTITUDE = "altitude";
    public static final String COLUMN_ACCURACY = "accuracy";

    public static final int NUM_DESCRIPTION = 3;
    public static final int NUM_COLOR = 4;
    public static final int NUM_TIMESTAMP = 5;
    public static final int NUM_GEOMETRY = 6;
    public static final int NUM_LATITUDE = 7;
    public static final int NUM_LONGITUDE = 8;
    public static final int NUM_ALTITUDE = 9;
    public static final int NUM_ACCURACY = 10;

    /**
     * init yields the authority "csir.cmore.sync.InterestContentProvider", the URI path Interests
     * and a PROJECTION of 8 + 3 = 11 names.
     */
    public InterestContract() {
        LIST_NAME = "Interests";
        ITEM_NAME= "Interest";

        addColumn(COLUMN_DESCRIPTION, dataTypes.text);
        // color is an integer column and timestamp is text; latitude, longitude and accuracy are
        // real, and altitude is integer.
        addColumn(COLUMN_COLOR, dataTypes.integer);
        addColumn(COLUMN_TIMESTAMP, dataTypes.text); //TODO: datetime
        addColumn(COLUMN_GEOMETRY, dataTypes.text);
        addColumn(COLUMN_LATITUDE, dataTypes.real);
        addColumn(COLUMN_LONGITUDE, dataTypes.real);
        addColumn(COLUMN_ALTITUDE, dataTypes.integer);
        addColumn(COLUMN_ACCURACY, dataTypes.real);

        this.init();
    }
}
