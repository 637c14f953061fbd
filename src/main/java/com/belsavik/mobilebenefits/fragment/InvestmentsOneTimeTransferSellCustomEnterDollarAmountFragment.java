package com.belsavik.mobilebenefits.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.math.BigDecimal;

import util.AmountHelper;

import dagger.hilt.android.AndroidEntryPoint;

/**
 * The entry for one fund of a custom one-time sell: the dollar amount to sell from the fund into
 * the account's cash. The rules are those of a sell to current elections: at most two decimal
 * places, not above the fund's balance, not exactly the balance when that is below the minimum
 * sale (a liquidation), and not below the minimum.
 */
@AndroidEntryPoint(InvestmentsEnterDollarAmountFragment.class)
public class InvestmentsOneTimeTransferSellCustomEnterDollarAmountFragment extends Hilt_InvestmentsOneTimeTransferSellCustomEnterDollarAmountFragment {
    private static final String ArgumentKey_Instructions = "ArgumentKey_Instructions";
    private static final String ArgumentKey_WarningExceedMax = "ArgumentKey_WarningExceedMax";
    private static final String ArgumentKey_WarningLiquidation = "ArgumentKey_WarningLiquidation";
    private static final String ArgumentKey_WarningBelowMinimum = "ArgumentKey_WarningBelowMinimum";

    /** Set by the host (BaseActivity.bindFragmentListener) as the fragment attaches. */
    private InvestmentsOneTimeTransferSellCustomEnterDollarAmountListener mListener;

    public InvestmentsOneTimeTransferSellCustomEnterDollarAmountFragment() {}

    /** max is what the fund holds; instructions is the screen's text for the step. */
    @NonNull
    public static InvestmentsOneTimeTransferSellCustomEnterDollarAmountFragment newInstance(@NonNull String fundName,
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
            @Nullable String instructions,
            int sellDollarAmountMaxLength,
            @Nullable String warningMustBeMonetary,
            @Nullable String warningExceedMax,
            @Nullable String warningLiquidation,
            @Nullable String warningBelowMinimum) {
        InvestmentsOneTimeTransferSellCustomEnterDollarAmountFragment fragment = new InvestmentsOneTimeTransferSellCustomEnterDollarAmountFragment();
        Bundle arguments = newArguments(fundName, listItemContentWithId, currentBalanceLabel, currentBalance, tickerSymbolLabel, tickerSymbolValue,
                detailsButtonLabel, detailsButtonUri, detailsButtonScreenTitle, detailsButtonListItemContent, title, sellDollarAmountInitialValue,
                sellDollarAmountHint, sellDollarAmountHelperText, sellDollarAmountMinValue, sellDollarAmountMaxValue, sellDollarAmountMaxLength);
        arguments.putString(ArgumentKey_Instructions, instructions);
        arguments.putString(ArgumentKey_WarningMustBeMonetary, warningMustBeMonetary);
        arguments.putString(ArgumentKey_WarningExceedMax, warningExceedMax);
        arguments.putString(ArgumentKey_WarningLiquidation, warningLiquidation);
        arguments.putString(ArgumentKey_WarningBelowMinimum, warningBelowMinimum);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Not above max; when max is below min (a small holding), only max itself (the whole holding)
     * or 0; else not below min, though 0 clears the fund.
     */
    @NonNull
    @Override
    protected DollarAmountResult validateDollarAmount(@NonNull BigDecimal sellDollarAmount) {
        Bundle arguments = requireArguments();
        if (AmountHelper.isGreaterThan(sellDollarAmount, mDollarAmountMaxValue)) {
            return new DollarAmountResult(arguments.getString(ArgumentKey_WarningExceedMax));
        }
        if (AmountHelper.isLessThan(mDollarAmountMaxValue, mDollarAmountMinValue)
                && AmountHelper.hasValue(sellDollarAmount) && !AmountHelper.isEqualTo(sellDollarAmount, mDollarAmountMaxValue)) {
            return new DollarAmountResult(arguments.getString(ArgumentKey_WarningLiquidation));
        }
        if (AmountHelper.isGreaterThanOrEqualTo(mDollarAmountMaxValue, mDollarAmountMinValue)
                && AmountHelper.hasValue(sellDollarAmount) && AmountHelper.isLessThan(sellDollarAmount, mDollarAmountMinValue)) {
            return new DollarAmountResult(arguments.getString(ArgumentKey_WarningBelowMinimum));
        }
        return new DollarAmountResult(sellDollarAmount);
    }

    @Override
    protected void bindNote(@NonNull TextView note) {
        note.setText(requireArguments().getString(ArgumentKey_Instructions));
        note.setVisibility(View.VISIBLE);
    }

    @Override
    protected void notifyResume(@NonNull String fundName) {
        mListener.onInvestmentsOneTimeTransferSellCustomEnterDollarAmountResume(fundName);
    }

    @Override
    protected void notifyDetailsButtonClick(String detailsButtonUri, String screenTitle, String listItemContent) {
        mListener.onInvestmentsOneTimeTransferSellCustomEnterDollarAmountDetailsButtonClick(detailsButtonUri, screenTitle, listItemContent);
    }

    @Override
    protected void notifySaveButtonClick(String listItemContentWithId, BigDecimal sellDollarAmount) {
        mListener.onInvestmentsOneTimeTransferSellCustomEnterDollarAmountSaveButtonClick(listItemContentWithId, sellDollarAmount);
    }

    public void setListener(InvestmentsOneTimeTransferSellCustomEnterDollarAmountListener listener) {
        mListener = listener;
    }

    /** The host: it shows the fund's name as the title, opens the fund's details and takes the amount. */
    public interface InvestmentsOneTimeTransferSellCustomEnterDollarAmountListener {
        void onInvestmentsOneTimeTransferSellCustomEnterDollarAmountDetailsButtonClick(String uri, String title, String content);
        void onInvestmentsOneTimeTransferSellCustomEnterDollarAmountResume(@NonNull String fundName);
        void onInvestmentsOneTimeTransferSellCustomEnterDollarAmountSaveButtonClick(String listItemContentWithId, BigDecimal sellDollarAmount);
    }
}
