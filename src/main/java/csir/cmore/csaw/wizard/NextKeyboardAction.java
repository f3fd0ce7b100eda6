/*
 * Turns the soft keyboard's Next action into a page-forward request on the wizard's listener, and
 * leaves other editor actions to the TextView.
 */
package csir.cmore.csaw.wizard;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

public class NextKeyboardAction implements TextView.OnEditorActionListener {
 
    private OnFragmentInteractionListener mListener;

    public NextKeyboardAction(OnFragmentInteractionListener mListener) {
        this.mListener = mListener;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Return true if you have consumed the action, else false.
        boolean handled = false;
        // Only Next is consumed; Done, Go or a hardware Enter returns false, so default handling
        // still runs.
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            mListener.onPageForward();
            handled = true;
        }
        return handled;
    }
}
