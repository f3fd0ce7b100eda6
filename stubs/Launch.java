// Stands in for the person at the phone and for the sync app's timing: starts CSAW's launcher beside the sync app
// and the C-more server (their stand-ins), lets the sync app sync once, then prints the texts the screen
// shows and saves a picture of it to target/screen.png. Run: mvn -q -B test -Dtest=Launch
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import csir.cmore.csaw.IncidentListActivity;
import csir.cmore.lib.providers.IncidentContract;
import csir.cmore.server.CmoreServer;
import csir.cmore.sync.SyncHost;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        CmoreServer server = new CmoreServer();
        SyncHost host = SyncHost.install(server.start());
        IncidentListActivity activity = Robolectric.setupActivity(IncidentListActivity.class);
        host.sync(new IncidentContract().AUTHORITY);
        // the list reloads on a background thread, then on the main looper; the floating button shows after 300 ms
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }

        View screen = activity.getWindow().getDecorView();
        print(screen);
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/screen.png");
        server.stop();
    }

    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
