/*
 * A tab fragment that only inflates the frg_form layout.
 */
package net.zalsarix.app;

import androidx.fragment.app.Fragment;

public class FrgForm extends Fragment {

    public FrgForm() {
        super(R.layout.frg_form);
    }
}
