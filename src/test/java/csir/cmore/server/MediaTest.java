package csir.cmore.server;

import csir.cmore.lib.AccountHelper;
import csir.cmore.lib.CmoreConstants;
import csir.cmore.lib.network.NetworkUtilities;

import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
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

    @Test
    public void keepsNoFileOfADownloadCutOffMidway() throws Exception {
        try (ServerSocket cut = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                while (true) {
                    try (Socket call = cut.accept()) {
                        call.getInputStream().read(new byte[8192]);
                        call.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 1000\r\n\r\ncut"
                                .getBytes(StandardCharsets.US_ASCII));
                    } catch (IOException closed) {
                        return;
                    }
                }
            }).start();
            AccountHelper account = new AccountHelper(mContext);
            account.getAccountManager().setUserData(account.getAccount(), CmoreConstants.KEY_SERVER_ADDRESS,
                    "http://127.0.0.1:" + cut.getLocalPort() + "/cmore");
            NetworkUtilities network = new NetworkUtilities(mContext);

            for (int call = 0; call < 2; call++) {
                assertEquals("", network.getImageUrl(302L, 144));
                assertEquals("", network.getMediaUrl(302L));
            }
        }
    }
}
