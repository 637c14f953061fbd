package com.belsavik.mobilebenefits.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.belsavik.mobilebenefits.rki.R;

import java.math.BigDecimal;
import java.text.ParseException;

import util.AmountFormatter;
import util.AmountHelper;
import util.FormFieldHelper;

import androidx.fragment.app.Fragment;
import dagger.hilt.android.AndroidEntryPoint;
import app.intents.ColorManager;
import javax.inject.Inject;

/**
 * The sell step's entry for one fund of a dollar-to-percent transfer: the dollar amount to sell from it,
 * at least the fund's minimum and at most its balance. Save hands the amount back to the fund
 * list (through the host), which totals the sells.
 */
@AndroidEntryPoint(Fragment.class)
public class InvestmentsTransferDollarToPercentSellEnterDollarAmountFragment extends Hilt_InvestmentsTransferDollarToPercentSellEnterDollarAmountFragment {
    private static final String ArgumentKey_FundName = "ArgumentKey_FundName";
    private static final String ArgumentKey_ListItemContentWithId = "ArgumentKey_ListItemContentWithId";
    private static final String ArgumentKey_CurrentBalanceLabel = "ArgumentKey_CurrentBalanceLabel";
    private static final String ArgumentKey_CurrentBalance = "ArgumentKey_CurrentBalance";
    private static final String ArgumentKey_TickerSymbolLabel = "ArgumentKey_TickerSymbolLabel";
    private static final String ArgumentKey_TickerSymbolValue = "ArgumentKey_TickerSymbolValue";
    private static final String ArgumentKey_DetailsButtonLabel = "ArgumentKey_DetailsButtonLabel";
    private static final String ArgumentKey_DetailsButtonUri = "ArgumentKey_DetailsButtonUri";
    private static final String ArgumentKey_DetailsButtonScreenTitle = "ArgumentKey_DetailsButtonScreenTitle";
    private static final String ArgumentKey_DetailsButtonListItemContent = "ArgumentKey_DetailsButtonListItemContent";
    private static final String ArgumentKey_Title = "ArgumentKey_Title";
    private static final String ArgumentKey_SellDollarAmountInitialValueCanonical = "ArgumentKey_SellDollarAmountInitialValueCanonical";
    private static final String ArgumentKey_SellDollarAmountHint = "ArgumentKey_SellDollarAmountHint";
    private static final String ArgumentKey_SellDollarAmountHelperText = "ArgumentKey_SellDollarAmountHelperText";
    private static final String ArgumentKey_SellDollarAmountMinValueCanonical = "ArgumentKey_SellDollarAmountMinValueCanonical";
    private static final String ArgumentKey_SellDollarAmountMaxValueCanonical = "ArgumentKey_SellDollarAmountMaxValueCanonical";
    private static final String ArgumentKey_BalanceOverErrorText = "ArgumentKey_BalanceOverErrorText";
    private static final String ArgumentKey_SellDollarAmountMaxLength = "ArgumentKey_SellDollarAmountMaxLength";

    @Inject
    protected ColorManager colorManager;

    /** Set by the host (BaseActivity.bindFragmentListener) as the fragment attaches. */
    private InvestmentsTransferDollarToPercentSellEnterDollarAmountListener mListener;

    private String mFundName;
    private String mListItemContentWithId;
    private BigDecimal mSellDollarAmountMinValue;
    private BigDecimal mSellDollarAmountMaxValue;
    private String mBalanceOverErrorText;

    public InvestmentsTransferDollarToPercentSellEnterDollarAmountFragment() {}

