/*
 * Builds and drives the sell-side dollar entry for one fund of a dollar-to-dollar transfer.
 * newInstance packs the display texts, limits and maximum length into an argument Bundle through
 * the base's newArguments, then adds the over-balance error text. The three notify hooks,
 * overridden from the base, only forward their values to the host's listener. setListener must run
 * before the base calls any hook, because each hook calls mListener directly.
 */
package com.belsavik.mobilebenefits.fragment;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.math.BigDecimal;

import dagger.hilt.android.AndroidEntryPoint;

/** The sell step's entry for one fund of a dollar-to-dollar transfer (rules in the base). */
@AndroidEntryPoint(InvestmentsTransferSellEnterDollarAmountFragment.class)
public class InvestmentsTransferDollarToDollarSellEnterDollarAmountFragment extends Hilt_InvestmentsTransferDollarToDollarSellEnterDollarAmountFragment {
    /** Set by the host (BaseActivity.bindFragmentListener) as the fragment attaches. */
    private InvestmentsTransferDollarToDollarSellEnterDollarAmountListener mListener;

    /**
     * Public and without parameters so the framework can re-create the fragment by itself; for
     * that reason every value travels in the argument Bundle built by newInstance rather than in
     * constructor parameters.
     */
    public InvestmentsTransferDollarToDollarSellEnterDollarAmountFragment() {}

    @NonNull
    public static InvestmentsTransferDollarToDollarSellEnterDollarAmountFragment newInstance(@NonNull String fundName,
            @NonNull String listItemContentWithId,
            @Nullable String currentBalanceLabel,
            @Nullable String currentBalance,
            @Nullable String tickerSymbolLabel,
            @Nullable String tickerSymbolValue,
            @Nullable String detailsButtonLabel,
            @Nullable String detailsButtonUri,
            @Nullable String detailsButtonScreenTitle,
            @Nullable String detailsButtonListItemContent,
            @Nullable String title,
            @Nullable BigDecimal sellDollarAmountInitialValue,
            @Nullable String sellDollarAmountHint,
            @Nullable String sellDollarAmountHelperText,
            @NonNull BigDecimal sellDollarAmountMinValue,
            @NonNull BigDecimal sellDollarAmountMaxValue,
            @Nullable String balanceOverErrorText,
            int sellDollarAmountMaxLength) {
        // Only the empty constructor is used, so a re-created fragment and a fresh one start from
        // the same argument Bundle.
        InvestmentsTransferDollarToDollarSellEnterDollarAmountFragment fragment = new InvestmentsTransferDollarToDollarSellEnterDollarAmountFragment();
        Bundle arguments = newArguments(fundName, listItemContentWithId, currentBalanceLabel, currentBalance, tickerSymbolLabel, tickerSymbolValue,
                detailsButtonLabel, detailsButtonUri, detailsButtonScreenTitle, detailsButtonListItemContent, title, sellDollarAmountInitialValue,
                sellDollarAmountHint, sellDollarAmountHelperText, sellDollarAmountMinValue, sellDollarAmountMaxValue, sellDollarAmountMaxLength);
        // The over-balance error text is the one value newArguments does not take, so it goes in
        // afterwards under the base's own key; a null text is simply stored as null, which
        // Bundle.putString allows.
        arguments.putString(ArgumentKey_BalanceOverErrorText, balanceOverErrorText);
        // The Bundle is attached only once it holds every value, and the framework keeps it with
        // the fragment's saved state, so the values outlive this instance.
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    protected void notifyResume(@NonNull String fundName) {
        // Gives the host the fund name on resume so it can show it as the screen title; if
        // setListener has not run yet, this call throws a NullPointerException.
        mListener.onInvestmentsTransferDollarToDollarSellEnterDollarAmountResume(fundName);
    }

    @Override
    protected void notifyDetailsButtonClick(String detailsButtonUri, String screenTitle, String listItemContent) {
        // The three details values come from newInstance's details arguments and go to the host
        // unchanged, letting it open the fund's details screen.
        mListener.onInvestmentsTransferDollarToDollarSellEnterDollarAmountDetailsButtonClick(detailsButtonUri, screenTitle, listItemContent);
    }

    @Override
    protected void notifySaveButtonClick(String listItemContentWithId, BigDecimal sellDollarAmount) {
        // Hands the host the id-bearing list content together with the amount entered, so the host
        // can match it to the right fund row; the amount stays a BigDecimal, so cents are not
        // rounded.
        mListener.onInvestmentsTransferDollarToDollarSellEnterDollarAmountSaveButtonClick(listItemContentWithId, sellDollarAmount);
    }

    public void setListener(InvestmentsTransferDollarToDollarSellEnterDollarAmountListener listener) {
        mListener = listener;
    }

    /** The host: it shows the fund's name as the title, opens the fund's details and takes the amount. */
    public interface InvestmentsTransferDollarToDollarSellEnterDollarAmountListener {
        void onInvestmentsTransferDollarToDollarSellEnterDollarAmountResume(@NonNull String fundName);
        void onInvestmentsTransferDollarToDollarSellEnterDollarAmountDetailsButtonClick(String uri, String title, String content);
        void onInvestmentsTransferDollarToDollarSellEnterDollarAmountSaveButtonClick(String listItemContentWithId, BigDecimal sellDollarAmount);
    }
}
