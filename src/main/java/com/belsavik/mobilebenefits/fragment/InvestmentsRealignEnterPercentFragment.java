package com.belsavik.mobilebenefits.fragment;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dagger.hilt.android.AndroidEntryPoint;

/**
 * The entry for one fund of a realignment: the whole percent of the holdings the fund is to
 * have. Save hands it back to the fund list (through the host).
 */
@AndroidEntryPoint(InvestmentsEnterPercentFragment.class)
public class InvestmentsRealignEnterPercentFragment extends Hilt_InvestmentsRealignEnterPercentFragment {
    /** Set by the host (BaseActivity.bindFragmentListener) as the fragment attaches. */
    private InvestmentsRealignEnterPercentListener mListener;

    @NonNull
    public static InvestmentsRealignEnterPercentFragment newInstance(@NonNull String fundName, @NonNull String listItemContentWithId,
            @Nullable String currentBalanceLabel, @Nullable String currentBalance, @Nullable String tickerSymbolLabel,
            @Nullable String tickerSymbolValue, @Nullable String detailsButtonLabel, @Nullable String detailsButtonUri,
            @Nullable String detailsButtonScreenTitle, @Nullable String detailsButtonListItemContent, @Nullable String title,
            int totalPercent,
            int percentInitialValue, @Nullable String percentHint, @Nullable String percentHelperText,
            double percentMinValue, double percentMaxValue, int percentMaxLength) {
        return withArguments(new InvestmentsRealignEnterPercentFragment(), fundName, listItemContentWithId, currentBalanceLabel, currentBalance,
                tickerSymbolLabel, tickerSymbolValue, detailsButtonLabel, detailsButtonUri, detailsButtonScreenTitle,
                detailsButtonListItemContent, title, totalPercent, percentInitialValue, percentHint, percentHelperText,
                percentMinValue, percentMaxValue, percentMaxLength);
    }

    @Override
    protected void onPercentResume(@NonNull String fundName) {
        mListener.onInvestmentsRealignEnterPercentResume(fundName);
    }

    @Override
    protected void onDetailsButtonClick(String detailsButtonUri, String screenTitle, String listItemContent) {
        mListener.onInvestmentsRealignEnterPercentDetailsButtonClick(detailsButtonUri, screenTitle, listItemContent);
    }

    @Override
    protected void onSaveButtonClick(String listItemContentWithId, int percent) {
        mListener.onInvestmentsRealignEnterPercentSaveButtonClick(listItemContentWithId, percent);
    }

    public void setListener(InvestmentsRealignEnterPercentListener listener) {
        mListener = listener;
    }

    /** The host: it shows the fund's name as the title, opens the fund's details and takes the percent. */
    public interface InvestmentsRealignEnterPercentListener {
        void onInvestmentsRealignEnterPercentResume(@NonNull String fundName);
        void onInvestmentsRealignEnterPercentDetailsButtonClick(String uri, String title, String content);
        void onInvestmentsRealignEnterPercentSaveButtonClick(String listItemContentWithId, int percent);
    }
}
