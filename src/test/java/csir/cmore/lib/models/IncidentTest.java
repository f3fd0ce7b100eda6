package csir.cmore.lib.models;

import android.content.ContentValues;
import android.database.MatrixCursor;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.TimeZone;

import csir.cmore.lib.providers.IncidentContract;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class IncidentTest {

    @Test
    public void serverIncidentBecomesLocalRowValues() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("Africa/Johannesburg"));
        JSONObject json = new JSONObject("{\"messageId\":42,\"userId\":7,\"messageType\":\"incident\","
                + "\"description\":\"Fire\",\"dateOccurred\":\"2016-03-04T08:30:00.5+00:00\","
                + "\"geometry\":{\"type\":\"Point\",\"coordinates\":[28.2,-25.7,1300]},\"accuracy\":5}");
        Incident incident = new Incident();
        incident.loadJson(json);
        ContentValues values = incident.getContentValues();

        assertEquals(42L, (long) values.getAsLong("serverId"));
        assertEquals("Fire", values.getAsString(IncidentContract.COLUMN_DESCRIPTION));
        assertEquals("2016-03-04T10:30:00", values.getAsString(IncidentContract.COLUMN_TIMESTAMP));
        assertEquals(-25.7f, values.getAsFloat(IncidentContract.COLUMN_LATITUDE), 0.001f);
        assertEquals(28.2f, values.getAsFloat(IncidentContract.COLUMN_LONGITUDE), 0.001f);
        assertEquals(1300, (int) values.getAsInteger(IncidentContract.COLUMN_ALTITUDE));

        incident.loadJson(new JSONObject("{\"messageId\":43,\"geometry\":{\"type\":\"Point\",\"coordinates\":[28.3,-25.8]}}"));
        assertEquals(-25.8f, incident.getContentValues().getAsFloat(IncidentContract.COLUMN_LATITUDE), 0.001f);
    }

    @Test
    public void serverIncidentIsSentBackWithItsGeometryObject() throws Exception {
        Incident incident = new Incident();
        incident.loadJson(new JSONObject("{\"messageId\":42,\"geometry\":{\"type\":\"Point\",\"coordinates\":[28.2,-25.7,1300]}}"));

        JSONObject geometry = incident.toJSONObject().getJSONObject("geometry");

        assertEquals(-25.7, geometry.getJSONArray("coordinates").getDouble(1), 0.001);
    }

    @Test
    public void localRowKeepsItsLocalFlagWhenSavedAgain() {
        MatrixCursor row = new MatrixCursor(new IncidentContract().PROJECTION);
        row.addRow(new Object[]{5, 0, "upload", 0, 1, "incident", "Fire", "2016-03-04T10:30:00", null, null,
                -25.7, 28.2, 1300, 5, 1, 1, 0, null, "Tester"});
        row.moveToFirst();
        Incident incident = new Incident();
        incident.loadEntity(row);

        assertEquals(true, incident.getContentValues().getAsBoolean(IncidentContract.COLUMN_LOCAL));
    }
}
