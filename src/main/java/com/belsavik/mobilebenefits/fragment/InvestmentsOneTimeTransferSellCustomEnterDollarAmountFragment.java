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
 * The entry for one fund of a custom one-time sell: the dollar amount to sell from the fund into
 * the account's cash. The rules are those of a sell to current elections: at most two decimal
 * places, not above the fund's balance, not exactly the balance when that is below the minimum
 * sale (a liquidation), and not below the minimum. Save hands the amount back to the fund list
 * (through the host).
 */
@AndroidEntryPoint(Fragment.class)
public class InvestmentsOneTimeTransferSellCustomEnterDollarAmountFragment extends Hilt_InvestmentsOneTimeTransferSellCustomEnterDollarAmountFragment {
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
    private static final String ArgumentKey_Instructions = "ArgumentKey_Instructions";
    private static final String ArgumentKey_SellDollarAmountMaxLength = "ArgumentKey_SellDollarAmountMaxLength";
    private static final String ArgumentKey_WarningMustBeMonetary = "ArgumentKey_WarningMustBeMonetary";
    private static final String ArgumentKey_WarningExceedMax = "ArgumentKey_WarningExceedMax";
    private static final String ArgumentKey_WarningLiquidation = "ArgumentKey_WarningLiquidation";
    private static final String ArgumentKey_WarningBelowMinimum = "ArgumentKey_WarningBelowMinimum";

    @Inject
    protected ColorManager colorManager;

    /** Set by the host (BaseActivity.bindFragmentListener) as the fragment attaches. */
    private InvestmentsOneTimeTransferSellCustomEnterDollarAmountListener mListener;

    private String mFundName;
    private String mListItemContentWithId;
    private BigDecimal mSellDollarAmountMinValue;
    private BigDecimal mSellDollarAmountMaxValue;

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
        arguments.putString(ArgumentKey_Instructions, instructions);
        arguments.putInt(ArgumentKey_SellDollarAmountMaxLength, sellDollarAmountMaxLength);
        arguments.putString(ArgumentKey_WarningMustBeMonetary, warningMustBeMonetary);
        arguments.putString(ArgumentKey_WarningExceedMax, warningExceedMax);
        arguments.putString(ArgumentKey_WarningLiquidation, warningLiquidation);
        arguments.putString(ArgumentKey_WarningBelowMinimum, warningBelowMinimum);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * The first failing check wins: a number with at most two decimal places, not above max; when
     * max is below min (a small holding), any amount up to max but max itself (that would be a
     * liquidation); else not below min. An empty field is 0, which clears the fund.
     */
    private ParseAndValidateSellDollarAmountResult parseAndValidateSellDollarAmount(@NonNull String text) {
        Bundle arguments = requireArguments();
        BigDecimal sellDollarAmount;
        try {
            sellDollarAmount = TextUtils.isEmpty(text) ? BigDecimal.ZERO : AmountFormatter.parseDecimal(text);
        } catch (ParseException e) {
            return new ParseAndValidateSellDollarAmountResult(arguments.getString(ArgumentKey_WarningMustBeMonetary));
        }
        if (sellDollarAmount.scale() > 2) {
            return new ParseAndValidateSellDollarAmountResult(arguments.getString(ArgumentKey_WarningMustBeMonetary));
        }
        if (AmountHelper.isGreaterThan(sellDollarAmount, mSellDollarAmountMaxValue)) {
            return new ParseAndValidateSellDollarAmountResult(arguments.getString(ArgumentKey_WarningExceedMax));
        }
        if (AmountHelper.isLessThan(mSellDollarAmountMaxValue, mSellDollarAmountMinValue) && AmountHelper.isEqualTo(sellDollarAmount, mSellDollarAmountMaxValue)) {
            return new ParseAndValidateSellDollarAmountResult(arguments.getString(ArgumentKey_WarningLiquidation));
        }
        if (AmountHelper.isGreaterThanOrEqualTo(mSellDollarAmountMaxValue, mSellDollarAmountMinValue)
                && AmountHelper.hasValue(sellDollarAmount) && AmountHelper.isLessThan(sellDollarAmount, mSellDollarAmountMinValue)) {
            return new ParseAndValidateSellDollarAmountResult(arguments.getString(ArgumentKey_WarningBelowMinimum));
        }
        return new ParseAndValidateSellDollarAmountResult(sellDollarAmount);
    }

    /** Validated again on click: the prefilled value is set before the watcher is added. */
    private void handleSaveButtonClick(@NonNull View view) {
        Editable editable = ((TextInputEditText) requireView().findViewById(R.id.textinputedittext_investmentsonetimetransfersellcustomenterdollaramount_selldollaramount)).getText();
        ParseAndValidateSellDollarAmountResult result = parseAndValidateSellDollarAmount(editable == null ? "" : editable.toString());
        if (result.hasError()) {
            updateViewToShowSellDollarAmountError(result.Error);
        } else {
            mListener.onInvestmentsOneTimeTransferSellCustomEnterDollarAmountSaveButtonClick(mListItemContentWithId, result.SellDollarAmount);
        }
    }

    private void updateViewToHideSellDollarAmountError() {
        FormFieldHelper.hideError(requireView().findViewById(R.id.textinputlayout_investmentsonetimetransfersellcustomenterdollaramount_selldollaramount));
        ((MaterialButton) requireView().findViewById(R.id.button_investmentsonetimetransfersellcustomenterdollaramount_save)).setEnabled(true);
    }

