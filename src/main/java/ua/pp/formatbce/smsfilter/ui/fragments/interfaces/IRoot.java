package ua.pp.formatbce.smsfilter.ui.fragments.interfaces;

/**
 * Shows whether current fragment is root
 */
public interface IRoot {

    /**
     * StatisticsFragment and TitleDonationsFragment both return false.
     */
    boolean isRootSMSFragment();
}
