/*
 * Runs a paged wizard that adds a tag to the incident whose local id comes in the incidentId
 * extra. Page fragments drive it through OnFragmentInteractionListener, moving the pager and
 * replacing, inserting or removing the pages after the current one through the PagerAdapter. On
 * upload it inserts a message-tag row, then one tag-value row per form value tied to the new row's
 * id, and finishes with RESULT_OK.
 */
package csir.cmore.csaw.wizard;

import android.app.ActionBar;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import csir.cmore.csaw.R;
import csir.cmore.csaw.wizard.fragment.BaseWizardFragment;
import csir.cmore.csaw.wizard.fragment.FormFragment;
import csir.cmore.csaw.wizard.fragment.TagFragment;
import csir.cmore.lib.models.TagValue;
import csir.cmore.lib.providers.MessageTagContract;
import csir.cmore.lib.providers.TagValueContract;

import java.util.ArrayList;
import java.util.List;

public class WizardActivity extends FragmentActivity implements OnFragmentInteractionListener {

    private static final String TAG = "WizardActivity";
    private static final MessageTagContract MESSAGE_TAG_CONTRACT = new MessageTagContract();
    private static final TagValueContract TAG_VALUE_CONTRACT = new TagValueContract();

    private Long mLocalId;

    private MenuItem mForward;
    private Menu mMenu;

    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pager);

        // Without extras mLocalId stays null; with extras but no incidentId, getLong yields 0.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            this.mLocalId = bundle.getLong("incidentId");
        }

        mPager = (ViewPager) findViewById(R.id.pager);
        mPagerAdapter = new PagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        // ViewPager raises a limit below 1 to 1, so neighbouring pages are still kept.
        mPager.setOffscreenPageLimit(0);
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // no behaviour required
            }

            @Override
            public void onPageSelected(int position) {

                // With exactly two pages, the second hides its forward action and the first shows
                // its page menu. Otherwise, every page but the last shows forward, and the last
                // turns forward into save.
                if (mPagerAdapter.getCount() == 2 && position == 1) {
                    mPagerAdapter.getFragments().get(position).forwardVisibility(false);
                    mPagerAdapter.getFragments().get(0).pageMenuVisibility(true);
                }
                else {
                    if (position < mPagerAdapter.getCount()-1) {
                        mPagerAdapter.getFragments().get(position).forwardVisibility(true);
                        mPagerAdapter.getFragments().get(position).changeSaveToForward();
                    }
                    else if (position >= mPagerAdapter.getCount()-1) {
                        mPagerAdapter.getFragments().get(position).changeForwardToSave();
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // no behaviour required

            }
        });

        ActionBar actionBar = getActionBar();
        actionBar.setTitle("Csaw Tag Wizard");

    }

    private void hideMenuItem(MenuItem menuItem) {
        menuItem.setVisible(false);
    }

    private void showMenuItem(MenuItem menuItem) {
        menuItem.setVisible(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            default:
                break;
        }

        return(super.onOptionsItemSelected(item));
    }

    @Override
    public void onBackPressed() {
        if (mPager.getCurrentItem() == 0) {
            finish();
        }
        onPageBack();
    }

    @Override
    public void onAddFragment(List<BaseWizardFragment> fragments) {

        // Drops every page after the current one before appending. Example: on index 0 of [Domain,
        // Tag, Form], adding [Tag2] leaves [Domain, Tag2] and moves to index 1.
        mPagerAdapter.removePages(mPager.getCurrentItem(), mPagerAdapter.getCount() - 1);

        mPagerAdapter.addFragments(fragments);

        onPageForward();
    }

    @Override
    public void removeFragments(int number) {
        // Removes the given number of pages straight after the current one; if the current page is
        // then last, its forward action becomes save.
        mPagerAdapter.removePages(mPager.getCurrentItem(), mPager.getCurrentItem() + number);

        if (mPager.getCurrentItem() == mPagerAdapter.getCount()-1) {
            ((BaseWizardFragment) mPagerAdapter.getItem(mPager.getCurrentItem())).changeForwardToSave();
        }
    }

    @Override
    public int getLookupCount() { return mPagerAdapter.countLookupDepth(mPager.getCurrentItem()+1); }

    @Override
    public void onAddMoreFragments(List<BaseWizardFragment> fragments) {
        // The net effect inserts the new pages after the current one. Example: on index 1 of [D,
        // T, F], adding [L] cuts [F], appends L, moves to it, then re-appends F to give [D, T, L,
        // F].
        List<BaseWizardFragment> temp = new ArrayList<BaseWizardFragment>();
        temp.addAll(mPagerAdapter.removePages(mPager.getCurrentItem(), mPagerAdapter.getCount() - 1));
        mPagerAdapter.addFragments(fragments);
        onPageForward();
        mPagerAdapter.addFragments(temp);
    }

    @Override
    public void onPageForward() {
        mPager.setCurrentItem(mPager.getCurrentItem() + 1, true);
    }

    @Override
    public void onPageBack() {
        mPager.setCurrentItem(mPager.getCurrentItem() - 1, true);
    }

    @Override
    public void hideKeyboard() {
        if (this.getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
        }
    }

    @Override
    public int getCount() {
        return mPagerAdapter.getCount();
    }

    @Override
    public void onUpload() {
        // Requires the tag page at index 1 and the form at index 2; removing two entries from this
        // copy shifts the form to index 0 without touching the pager.
        List<BaseWizardFragment> fragments = mPagerAdapter.getFragments();

        ContentValues values = new ContentValues();
        values.put("tagId", ((TagFragment) fragments.get(1)).getTagId());
        values.put("messageId", this.mLocalId);
        values.put("syncStatus", "upload");
        Uri messageUri = getContentResolver().insert(MESSAGE_TAG_CONTRACT.CONTENT_URI, values);
        // The new row's id comes from the last segment of the returned URI, and a non-numeric
        // segment makes parseLong throw.
        Long messageTagId = Long.parseLong(messageUri.getLastPathSegment());

        // Skip the domain and tag pages; the form follows them
        fragments.remove(0);
        fragments.remove(0);

        insertTagValues(((FormFragment) fragments.get(0)).getTagValues(messageTagId));

        Toast.makeText(this, "Tag added to the event", Toast.LENGTH_SHORT).show();

        setResult(RESULT_OK);
        finish();
    }

    /**
     * Returns the new ids in the order of tagValues.
     */
    private List<Long> insertTagValues(List<TagValue> tagValues) {
        List<Long> id = new ArrayList<Long>();

        for (TagValue tagValue: tagValues) {
            id.add(insertTagValue(tagValue));
        }
        return id;
    }

    private Long insertTagValue(TagValue tagValue) {
        ContentValues values = new ContentValues();
        values.put("messageTagId", tagValue.getMessageTagId());
        values.put("value", tagValue.getValue());
        values.put("tagFieldId", tagValue.getTagFieldId());
        values.put("syncStatus", "upload");

        return Long.parseLong(getContentResolver()
                .insert(TAG_VALUE_CONTRACT.CONTENT_URI, values).getLastPathSegment());
    }

    /**
     * Jumps to the first page whose value is empty and returns false; returns true only when every
     * page has a value, which includes an empty list.
     */
    private boolean completedDataFields() {

        List<BaseWizardFragment> frag = mPagerAdapter.getFragments();

        for (int i = 0; i < frag.size(); i++) {
            if (frag.get(i).getValue().isEmpty()) {
                mPager.setCurrentItem(i, true);
                return false;
            }
        }
        return true;
    }
}
