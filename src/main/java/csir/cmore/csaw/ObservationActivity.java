/*
 * Takes a photo for an observation. It launches the camera writing to a timestamped file in the
 * media folder, and on success moves that file into the watch folder for upload. The activity
 * finishes after any result. The file name is kept in instance state so it survives recreation
 * while the camera is open.
 */
package csir.cmore.csaw;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import csir.cmore.lib.CmoreConstants;

import java.io.File;

public class ObservationActivity extends Activity {

    private static final String TAG = "ObservationActivity";
    private static final int CAPTURE_IMAGE_REQUEST_CODE = 100;
    private static final String IMAGE_FILENAME_STATE = "ObservationActivity.imageFilename";

    private String mImageFilename;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the camera is not launched again. The pending result still arrives in
        // onActivityResult, which needs the restored name.
        if (savedInstanceState != null) {
            // The camera is already open with this file as its output.
            mImageFilename = savedInstanceState.getString(IMAGE_FILENAME_STATE);
            return;
        }

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        File folder = new File(CmoreConstants.getMediaFolder(this));
        if (!folder.exists()) {
            folder.mkdir();
        }

        // The name has the form obs_<current milliseconds>.jpg, built once and reused when the
        // result arrives.
        mImageFilename = "obs_" + System.currentTimeMillis() + ".jpg";
        String filePath = CmoreConstants.getMediaFolder(this) + File.separator + mImageFilename;

        File imageFile = new File(filePath);
        Uri cameraPicUri = Uri.fromFile(imageFile);
        // With EXTRA_OUTPUT the camera writes the full image to this file, which is why
        // onActivityResult never reads data.
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraPicUri);

        startActivityForResult(cameraIntent, CAPTURE_IMAGE_REQUEST_CODE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(IMAGE_FILENAME_STATE, mImageFilename);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {

            String filePath = CmoreConstants.getMediaFolder(this) + File.separator + mImageFilename;
            File imageFile = new File(filePath);
            // The watch folder is created if absent. The photo is then moved by renaming and keeps
            // the same file name.
            new File(CmoreConstants.getWatchFolder(this)).mkdir();
            imageFile.renameTo(new File(CmoreConstants.getWatchFolder(this) + File.separator + mImageFilename));
            Log.d(TAG, "Created image for upload: " + (CmoreConstants.getWatchFolder(this) + File.separator + mImageFilename));
            Toast.makeText(this, "Observation will be uploaded", Toast.LENGTH_SHORT).show();

        } else if (resultCode == RESULT_CANCELED) {
            mImageFilename = null;
        }

        // Finishes for every result code, not only OK and CANCELED.
        finish();
    }
}
