/*
 * Builds one amount-entry screen from its arguments. A subclass's newInstance starts from
 * newArguments, onCreate reads back the fund, the row id and the limits, and onCreateView fills
 * the texts and wires up the field and the buttons. Every check of the typed text goes through
 * parseAndValidateDollarAmount: empty text becomes zero, unparsable text or more than two decimal
 * places gets the monetary message, and only then does the subclass's validateDollarAmount run.
 * The watcher's result shows or clears the field's error and turns Save off or on; Save checks
 * again and hands the amount to notifySaveButtonClick.
 */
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
import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.belsavik.mobilebenefits.rki.R;

import java.math.BigDecimal;
import java.text.ParseException;

import util.AmountFormatter;
import util.AmountHelper;
import util.FormFieldHelper;

import app.intents.ColorManager;
import javax.inject.Inject;

/**
 * The entry of a dollar amount for one fund, shared by the sell steps of the fund-to-fund transfers
 * and the custom one-time buy and sell: the fund's details, the amount field checked as it is
 * typed and on save, and Save handing the amount back to the fund list (through the host). A
 * subclass supplies its own rules, messages and host calls.
 */
public abstract class InvestmentsEnterDollarAmountFragment extends Fragment {
    /**
     * Keys of the argument Bundle; the amounts are stored under them as canonical strings, not as
     * BigDecimal objects.
     */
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
    private static final String ArgumentKey_DollarAmountInitialValueCanonical = "ArgumentKey_DollarAmountInitialValueCanonical";
    private static final String ArgumentKey_DollarAmountHint = "ArgumentKey_DollarAmountHint";
    private static final String ArgumentKey_DollarAmountHelperText = "ArgumentKey_DollarAmountHelperText";
    private static final String ArgumentKey_DollarAmountMinValueCanonical = "ArgumentKey_DollarAmountMinValueCanonical";
    private static final String ArgumentKey_DollarAmountMaxValueCanonical = "ArgumentKey_DollarAmountMaxValueCanonical";
    private static final String ArgumentKey_DollarAmountMaxLength = "ArgumentKey_DollarAmountMaxLength";
    /**
     * Protected, unlike the other keys, so a subclass can put its own monetary message under it;
     * newArguments does not set it.
     */
    protected static final String ArgumentKey_WarningMustBeMonetary = "ArgumentKey_WarningMustBeMonetary";

    /**
     * Used throughout onCreateView, so it must be injected before the view is built.
     */
    @Inject
    protected ColorManager colorManager;

    private String mFundName;
    private String mListItemContentWithId;
    /**
     * Set in onCreate from the canonical strings, and protected so a subclass's rules can read the
     * limits.
     */
    protected BigDecimal mDollarAmountMinValue;
    /** Null where the step has no upper limit (the one-time buy). */
    protected BigDecimal mDollarAmountMaxValue;

    /** The arguments every subclass's newInstance starts from; it adds its own keys to them. */
    @NonNull
    protected static Bundle newArguments(@NonNull String fundName,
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
            @Nullable BigDecimal dollarAmountInitialValue,
            @Nullable String dollarAmountHint,
            @Nullable String dollarAmountHelperText,
            @NonNull BigDecimal dollarAmountMinValue,
            @Nullable BigDecimal dollarAmountMaxValue,
            int dollarAmountMaxLength) {
        // Each amount goes through AmountHelper.toCanonicalString here; onCreate and onCreateView
        // turn the amounts back with fromCanonicalString. The maximum length is the only int
        // stored.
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
        arguments.putString(ArgumentKey_DollarAmountInitialValueCanonical, AmountHelper.toCanonicalString(dollarAmountInitialValue));
        arguments.putString(ArgumentKey_DollarAmountHint, dollarAmountHint);
        arguments.putString(ArgumentKey_DollarAmountHelperText, dollarAmountHelperText);
        arguments.putString(ArgumentKey_DollarAmountMinValueCanonical, AmountHelper.toCanonicalString(dollarAmountMinValue));
        arguments.putString(ArgumentKey_DollarAmountMaxValueCanonical, AmountHelper.toCanonicalString(dollarAmountMaxValue));
        arguments.putInt(ArgumentKey_DollarAmountMaxLength, dollarAmountMaxLength);
        return arguments;
    }

