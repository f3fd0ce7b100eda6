/*
 * Host callbacks for the tag wizard: page forward or back, hide the keyboard, count pages, change
 * the pages after the current one, count lookup pages, and upload.
 */
package csir.cmore.csaw.wizard;

import csir.cmore.csaw.wizard.fragment.BaseWizardFragment;

import java.util.List;

public interface OnFragmentInteractionListener {
    void onPageForward();
    void onPageBack();
    void hideKeyboard();
    int getCount();
    void onAddFragment(List<BaseWizardFragment> fragment);
    void removeFragments(int count);
    int getLookupCount();
    void onAddMoreFragments(List<BaseWizardFragment> fragments);
    void onUpload();
}
