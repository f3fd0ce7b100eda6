/*
 * Entry screen listing incidents: on API 23 and above it requests location, storage, camera and
 * audio permissions and closes if any is refused. It then makes sure the local account exists,
 * enables automatic incident sync and starts a sync; a missing companion install, a newly created
 * account or any failure reading the account closes the screen. A floating button inserts a new
 * incident row and opens CreateActivity for it.
 */
package csir.cmore.csaw;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionButton;

import csir.cmore.lib.AccountHelper;
import csir.cmore.lib.providers.IncidentContract;

public class IncidentListActivity extends FragmentActivity{

    public static final String TAG = "IncidentListActivity";
    public static final String START_WIZARD = "StartWizard";
    public static final String NEW_INCIDENT_ID = "IncidentId";
    private int mPreviousVisibleItem;
    private final IncidentContract INCIDENT_CONTRACT = new IncidentContract();

    /**
     * Requested together in one call; any that stays refused closes the activity.
     */
    final String[] INITIAL_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO
    };
    private static final int PERMISSIONS_REQUEST = 1338;

    /**
     * checkSelfPermission exists only from API 23, so callers must be on that level or above.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean hasPermission(String perm) {
        return(PackageManager.PERMISSION_GRANTED==checkSelfPermission(perm));
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean hasAllPermissions(){
        for (String perm : INITIAL_PERMISSIONS) {
            if (!hasPermission(perm)) {
                return false;
            }
        }

        return true;
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST:
                // Checks the real current grants rather than grantResults; a single missing
                // permission finishes the activity.
                if (!hasAllPermissions()) {
                    finish();
                }
                break;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTitle("Cmore Csaw");
        // Below API 23 the permissions are granted at install, so no check is made.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.d(TAG, "Checking permissions...");
            if (!hasAllPermissions()) {
                requestPermissions(INITIAL_PERMISSIONS, PERMISSIONS_REQUEST);
            }
        }
        //Unpack data on which Account the current user is using
        AccountHelper ah = new AccountHelper(this);
        try {
            if (!ah.isCmoreInstalled()) {
                finish();
            } else {
                if (ah.getAccount() == null) {
                    ah.createAccount();
                    // After creating the account the activity closes, so the list is only shown on
                    // a later start.
                    finish();
                } else {
                    // Turns on automatic incident sync for the account if it is off, then asks for
                    // an immediate sync.
                    if (!ContentResolver.getSyncAutomatically(ah.getAccount(), INCIDENT_CONTRACT.AUTHORITY)){
                        Log.d(TAG, "Enabling Incident Sync");
                        ContentResolver.setSyncAutomatically(ah.getAccount(), INCIDENT_CONTRACT.AUTHORITY, true);
                    }
                    IncidentData.syncNow(this);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(this, "Error reading local Cmore Account", Toast.LENGTH_LONG).show();
            // finish() does not return from onCreate, so the layout below is still set up in every
            // case.
            finish();
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        // Hidden without animation, then shown animated 300 ms later; the scale animations are set
        // after that first show and apply to later show and hide calls.
        fab.hide(false);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                fab.show(true);
                fab.setShowAnimation(AnimationUtils.loadAnimation(IncidentListActivity.this, R.anim.fab_scale_up));
                fab.setHideAnimation(AnimationUtils.loadAnimation(IncidentListActivity.this, R.anim.fab_scale_down));
            }
        }, 300);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createEventAndShowForm();
            }
        });

        // Logs the incident list fragment declared in the layout.
        Log.d("Fragment", getSupportFragmentManager().findFragmentById(R.id.incident_fragment).toString());

    }

    public void createEventAndShowForm(){
        Uri newUri = IncidentData.insert(getContentResolver(),
                "New incident");
        Intent intent = new Intent(
                this, CreateActivity.class);
        intent.putExtra(
                NEW_INCIDENT_ID,
                Long.parseLong(newUri.getLastPathSegment()));
        startActivity(intent);
    }

}
