package com.belsavik.mobilebenefits.fragment;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dagger.hilt.android.AndroidEntryPoint;

/**
 * The buy step's entry for one fund of a percent-to-percent transfer: the whole percent of the
 * moved money that goes into the fund. Save hands it back to the fund list (through the host).
 */
@AndroidEntryPoint(InvestmentsEnterPercentFragment.class)
public class InvestmentsTransferPercentToPercentBuyEnterPercentFragment extends Hilt_InvestmentsTransferPercentToPercentBuyEnterPercentFragment {
    /** Set by the host (BaseActivity.bindFragmentListener) as the fragment attaches. */
    private InvestmentsTransferPercentToPercentBuyEnterPercentListener mListener;

    @NonNull
    public static InvestmentsTransferPercentToPercentBuyEnterPercentFragment newInstance(@NonNull String fundName, @NonNull String listItemContentWithId,
            @Nullable String currentBalanceLabel, @Nullable String currentBalance, @Nullable String tickerSymbolLabel,
            @Nullable String tickerSymbolValue, @Nullable String detailsButtonLabel, @Nullable String detailsButtonUri,
            @Nullable String detailsButtonScreenTitle, @Nullable String detailsButtonListItemContent, @Nullable String title,
            int totalPercent,
            int percentInitialValue, @Nullable String percentHint, @Nullable String percentHelperText,
            double percentMinValue, double percentMaxValue, int percentMaxLength) {
        return withArguments(new InvestmentsTransferPercentToPercentBuyEnterPercentFragment(), fundName, listItemContentWithId, currentBalanceLabel, currentBalance,
                tickerSymbolLabel, tickerSymbolValue, detailsButtonLabel, detailsButtonUri, detailsButtonScreenTitle,
                detailsButtonListItemContent, title, totalPercent, percentInitialValue, percentHint, percentHelperText,
                percentMinValue, percentMaxValue, percentMaxLength);
    }

    @Override
    protected void onPercentResume(@NonNull String fundName) {
        mListener.onInvestmentsTransferPercentToPercentBuyEnterPercentResume(fundName);
    }

    @Override
    protected void onDetailsButtonClick(String detailsButtonUri, String screenTitle, String listItemContent) {
        mListener.onInvestmentsTransferPercentToPercentBuyEnterPercentDetailsButtonClick(detailsButtonUri, screenTitle, listItemContent);
    }

    @Override
    protected void onSaveButtonClick(String listItemContentWithId, int percent) {
        mListener.onInvestmentsTransferPercentToPercentBuyEnterPercentSaveButtonClick(listItemContentWithId, percent);
    }

    public void setListener(InvestmentsTransferPercentToPercentBuyEnterPercentListener listener) {
        mListener = listener;
    }

    /** The host: it shows the fund's name as the title, opens the fund's details and takes the percent. */
    public interface InvestmentsTransferPercentToPercentBuyEnterPercentListener {
        void onInvestmentsTransferPercentToPercentBuyEnterPercentResume(@NonNull String fundName);
        void onInvestmentsTransferPercentToPercentBuyEnterPercentDetailsButtonClick(String uri, String title, String content);
        void onInvestmentsTransferPercentToPercentBuyEnterPercentSaveButtonClick(String listItemContentWithId, int percent);
    }
}
