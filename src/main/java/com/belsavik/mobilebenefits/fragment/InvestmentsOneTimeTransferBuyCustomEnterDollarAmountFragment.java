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
 * The entry for one fund of a custom one-time buy: the dollar amount of the account's cash to
 * invest in the fund. The rules are those of a buy by current elections: at most two decimal
 * places, at least the minimum, and the cash left must not fall below the auto-invest
 * threshold. Save hands the amount back to the fund list (through the host).
 */
@AndroidEntryPoint(Fragment.class)
public class InvestmentsOneTimeTransferBuyCustomEnterDollarAmountFragment extends Hilt_InvestmentsOneTimeTransferBuyCustomEnterDollarAmountFragment {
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
    private static final String ArgumentKey_BuyDollarAmountInitialValueCanonical = "ArgumentKey_BuyDollarAmountInitialValueCanonical";
    private static final String ArgumentKey_BuyDollarAmountHint = "ArgumentKey_BuyDollarAmountHint";
    private static final String ArgumentKey_AvailableDollarAmountCanonical = "ArgumentKey_AvailableDollarAmountCanonical";
    private static final String ArgumentKey_BuyDollarAmountHelperText = "ArgumentKey_BuyDollarAmountHelperText";
    private static final String ArgumentKey_ThresholdText = "ArgumentKey_ThresholdText";
    private static final String ArgumentKey_BuyDollarAmountMinValueCanonical = "ArgumentKey_BuyDollarAmountMinValueCanonical";
    private static final String ArgumentKey_BuyDollarAmountMaxLength = "ArgumentKey_BuyDollarAmountMaxLength";
    private static final String ArgumentKey_WarningMustBeMonetary = "ArgumentKey_WarningMustBeMonetary";
    private static final String ArgumentKey_WarningMustBeGreater = "ArgumentKey_WarningMustBeGreater";
    private static final String ArgumentKey_WarningBelowThreshold = "ArgumentKey_WarningBelowThreshold";

    @Inject
    protected ColorManager colorManager;

    /** Set by the host (BaseActivity.bindFragmentListener) as the fragment attaches. */
    private InvestmentsOneTimeTransferBuyCustomEnterDollarAmountListener mListener;

    private String mFundName;
    private String mListItemContentWithId;
    private BigDecimal mAvailableDollarAmount;
    private BigDecimal mThresholdDollarAmount;
    private BigDecimal mBuyDollarAmountMinValue;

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
        arguments.putString(ArgumentKey_BuyDollarAmountInitialValueCanonical, AmountHelper.toCanonicalString(buyDollarAmountInitialValue));
        arguments.putString(ArgumentKey_BuyDollarAmountHint, buyDollarAmountHint);
        arguments.putString(ArgumentKey_AvailableDollarAmountCanonical, AmountHelper.toCanonicalString(availableDollarAmount));
        arguments.putString(ArgumentKey_BuyDollarAmountHelperText, buyDollarAmountHelperText);
        arguments.putString(ArgumentKey_ThresholdText, thresholdText);
        arguments.putString(ArgumentKey_BuyDollarAmountMinValueCanonical, AmountHelper.toCanonicalString(buyDollarAmountMinValue));
        arguments.putInt(ArgumentKey_BuyDollarAmountMaxLength, buyDollarAmountMaxLength);
        arguments.putString(ArgumentKey_WarningMustBeMonetary, warningMustBeMonetary);
        arguments.putString(ArgumentKey_WarningMustBeGreater, warningMustBeGreater);
        arguments.putString(ArgumentKey_WarningBelowThreshold, warningBelowThreshold);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * The first failing check wins: a number with at most two decimal places, at least the
     * minimum, and (with a threshold) available less the amount not below the threshold; with 1000
     * available and a threshold of 100, 900 passes and 950 is refused. An empty field is 0, which
     * takes the fund out of the buy.
     */
    private ParseAndValidateBuyDollarAmountResult parseAndValidateBuyDollarAmount(@NonNull String text) {
        Bundle arguments = requireArguments();
        BigDecimal buyDollarAmount;
        try {
            buyDollarAmount = TextUtils.isEmpty(text) ? BigDecimal.ZERO : AmountFormatter.parseDecimal(text);
        } catch (ParseException e) {
            return new ParseAndValidateBuyDollarAmountResult(arguments.getString(ArgumentKey_WarningMustBeMonetary));
        }
        if (buyDollarAmount.scale() > 2) {
            return new ParseAndValidateBuyDollarAmountResult(arguments.getString(ArgumentKey_WarningMustBeMonetary));
        }
        if (AmountHelper.hasValue(buyDollarAmount) && AmountHelper.isLessThan(buyDollarAmount, mBuyDollarAmountMinValue)) {
            return new ParseAndValidateBuyDollarAmountResult(arguments.getString(ArgumentKey_WarningMustBeGreater));
        }
        if (AmountHelper.hasValue(mThresholdDollarAmount)
                && AmountHelper.isLessThan(mAvailableDollarAmount.subtract(buyDollarAmount), mThresholdDollarAmount)) {
            return new ParseAndValidateBuyDollarAmountResult(arguments.getString(ArgumentKey_WarningBelowThreshold));
        }
        return new ParseAndValidateBuyDollarAmountResult(buyDollarAmount);
    }

