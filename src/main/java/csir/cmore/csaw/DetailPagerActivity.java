/*
 * Shows incidents in a swipeable pager with one DetailFragment per row of an incident cursor
 * sorted by _id, newest first. onCreate takes the incident to open from the "ListIndex" extra or
 * saved state and starts loader 0. On the first finished load it builds the adapter and jumps to
 * the row whose server id matches, or to the row whose local id is in "ListLocalIndex" when that
 * id is 0. Later loads only refresh the adapter. The adapter reads the shared mCursor directly,
 * and every item, title and lookup moves its position.
 */
package csir.cmore.csaw;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.Window;

import csir.cmore.lib.models.Incident;
import csir.cmore.lib.models.Tag;
import csir.cmore.lib.process.IncidentProcessor;
import csir.cmore.lib.providers.IncidentContract;

/**
 * Pages through the details of the incidents, one fragment per incident.
 */
public class DetailPagerActivity extends FragmentActivity
        implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = DetailPagerActivity.class.getSimpleName();
    private static final IncidentContract INCIDENT_CONTRACT = new IncidentContract();
    private static final String KEY_POSITION = "CursorPosition";
    /**
     * Holds the last position getItem built a fragment for; the pager also builds neighbouring
     * pages ahead, so this can differ from the page on screen.
     */
    private Integer mCurrentPage = 0;
    /**
     * Replaced on every load; all adapter methods reposition this one cursor, so no method can
     * rely on a position left by another.
     */
    private Cursor mCursor;
    private DetailPagerAdapter mDetailPagerAdapter;
    private ViewPager mViewPager;
    /**
     * Server id of the incident to open first; 0 means open by local id instead.
     */
    private Long mId;
    private boolean mFirstLoad = true;
    private IncidentProcessor processor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Window features must be requested before setContentView, so this comes first.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setProgressBarIndeterminateVisibility(true);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_pager);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // getLong yields 0 when the key is absent, which sends the first load to the local-id
            // lookup.
            mId = extras.getLong("ListIndex");
        } else if (savedInstanceState != null) {
            mId = savedInstanceState.getLong("ListIndex");
        }
        processor = new IncidentProcessor(this);
        // Results arrive in onLoadFinished, and again whenever the loader's data changes.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putLong("ListIndex", mId);
        super.onSaveInstanceState(outState);
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // No selection, so every incident row is returned, highest _id first.
        CursorLoader cl = new CursorLoader(this, INCIDENT_CONTRACT.CONTENT_URI, INCIDENT_CONTRACT.PROJECTION,
                null, null, "_id DESC");

        return cl;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        mCursor = cursor;

        // The adapter and start page are set once; repeating this on reloads would jump the pager
        // back to the first incident.
        if (mFirstLoad) {
            mFirstLoad = false;
            mDetailPagerAdapter = new DetailPagerAdapter(getSupportFragmentManager());

            mViewPager = (ViewPager) findViewById(R.id.pager);
            mViewPager.setAdapter(mDetailPagerAdapter);
            // For example mId 42 scans for the row with server id 42 and shows that page.
            if(mId != 0) {
                mViewPager.setCurrentItem(mDetailPagerAdapter.getPositionOfServerId(mId));
            } else{
                Bundle extras = getIntent().getExtras();
                mViewPager.setCurrentItem(mDetailPagerAdapter.getPositionOfLocalId(extras.getLong("ListLocalIndex")));
            }
        } else {
            // Makes the pager call getCount again and rebuild pages from the new cursor.
            mDetailPagerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }
    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        if (mCursor != null) {
            // Closes the cursor the loader handed over once that data is no longer valid.
            mCursor.close();
        }
    }

    /**
     * Builds a fresh fragment per page from the current cursor row; FragmentStatePagerAdapter
     * keeps only saved state for pages that leave the screen.
     */
    public class DetailPagerAdapter extends FragmentStatePagerAdapter {
        public DetailPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Row values are copied into the argument Bundle, so the fragment does not hold on to
            // the cursor.
            mCursor.moveToPosition(position);
            mCurrentPage = position;
            Fragment d = new DetailFragment();

            Bundle args = new Bundle();

            String state = mCursor.getString(IncidentContract.NUM_CURRENT_STATE);


            args.putLong("_id", mCursor.getLong(IncidentContract.NUM_ID));
            args.putLong("serverId", mCursor.getLong(IncidentContract.NUM_SERVERID));
            args.putString("description", mCursor.getString(IncidentContract.NUM_DESCRIPTION));
            args.putString("displayName", mCursor.getString(IncidentContract.NUM_DISPLAYNAME));
            args.putString("picUrl", mCursor.getString(IncidentContract.NUM_PICURL));
            args.putFloat("latitude", mCursor.getFloat(IncidentContract.NUM_LATITUDE));
            args.putFloat("longitude", mCursor.getFloat(IncidentContract.NUM_LONGITUDE));
            // The local flag is stored as an integer; only 1 counts as true.
            args.putBoolean("local", mCursor.getInt(IncidentContract.NUM_LOCAL) == 1);
            args.putLong("ownerGroupId", mCursor.getLong(IncidentContract.NUM_GROUPID));
            args.putString("timestamp", mCursor.getString(IncidentContract.NUM_TIMESTAMP));

            // Rows without a workflow state are shown as "Pending".
            if (state == null) {
                state = "Pending";
            }
            args.putString("workFlowState", state);

            d.setArguments(args);

            return d;
        }

        @Override
        public int getCount() {
            return mCursor.getCount();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title;

            mCursor.moveToPosition(position);
            // Looks the incident up by local id; a tag named "Fire" and server id 17 give "Fire
            // 17", no tag gives "Event 17".
            Incident event = processor.findById(mCursor.getLong(IncidentContract.NUM_ID));
            if (event  != null) {
                Tag tag = event.firstTag(getApplicationContext());
                Long rIndex = mCursor.getLong(IncidentContract.NUM_SERVERID);
                title = tag != null ? tag.getName() + " " + rIndex.toString() : "Event " + rIndex.toString();
            } else {
                title = "Event not Fount";
            }
            return title;
        }

        /**
         * Linear scan from the first row; returns the first matching position, leaving the cursor
         * there, or -1 when nothing matches.
         */
        public int getPositionOfServerId(final long serverId) {
            mCursor.moveToFirst();
            do {
                if (mCursor.getLong(IncidentContract.NUM_SERVERID) == serverId) {
                    return mCursor.getPosition();
                }
            } while (mCursor.moveToNext());

            return -1;
        }

        /**
         * Same scan as getPositionOfServerId but against the local _id column.
         */
        public int getPositionOfLocalId(final long id) {
            mCursor.moveToFirst();
            do {
                if (mCursor.getLong(IncidentContract.NUM_ID) == id) {
                    return mCursor.getPosition();
                }
            } while (mCursor.moveToNext());

            return -1;
        }
    }
}
