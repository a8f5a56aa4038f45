/*
 * Base for the donation screen, built on the DonationsFragment library class. Once its view exists
 * it registers itself with the hosting MainActivity through manageNewFragment. On attach it asks
 * the activity to rebuild its options menu. It supplies the donate title and drawer item and
 * reports that it is not a root fragment.
 */
package ua.pp.formatbce.smsfilter.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import org.sufficientlysecure.donations.DonationsFragment;

import ua.pp.formatbce.smsfilter.R;
import ua.pp.formatbce.smsfilter.ui.MainActivity;
import ua.pp.formatbce.smsfilter.ui.fragments.interfaces.IDrawerIdProvider;
import ua.pp.formatbce.smsfilter.ui.fragments.interfaces.IRoot;
import ua.pp.formatbce.smsfilter.ui.fragments.interfaces.ITitleProvider;

public abstract class TitleDonationsFragment extends DonationsFragment implements ITitleProvider, IDrawerIdProvider, IRoot {

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FragmentActivity activity = getActivity();
        // The cast requires the host to be MainActivity; the null check skips registration when no
        // activity is attached.
        if (activity != null) {
            ((MainActivity) activity).manageNewFragment(this);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        getActivity().invalidateOptionsMenu();
    }

    @NonNull
    @Override
    public String getTitle(@NonNull Context context) {
        return context.getString(R.string.donate);
    }

    @IdRes
    @Override
    public int getDrawerMenuId() {
        return R.id.menu_donate;
    }

    @Override
    public boolean isRootSMSFragment() {
        return false;
    }
}