    @NonNull
    public static InvestmentsTransferDollarToPercentSellEnterDollarAmountFragment newInstance(@NonNull String fundName,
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
        InvestmentsTransferDollarToPercentSellEnterDollarAmountFragment fragment = new InvestmentsTransferDollarToPercentSellEnterDollarAmountFragment();
        Bundle arguments = new Bundle();
        arguments.putString(ArgumentKey_FundName, fundName);
        arguments.putString(ArgumentKey_ListItemContentWithId, listItemContentWithId);
        arguments.putString(ArgumentKey_CurrentBalanceLabel, currentBalanceLabel);
        arguments.putString(ArgumentKey_CurrentBalance, currentBalance);
        arguments.putString(ArgumentKey_TickerSymbolLabel, tickerSymbolLabel);
        arguments.putString(ArgumentKey_TickerSymbolValue, tickerSymbolValue);
        arguments.putString(ArgumentKey_DetailsButtonLabel, detailsButtonLabel);
        arguments.putString(ArgumentKey_DetailsButtonUri, detailsButtonUri);
        arguments.putString(ArgumentKey_DetailsButtonScreenTitle, detailsButtonScreenTitle);
        arguments.putString(ArgumentKey_DetailsButtonListItemContent, detailsButtonListItemContent);
        arguments.putString(ArgumentKey_Title, title);
        arguments.putString(ArgumentKey_SellDollarAmountInitialValueCanonical, AmountHelper.toCanonicalString(sellDollarAmountInitialValue));
        arguments.putString(ArgumentKey_SellDollarAmountHint, sellDollarAmountHint);
        arguments.putString(ArgumentKey_SellDollarAmountHelperText, sellDollarAmountHelperText);
        arguments.putString(ArgumentKey_SellDollarAmountMinValueCanonical, AmountHelper.toCanonicalString(sellDollarAmountMinValue));
        arguments.putString(ArgumentKey_SellDollarAmountMaxValueCanonical, AmountHelper.toCanonicalString(sellDollarAmountMaxValue));
        arguments.putString(ArgumentKey_BalanceOverErrorText, balanceOverErrorText);
        arguments.putInt(ArgumentKey_SellDollarAmountMaxLength, sellDollarAmountMaxLength);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * The first failing check wins: a number with at most two decimal places, not above the
     * fund's balance (its own message), not below the minimum. An empty field is 0, which clears
     * the fund when the minimum allows it.
     */
    private ParseAndValidateSellDollarAmountResult parseAndValidateSellDollarAmount(@NonNull String text) {
        String generic = getString(R.string.investmentstransferdollartopercentsellenterdollaramount_selldollaramounterrorgeneric);
        BigDecimal sellDollarAmount;
        try {
            sellDollarAmount = TextUtils.isEmpty(text) ? BigDecimal.ZERO : AmountFormatter.parseDecimal(text);
        } catch (ParseException e) {
            return new ParseAndValidateSellDollarAmountResult(generic);
        }
        if (sellDollarAmount.scale() > 2) {
            return new ParseAndValidateSellDollarAmountResult(generic);
        }
        if (AmountHelper.isGreaterThan(sellDollarAmount, mSellDollarAmountMaxValue)) {
            return new ParseAndValidateSellDollarAmountResult(TextUtils.isEmpty(mBalanceOverErrorText) ? generic : mBalanceOverErrorText);
        }
        if (AmountHelper.isLessThan(sellDollarAmount, mSellDollarAmountMinValue)) {
            return new ParseAndValidateSellDollarAmountResult(generic);
        }
        return new ParseAndValidateSellDollarAmountResult(sellDollarAmount);
    }

    /** Validated again on click: the prefilled value is set before the watcher is added. */
    private void handleSaveButtonClick(@NonNull View view) {
        Editable editable = ((TextInputEditText) requireView().findViewById(R.id.textinputedittext_investmentstransferdollartopercentsellenterdollaramount_selldollaramount)).getText();
        ParseAndValidateSellDollarAmountResult result = parseAndValidateSellDollarAmount(editable == null ? "" : editable.toString());
        if (result.hasError()) {
            updateViewToShowSellDollarAmountError(result.Error);
        } else {
            mListener.onInvestmentsTransferDollarToPercentSellEnterDollarAmountSaveButtonClick(mListItemContentWithId, result.SellDollarAmount);
        }
    }

    private void updateViewToHideSellDollarAmountError() {
        FormFieldHelper.hideError(requireView().findViewById(R.id.textinputlayout_investmentstransferdollartopercentsellenterdollaramount_selldollaramount));
        ((MaterialButton) requireView().findViewById(R.id.button_investmentstransferdollartopercentsellenterdollaramount_save)).setEnabled(true);
    }

    private void updateViewToShowSellDollarAmountError(@NonNull String errorMessage) {
        FormFieldHelper.showError(requireView().findViewById(R.id.textinputlayout_investmentstransferdollartopercentsellenterdollaramount_selldollaramount), errorMessage);
        ((MaterialButton) requireView().findViewById(R.id.button_investmentstransferdollartopercentsellenterdollaramount_save)).setEnabled(false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = requireArguments();
        mFundName = arguments.getString(ArgumentKey_FundName);
        mListItemContentWithId = arguments.getString(ArgumentKey_ListItemContentWithId);
        mSellDollarAmountMinValue = AmountHelper.fromCanonicalString(arguments.getString(ArgumentKey_SellDollarAmountMinValueCanonical));
        mSellDollarAmountMaxValue = AmountHelper.fromCanonicalString(arguments.getString(ArgumentKey_SellDollarAmountMaxValueCanonical));
        mBalanceOverErrorText = arguments.getString(ArgumentKey_BalanceOverErrorText);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_investmentstransferdollartopercentsellenterdollaramount, container, false);
        Bundle arguments = requireArguments();

        ((TextView) view.findViewById(R.id.textview_investmentstransferdollartopercentsellenterdollaramount_currentbalancelabel)).setText(arguments.getString(ArgumentKey_CurrentBalanceLabel));
        ((TextView) view.findViewById(R.id.textview_investmentstransferdollartopercentsellenterdollaramount_currentbalance)).setText(arguments.getString(ArgumentKey_CurrentBalance));
        ((TextView) view.findViewById(R.id.textview_investmentstransferdollartopercentsellenterdollaramount_tickersymbollabel)).setText(arguments.getString(ArgumentKey_TickerSymbolLabel));
        ((TextView) view.findViewById(R.id.textview_investmentstransferdollartopercentsellenterdollaramount_tickersymbolvalue)).setText(arguments.getString(ArgumentKey_TickerSymbolValue));
        ((TextView) view.findViewById(R.id.textview_investmentstransferdollartopercentsellenterdollaramount_title)).setText(arguments.getString(ArgumentKey_Title));

        MaterialButton detailsButton = view.findViewById(R.id.button_investmentstransferdollartopercentsellenterdollaramount_details);
        detailsButton.setText(arguments.getString(ArgumentKey_DetailsButtonLabel));
        colorManager.styleSecondaryButton(detailsButton);
        detailsButton.setOnClickListener(v -> mListener.onInvestmentsTransferDollarToPercentSellEnterDollarAmountDetailsButtonClick(arguments.getString(ArgumentKey_DetailsButtonUri),
                arguments.getString(ArgumentKey_DetailsButtonScreenTitle), arguments.getString(ArgumentKey_DetailsButtonListItemContent)));

        TextInputLayout sellDollarAmountLayout = view.findViewById(R.id.textinputlayout_investmentstransferdollartopercentsellenterdollaramount_selldollaramount);
        sellDollarAmountLayout.setErrorEnabled(true);
        colorManager.styleTextInputLayout(sellDollarAmountLayout);
        sellDollarAmountLayout.setHint(arguments.getString(ArgumentKey_SellDollarAmountHint));
        sellDollarAmountLayout.setHelperText(arguments.getString(ArgumentKey_SellDollarAmountHelperText));

        TextInputEditText sellDollarAmountEditText = view.findViewById(R.id.textinputedittext_investmentstransferdollartopercentsellenterdollaramount_selldollaramount);
        BigDecimal initialValue = AmountHelper.fromCanonicalString(arguments.getString(ArgumentKey_SellDollarAmountInitialValueCanonical));
        if (AmountHelper.hasValue(initialValue)) {
            sellDollarAmountEditText.setText(AmountFormatter.toInputString(initialValue));
        }
        sellDollarAmountEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(arguments.getInt(ArgumentKey_SellDollarAmountMaxLength)) });
        sellDollarAmountEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                ParseAndValidateSellDollarAmountResult result = parseAndValidateSellDollarAmount(s.toString());
                if (result.hasError()) {
                    updateViewToShowSellDollarAmountError(result.Error);
                } else {
                    updateViewToHideSellDollarAmountError();
                }
            }
        });

        MaterialButton saveButton = view.findViewById(R.id.button_investmentstransferdollartopercentsellenterdollaramount_save);
        colorManager.styleButton(saveButton);
        saveButton.setOnClickListener(this::handleSaveButtonClick);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        mListener.onInvestmentsTransferDollarToPercentSellEnterDollarAmountResume(mFundName);
    }

    public void setListener(InvestmentsTransferDollarToPercentSellEnterDollarAmountListener listener) {
        mListener = listener;
    }

    /** Either an error message or the amount, never both; hasError tests for a non-empty message. */
    private static class ParseAndValidateSellDollarAmountResult {
        String Error;
        BigDecimal SellDollarAmount;

        ParseAndValidateSellDollarAmountResult(@NonNull BigDecimal sellDollarAmount) {
            SellDollarAmount = sellDollarAmount;
        }

        ParseAndValidateSellDollarAmountResult(@NonNull String error) {
            Error = error;
        }

        boolean hasError() {
            return !TextUtils.isEmpty(Error);
        }
    }

    /** The host: it shows the fund's name as the title, opens the fund's details and takes the amount. */
    public interface InvestmentsTransferDollarToPercentSellEnterDollarAmountListener {
        void onInvestmentsTransferDollarToPercentSellEnterDollarAmountResume(@NonNull String fundName);
        void onInvestmentsTransferDollarToPercentSellEnterDollarAmountDetailsButtonClick(String detailsButtonUri, String screenTitle, String listItemContent);
        void onInvestmentsTransferDollarToPercentSellEnterDollarAmountSaveButtonClick(String listItemContentWithId, BigDecimal sellDollarAmount);
    }
}
