package com.belsavik.mobilebenefits.fragment;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dagger.hilt.android.AndroidEntryPoint;

/**
 * The entry for one fund of a realignment that also becomes the future elections: the whole
 * percent the fund is to have. Save hands it back to the fund list (through the host).
 */
@AndroidEntryPoint(InvestmentsEnterPercentFragment.class)
public class InvestmentsRealignAndUpdateEnterPercentFragment extends Hilt_InvestmentsRealignAndUpdateEnterPercentFragment {
    /** Set by the host (BaseActivity.bindFragmentListener) as the fragment attaches. */
    private InvestmentsRealignAndUpdateEnterPercentListener mListener;

    @NonNull
    public static InvestmentsRealignAndUpdateEnterPercentFragment newInstance(@NonNull String fundName, @NonNull String listItemContentWithId,
            @Nullable String currentBalanceLabel, @Nullable String currentBalance, @Nullable String tickerSymbolLabel,
            @Nullable String tickerSymbolValue, @Nullable String detailsButtonLabel, @Nullable String detailsButtonUri,
            @Nullable String detailsButtonScreenTitle, @Nullable String detailsButtonListItemContent, @Nullable String title,
            int totalPercent,
            int percentInitialValue, @Nullable String percentHint, @Nullable String percentHelperText,
            double percentMinValue, double percentMaxValue, int percentMaxLength) {
        return withArguments(new InvestmentsRealignAndUpdateEnterPercentFragment(), fundName, listItemContentWithId, currentBalanceLabel, currentBalance,
                tickerSymbolLabel, tickerSymbolValue, detailsButtonLabel, detailsButtonUri, detailsButtonScreenTitle,
                detailsButtonListItemContent, title, totalPercent, percentInitialValue, percentHint, percentHelperText,
                percentMinValue, percentMaxValue, percentMaxLength);
    }

    @Override
    protected void onPercentResume(@NonNull String fundName) {
        mListener.onInvestmentsRealignAndUpdateEnterPercentResume(fundName);
    }

    @Override
    protected void onDetailsButtonClick(String detailsButtonUri, String screenTitle, String listItemContent) {
        mListener.onInvestmentsRealignAndUpdateEnterPercentDetailsButtonClick(detailsButtonUri, screenTitle, listItemContent);
    }

    @Override
    protected void onSaveButtonClick(String listItemContentWithId, int percent) {
        mListener.onInvestmentsRealignAndUpdateEnterPercentSaveButtonClick(listItemContentWithId, percent);
    }

    public void setListener(InvestmentsRealignAndUpdateEnterPercentListener listener) {
        mListener = listener;
    }

    /** The host: it shows the fund's name as the title, opens the fund's details and takes the percent. */
    public interface InvestmentsRealignAndUpdateEnterPercentListener {
        void onInvestmentsRealignAndUpdateEnterPercentResume(@NonNull String fundName);
        void onInvestmentsRealignAndUpdateEnterPercentDetailsButtonClick(String uri, String title, String content);
        void onInvestmentsRealignAndUpdateEnterPercentSaveButtonClick(String listItemContentWithId, int percent);
    }
}