    private void updateViewToShowSellDollarAmountError(@NonNull String errorMessage) {
        FormFieldHelper.showError(requireView().findViewById(R.id.textinputlayout_investmentsonetimetransfersellcustomenterdollaramount_selldollaramount), errorMessage);
        ((MaterialButton) requireView().findViewById(R.id.button_investmentsonetimetransfersellcustomenterdollaramount_save)).setEnabled(false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = requireArguments();
        mFundName = arguments.getString(ArgumentKey_FundName);
        mListItemContentWithId = arguments.getString(ArgumentKey_ListItemContentWithId);
        mSellDollarAmountMinValue = AmountHelper.fromCanonicalString(arguments.getString(ArgumentKey_SellDollarAmountMinValueCanonical));
        mSellDollarAmountMaxValue = AmountHelper.fromCanonicalString(arguments.getString(ArgumentKey_SellDollarAmountMaxValueCanonical));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_investmentsonetimetransfersellcustomenterdollaramount, container, false);
        Bundle arguments = requireArguments();

        ((TextView) view.findViewById(R.id.textview_investmentsonetimetransfersellcustomenterdollaramount_currentbalancelabel)).setText(arguments.getString(ArgumentKey_CurrentBalanceLabel));
        ((TextView) view.findViewById(R.id.textview_investmentsonetimetransfersellcustomenterdollaramount_currentbalance)).setText(arguments.getString(ArgumentKey_CurrentBalance));
        ((TextView) view.findViewById(R.id.textview_investmentsonetimetransfersellcustomenterdollaramount_tickersymbollabel)).setText(arguments.getString(ArgumentKey_TickerSymbolLabel));
        ((TextView) view.findViewById(R.id.textview_investmentsonetimetransfersellcustomenterdollaramount_tickersymbolvalue)).setText(arguments.getString(ArgumentKey_TickerSymbolValue));
        ((TextView) view.findViewById(R.id.textview_investmentsonetimetransfersellcustomenterdollaramount_title)).setText(arguments.getString(ArgumentKey_Title));
        ((TextView) view.findViewById(R.id.textview_investmentsonetimetransfersellcustomenterdollaramount_instructions)).setText(arguments.getString(ArgumentKey_Instructions));

        MaterialButton detailsButton = view.findViewById(R.id.button_investmentsonetimetransfersellcustomenterdollaramount_details);
        detailsButton.setText(arguments.getString(ArgumentKey_DetailsButtonLabel));
        colorManager.styleSecondaryButton(detailsButton);
        detailsButton.setOnClickListener(v -> mListener.onInvestmentsOneTimeTransferSellCustomEnterDollarAmountDetailsButtonClick(arguments.getString(ArgumentKey_DetailsButtonUri),
                arguments.getString(ArgumentKey_DetailsButtonScreenTitle), arguments.getString(ArgumentKey_DetailsButtonListItemContent)));

        TextInputLayout sellDollarAmountLayout = view.findViewById(R.id.textinputlayout_investmentsonetimetransfersellcustomenterdollaramount_selldollaramount);
        sellDollarAmountLayout.setErrorEnabled(true);
        colorManager.styleTextInputLayout(sellDollarAmountLayout);
        sellDollarAmountLayout.setHint(arguments.getString(ArgumentKey_SellDollarAmountHint));
        sellDollarAmountLayout.setHelperText(arguments.getString(ArgumentKey_SellDollarAmountHelperText));

        TextInputEditText sellDollarAmountEditText = view.findViewById(R.id.textinputedittext_investmentsonetimetransfersellcustomenterdollaramount_selldollaramount);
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

        MaterialButton saveButton = view.findViewById(R.id.button_investmentsonetimetransfersellcustomenterdollaramount_save);
        colorManager.styleButton(saveButton);
        saveButton.setOnClickListener(this::handleSaveButtonClick);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        mListener.onInvestmentsOneTimeTransferSellCustomEnterDollarAmountResume(mFundName);
    }

    public void setListener(InvestmentsOneTimeTransferSellCustomEnterDollarAmountListener listener) {
        mListener = listener;
    }

    /** Either an error message or the amount, never both; hasError tests for a non-empty message. */
    private static class ParseAndValidateSellDollarAmountResult {
        String Error;
        BigDecimal SellDollarAmount;

        ParseAndValidateSellDollarAmountResult(@NonNull BigDecimal sellDollarAmount) {
            SellDollarAmount = sellDollarAmount;
        }

        ParseAndValidateSellDollarAmountResult(String error) {
            Error = error;
        }

        boolean hasError() {
            return !TextUtils.isEmpty(Error);
        }
    }

    /** The host: it shows the fund's name as the title, opens the fund's details and takes the amount. */
    public interface InvestmentsOneTimeTransferSellCustomEnterDollarAmountListener {
        void onInvestmentsOneTimeTransferSellCustomEnterDollarAmountDetailsButtonClick(String detailsButtonUri, String screenTitle, String listItemContent);
        void onInvestmentsOneTimeTransferSellCustomEnterDollarAmountResume(@NonNull String fundName);
        void onInvestmentsOneTimeTransferSellCustomEnterDollarAmountSaveButtonClick(String listItemContentWithId, BigDecimal sellDollarAmount);
    }
}
