/*
 * Lets the user edit an incident's description and coordinates next to a tag list fragment, then
 * either save them or launch a wizard to add tags. Text watchers keep the N/S and E/W labels in
 * step with the sign of each coordinate, and tapping a label flips that sign. The incident id
 * comes from the launching intent's extras and is shared by saving, the add-tag wizard and
 * getMessageId. Saving first asks the fragment to save its values, then updates the incident row
 * and hands the edited values back to the caller as the activity result.
 */
package csir.cmore.csaw;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import csir.cmore.csaw.wizard.WizardActivity;
import csir.cmore.lib.models.Incident;
import csir.cmore.lib.process.IncidentProcessor;
import csir.cmore.lib.providers.IncidentContract;

public class TagListActivity extends FragmentActivity {

    private static final String TAG = "TagListActivity";
    private static final IncidentContract INCIDENT_CONTRACT = new IncidentContract();
    /**
     * Request code for the wizard; onActivityResult refreshes the tag list only for this code.
     */
    private static final int REQUEST_ADD_TAG = 121;
    /**
     * Local incident id; it stays null if the activity was started with no extras.
     */
    private Long mLocalId;
    private EditText description;
    private EditText latitude;
    private EditText longitude;
    private TextView horizontalIndication;
    private TextView verticalIndication;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tag_list);

        final Bundle bundle = getIntent().getExtras();

        description = (EditText) findViewById(R.id.edit_description);
        latitude = (EditText) findViewById(R.id.edit_latitude);
        longitude = (EditText) findViewById(R.id.edit_longitude);
        horizontalIndication = (TextView) findViewById(R.id.horizontal_indication);
        verticalIndication = (TextView) findViewById(R.id.vertical_indication);

        latitude.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any minus sign marks the southern hemisphere: "-25.7" shows S, while "25.7" or
                // empty text shows N.
                if (s.toString().contains("-")) {
                    verticalIndication.setText("S");
                } else {
                    verticalIndication.setText("N");
                }
            }
        });

        longitude.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same rule for longitude: a minus sign shows W, anything else shows E.
                if (s.toString().contains("-")) {
                    horizontalIndication.setText("W");
                } else {
                    horizontalIndication.setText("E");
                }
            }
        });

        horizontalIndication.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Flips the sign of the longitude text: "-28.2" becomes "28.2" by dropping
                        // the first character, and "28.2" becomes "-28.2". The setText call fires
                        // the longitude watcher, which then updates this label.
                        String coord = longitude.getText().toString();

                        if (coord.contains("-")) {
                            longitude.setText(coord.substring(1));
                        } else {
                            longitude.setText("-" + coord);
                        }
                    }
                }
        );

        verticalIndication.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same sign flip for latitude; the latitude watcher then refreshes the N/S
                        // label.
                        String coord = latitude.getText().toString();

                        if (coord.contains("-")) {
                            latitude.setText(coord.substring(1));
                        } else {
                            latitude.setText("-" + coord);
                        }
                    }
                }
        );

        // Runs after the watchers are registered, so filling in the coordinates here also sets the
        // initial hemisphere labels.
        if (bundle != null) {
            // Bundle.getLong yields 0 when the key is missing, so extras without an incident id
            // give id 0 rather than null.
            mLocalId = bundle.getLong("incidentId");
            description.setText(bundle.getString("description"));
            latitude.setText(bundle.getString("latitude"));
            longitude.setText(bundle.getString("longitude"));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.tag_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // Looked up before the switch, but only the save action uses it.
        TagListFragment tlFragment = (TagListFragment) getFragmentManager().findFragmentById(R.id.tag_fragment);

        switch (id) {
            case R.id.action_tag_add:
                onAddTagButton();
                return true;
            case R.id.action_tag_save:
                // The fragment's values are saved before the incident row is updated.
                tlFragment.saveValues();

                //check sync status
                IncidentProcessor incidentProcessor = new IncidentProcessor(this);
                Incident incident = incidentProcessor.findById(mLocalId);
                ContentValues contentValues = new ContentValues();
                // Only an incident that is already synchronised or uploaded is marked as changed;
                // any other status is written back unchanged because the key is left out.
                if (incident.getSyncStatus().equals("synchronised") || incident.getSyncStatus().equals("uploaded")) {
                    contentValues.put("syncStatus", "change");
                }
                contentValues.put("description", description.getText().toString());
                // Empty coordinate text is stored as null instead of an empty string.
                contentValues.put("latitude", !latitude.getText().toString().isEmpty() ? latitude.getText().toString() : null);
                contentValues.put("longitude", !longitude.getText().toString().isEmpty() ? longitude.getText().toString() : null);
                Uri uri = Uri.parse(INCIDENT_CONTRACT.CONTENT_URI + "/" + mLocalId);
                int records = getContentResolver().update(uri, contentValues, null, null);
                Log.d(TAG, "Updated Incident (" + mLocalId + ": " + description.getText() + "): " + records + " records updated.");

                // The result carries the same values the row received, with empty coordinates
                // again sent as null.
                Intent result = new Intent();
                result.putExtra("description", description.getText().toString());
                result.putExtra("latitude", !latitude.getText().toString().isEmpty() ? latitude.getText().toString() : null);
                result.putExtra("longitude", !longitude.getText().toString().isEmpty() ? longitude.getText().toString() : null);

                // setResult must come before finish for the caller to receive RESULT_OK together
                // with these extras.
                setResult(RESULT_OK, result);
                finish();
                return true;
            // Cancel and Up both close without setting a result, so the caller receives
            // RESULT_CANCELED and the incident edits made here are not saved.
            case R.id.action_tag_cancel:
                finish();
                return true;
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts the wizard for this incident; its result comes back to onActivityResult under
     * REQUEST_ADD_TAG.
     */
    public void onAddTagButton() {
        Intent intent = new Intent(this, WizardActivity.class);
        intent.putExtra("incidentId", mLocalId);
        startActivityForResult(intent, REQUEST_ADD_TAG);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case REQUEST_ADD_TAG:
                // A cancelled wizard leaves the list as it is; only a successful one triggers the
                // fragment's delayed refresh.
                if (resultCode == RESULT_OK) {
                    TagListFragment tlFragment = (TagListFragment) getFragmentManager().findFragmentById(R.id.tag_fragment);
                    tlFragment.delayedUpdate();
                }
                break;
        }
    }

    /**
     * Returns the incident id read from the extras, or null if none were supplied.
     */
    public Long getMessageId() {
        return mLocalId;
    }

}
