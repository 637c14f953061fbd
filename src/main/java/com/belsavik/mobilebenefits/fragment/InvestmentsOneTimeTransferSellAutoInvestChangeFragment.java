/*
 * Lets the user change a dollar threshold for an auto-invest setting, with limits taken from the
 * server-provided screen, and submits the screen as a form. onCreateView inflates the layout and
 * calls bindScreen, which fills the title, instructions, threshold field, a learn-more button and
 * the custodian disclaimer. The threshold is parsed as whole dollars and checked against a
 * minimum, an increment and its original value on every edit and again when Next is tapped. A
 * valid amount is formatted back into the screen's threshold item before the screen is posted to
 * its first submit action.
 */
package com.belsavik.mobilebenefits.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.belsavik.mobilebenefits.LoadingViewType;
import com.belsavik.mobilebenefits.activity.BaseActivity;
import com.belsavik.mobilebenefits.activity.InvestmentsOneTimeTransferSellAutoInvestChangeActivity;
import com.belsavik.mobilebenefits.activity.ScreenActivity;
import com.belsavik.mobilebenefits.rki.R;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Action;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItem;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ScreenList;
import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceHelper;
import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceQuery;

import app.intents.AnalyticsTracker;
import util.AmountFormatter;
import util.FormFieldHelper;
import util.LinkTextFormatter;

import java.text.ParseException;
import java.util.List;
import java.util.Objects;

public class InvestmentsOneTimeTransferSellAutoInvestChangeFragment extends ScreenBaseFragment {
    /**
     * Treats an empty field as 0 rather than a parse error, so empty input is judged by the
     * minimum and must-change checks; other text goes to AmountFormatter.parseWholeDollars, whose
     * ParseException the caller turns into the generic error.
     */
    private static int convertThresholdDollarAmountEditTextNumberToInt(String amount) throws ParseException {
        if (TextUtils.isEmpty(amount)) {
            return 0;
        }
        return AmountFormatter.parseWholeDollars(amount);
    }

    /**
     * Repeats the live check so a tap cannot submit an invalid threshold; on failure it shows the
     * message, disables Next and returns without submitting.
     */
    private void handleNextButtonClick(View view)
    {
        TextInputEditText textInputEditText = (TextInputEditText) requireView().findViewById(R.id.textinputedittext_investmentsonetimetransfersellautoinvestchange_thresholddollaramount);
        Editable thresholdDollarAmountEditable = textInputEditText.getText();
        Objects.requireNonNull(thresholdDollarAmountEditable);
        String thresholdDollarAmount = thresholdDollarAmountEditable.toString();

        InvestmentsOneTimeTransferSellAutoInvestChangeFragment.ParseAndValidateThresholdDollarAmountResult validateThresholdDollarAmountResult = parseAndValidateThresholdDollarAmount(thresholdDollarAmount);
        if (validateThresholdDollarAmountResult.hasError()) {
            updateViewToShowThresholdDollarAmountError(validateThresholdDollarAmountResult.Error);
            return;
        }

        ListItem listItem = ResourceQuery.getFirstListItem("InvestmentsOneTimeTransferSellAutoInvestChangeFormThresholdAmount", screen);
        Objects.requireNonNull(listItem);
        // The parsed int is formatted again before it is stored, so the form carries
        // AmountFormatter's rendering of the number, not the raw typed text.
        listItem.input.textField.setValue(AmountFormatter.formatAmount(validateThresholdDollarAmountResult.ThresholdDollarAmount));

        // This is the same submit action whose name labels the Next button in bindScreen.
        Action action = ResourceHelper.getFirstSubmitAction(screen);
        Objects.requireNonNull(action);
        Uri actionUri = action.getUri();

        submitForm(
                screen.getScreenAsFormByteArray(),
                actionUri,
                LoadingViewType.Loading
        );
    }

