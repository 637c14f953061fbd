/*
 * Builds and drives the sell-side percent entry for one fund of a percent-to-percent transfer,
 * where the amount sold is a whole percent of the fund's balance. newInstance hands a new fragment
 * and its values to the base's withArguments and returns the result. The three on… hooks,
 * overridden from the base, forward resume, details and save events to the host's listener, which
 * setListener must set first.
 */
package com.belsavik.mobilebenefits.fragment;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dagger.hilt.android.AndroidEntryPoint;

/**
 * The sell step's entry for one fund of a percent-to-percent transfer: the whole percent of the
 * fund's balance to sell. Save hands it back to the fund list (through the host).
 */
@AndroidEntryPoint(InvestmentsEnterPercentFragment.class)
public class InvestmentsTransferPercentToPercentSellEnterPercentFragment extends Hilt_InvestmentsTransferPercentToPercentSellEnterPercentFragment {
    /** Set by the host (BaseActivity.bindFragmentListener) as the fragment attaches. */
    private InvestmentsTransferPercentToPercentSellEnterPercentListener mListener;

    /**
     * Unlike the buy and realign percent entries, this factory takes no total percent parameter.
     */
    @NonNull
    public static InvestmentsTransferPercentToPercentSellEnterPercentFragment newInstance(@NonNull String fundName, @NonNull String listItemContentWithId,
            @Nullable String currentBalanceLabel, @Nullable String currentBalance, @Nullable String tickerSymbolLabel,
            @Nullable String tickerSymbolValue, @Nullable String detailsButtonLabel, @Nullable String detailsButtonUri,
            @Nullable String detailsButtonScreenTitle, @Nullable String detailsButtonListItemContent, @Nullable String title,
            int percentInitialValue, @Nullable String percentHint, @Nullable String percentHelperText,
            double percentMinValue, double percentMaxValue, int percentMaxLength) {
        // Null stands in the total-percent position, so this entry passes the base no total, and
        // that parameter must be a boxed type to accept null; the other values keep the same order
        // as in the buy entries.
        return withArguments(new InvestmentsTransferPercentToPercentSellEnterPercentFragment(), fundName, listItemContentWithId, currentBalanceLabel, currentBalance,
                tickerSymbolLabel, tickerSymbolValue, detailsButtonLabel, detailsButtonUri, detailsButtonScreenTitle,
                detailsButtonListItemContent, title, null, percentInitialValue, percentHint, percentHelperText,
                percentMinValue, percentMaxValue, percentMaxLength);
    }

    @Override
    protected void onPercentResume(@NonNull String fundName) {
        // Passes the fund name on resume so the host can show it as the title; mListener has to be
        // set before this runs.
        mListener.onInvestmentsTransferPercentToPercentSellEnterPercentResume(fundName);
    }

    @Override
    protected void onDetailsButtonClick(String detailsButtonUri, String screenTitle, String listItemContent) {
        // Hands the details link, title and content to the host unchanged so it can open the
        // fund's details.
        mListener.onInvestmentsTransferPercentToPercentSellEnterPercentDetailsButtonClick(detailsButtonUri, screenTitle, listItemContent);
    }

    @Override
    protected void onSaveButtonClick(String listItemContentWithId, int percent) {
        // The percent arrives as an int, so only whole percents reach the host, even though the
        // minimum and maximum limits are passed in as doubles.
        mListener.onInvestmentsTransferPercentToPercentSellEnterPercentSaveButtonClick(listItemContentWithId, percent);
    }

    public void setListener(InvestmentsTransferPercentToPercentSellEnterPercentListener listener) {
        mListener = listener;
    }

    /** The host: it shows the fund's name as the title, opens the fund's details and takes the percent. */
    public interface InvestmentsTransferPercentToPercentSellEnterPercentListener {
        void onInvestmentsTransferPercentToPercentSellEnterPercentResume(@NonNull String fundName);
        void onInvestmentsTransferPercentToPercentSellEnterPercentDetailsButtonClick(String uri, String title, String content);
        void onInvestmentsTransferPercentToPercentSellEnterPercentSaveButtonClick(String listItemContentWithId, int percent);
    }
}
