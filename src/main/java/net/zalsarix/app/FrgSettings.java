/*
 * A tab fragment that only inflates the frg_settings layout.
 */
package net.zalsarix.app;

import androidx.fragment.app.Fragment;

public class FrgSettings extends Fragment {

    public FrgSettings() {
        super(R.layout.frg_settings);
    }
}