    /**
     * Checks run in a fixed order and the first failure wins: parse, minimum, increment, then
     * differs from the existing amount. Example with minValue 100, increment 50 and existing 200:
     * 75 fails the minimum, 125 leaves remainder 25 and fails the increment, 200 fails
     * must-change, and 250 passes.
     */
    private ParseAndValidateThresholdDollarAmountResult parseAndValidateThresholdDollarAmount(String amount){
        int dollarAmount;
        try {
            dollarAmount = convertThresholdDollarAmountEditTextNumberToInt(amount);
        } catch (ParseException e) {
            // Only this message comes from the app's string resources; every other message here
            // comes from the screen.
            return new InvestmentsOneTimeTransferSellAutoInvestChangeFragment.ParseAndValidateThresholdDollarAmountResult(getString(R.string.investmentsonetimetransfersellautoinvestchange_thresholddollaramounterrorgeneric));
        }

        ListItem listItem = ResourceQuery.getFirstListItem("InvestmentsOneTimeTransferSellAutoInvestChangeFormThresholdAmount", screen);
        Objects.requireNonNull(listItem);
        // minValue and increment are narrowed to int, dropping any fraction; increment must be
        // non-zero, since % by 0 throws ArithmeticException.
        int minValue = (int)listItem.input.textField.minValue;
        int increment = (int)listItem.input.textField.increment;

        if (dollarAmount < minValue) {
            return new InvestmentsOneTimeTransferSellAutoInvestChangeFragment.ParseAndValidateThresholdDollarAmountResult(ResourceQuery.getFirstListItemFirstLineName("InvestmentsOneTimeTransferSellAutoInvestChangeFormThresholdAmountWarningMustBeGreater", screen));
        }

        if (dollarAmount % increment != 0) {
            return new InvestmentsOneTimeTransferSellAutoInvestChangeFragment.ParseAndValidateThresholdDollarAmountResult(ResourceQuery.getFirstListItemFirstLineName("InvestmentsOneTimeTransferSellAutoInvestChangeFormThresholdAmountWarningMustBeIncrement", screen));
        }

        int existingDollarAmount = FormFieldHelper.getOriginalIntValue(listItem);
        // An equal amount is rejected so Next cannot submit an unchanged threshold.
        if (dollarAmount == existingDollarAmount) {
            return new InvestmentsOneTimeTransferSellAutoInvestChangeFragment.ParseAndValidateThresholdDollarAmountResult(ResourceQuery.getFirstListItemFirstLineName("InvestmentsOneTimeTransferSellAutoInvestChangeFormThresholdAmountWarningMustChange", screen));
        }

        return new InvestmentsOneTimeTransferSellAutoInvestChangeFragment.ParseAndValidateThresholdDollarAmountResult(dollarAmount);
    }

