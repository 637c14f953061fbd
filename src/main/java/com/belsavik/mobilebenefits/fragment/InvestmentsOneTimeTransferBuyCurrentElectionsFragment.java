/*
 * Collects the dollar amount for a one-time buy, checks it as the user types, and on Next writes
 * it into the screen model and opens the transaction summary screen. bindScreen fills the labels
 * from the shared screen resource and sets up the amount field. It also attaches a TextWatcher
 * that runs parseAndValidateBuyDollarAmount on every edit, then shows or hides the error and
 * disables or enables Next to match. handleNextButtonClick runs the same validation again before
 * it writes anything. The inflated view must exist before binding, so onCreateView inflates first
 * and binds second.
 */
package com.belsavik.mobilebenefits.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.belsavik.mobilebenefits.activity.InvestmentsOneTimeTransferBuyCurrentElectionsTransactionSummaryActivity;
import com.belsavik.mobilebenefits.rki.R;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItem;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ScreenList;
import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceQuery;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.List;
import java.util.Objects;

import app.intents.AnalyticsTracker;
import app.intents.IntentFactory;

import util.AmountFormatter;
import util.AmountHelper;
import util.FormFieldHelper;

public class InvestmentsOneTimeTransferBuyCurrentElectionsFragment extends ScreenBaseFragment {

    /**
     * Empty or null text becomes zero instead of a parse error, so a blank field goes on to the
     * minimum check. Any other text goes to AmountFormatter.parseDecimal, and the caller turns its
     * ParseException into the "must be monetary" message.
     */
    private static BigDecimal convertBuyDollarAmountEditTextNumberDecimalToBigDecimal(String amt) throws ParseException {
        // case: blank. treat as zero
        if (TextUtils.isEmpty(amt))
            return BigDecimal.ZERO;
        return AmountFormatter.parseDecimal(amt);
    }

    /**
     * Reads the threshold from the first line name of the threshold item. requireNonNull throws
     * NullPointerException if the screen has no such text. The caller falls back to zero when
     * AmountHelper.hasValue reports no value.
     */
    private static BigDecimal findSweepMinimumDollarAmountInScreen(Screen screen) {
        String minimum = ResourceQuery.getFirstListItemFirstLineName("InvestmentsOneTimeTransferBuyCurrentElectionsThresholdAmount", screen);
        return FormFieldHelper.parseDecimal(Objects.requireNonNull(minimum));
    }


    /**
     * Carries either a user-facing error message or the accepted amount, because each constructor
     * sets only one of the two fields.
     */
    private static class ParseAndValidateBuyDollarAmountResult {
        String Error;
        BigDecimal BuyDollarAmount;

        ParseAndValidateBuyDollarAmountResult(String error) {
            this.Error = error;
        }

        ParseAndValidateBuyDollarAmountResult(BigDecimal buyDollarAmount) {
            this.BuyDollarAmount = buyDollarAmount;
        }

        /**
         * Failure is defined by a non-empty message, so callers check this instead of testing
         * BuyDollarAmount for null.
         */
        boolean hasError() {
            return !TextUtils.isEmpty(this.Error);
        }
    }

    /**
     * Validation is repeated here rather than trusting the button's enabled state, so the amount
     * written to the model is always one that passed every check at click time.
     */
    private void handleNextButtonClick(View v) {
        TextInputEditText buyDollarAmountTextInputEditText = requireView().findViewById(R.id.textinputedittext_investmentsonetimetransferbuycurrentelections_buydollaramount);
        ParseAndValidateBuyDollarAmountResult parseAndValidateBuyDollarAmountResult = parseAndValidateBuyDollarAmount(Objects.requireNonNull(buyDollarAmountTextInputEditText.getText()).toString());
        if (parseAndValidateBuyDollarAmountResult.hasError()) {
            updateViewToShowBuyDollarAmountError(parseAndValidateBuyDollarAmountResult.Error);
        } else {
            // 1. update resource model with processed input
            ListItem buyDollarAmountListItem = ResourceQuery.getFirstListItem("InvestmentsOneTimeTransferBuyCurrentElectionsAmount", screen);
            // Throws NullPointerException if the screen has no amount item, rather than silently
            // going on without storing the value.
            Objects.requireNonNull(buyDollarAmountListItem);
            // This must happen before createScreenObjectIntent, which receives this screen. The summary
            // screen reads the amount back from this item.
            buyDollarAmountListItem.input.textField.setValue(AmountFormatter.toInputString(parseAndValidateBuyDollarAmountResult.BuyDollarAmount));
            // 2. navigate to next screen
            Context context = getContext();
            // The same screen object that was just updated is passed to the summary activity,
            // which is how the amount travels to the next step.
            startActivity(IntentFactory.createScreenObjectIntent(context, screen, InvestmentsOneTimeTransferBuyCurrentElectionsTransactionSummaryActivity.class));
        }
    }

