/*
 * Declares a DialogFragment subclass that only holds one public string constant.
 */
package csir.cmore.csaw.dialog;

import android.app.DialogFragment;

/**
 * Overrides nothing, so all DialogFragment behavior is inherited unchanged.
 */
public class TagLookupDialog extends DialogFragment {


    // Listing constants
    public static final String ARG_TAG_FIELD = "lookups";
}
