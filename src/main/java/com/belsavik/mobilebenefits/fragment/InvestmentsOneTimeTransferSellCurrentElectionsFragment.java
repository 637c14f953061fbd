/*
 * Shows a plan's current balance and collects a dollar amount to sell. The amount is validated
 * after every edit and again when Next is pressed. On success the amount is written into the
 * screen's amount list item, and the same screen is handed to the transaction summary activity.
 * All labels, limits and warning texts come from the bound screen through ResourceQuery keys. The
 * inherited screen, view and colorManager fields are shared by every method. bindScreen(Screen)
 * only fills the layout once onCreateView has stored the inflated view.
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
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.belsavik.mobilebenefits.activity.InvestmentsOneTimeTransferSellCurrentElectionsTransactionSummaryActivity;
import com.belsavik.mobilebenefits.rki.R;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItem;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ScreenList;
import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceQuery;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.List;
import java.util.Objects;

import util.AmountFormatter;
import util.AmountHelper;
import util.FormFieldHelper;

import app.intents.AnalyticsTracker;
import app.intents.IntentFactory;

public class InvestmentsOneTimeTransferSellCurrentElectionsFragment extends ScreenBaseFragment
{
    /**
     * A null or empty field maps to zero instead of failing to parse, so a blank entry goes on to
     * the min/max checks as 0. Any other text goes to AmountFormatter, and its ParseException
     * reaches the caller, which shows it as the must-be-monetary warning.
     */
    private static BigDecimal convertSellDollarAmountEditTextNumberDecimalToBigDecimal(String sellDollarAmount) throws ParseException
    {
        if (TextUtils.isEmpty(sellDollarAmount))
            return BigDecimal.ZERO;

        return AmountFormatter.parseDecimal(sellDollarAmount);
    }

    /**
     * Validates again on click because the text watcher only runs after an edit. A field the user
     * never touched reaches this point without having been checked.
     */
    private void handleNextButtonClick(View view)
    {
        TextInputEditText sellDollarAmountEditText = requireView().findViewById(R.id.textinputedittext_investmentsonetimetransfersellcurrentelections_selldollaramount);
        // getText() can return null for an EditText, and requireNonNull turns that into an
        // immediate NullPointerException instead of a later one.
        ParseAndValidateSellDollarAmountResult parseAndValidateSellDollarAmountResult = parseAndValidateSellDollarAmount(Objects.requireNonNull(sellDollarAmountEditText.getText()).toString());

        if (parseAndValidateSellDollarAmountResult.hasError())
        {
            // Shows the message and disables Next. Next stays disabled until a later edit passes
            // validation.
            updateViewToShowSellDollarAmountError(parseAndValidateSellDollarAmountResult.Error);
            return;
        }

        // On successful validation, set value on transactionAmount (data) field, display new screen to obtain confirmation.
        ListItem transactionAmountListItem = ResourceQuery.getFirstListItem("InvestmentsOneTimeTransferSellCurrentElectionsAmount", screen);
        Objects.requireNonNull(transactionAmountListItem);
        // Writes the validated amount back into the screen's data field. The summary screen reads
        // the value from this field, so it must be set before the intent is built.
        transactionAmountListItem.input.textField.setValue(AmountFormatter.toInputString(parseAndValidateSellDollarAmountResult.SellDollarAmount));

        startActivity(IntentFactory.createScreenObjectIntent(getContext(), screen, InvestmentsOneTimeTransferSellCurrentElectionsTransactionSummaryActivity.class));
    }

    /**
     * Applies the rules in a fixed order, and the first failure returns its warning. With max 500
     * and min 100: "abc" gives must-be-monetary, "600" exceeds max, "50" is below minimum, and
     * "250" succeeds carrying 250. The result holds either a message or the parsed amount.
     */
    private ParseAndValidateSellDollarAmountResult parseAndValidateSellDollarAmount(String stringValue)
    {
        BigDecimal value;
        try
        {
            value = convertSellDollarAmountEditTextNumberDecimalToBigDecimal(stringValue);
        }
        catch (ParseException e)
        {
            String errorMessage = ResourceQuery.getFirstListItemFirstLineName("InvestmentsOneTimeTransferSellCurrentElectionsWarningMustBeMonetary", screen);
            return new ParseAndValidateSellDollarAmountResult(errorMessage);
        }

        // Refuses amounts with more than two fractional digits in their BigDecimal scale. A value
        // with scale 3, such as 1.005, gets the same monetary warning as unparseable text.
        if (value.scale() > 2)
        {
            String errorMessage = ResourceQuery.getFirstListItemFirstLineName("InvestmentsOneTimeTransferSellCurrentElectionsWarningMustBeMonetary", screen);
            return new ParseAndValidateSellDollarAmountResult(errorMessage);
        }

        ListItem currentElectionsAmountListItem = ResourceQuery.getFirstListItem("InvestmentsOneTimeTransferSellCurrentElectionsAmount", screen);

        // Both bounds are read from the amount field on every call, so they always follow the
        // currently bound screen. requireNonNull fails fast if the screen has no amount item.
        BigDecimal maxValue = AmountHelper.toBigDecimal(Objects.requireNonNull(currentElectionsAmountListItem).input.textField.maxValue);

        BigDecimal minValue = AmountHelper.toBigDecimal(currentElectionsAmountListItem.input.textField.minValue);

        String errorMessage;
        // This check runs before both minimum checks, so an amount above max always gets the
        // exceed-max warning, even when max is below min.
        if (AmountHelper.isGreaterThan(value, maxValue))
        {
            errorMessage = ResourceQuery.getFirstListItemFirstLineName("InvestmentsOneTimeTransferSellCurrentElectionsWarningExceedMax", screen);
            return new ParseAndValidateSellDollarAmountResult(errorMessage);
        }

        // When max is below min, only selling exactly max is allowed and any other amount is
        // refused. For example, with max 50 and min 100, 30 gives the liquidation warning and 50
        // passes.
        if (AmountHelper.isLessThan(maxValue, minValue) && !AmountHelper.isEqualTo(value, maxValue))
        {
            errorMessage = ResourceQuery.getFirstListItemFirstLineName("InvestmentsOneTimeTransferSellCurrentElectionsWarningLiquidation", screen);
            return new ParseAndValidateSellDollarAmountResult(errorMessage);
        }

        // The minimum is enforced only when max is at least min. For example, with max 500 and min
        // 100, an entry of 50 gets the below-minimum warning.
        if (AmountHelper.isGreaterThanOrEqualTo(maxValue, minValue) && AmountHelper.isLessThan(value, minValue))
        {
            errorMessage = ResourceQuery.getFirstListItemFirstLineName("InvestmentsOneTimeTransferSellCurrentElectionsWarningBelowMinimum", screen);
            return new ParseAndValidateSellDollarAmountResult(errorMessage);
        }

        // Success case: the result carries the parsed value and no error.
        return new ParseAndValidateSellDollarAmountResult(value);
    }

    /**
     * Holds one validation outcome. The value constructor leaves Error null. The message
     * constructor leaves SellDollarAmount null, so callers must check hasError before reading the
     * amount.
     */
    private static class ParseAndValidateSellDollarAmountResult
    {
        String Error;
        BigDecimal SellDollarAmount;

        ParseAndValidateSellDollarAmountResult(BigDecimal value)
        {
            SellDollarAmount = value;
        }

        ParseAndValidateSellDollarAmountResult(String error)
        {
            Error = error;
        }

        boolean hasError()
        {
            // A null or empty message counts as success.
            return !TextUtils.isEmpty(Error);
        }
    }

    /**
     * Together with the show method below, this keeps the Next button's enabled state matching the
     * latest validation result.
     */
    private void updateViewToHideSellDollarAmountError()
    {
        FormFieldHelper.hideError(requireView().findViewById(R.id.textinputlayout_investmentsonetimetransfersellcurrentelections_selldollaramount));

        MaterialButton nextButton = requireView().findViewById(R.id.button_investmentsonetimetransfersellcurrentelections_next);
        nextButton.setEnabled(true);
    }

    private void updateViewToShowSellDollarAmountError(String error)
    {
        FormFieldHelper.showError(requireView().findViewById(R.id.textinputlayout_investmentsonetimetransfersellcurrentelections_selldollaramount), error);

        MaterialButton nextButton = requireView().findViewById(R.id.button_investmentsonetimetransfersellcurrentelections_next);
        nextButton.setEnabled(false);
    }

    /**
     * Stores the screen even when no view exists yet, then returns. All view work waits until a
     * view is present. The super call runs last, after this fragment's widgets are filled.
     */
    @Override
    public void bindScreen(Screen screen)
    {
        if (screen == null) return;
        this.screen = screen;
        if (view == null) return;

        // Tracks the screen each time it is bound with a view, not just once.
        AnalyticsTracker.getInstance().trackScreen(screen.analyticsScreenName);

        TextView planName = view.findViewById(R.id.textview_investmentsonetimetransfersellcurrentelections_planname);
        // The same BalanceDetails key supplies both the plan name, from the list title, and the
        // balance label and value, from its first item.
        ScreenList currentBalanceScreenList = ResourceQuery.getFirstList("InvestmentsOneTimeTransferSellCurrentElectionsBalanceDetails", screen);
        planName.setText(currentBalanceScreenList.title);

        ListItem currentBalanceDetailsListItem = ResourceQuery.getFirstListItem("InvestmentsOneTimeTransferSellCurrentElectionsBalanceDetails", screen);
        TextView currentBalanceLabel = view.findViewById(R.id.textview_investmentsonetimetransfersellcurrentelections_currentbalancelabel);
        currentBalanceLabel.setText(ResourceQuery.getFirstLineName(currentBalanceDetailsListItem));
        TextView currentBalance = view.findViewById(R.id.textview_investmentsonetimetransfersellcurrentelections_currentbalance);
        currentBalance.setText(ResourceQuery.getFirstLineValue(currentBalanceDetailsListItem));

        TextView instructionsTitle = view.findViewById(R.id.textview_investmentsonetimetransfersellcurrentelections_title);
        ScreenList instructionsTitleScreenList = ResourceQuery.getFirstList("InvestmentsOneTimeTransferSellCurrentElectionsTransactionDetails", screen);
        instructionsTitle.setText(instructionsTitleScreenList.title);

        TextView instructions = view.findViewById(R.id.textview_investmentsonetimetransfersellcurrentelections_instructions);
        instructions.setText(ResourceQuery.getFirstListItemFirstLineName("InvestmentsOneTimeTransferSellCurrentElectionsTransactionDesc", screen));

        ListItem transactionAmountListItem = ResourceQuery.getFirstListItem("InvestmentsOneTimeTransferSellCurrentElectionsAmount", screen);
        Objects.requireNonNull(transactionAmountListItem);

        TextInputLayout sellDollarAmountTextInputLayout = view.findViewById(R.id.textinputlayout_investmentsonetimetransfersellcurrentelections_selldollaramount);
        // Error display is enabled up front so later showError calls have room to show messages.
        sellDollarAmountTextInputLayout.setErrorEnabled(true);
        colorManager.styleTextInputLayout(sellDollarAmountTextInputLayout);
        sellDollarAmountTextInputLayout.setHint(transactionAmountListItem.input.textField.hint);
        sellDollarAmountTextInputLayout.setHelperText(ResourceQuery.getFirstLineName(transactionAmountListItem));

        TextInputEditText sellDollarAmountTextInputEditText = view.findViewById(R.id.textinputedittext_investmentsonetimetransfersellcurrentelections_selldollaramount);
        InputFilter[] sellDollarAmountFilters = new InputFilter[1];
        // The length filter caps how many characters can be typed, using the server's maxLength.
        // This is separate from the value bounds checked in validation.
        sellDollarAmountFilters[0] = new InputFilter.LengthFilter(transactionAmountListItem.input.textField.maxLength);
        sellDollarAmountTextInputEditText.setFilters(sellDollarAmountFilters);
        // Only afterTextChanged does work. It revalidates the whole text after each change and
        // updates both the error and the Next button.
        sellDollarAmountTextInputEditText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                ParseAndValidateSellDollarAmountResult parseAndValidateSellDollarAmountResult = parseAndValidateSellDollarAmount(s.toString());

                if (parseAndValidateSellDollarAmountResult.hasError())
                {
                    updateViewToShowSellDollarAmountError(parseAndValidateSellDollarAmountResult.Error);
                    return;
                }

                updateViewToHideSellDollarAmountError();
            }
        });

        MaterialButton nextButton = view.findViewById(R.id.button_investmentsonetimetransfersellcurrentelections_next);
        colorManager.styleButton(nextButton);
        String nextButtonText = ResourceQuery.getFirstListItemFirstLineName("InvestmentsOneTimeTransferSellCurrentElectionsNext", screen);
        nextButton.setText(nextButtonText);
        nextButton.setOnClickListener(this::handleNextButtonClick);

        super.bindScreen(screen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
    {
        // The inflated layout is stored in the shared view field before bindScreen() runs, because
        // bindScreen(Screen) skips all view setup while view is null.
        view = inflater.inflate(R.layout.fragment_investmentsonetimetransfersellcurrentelections, parent, false);
        bindScreen();
        return view;
    }

    /**
     * This screen uses a fixed layout rather than a list, so both list hooks return null.
     */
    @Override
    public ListView getListView()
    {
        return null;
    }

    @Override
    BaseAdapter getNewBaseAdapter(List<ScreenList> screenLists)
    {
        return null;
    }
}
