package com.belsavik.mobilebenefits.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belsavik.mobilebenefits.rki.R;

import java.math.BigDecimal;

import util.AmountFormatter;
import util.AmountHelper;
import util.FormFieldHelper;

import dagger.hilt.android.AndroidEntryPoint;

/**
 * The entry for one fund of a custom one-time buy: the dollar amount of the account's cash to
 * invest in the fund. The rules are those of a buy by current elections: at most two decimal
 * places, at least the minimum, and the cash left must not fall below the auto-invest threshold.
 */
@AndroidEntryPoint(InvestmentsEnterDollarAmountFragment.class)
public class InvestmentsOneTimeTransferBuyCustomEnterDollarAmountFragment extends Hilt_InvestmentsOneTimeTransferBuyCustomEnterDollarAmountFragment {
    private static final String ArgumentKey_AvailableDollarAmountCanonical = "ArgumentKey_AvailableDollarAmountCanonical";
    private static final String ArgumentKey_ThresholdText = "ArgumentKey_ThresholdText";
    private static final String ArgumentKey_WarningMustBeGreater = "ArgumentKey_WarningMustBeGreater";
    private static final String ArgumentKey_WarningBelowThreshold = "ArgumentKey_WarningBelowThreshold";

    /** Set by the host (BaseActivity.bindFragmentListener) as the fragment attaches. */
    private InvestmentsOneTimeTransferBuyCustomEnterDollarAmountListener mListener;

    private BigDecimal mAvailableDollarAmount;
    private BigDecimal mThresholdDollarAmount;

    public InvestmentsOneTimeTransferBuyCustomEnterDollarAmountFragment() {}

    /**
     * availableDollarAmount is the cash this fund may take: the account's cash less what the other
     * funds already take. thresholdText is the auto-invest threshold as the screen shows it.
     */
    @NonNull
    public static InvestmentsOneTimeTransferBuyCustomEnterDollarAmountFragment newInstance(@NonNull String fundName,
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
            @Nullable BigDecimal buyDollarAmountInitialValue,
            @Nullable String buyDollarAmountHint,
            @NonNull BigDecimal availableDollarAmount,
            @Nullable String buyDollarAmountHelperText,
            @Nullable String thresholdText,
            @NonNull BigDecimal buyDollarAmountMinValue,
            int buyDollarAmountMaxLength,
            @Nullable String warningMustBeMonetary,
            @Nullable String warningMustBeGreater,
            @Nullable String warningBelowThreshold) {
        InvestmentsOneTimeTransferBuyCustomEnterDollarAmountFragment fragment = new InvestmentsOneTimeTransferBuyCustomEnterDollarAmountFragment();
        Bundle arguments = newArguments(fundName, listItemContentWithId, currentBalanceLabel, currentBalance, tickerSymbolLabel, tickerSymbolValue,
                detailsButtonLabel, detailsButtonUri, detailsButtonScreenTitle, detailsButtonListItemContent, title, buyDollarAmountInitialValue,
                buyDollarAmountHint, buyDollarAmountHelperText, buyDollarAmountMinValue, null, buyDollarAmountMaxLength);
        arguments.putString(ArgumentKey_AvailableDollarAmountCanonical, AmountHelper.toCanonicalString(availableDollarAmount));
        arguments.putString(ArgumentKey_ThresholdText, thresholdText);
        arguments.putString(ArgumentKey_WarningMustBeMonetary, warningMustBeMonetary);
        arguments.putString(ArgumentKey_WarningMustBeGreater, warningMustBeGreater);
        arguments.putString(ArgumentKey_WarningBelowThreshold, warningBelowThreshold);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * At least the minimum (0 takes the fund out of the buy), and (with a threshold) available less
     * the amount not below the threshold; with 1000 available and a threshold of 100, 900 passes
     * and 950 is refused.
     */
    @NonNull
    @Override
    protected DollarAmountResult validateDollarAmount(@NonNull BigDecimal buyDollarAmount) {
        Bundle arguments = requireArguments();
        if (AmountHelper.hasValue(buyDollarAmount) && AmountHelper.isLessThan(buyDollarAmount, mDollarAmountMinValue)) {
            return new DollarAmountResult(arguments.getString(ArgumentKey_WarningMustBeGreater));
        }
        if (AmountHelper.hasValue(mThresholdDollarAmount)
                && AmountHelper.isLessThan(mAvailableDollarAmount.subtract(buyDollarAmount), mThresholdDollarAmount)) {
            return new DollarAmountResult(arguments.getString(ArgumentKey_WarningBelowThreshold));
        }
        return new DollarAmountResult(buyDollarAmount);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = requireArguments();
        mAvailableDollarAmount = AmountHelper.fromCanonicalString(arguments.getString(ArgumentKey_AvailableDollarAmountCanonical));
        mThresholdDollarAmount = FormFieldHelper.parseDecimal(arguments.getString(ArgumentKey_ThresholdText));
    }

    @Override
    protected void bindNote(@NonNull TextView note) {
        note.setText(getString(R.string.investmentsonetimetransferbuycustomenterdollaramount_availableformat, AmountFormatter.formatCurrency(mAvailableDollarAmount)));
        note.setVisibility(View.VISIBLE);
    }

    @Override
    protected void notifyResume(@NonNull String fundName) {
        mListener.onInvestmentsOneTimeTransferBuyCustomEnterDollarAmountResume(fundName);
    }

    @Override
    protected void notifyDetailsButtonClick(String detailsButtonUri, String screenTitle, String listItemContent) {
        mListener.onInvestmentsOneTimeTransferBuyCustomEnterDollarAmountDetailsButtonClick(detailsButtonUri, screenTitle, listItemContent);
    }

    @Override
    protected void notifySaveButtonClick(String listItemContentWithId, BigDecimal buyDollarAmount) {
        mListener.onInvestmentsOneTimeTransferBuyCustomEnterDollarAmountSaveButtonClick(listItemContentWithId, buyDollarAmount);
    }

    public void setListener(InvestmentsOneTimeTransferBuyCustomEnterDollarAmountListener listener) {
        mListener = listener;
    }

    /** The host: it shows the fund's name as the title, opens the fund's details and takes the amount. */
    public interface InvestmentsOneTimeTransferBuyCustomEnterDollarAmountListener {
        void onInvestmentsOneTimeTransferBuyCustomEnterDollarAmountDetailsButtonClick(String uri, String title, String content);
        void onInvestmentsOneTimeTransferBuyCustomEnterDollarAmountResume(@NonNull String fundName);
        void onInvestmentsOneTimeTransferBuyCustomEnterDollarAmountSaveButtonClick(String listItemContentWithId, BigDecimal buyDollarAmount);
    }
}
