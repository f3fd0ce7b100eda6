/*
 * Shows incidents from a content provider in a RecyclerView. They load through a cursor loader
 * whose selection and arguments sit in two fields, and the search box rewrites those fields and
 * then restarts the loader. A broadcast receiver for "SyncStatus" drives the swipe-refresh
 * spinner, and both the swipe gesture and a menu item start a sync. When the hosting intent
 * carries a "serverId" extra, the first successful load opens the detail pager for that incident
 * once. A cursor reporting a count of -1 swaps the list's prompts for an error view with a store
 * link.
 */
package csir.cmore.csaw;

import android.accounts.Account;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.NavUtils;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import csir.cmore.csaw.util.GracefulCursorLoader;
import csir.cmore.csaw.util.IncidentListCursorAdapter;
import csir.cmore.lib.AccountHelper;
import csir.cmore.lib.providers.IncidentContract;

import java.util.ArrayList;
import java.util.List;

public class IncidentListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    public static final String TAG = "IncidentListFragment";
    public static final String KEY_LIST_ID = "ListIndex";
    public static final String KEY_LOCAL_LIST_ID = "ListLocalIndex";
    public static final int INCIDENT_PAGER_REQUEST_CODE = 1;
	private static final IncidentContract INCIDENT_CONTRACT = new IncidentContract();

    private RecyclerView mListView;
    private IncidentListCursorAdapter mAdapter;
    private SwipeRefreshLayout mRefreshLayout;
    private SyncReceiver mSyncReceiver;

    private List<Bitmap> mPhotos = new ArrayList<Bitmap>();

    /**
     * The default selection hides rows whose messageType is "system" but keeps rows where it is
     * null, because "messageType != ?" alone is not true for NULL in SQL. The matching argument
     * array binds "system" to the placeholder.
     */
    private String mConstraint = "(messageType is null OR messageType != ?)";
    private String[] mConstraintArgs = new String[]{"system"};
    private TextView mEmptyPromptView;
    private View mReinstallPromptView;
    private View mCallToActionButton;

    /**
     * -1 means nothing is waiting to be opened. onCreateView sets it from the intent and
     * onLoadFinished resets it after opening.
     */
    private long mAutoOpenId = -1;

    private IntentFilter mAction = new IntentFilter("SyncStatus");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSyncReceiver = new SyncReceiver();
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the fragment instance.
        getActivity().registerReceiver(mSyncReceiver, mAction);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(mSyncReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_list, container, false);
        mRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.list_refresh);
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                sync();
            }
        });
        
        Account mAccount = new AccountHelper(getActivity()).getAccount();
        AccountHelper ah = new AccountHelper(getActivity());
        // The pending-sync check runs only when AccountHelper reports the app installed and an
        // account exists. If a sync is pending, the spinner is switched on one second later rather
        // than immediately.
        if (ah.isCmoreInstalled() && mAccount != null) {
            ContentResolver cr = getActivity().getContentResolver();
            boolean syncActive = ContentResolver.isSyncPending(mAccount, INCIDENT_CONTRACT.AUTHORITY);
            if(syncActive){
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mRefreshLayout.setRefreshing(true);
                    }
                },1000);
            }
        }
        

        mEmptyPromptView = (TextView) v.findViewById(android.R.id.empty);
        mReinstallPromptView = v.findViewById(R.id.error);
        mCallToActionButton = v.findViewById(R.id.callToAction);
        mListView = (RecyclerView) v.findViewById(R.id.list);
        // setupData sets the adapter and layout manager on mListView, so the view lookups above
        // must come first.
        setupData();
        
        // onLoadFinished checks this value each time a load completes.
        mAutoOpenId = getActivity().getIntent().getLongExtra("serverId", -1);

        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case INCIDENT_PAGER_REQUEST_CODE:
            // On return from the detail pager, the adapter redraws from its current cursor without
            // reloading.
            mAdapter.notifyDataSetChanged();
            break;
        default:
            break;
        }
    }

    private void setupData() {

        // The adapter starts with no cursor, and onLoadFinished swaps data in. Loader id 0 is the
        // same id that the search listener restarts.
        mAdapter = new IncidentListCursorAdapter(getActivity(), null);
        getLoaderManager().initLoader(0, null, this);

        clearBitmaps();
        mListView.setAdapter(mAdapter);
        mListView.setLayoutManager(new LinearLayoutManager(getActivity()));
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The query reads mConstraint and mConstraintArgs when the loader is created. Search
        // changes therefore apply only after restartLoader, and rows come newest _id first.
        return new GracefulCursorLoader(getActivity(),
                INCIDENT_CONTRACT.CONTENT_URI, INCIDENT_CONTRACT.PROJECTION,
                mConstraint, mConstraintArgs, "_id DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        // A count of -1 is handled as a failure. The empty prompt is hidden, the error view is
        // shown, and its button opens the app's store page. The adapter keeps whatever cursor it
        // already had.
        if (cursor != null && cursor.getCount() == -1) {
            mEmptyPromptView.setVisibility(View.GONE);
            mReinstallPromptView.setVisibility(View.VISIBLE);
            mCallToActionButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    getActivity().startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri
                                    .parse("market://details?id=csir.cmore.csaw")));
                }
            });
        } else {
            // A null or empty cursor shows the empty prompt. Either way the error view is hidden.
            if (cursor != null && cursor.getCount() > 0) {
                mEmptyPromptView.setVisibility(View.GONE);
                mReinstallPromptView.setVisibility(View.GONE);
            } else {
                mEmptyPromptView.setVisibility(View.VISIBLE);
                mReinstallPromptView.setVisibility(View.GONE);
            }

            mAdapter.swapCursor(cursor);
            
            Log.d(TAG, "Trying to auto open: " + mAutoOpenId);
            
            // The detail pager receives the server id under KEY_LIST_ID. The id is then reset so
            // later reloads, such as search restarts, do not open it again.
            if (mAutoOpenId != -1) {
                Intent intent = new Intent(getActivity(), DetailPagerActivity.class);
                intent.putExtra(KEY_LIST_ID, mAutoOpenId);
                startActivityForResult(intent, INCIDENT_PAGER_REQUEST_CODE);
                mAutoOpenId = -1;
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // Drops the cursor reference when the loader resets, so the adapter stops reading a cursor
        // the loader is releasing.
        mAdapter.swapCursor(null);
    }

    /**
     * Recycles every bitmap held in mPhotos, empties the list and then requests garbage
     * collection.
     */
    public void clearBitmaps() {
        for (Bitmap photo : mPhotos) {
            photo.recycle();
        }
        mPhotos.clear();
        System.gc();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // The filter item is consumed here because its SearchView handles the typing itself.
        case R.id.list_filter:
            return true;
        case R.id.listSync:
            sync();
            return true;
        case android.R.id.home:
            NavUtils.navigateUpFromSameTask(getActivity());
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstance) {
        super.onActivityCreated(savedInstance);
        // Without this call the fragment's menu callbacks are not invoked.
        setHasOptionsMenu(true);
    }
    
    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.list_menu, menu);
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.list_filter).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submission to the SearchView's default handling.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (newText != null) {
                    // Each _, % or ^ is prefixed with ^, matching the ESCAPE '^' clause so those
                    // characters match literally. For example, "50%" becomes "50^%" and is bound
                    // as "%50^%%".
                    newText = newText.replaceAll("([_%^])", "^$1");
                }
                // The search text is bound as a selection argument, not concatenated into the SQL
                mConstraint = "(messageType is null OR messageType != ?) AND description LIKE ? ESCAPE '^'";
                mConstraintArgs = new String[]{"system", "%" + newText + "%"};
                // Restarting discards the old loader, so onCreateLoader builds a new one from the
                // updated selection.
                getLoaderManager().restartLoader(0, null,
                        IncidentListFragment.this);
                return true;
            }
        });
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        
    }

    private void sync() {

        // The spinner turns on at once and is turned off by SyncReceiver when a false status
        // arrives.
        mRefreshLayout.setRefreshing(true);
        IncidentData.syncNow(getActivity());
        Toast.makeText(getActivity(), "Synchronising...", Toast.LENGTH_SHORT)
                .show();

    }

    /**
     * An intent with no extras is ignored. Otherwise, a true "SyncStatus" shows the spinner, and a
     * false one hides it and toasts completion. Because getBoolean defaults to false, extras
     * lacking that key also count as finished.
     */
    public class SyncReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                Boolean SyncStatus = extras.getBoolean("SyncStatus");
                if (SyncStatus) {
                    mRefreshLayout.setRefreshing(true);
                } else {
                    mRefreshLayout.setRefreshing(false);
                    Toast.makeText(getActivity(), "Done Synchronising",
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

}
