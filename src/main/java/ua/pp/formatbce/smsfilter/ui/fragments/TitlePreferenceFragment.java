/*
 * Abstract base for titled preference screens: after the PreferenceFragmentCompat view is created
 * it hands itself to the hosting MainActivity through manageNewFragment, while subclasses supply
 * the title.
 */
package ua.pp.formatbce.smsfilter.ui.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.View;

import ua.pp.formatbce.smsfilter.ui.MainActivity;
import ua.pp.formatbce.smsfilter.ui.fragments.interfaces.ITitleProvider;

public abstract class TitlePreferenceFragment extends PreferenceFragmentCompat implements ITitleProvider {

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FragmentActivity activity = getActivity();
        // Registration is skipped without an activity; the cast requires the host to be
        // MainActivity.
        if (activity != null) {
            ((MainActivity) activity).manageNewFragment(this);
        }
    }
}