    /**
     * The message for text that is no number or has more than two decimal places: the screen's own,
     * which the one-time steps put under ArgumentKey_WarningMustBeMonetary.
     */
    protected String getNotMonetaryError() {
        // Read on each failed parse or scale check, from the arguments the subclass built.
        return requireArguments().getString(ArgumentKey_WarningMustBeMonetary);
    }

    /** The step's own rules for a parsed amount, the first failing one winning; else the amount. */
    @NonNull
    protected abstract DollarAmountResult validateDollarAmount(@NonNull BigDecimal dollarAmount);

    /** The host calls of the subclass's listener, which has its own method names. */
    protected abstract void notifyResume(@NonNull String fundName);

    /**
     * Called from the details button with the three details arguments, any of which may be null.
     */
    protected abstract void notifyDetailsButtonClick(String detailsButtonUri, String screenTitle, String listItemContent);

    /**
     * Called only from handleSaveButtonClick, when the checked result carries no error.
     */
    protected abstract void notifySaveButtonClick(String listItemContentWithId, BigDecimal dollarAmount);

    /** The line under the title, hidden unless a subclass fills and shows it. */
    protected void bindNote(@NonNull TextView note) { }

    /** An empty field is 0, which clears the fund when the step's rules allow it. */
    private DollarAmountResult parseAndValidateDollarAmount(@NonNull String text) {
        BigDecimal dollarAmount;
        try {
            // An empty field parses to zero rather than to an error, so the subclass's rules
            // decide whether zero is allowed.
            dollarAmount = TextUtils.isEmpty(text) ? BigDecimal.ZERO : AmountFormatter.parseDecimal(text);
        } catch (ParseException e) {
            return new DollarAmountResult(getNotMonetaryError());
        }
        // scale() counts the digits after the point, so 12.50 (scale 2) goes on to the subclass
        // rules, while a parsed 12.505 (scale 3) gets the monetary message.
        if (dollarAmount.scale() > 2) {
            return new DollarAmountResult(getNotMonetaryError());
        }
        // The subclass only ever sees parsed amounts with at most two decimal places.
        return validateDollarAmount(dollarAmount);
    }

    /** Validated again on click: the prefilled value is set before the watcher is added. */
    private void handleSaveButtonClick(@NonNull View view) {
        // The text is read from the field at click time; a null Editable counts as empty, which
        // means zero.
        Editable editable = ((TextInputEditText) requireView().findViewById(R.id.textinputedittext_investmentsenterdollaramount_dollaramount)).getText();
        DollarAmountResult result = parseAndValidateDollarAmount(editable == null ? "" : editable.toString());
        if (result.hasError()) {
            updateViewToShowDollarAmountError(result.Error);
        } else {
            notifySaveButtonClick(mListItemContentWithId, result.DollarAmount);
        }
    }

    private void updateViewToHideDollarAmountError() {
        // Hiding the error also turns Save back on, so Save's state follows the latest watcher
        // result.
        FormFieldHelper.hideError(requireView().findViewById(R.id.textinputlayout_investmentsenterdollaramount_dollaramount));
        ((MaterialButton) requireView().findViewById(R.id.button_investmentsenterdollaramount_save)).setEnabled(true);
    }

