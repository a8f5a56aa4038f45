/*
 * Builds a donations fragment whose whole configuration travels as named entries in an arguments
 * Bundle. create reads a public key and two catalog string arrays from the app's resources. It
 * passes them to newInstance with only the Google option switched on, debug off, and the other
 * three providers disabled with null settings. newInstance stores each parameter under a fixed
 * string key and attaches the Bundle before returning, so the values stay with the fragment if the
 * framework re-creates it.
 */
package ua.pp.formatbce.smsfilter.ui.fragments;

import android.content.Context;
import android.os.Bundle;

import ua.pp.formatbce.smsfilter.R;

/**
 * A subclass of the {@link TitleDonationsFragment}.
 *
 */
public class MyDonationsFragment extends TitleDonationsFragment {

    /**
     * The catalog keys and the catalog values come from two separate array resources and are
     * handed over in that order, so any pairing between them depends on how those resource files
     * are kept.
     */
    public static MyDonationsFragment create(final Context context){
        return newInstance(
                false,
                true,
                context.getString(R.string.google_pub_key),
                context.getResources().getStringArray(R.array.donation_google_catalog_keys),
                context.getResources().getStringArray(R.array.donation_google_catalog_values),
                false,
                null,
                null,
                null,
                false,
                null,
                null,
                false,
                null);
    }

    public static MyDonationsFragment newInstance(final boolean debug,
                                                  final boolean googleEnabled,
                                                  final String googlePubkey,
                                                  final String[] googleCatalog,
                                                  final String[] googleCatalogValues,
                                                  final boolean paypalEnabled,
                                                  final String paypalUser,
                                                  final String paypalCurrencyCode,
                                                  final String mPaypalItemName,
                                                  final boolean flattrEnabled,
                                                  final String flattrProjectUrl,
                                                  final String flattrUrl,
                                                  final boolean bitcoinEnabled,
                                                  final String bitcoinAddress){
        // The fragment is built with its no-argument constructor and configured only through the
        // Bundle, because Android re-creates fragments with that constructor and restores only
        // their arguments.
        final MyDonationsFragment fragment = new MyDonationsFragment();
        final Bundle args = new Bundle();

        // The key strings written here are the contract with whatever reads the arguments back;
        // renaming one leaves that value unread.
        args.putBoolean("debug", debug);

        args.putBoolean("googleEnabled", googleEnabled);
        args.putString("googlePubkey", googlePubkey);
        args.putStringArray("googleCatalog", googleCatalog);
        args.putStringArray("googleCatalogValues", googleCatalogValues);

        args.putBoolean("paypalEnabled", paypalEnabled);
        args.putString("paypalUser", paypalUser);
        args.putString("paypalCurrencyCode", paypalCurrencyCode);
        args.putString("mPaypalItemName", mPaypalItemName);

        args.putBoolean("flattrEnabled", flattrEnabled);
        args.putString("flattrProjectUrl", flattrProjectUrl);
        args.putString("flattrUrl", flattrUrl);

        args.putBoolean("bitcoinEnabled", bitcoinEnabled);
        args.putString("bitcoinAddress", bitcoinAddress);

        // setArguments is called right after construction, before the fragment can be attached,
        // which is when the framework still accepts new arguments.
        fragment.setArguments(args);
        return fragment;
    }

}
