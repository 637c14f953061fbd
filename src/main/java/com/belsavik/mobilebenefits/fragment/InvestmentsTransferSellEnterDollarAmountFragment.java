package com.belsavik.mobilebenefits.fragment;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.belsavik.mobilebenefits.rki.R;

import java.math.BigDecimal;

import util.AmountHelper;

/**
 * The sell step's entry for one fund of a fund-to-fund transfer (dollar-to-dollar and
 * dollar-to-percent): the dollar amount to sell from it, at least the fund's minimum and at most its
 * balance. The fund list totals the sells.
 */
public abstract class InvestmentsTransferSellEnterDollarAmountFragment extends InvestmentsEnterDollarAmountFragment {
    protected static final String ArgumentKey_BalanceOverErrorText = "ArgumentKey_BalanceOverErrorText";

    @Override
    protected String getNotMonetaryError() {
        return getString(R.string.investmentstransfersellenterdollaramount_selldollaramounterrorgeneric);
    }

    /** Not above the fund's balance (its own message, else the generic one), not below the minimum. */
    @NonNull
    @Override
    protected DollarAmountResult validateDollarAmount(@NonNull BigDecimal sellDollarAmount) {
        String balanceOverErrorText = requireArguments().getString(ArgumentKey_BalanceOverErrorText);
        if (AmountHelper.isGreaterThan(sellDollarAmount, mDollarAmountMaxValue)) {
            return new DollarAmountResult(TextUtils.isEmpty(balanceOverErrorText) ? getNotMonetaryError() : balanceOverErrorText);
        }
        if (AmountHelper.isLessThan(sellDollarAmount, mDollarAmountMinValue)) {
            return new DollarAmountResult(getNotMonetaryError());
        }
        return new DollarAmountResult(sellDollarAmount);
    }
}
