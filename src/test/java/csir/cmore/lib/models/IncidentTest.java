package csir.cmore.lib.models;

import android.content.ContentValues;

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
    }
}