    /**
     * Checks run in a fixed order: parse, decimal places, minimum, then remaining balance against
     * the threshold. The first failure returns its screen-supplied message, so a value failing
     * several checks shows only the earliest message. When every check passes, the parsed amount
     * is returned.
     */
    private ParseAndValidateBuyDollarAmountResult parseAndValidateBuyDollarAmount(String buyDollarAmountEditTextNumberDecimalValue) {

        // convert input to BigDecimal instance
        BigDecimal decimalValue;
        try {
            decimalValue = convertBuyDollarAmountEditTextNumberDecimalToBigDecimal(buyDollarAmountEditTextNumberDecimalValue);
        } catch (ParseException ex) {
            String error = ResourceQuery.getFirstListItemFirstLineName("InvestmentsOneTimeTransferBuyCurrentElectionsWarningMustBeMonetary", screen);
            return new ParseAndValidateBuyDollarAmountResult(error);
        }

        // case: number of decimal places. monetary value cannot have more than two decimal places.
        if (decimalValue.scale() > 2) {
            // Scale counts digits after the decimal point. For example, 12.345 has scale 3 and
            // gets the same monetary message as unparseable text, while 12.34 has scale 2 and
            // passes.
            String error = ResourceQuery.getFirstListItemFirstLineName("InvestmentsOneTimeTransferBuyCurrentElectionsWarningMustBeMonetary", screen);
            return new ParseAndValidateBuyDollarAmountResult(error);
        }

        ListItem buyDollarAmountListItem = ResourceQuery.getFirstListItem("InvestmentsOneTimeTransferBuyCurrentElectionsAmount", screen);
        // The item's maxValue serves as the available balance, and its minValue is the lowest
        // allowed amount.
        Objects.requireNonNull(buyDollarAmountListItem);
        // case: max value. available dollar amount
        BigDecimal availableDollarAmount = AmountHelper.toBigDecimal(buyDollarAmountListItem.input.textField.maxValue);
        // case: below minimum value
        BigDecimal minimumDollarAmount = AmountHelper.toBigDecimal(buyDollarAmountListItem.input.textField.minValue);
        // Only "less than" fails, so an amount equal to the minimum passes. For example, with a
        // minimum of 25, entering 25 is accepted and 24.99 is rejected.
        if (AmountHelper.isLessThan(decimalValue, minimumDollarAmount)) {
            String error = ResourceQuery.getFirstListItemFirstLineName("InvestmentsOneTimeTransferBuyCurrentElectionsWarningMustBeGreater", screen);
            return new ParseAndValidateBuyDollarAmountResult(error);
        }
        // case: below sweep minimum dollar amount. difference of available dollar amount and buy dollar amount.
        BigDecimal sweepMinimumDollarAmount = findSweepMinimumDollarAmountInScreen(screen);
        // Remaining balance must not drop below the threshold. Example: available 1000,
        // threshold 100. Buying 950 leaves 50, which is rejected. Buying 900 leaves exactly
        // 100, which is accepted because only "less than" fails. With no threshold it must not
        // drop below zero: no more than the available amount is bought.
        if (AmountHelper.isLessThan(availableDollarAmount.subtract(decimalValue), AmountHelper.hasValue(sweepMinimumDollarAmount) ? sweepMinimumDollarAmount : BigDecimal.ZERO)) {
            String error = ResourceQuery.getFirstListItemFirstLineName("InvestmentsOneTimeTransferBuyCurrentElectionsWarningBelowThreshold", screen);
            return new ParseAndValidateBuyDollarAmountResult(error);
        }

        // if we made it this far, then OK.
        return new ParseAndValidateBuyDollarAmountResult(decimalValue);
    }

    /**
     * Clears the error and re-enables Next. The watcher calls this after every edit that passes
     * validation.
     */
    private void updateViewToHideBuyDollarAmountError() {
        TextInputLayout buyDollarAmountTextInputLayout = requireView().findViewById(R.id.textinputlayout_investmentsonetimetransferbuycurrentelections_buydollaramount);
        FormFieldHelper.hideError(buyDollarAmountTextInputLayout);
        // enable next button
        MaterialButton nextButton = requireView().findViewById(R.id.button_investmentsonetimetransferbuycurrentelections_next);
        nextButton.setEnabled(true);
    }

    /**
     * Shows the message under the field and disables Next until an edit passes validation again.
     */
    private void updateViewToShowBuyDollarAmountError(String error) {
        TextInputLayout buyDollarAmountTextInputLayout = requireView().findViewById(R.id.textinputlayout_investmentsonetimetransferbuycurrentelections_buydollaramount);
        FormFieldHelper.showError(buyDollarAmountTextInputLayout, error);
        // disable next button
        MaterialButton nextButton = requireView().findViewById(R.id.button_investmentsonetimetransferbuycurrentelections_next);
        nextButton.setEnabled(false);
    }

    /**
     * Returns null because this screen has no list; its content comes from fixed views in the
     * layout.
     */
    @Override
    public ListView getListView() {
        return null;
    }

    /**
     * Returns null for the same reason: there is no list for an adapter to fill.
     */
    @Override
    BaseAdapter getNewBaseAdapter(List<ScreenList> screenLists) {
        return null;
    }