    private void updateViewToShowDollarAmountError(@NonNull String errorMessage) {
        // Showing an error turns Save off until an edit passes the checks.
        FormFieldHelper.showError(requireView().findViewById(R.id.textinputlayout_investmentsenterdollaramount_dollaramount), errorMessage);
        ((MaterialButton) requireView().findViewById(R.id.button_investmentsenterdollaramount_save)).setEnabled(false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = requireArguments();
        // mFundName is reported on each resume; mListItemContentWithId identifies the row when
        // Save is pressed.
        mFundName = arguments.getString(ArgumentKey_FundName);
        mListItemContentWithId = arguments.getString(ArgumentKey_ListItemContentWithId);
        mDollarAmountMinValue = AmountHelper.fromCanonicalString(arguments.getString(ArgumentKey_DollarAmountMinValueCanonical));
        mDollarAmountMaxValue = AmountHelper.fromCanonicalString(arguments.getString(ArgumentKey_DollarAmountMaxValueCanonical));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_investmentsenterdollaramount, container, false);
        Bundle arguments = requireArguments();

        ((TextView) view.findViewById(R.id.textview_investmentsenterdollaramount_currentbalancelabel)).setText(arguments.getString(ArgumentKey_CurrentBalanceLabel));
        ((TextView) view.findViewById(R.id.textview_investmentsenterdollaramount_currentbalance)).setText(arguments.getString(ArgumentKey_CurrentBalance));
        ((TextView) view.findViewById(R.id.textview_investmentsenterdollaramount_tickersymbollabel)).setText(arguments.getString(ArgumentKey_TickerSymbolLabel));
        ((TextView) view.findViewById(R.id.textview_investmentsenterdollaramount_tickersymbolvalue)).setText(arguments.getString(ArgumentKey_TickerSymbolValue));
        ((TextView) view.findViewById(R.id.textview_investmentsenterdollaramount_title)).setText(arguments.getString(ArgumentKey_Title));
        // Hook for subclasses; the base leaves the note as the layout has it.
        bindNote(view.findViewById(R.id.textview_investmentsenterdollaramount_note));

        MaterialButton detailsButton = view.findViewById(R.id.button_investmentsenterdollaramount_details);
        detailsButton.setText(arguments.getString(ArgumentKey_DetailsButtonLabel));
        colorManager.styleSecondaryButton(detailsButton);
        // The three details values are read from the captured Bundle when the button is clicked,
        // not when the view is built.
        detailsButton.setOnClickListener(v -> notifyDetailsButtonClick(arguments.getString(ArgumentKey_DetailsButtonUri),
                arguments.getString(ArgumentKey_DetailsButtonScreenTitle), arguments.getString(ArgumentKey_DetailsButtonListItemContent)));

        TextInputLayout dollarAmountLayout = view.findViewById(R.id.textinputlayout_investmentsenterdollaramount_dollaramount);
        // Enabled before anything is typed, so the layout is ready to show an error from the first
        // edit.
        dollarAmountLayout.setErrorEnabled(true);
        colorManager.styleTextInputLayout(dollarAmountLayout);
        dollarAmountLayout.setHint(arguments.getString(ArgumentKey_DollarAmountHint));
        dollarAmountLayout.setHelperText(arguments.getString(ArgumentKey_DollarAmountHelperText));

        TextInputEditText dollarAmountEditText = view.findViewById(R.id.textinputedittext_investmentsenterdollaramount_dollaramount);
        BigDecimal initialValue = AmountHelper.fromCanonicalString(arguments.getString(ArgumentKey_DollarAmountInitialValueCanonical));
        // Only a value that AmountHelper.hasValue accepts is prefilled; otherwise the field starts
        // empty, which parses as zero.
        if (AmountHelper.hasValue(initialValue)) {
            dollarAmountEditText.setText(AmountFormatter.toInputString(initialValue));
        }
        // Caps the number of characters typed, separators included; the length comes from
        // newArguments.
        dollarAmountEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(arguments.getInt(ArgumentKey_DollarAmountMaxLength)) });
        // Added after the prefill, so setting the initial text triggers no validation and Save
        // stays enabled until the first edit.
        dollarAmountEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                // Re-validates the whole text after every edit, not just the characters that
                // changed.
                DollarAmountResult result = parseAndValidateDollarAmount(s.toString());
                if (result.hasError()) {
                    updateViewToShowDollarAmountError(result.Error);
                } else {
                    updateViewToHideDollarAmountError();
                }
            }
        });

        MaterialButton saveButton = view.findViewById(R.id.button_investmentsenterdollaramount_save);
        colorManager.styleButton(saveButton);
        saveButton.setOnClickListener(this::handleSaveButtonClick);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the host hears the fund name each time this screen comes back
        // into view.
        notifyResume(mFundName);
    }

    /** Either an error message or the amount, never both; hasError tests for a non-empty message. */
    protected static class DollarAmountResult {
        /**
         * Package-private fields named in capitals; callers read Error or DollarAmount only after
         * asking hasError.
         */
        String Error;
        BigDecimal DollarAmount;

        /**
         * The constructor is chosen by argument type: a BigDecimal builds the success case, and a
         * String builds the error case.
         */
        DollarAmountResult(@NonNull BigDecimal dollarAmount) {
            DollarAmount = dollarAmount;
        }

        DollarAmountResult(String error) {
            Error = error;
        }

        boolean hasError() {
            return !TextUtils.isEmpty(Error);
        }
    }
}
