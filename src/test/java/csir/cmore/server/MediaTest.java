package csir.cmore.server;

import csir.cmore.lib.network.NetworkUtilities;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class MediaTest extends ServerTestBase {

    @Test
    public void fetchesMediaIntoTheCacheFolders() throws Exception {
        byte[] held = Base64.getDecoder().decode(mServer.list("media").getJSONObject(0).getString("data"));
        NetworkUtilities network = new NetworkUtilities(mContext);

        String image = network.getImageUrl(301L, 144);
        String media = network.getMediaUrl(301L);

        assertEquals("file://" + NetworkUtilities.IMAGE_PATH + "/301_width=144_mode=Max", image);
        assertEquals("file://" + NetworkUtilities.MEDIA_PATH + "/301", media);
        assertArrayEquals(held, Files.readAllBytes(new File(image.substring(7)).toPath()));
        assertArrayEquals(held, Files.readAllBytes(new File(media.substring(7)).toPath()));
        assertEquals("", network.getMediaUrl(999L));
    }
}