    /**
     * Stores the screen even when the view is not yet inflated, so a later bind can use it. Every
     * widget step after the view check needs the inflated view.
     */
    @Override
    public void bindScreen(Screen screen) {
        if (screen == null)
            return;
        this.screen = screen;
        if (this.view == null)
            return;

        AnalyticsTracker.getInstance().trackScreen(screen.analyticsScreenName);

        // plan name
        TextView planNameTextView = view.findViewById(R.id.textview_investmentsonetimetransferbuycurrentelections_planname);
        // getFirstList must find the balance details list; a missing list would throw when .title
        // is read.
        planNameTextView.setText(ResourceQuery.getFirstList("InvestmentsOneTimeTransferBuyCurrentElectionsBalanceDetails", screen).title);
        // current balance
        ListItem currentBalanceListItem = ResourceQuery.getFirstListItem("InvestmentsOneTimeTransferBuyCurrentElectionsBalanceDetails", screen);
        TextView currentBalancePlanNameTextView = view.findViewById(R.id.textview_investmentsonetimetransferbuycurrentelections_currentbalancelabel);
        currentBalancePlanNameTextView.setText(ResourceQuery.getFirstLineName(currentBalanceListItem));
        TextView currentBalanceTextView = view.findViewById(R.id.textview_investmentsonetimetransferbuycurrentelections_currentbalance);
        currentBalanceTextView.setText(ResourceQuery.getFirstLineValue(currentBalanceListItem));
        // section title
        TextView sectionTitleTextView = view.findViewById(R.id.textview_investmentsonetimetransferbuycurrentelections_title);
        sectionTitleTextView.setText(ResourceQuery.getFirstList("InvestmentsOneTimeTransferBuyCurrentElectionsTransactionDetails", screen).title);
        // desc
        TextView descTextView = view.findViewById(R.id.textview_investmentsonetimetransferbuycurrentelections_instructions);
        descTextView.setText(ResourceQuery.getFirstListItemFirstLineName("InvestmentsOneTimeTransferBuyCurrentElectionsDesc", screen));

        ListItem buyDollarAmountListItem = ResourceQuery.getFirstListItem("InvestmentsOneTimeTransferBuyCurrentElectionsAmount", screen);
        Objects.requireNonNull(buyDollarAmountListItem);

        TextInputLayout buyDollarAmountTextInputLayout = view.findViewById(R.id.textinputlayout_investmentsonetimetransferbuycurrentelections_buydollaramount);
        // Enabling error mode up front reserves room for the message, so the field does not change
        // shape the first time an error appears.
        buyDollarAmountTextInputLayout.setErrorEnabled(true);
        this.colorManager.styleTextInputLayout(buyDollarAmountTextInputLayout);
        // buy dollar amount edit text hint
        buyDollarAmountTextInputLayout.setHint(buyDollarAmountListItem.input.textField.hint);
        // buy dollar amount edit text helper text
        buyDollarAmountTextInputLayout.setHelperText(ResourceQuery.getFirstLineName(buyDollarAmountListItem));
        TextInputEditText buyDollarAmountTextInputEditText = view.findViewById(R.id.textinputedittext_investmentsonetimetransferbuycurrentelections_buydollaramount);
        // Caps typed characters at the model's maxLength, which bounds what the validator ever
        // receives.
        buyDollarAmountTextInputEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(buyDollarAmountListItem.input.textField.maxLength)});
        buyDollarAmountTextInputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editableText) {
                // Validates the whole field text after each change, so partial input such as "12."
                // is judged as it stands at that moment.
                String buyDollarAmountEditTextNumberDecimalValue = editableText.toString();
                ParseAndValidateBuyDollarAmountResult parseAndValidateBuyDollarAmountResult = parseAndValidateBuyDollarAmount(buyDollarAmountEditTextNumberDecimalValue);
                if (parseAndValidateBuyDollarAmountResult.hasError()) {
                    updateViewToShowBuyDollarAmountError(parseAndValidateBuyDollarAmountResult.Error);
                } else {
                    // Any text that passes clears an earlier error, which is what re-enables Next
                    // after a correction.
                    updateViewToHideBuyDollarAmountError();
                }
            }
        });
        // next button
        MaterialButton nextButton = view.findViewById(R.id.button_investmentsonetimetransferbuycurrentelections_next);
        this.colorManager.styleButton(nextButton);
        // The button label comes from the screen resource, as every other visible text here does.
        nextButton.setText(ResourceQuery.getFirstListItemFirstLineName("InvestmentsOneTimeTransferBuyCurrentElectionsNext", screen));
        nextButton.setOnClickListener(v -> handleNextButtonClick(v));

        // The subclass binding runs before the base class binding.
        super.bindScreen(screen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment's container attaches the returned view
        // itself.
        view = inflater.inflate(R.layout.fragment_investmentsonetimetransferbuycurrentelections, container, false);

        bindScreen();

        return view;
    }
}
