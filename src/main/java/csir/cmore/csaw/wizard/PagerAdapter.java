/*
 * Keeps the wizard's ordered page list, starting with a tag-domain page, and lets the host append,
 * insert or cut pages after a position. getItemPosition compares each fragment's list index with
 * its view id, so the pager refreshes pages whose place changed.
 */
package csir.cmore.csaw.wizard;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import csir.cmore.csaw.wizard.fragment.BaseWizardFragment;
import csir.cmore.csaw.wizard.fragment.TagDomainFragment;

import java.util.ArrayList;
import java.util.List;

public class PagerAdapter extends FragmentPagerAdapter {

    private List<BaseWizardFragment> mFragments = new ArrayList<BaseWizardFragment>();

    public PagerAdapter(FragmentManager fm) {
        super(fm);
        addFragment(TagDomainFragment.newInstance("Tag Domain"));
    }

    @Override
    public Fragment getItem(int position) { return mFragments.get(position); }

    @Override
    public long getItemId(int position) {
        return mFragments.get(position).getViewId();
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }

    /**
     * Example: a page with view id 2 at index 2 reports POSITION_UNCHANGED; moved to index 3, it
     * reports POSITION_NONE.
     */
    @Override
    public int getItemPosition(Object object) {
        int index = mFragments.indexOf(object);
        if (index == ((BaseWizardFragment) object).getViewId())
            return POSITION_UNCHANGED;
        else
            return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) { return mFragments.get(position).getTitle(); }

    public void addFragment(BaseWizardFragment frag) {
        mFragments.add(frag);
        this.notifyDataSetChanged();
    }

    public void addFragments(List<BaseWizardFragment> fragments) {
        for (BaseWizardFragment frag: fragments) {
            mFragments.add(frag);
            this.notifyDataSetChanged();
        }
    }

    /**
     * Inserting [A, B] at 2 into [X, Y, Z] gives [X, Y, A, B, Z], because position advances after
     * each insert.
     */
    public void addFragments(List<BaseWizardFragment> fragments, int position) {
        for (BaseWizardFragment frag: fragments) {
            mFragments.add(position++, frag);
        }
        this.notifyDataSetChanged();
    }

    /**
     * Keeps start_position and removes from end_position down to start_position + 1, so lower
     * indices stay valid. Example: [D, T, F1, F2] with 1 and 3 returns [F1, F2]. If end is not
     * above start, nothing is removed.
     */
    public List<BaseWizardFragment> removePages(int start_position, int end_position) {
        List<BaseWizardFragment> temp = new ArrayList<BaseWizardFragment>();
        for (int i = end_position; i > start_position; i--) {
            BaseWizardFragment frag = mFragments.remove(i);
            temp.add(frag);
        }
        this.notifyDataSetChanged();

        List<BaseWizardFragment> return_list = new ArrayList<BaseWizardFragment>();
        for(int j = temp.size()-1; j>=0; j--) {
            return_list.add(temp.get(j));
        }

        return return_list;
    }

    /**
     * Counts consecutive TagFieldLookup pages from position, stopping at the first other page or
     * the end.
     */
    public int countLookupDepth(int position) {
        int i = position;
        int size = mFragments.size();
        int count = 0;
        while (i < size && mFragments.get(i).hasArgument("TagFieldLookup")) {
            count++;
            i++;
        }
        return count;
    }

    /**
     * Returns a copy, so callers may remove entries without changing the pages.
     */
    public List<BaseWizardFragment> getFragments() {
        return new ArrayList<BaseWizardFragment>(mFragments);
    }

}
