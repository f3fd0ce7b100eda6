package csir.cmore.lib.models;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/**
 * Geo users and tag fields loaded from the server are sent back in the server's own form.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerJsonTest {

    @Test
    public void geoUserIsSentBackWithItsGeometryObject() throws Exception {
        GeoUser user = new GeoUser();
        user.loadJson(new JSONObject("{\"clientId\":12,\"displayName\":\"Pieter's phone\","
                + "\"geometry\":{\"type\":\"Point\",\"coordinates\":[28.29,-25.77,1345]}}"));

        JSONObject geometry = user.toJSONObject().getJSONObject("geometry");

        assertEquals(-25.77, geometry.getJSONArray("coordinates").getDouble(1), 0.001);
    }

    @Test
    public void tagFieldIsSentWithTheServerIdOfItsAcceptedTag() throws Exception {
        TagField field = new TagField();
        field.loadJson(new JSONObject("{\"id\":31,\"tagId\":21,\"name\":\"Linked event\",\"dataType\":\"Message\","
                + "\"acceptedTagId\":22}"));
        field.setAcceptedTagId(3L);

        assertEquals(22L, field.toJSONObject().getLong("acceptedTagId"));
    }
}