    /**
     * Hides the disclaimer when the screen gives no text; otherwise formats its links and sets
     * LinkMovementMethod so they respond to taps.
     */
    private void setupCustodianDisclaimerText(final Screen screen) {
        TextView investmentsCustodianDisclaimerTextView = view.findViewById(R.id.textview_investmentsonetimetransfersellautoinvestchange_custodiandisclaimer);
        String custodianDisclaimerText = ResourceQuery.getFirstListItemFirstLineName("InvestmentsCustodianDisclaimerText", screen);
        if (TextUtils.isEmpty(custodianDisclaimerText)) {
            investmentsCustodianDisclaimerTextView.setVisibility(View.GONE);
        } else {
            investmentsCustodianDisclaimerTextView.setText(LinkTextFormatter.format(custodianDisclaimerText, (ScreenActivity) requireActivity()));
            investmentsCustodianDisclaimerTextView.setMovementMethod(LinkMovementMethod.getInstance());
            investmentsCustodianDisclaimerTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears the error and re-enables Next; this method and
     * updateViewToShowThresholdDollarAmountError are the only places in this class that change the
     * button's enabled state.
     */
    private void updateViewToHideThresholdDollarAmountError() {
        TextInputLayout textInputLayout = (TextInputLayout) requireView().findViewById(R.id.textinputlayout_investmentsonetimetransfersellautoinvestchange_thresholddollaramount);
        FormFieldHelper.hideError(textInputLayout);

        MaterialButton nextButton = requireView().findViewById(R.id.button_investmentsonetimetransfersellautoinvestchange_next);
        nextButton.setEnabled(true);
    }

    private void updateViewToShowThresholdDollarAmountError(String error) {
        TextInputLayout textInputLayout = (TextInputLayout) requireView().findViewById(R.id.textinputlayout_investmentsonetimetransfersellautoinvestchange_thresholddollaramount);
        FormFieldHelper.showError(textInputLayout, error);

        MaterialButton nextButton = requireView().findViewById(R.id.button_investmentsonetimetransfersellautoinvestchange_next);
        nextButton.setEnabled(false);
    }

    @Override
    public void bindScreen(final Screen screen) {
        // Stores the screen before the view check so an early call still keeps it; nothing below
        // runs until onCreateView has set view.
        if (screen == null) {
            return;
        }
        this.screen = screen;
        if (view == null) {
            return;
        }

        // Reports the screen name on each bind that gets this far, so a repeated bind reports it
        // again.
        AnalyticsTracker.getInstance().trackScreen(screen.analyticsScreenName);

        TextView textViewTitle = view.findViewById(R.id.textview_investmentsonetimetransfersellautoinvestchange_title);
        textViewTitle.setText(ResourceQuery.getFirstList("InvestmentsOneTimeTransferSellAutoInvestChangeForm", screen).title);

        TextView textViewInstructions = view.findViewById(R.id.textview_investmentsonetimetransfersellautoinvestchange_instructions);
        textViewInstructions.setText(ResourceQuery.getFirstListItemFirstLineName("InvestmentsOneTimeTransferSellAutoInvestChangeFormDesc", screen));

        TextView textViewExampleInstructions = view.findViewById(R.id.textview_investmentsonetimetransfersellautoinvestchange_example);
        textViewExampleInstructions.setText(ResourceQuery.getFirstListItemFirstLineName("InvestmentsOneTimeTransferSellAutoInvestChangeFormHelpExample", screen));

        // Threshold Dollar Amount
        ListItem listItem = ResourceQuery.getFirstListItem("InvestmentsOneTimeTransferSellAutoInvestChangeFormThresholdAmount", screen);
        Objects.requireNonNull(listItem);

        TextInputLayout textInputLayout = view.findViewById(R.id.textinputlayout_investmentsonetimetransfersellautoinvestchange_thresholddollaramount);
        textInputLayout.setErrorEnabled(true);
        colorManager.styleTextInputLayout(textInputLayout);
        textInputLayout.setHint(listItem.input.textField.hint);
        // The helper text is the first line name of the threshold item itself.
        textInputLayout.setHelperText(ResourceQuery.getFirstLineName(listItem));

        TextInputEditText textInputEditText = view.findViewById(R.id.textinputedittext_investmentsonetimetransfersellautoinvestchange_thresholddollaramount);
        // A stored value of zero or less leaves the field empty instead of showing 0.
        int thresholdDollarAmount = FormFieldHelper.getIntegerValue(listItem);
        if (thresholdDollarAmount > 0) {
            textInputEditText.setText(AmountFormatter.formatAmount(thresholdDollarAmount));
        }
        textInputEditText.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(listItem.input.textField.maxLength)});
        // Attached after the prefill, so setting the stored amount does not trigger validation or
        // disable Next.
        textInputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                String thresholdDollarAmount = editable.toString();
                InvestmentsOneTimeTransferSellAutoInvestChangeFragment.ParseAndValidateThresholdDollarAmountResult validateThresholdDollarAmountResult = parseAndValidateThresholdDollarAmount(thresholdDollarAmount);
                if (validateThresholdDollarAmountResult.hasError()) {
                    updateViewToShowThresholdDollarAmountError(validateThresholdDollarAmountResult.Error);
                    return;
                }

                updateViewToHideThresholdDollarAmountError();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
        });


        // Learn More
        MaterialButton learnMoreButton = view.findViewById(R.id.button_investmentsonetimetransfersellautoinvestchange_learnmore);
        colorManager.styleSecondaryButton(learnMoreButton);
        final ListItem learnMoreListItem = ResourceQuery.getFirstListItem("InvestmentsOneTimeTransferAutoInvestHowItWorksLink", screen);
        // A missing learn-more item fails the bind with a NullPointerException, as a missing
        // threshold item or submit action does.
        Objects.requireNonNull(learnMoreListItem);

        learnMoreButton.setText(ResourceQuery.getFirstLineValue(learnMoreListItem));
        learnMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getActivity returns null once the fragment is detached, so a late tap does
                // nothing; the cast requires the host to be that activity class.
                InvestmentsOneTimeTransferSellAutoInvestChangeActivity investmentsOneTimeTransferSellAutoInvestChangeActivity = (InvestmentsOneTimeTransferSellAutoInvestChangeActivity) getActivity();
                if (investmentsOneTimeTransferSellAutoInvestChangeActivity != null) {
                    investmentsOneTimeTransferSellAutoInvestChangeActivity.startListItem(learnMoreListItem, BaseActivity.NavigationLevel.Other);
                }
            }
        });

        // Next Button
        MaterialButton nextButton = view.findViewById(R.id.button_investmentsonetimetransfersellautoinvestchange_next);
        colorManager.styleButton(nextButton);

        // The Next label is the submit action's name, the same action handleNextButtonClick posts
        // to.
        Action action = ResourceHelper.getFirstSubmitAction(screen);
        Objects.requireNonNull(action);
        nextButton.setText(action.name);

        nextButton.setOnClickListener(this::handleNextButtonClick);

        setupCustodianDisclaimerText(screen);

        super.bindScreen(screen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // bindScreen(Screen) returns early while view is null, so view is assigned before
        // bindScreen() runs.
        view = inflater.inflate(R.layout.fragment_investmentsonetimetransfersellautoinvestchange, container, false);
        bindScreen();
        return view;
    }

    /**
     * Returns null; this screen builds its widgets directly in bindScreen rather than through a
     * ListView and adapter.
     */
    @Override
    public ListView getListView() {
        return null;
    }

    @Override
    BaseAdapter getNewBaseAdapter(List<ScreenList> screenLists) {
        return null;
    }

    /**
     * Result of parseAndValidateThresholdDollarAmount: either a message or the parsed whole-dollar
     * amount, with ThresholdDollarAmount left at 0 when there is a message.
     */
    private static class ParseAndValidateThresholdDollarAmountResult {
        String Error;
        int ThresholdDollarAmount;

        ParseAndValidateThresholdDollarAmountResult(int thresholdDollarAmount) {
            ThresholdDollarAmount = thresholdDollarAmount;
        }

        ParseAndValidateThresholdDollarAmountResult(String error) {
            Error = error;
        }

        boolean hasError() {
            // A null or empty message counts as success, so blank warning text from the screen
            // lets that value through.
            return !TextUtils.isEmpty(Error);
        }
    }
}