    /** Validated again on click: the prefilled value is set before the watcher is added. */
    private void handleSaveButtonClick(@NonNull View view) {
        Editable editable = ((TextInputEditText) requireView().findViewById(R.id.textinputedittext_investmentsonetimetransferbuycustomenterdollaramount_buydollaramount)).getText();
        ParseAndValidateBuyDollarAmountResult result = parseAndValidateBuyDollarAmount(editable == null ? "" : editable.toString());
        if (result.hasError()) {
            updateViewToShowBuyDollarAmountError(result.Error);
        } else {
            mListener.onInvestmentsOneTimeTransferBuyCustomEnterDollarAmountSaveButtonClick(mListItemContentWithId, result.BuyDollarAmount);
        }
    }

    private void updateViewToHideBuyDollarAmountError() {
        FormFieldHelper.hideError(requireView().findViewById(R.id.textinputlayout_investmentsonetimetransferbuycustomenterdollaramount_buydollaramount));
        ((MaterialButton) requireView().findViewById(R.id.button_investmentsonetimetransferbuycustomenterdollaramount_save)).setEnabled(true);
    }

    private void updateViewToShowBuyDollarAmountError(@NonNull String errorMessage) {
        FormFieldHelper.showError(requireView().findViewById(R.id.textinputlayout_investmentsonetimetransferbuycustomenterdollaramount_buydollaramount), errorMessage);
        ((MaterialButton) requireView().findViewById(R.id.button_investmentsonetimetransferbuycustomenterdollaramount_save)).setEnabled(false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = requireArguments();
        mFundName = arguments.getString(ArgumentKey_FundName);
        mListItemContentWithId = arguments.getString(ArgumentKey_ListItemContentWithId);
        mAvailableDollarAmount = AmountHelper.fromCanonicalString(arguments.getString(ArgumentKey_AvailableDollarAmountCanonical));
        mThresholdDollarAmount = FormFieldHelper.parseDecimal(arguments.getString(ArgumentKey_ThresholdText));
        mBuyDollarAmountMinValue = AmountHelper.fromCanonicalString(arguments.getString(ArgumentKey_BuyDollarAmountMinValueCanonical));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_investmentsonetimetransferbuycustomenterdollaramount, container, false);
        Bundle arguments = requireArguments();

        ((TextView) view.findViewById(R.id.textview_investmentsonetimetransferbuycustomenterdollaramount_currentbalancelabel)).setText(arguments.getString(ArgumentKey_CurrentBalanceLabel));
        ((TextView) view.findViewById(R.id.textview_investmentsonetimetransferbuycustomenterdollaramount_currentbalance)).setText(arguments.getString(ArgumentKey_CurrentBalance));
        ((TextView) view.findViewById(R.id.textview_investmentsonetimetransferbuycustomenterdollaramount_tickersymbollabel)).setText(arguments.getString(ArgumentKey_TickerSymbolLabel));
        ((TextView) view.findViewById(R.id.textview_investmentsonetimetransferbuycustomenterdollaramount_tickersymbolvalue)).setText(arguments.getString(ArgumentKey_TickerSymbolValue));
        ((TextView) view.findViewById(R.id.textview_investmentsonetimetransferbuycustomenterdollaramount_title)).setText(arguments.getString(ArgumentKey_Title));
        ((TextView) view.findViewById(R.id.textview_investmentsonetimetransferbuycustomenterdollaramount_availabledollaramount)).setText(
                getString(R.string.investmentsonetimetransferbuycustomenterdollaramount_availableformat, AmountFormatter.formatCurrency(mAvailableDollarAmount)));

        MaterialButton detailsButton = view.findViewById(R.id.button_investmentsonetimetransferbuycustomenterdollaramount_details);
        detailsButton.setText(arguments.getString(ArgumentKey_DetailsButtonLabel));
        colorManager.styleSecondaryButton(detailsButton);
        detailsButton.setOnClickListener(v -> mListener.onInvestmentsOneTimeTransferBuyCustomEnterDollarAmountDetailsButtonClick(arguments.getString(ArgumentKey_DetailsButtonUri),
                arguments.getString(ArgumentKey_DetailsButtonScreenTitle), arguments.getString(ArgumentKey_DetailsButtonListItemContent)));

        TextInputLayout buyDollarAmountLayout = view.findViewById(R.id.textinputlayout_investmentsonetimetransferbuycustomenterdollaramount_buydollaramount);
        buyDollarAmountLayout.setErrorEnabled(true);
        colorManager.styleTextInputLayout(buyDollarAmountLayout);
        buyDollarAmountLayout.setHint(arguments.getString(ArgumentKey_BuyDollarAmountHint));
        buyDollarAmountLayout.setHelperText(arguments.getString(ArgumentKey_BuyDollarAmountHelperText));

        TextInputEditText buyDollarAmountEditText = view.findViewById(R.id.textinputedittext_investmentsonetimetransferbuycustomenterdollaramount_buydollaramount);
        BigDecimal initialValue = AmountHelper.fromCanonicalString(arguments.getString(ArgumentKey_BuyDollarAmountInitialValueCanonical));
        if (AmountHelper.hasValue(initialValue)) {
            buyDollarAmountEditText.setText(AmountFormatter.toInputString(initialValue));
        }
        buyDollarAmountEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(arguments.getInt(ArgumentKey_BuyDollarAmountMaxLength)) });
        buyDollarAmountEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                ParseAndValidateBuyDollarAmountResult result = parseAndValidateBuyDollarAmount(s.toString());
                if (result.hasError()) {
                    updateViewToShowBuyDollarAmountError(result.Error);
                } else {
                    updateViewToHideBuyDollarAmountError();
                }
            }
        });

        MaterialButton saveButton = view.findViewById(R.id.button_investmentsonetimetransferbuycustomenterdollaramount_save);
        colorManager.styleButton(saveButton);
        saveButton.setOnClickListener(this::handleSaveButtonClick);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        mListener.onInvestmentsOneTimeTransferBuyCustomEnterDollarAmountResume(mFundName);
    }

    public void setListener(InvestmentsOneTimeTransferBuyCustomEnterDollarAmountListener listener) {
        mListener = listener;
    }

    /** Either an error message or the amount, never both; hasError tests for a non-empty message. */
    private static class ParseAndValidateBuyDollarAmountResult {
        String Error;
        BigDecimal BuyDollarAmount;

        ParseAndValidateBuyDollarAmountResult(@NonNull BigDecimal buyDollarAmount) {
            BuyDollarAmount = buyDollarAmount;
        }

        ParseAndValidateBuyDollarAmountResult(String error) {
            Error = error;
        }

        boolean hasError() {
            return !TextUtils.isEmpty(Error);
        }
    }

    /** The host: it shows the fund's name as the title, opens the fund's details and takes the amount. */
    public interface InvestmentsOneTimeTransferBuyCustomEnterDollarAmountListener {
        void onInvestmentsOneTimeTransferBuyCustomEnterDollarAmountDetailsButtonClick(String detailsButtonUri, String screenTitle, String listItemContent);
        void onInvestmentsOneTimeTransferBuyCustomEnterDollarAmountResume(@NonNull String fundName);
        void onInvestmentsOneTimeTransferBuyCustomEnterDollarAmountSaveButtonClick(String listItemContentWithId, BigDecimal buyDollarAmount);
    }
}
