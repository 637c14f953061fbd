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

import androidx.annotation.NonNull;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.belsavik.mobilebenefits.activity.BaseActivity;
import com.belsavik.mobilebenefits.activity.InvestmentsOneTimeTransferBuyAutoInvestChangeActivity;
import com.belsavik.mobilebenefits.activity.ScreenActivity;
import com.belsavik.mobilebenefits.LoadingViewType;
import com.belsavik.mobilebenefits.rki.R;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Action;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItem;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ScreenList;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.TextFieldInput;
import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceHelper;
import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceQuery;
import util.AmountFormatter;
import util.FormFieldHelper;
import util.LinkTextFormatter;

import app.intents.AnalyticsTracker;

import java.text.ParseException;
import java.util.List;
import java.util.Objects;

public class InvestmentsOneTimeTransferBuyAutoInvestChangeFragment extends ScreenBaseFragment {
    /**
     * Holds either a parsed amount or an error message. A null or empty Error means success.
     * ThresholdDollarAmount stays 0 when there is an error.
     */
    private static class ParseAndValidateThresholdDollarAmountResult {

        int ThresholdDollarAmount;
        String Error;

        ParseAndValidateThresholdDollarAmountResult(int thresholdDollarAmount) {
            ThresholdDollarAmount = thresholdDollarAmount;
        }

        ParseAndValidateThresholdDollarAmountResult(String error) {
            Error = error;
        }

        boolean hasError() {
            return !TextUtils.isEmpty(Error);
        }
    }

    @Override
    BaseAdapter getNewBaseAdapter(@NonNull List<ScreenList> screenLists) {
        return null;
    }

    @Override
    public ListView getListView() {
        return null;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_investmentsonetimetransferbuyautoinvestchange, container, false);
        bindScreen();
        return view;
    }

    @Override
    public void bindScreen(Screen screen) {
        if (screen == null) return;
        this.screen = screen;
        if (view == null) return;

        AnalyticsTracker.getInstance().trackScreen(screen.analyticsScreenName);

        TextView titleTextView = view.findViewById(R.id.textview_investmentsonetimetransferbuyautoinvestchange_title);
        titleTextView.setText(ResourceQuery.getFirstList("InvestmentsOneTimeTransferBuyAutoInvestChangeForm", screen).title);

        TextView instructionsTextView = view.findViewById(R.id.textview_investmentsonetimetransferbuyautoinvestchange_instructions);
        instructionsTextView.setText(ResourceQuery.getFirstListItemFirstLineName("InvestmentsOneTimeTransferBuyAutoInvestChangeFormDesc", screen));

        TextView exampleTextView = view.findViewById(R.id.textview_investmentsonetimetransferbuyautoinvestchange_example);
        exampleTextView.setText(ResourceQuery.getFirstListItemFirstLineName("InvestmentsOneTimeTransferBuyAutoInvestChangeFormHelpExample", screen));

        // The threshold field must be on the screen or binding throws here.
        final ListItem thresholdDollarAmountListItem = Objects.requireNonNull(ResourceQuery.getFirstListItem("InvestmentsOneTimeTransferBuyAutoInvestChangeFormThresholdAmount", screen));

        final TextInputLayout thresholdDollarAmountTextInputLayout = view.findViewById(R.id.textinputlayout_investmentsonetimetransferbuyautoinvestchange_thresholddollaramount);
        // Error display is turned on here so the watcher and the click handler can show messages
        // on this layout.
        thresholdDollarAmountTextInputLayout.setErrorEnabled(true);
        colorManager.styleTextInputLayout(thresholdDollarAmountTextInputLayout);
        thresholdDollarAmountTextInputLayout.setHint(thresholdDollarAmountListItem.input.textField.hint);
        thresholdDollarAmountTextInputLayout.setHelperText(ResourceQuery.getFirstLineName(thresholdDollarAmountListItem));

        final TextInputEditText thresholdDollarAmountTextInputEditText = view.findViewById(R.id.textinputedittext_investmentsonetimetransferbuyautoinvestchange_thresholddollaramount);
        int currentAmountAmount = FormFieldHelper.getAmount(thresholdDollarAmountListItem);
        // Only a positive amount is prefilled. Zero or a negative value leaves the field empty so
        // the hint shows.
        if (currentAmountAmount > 0) {
            thresholdDollarAmountTextInputEditText.setText(AmountFormatter.formatAmount(currentAmountAmount));
        }
        // The length limit comes from the screen's field and applies to later edits. It does not
        // trim the text already set above.
        thresholdDollarAmountTextInputEditText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(thresholdDollarAmountListItem.input.textField.maxLength)});
        // The watcher is added after the prefill, so the initial value is not validated. Next
        // starts enabled and the click handler validates again.
        thresholdDollarAmountTextInputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                String screenTextInputThresholdTextField = s.toString();
                // Runs on every edit. Any error disables Next until the text is valid again.
                ParseAndValidateThresholdDollarAmountResult result = parseAndValidateThresholdDollarAmount(screenTextInputThresholdTextField);
                if (result.hasError())
                    updateViewToShowThresholdDollarAmountError(result.Error);
                else
                    updateViewToHideThresholdDollarAmountError();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        MaterialButton learnMoreButton = view.findViewById(R.id.button_investmentsonetimetransferbuyautoinvestchange_learnmore);
        colorManager.styleSecondaryButton(learnMoreButton);
        final ListItem learnMoreListItem = Objects.requireNonNull(ResourceQuery.getFirstListItem("InvestmentsOneTimeTransferAutoInvestHowItWorksLink", screen));
        learnMoreButton.setText(ResourceQuery.getFirstLineValue(learnMoreListItem));
        learnMoreButton.setOnClickListener(view -> {
            InvestmentsOneTimeTransferBuyAutoInvestChangeActivity activity = (InvestmentsOneTimeTransferBuyAutoInvestChangeActivity)getActivity();
            if (activity != null) {
                activity.startListItem(learnMoreListItem, BaseActivity.NavigationLevel.Other);
            }
        });

        MaterialButton nextButton = view.findViewById(R.id.button_investmentsonetimetransferbuyautoinvestchange_next);
        colorManager.stylePrimaryButton(nextButton);
        // The screen must carry a submit action. It also supplies the button label.
        final Action nextAction = Objects.requireNonNull(ResourceHelper.getFirstSubmitAction(screen));
        nextButton.setText(nextAction.name);
        nextButton.setOnClickListener(this::handleNextButtonClick);

        setupCustodianDisclaimerText(screen);

        super.bindScreen(screen);
    }

    private static int convertThresholdDollarAmountEditTextNumberToInt(String amountString) throws ParseException {
        // An empty field counts as 0, so it fails the minimum check whenever the minimum is above
        // 0.
        return TextUtils.isEmpty(amountString) ? 0 : AmountFormatter.parseAmount(amountString);
    }

    private void handleNextButtonClick(View v) {
        Editable thresholdDollarAmountEditText = ((TextInputEditText) requireView().findViewById(R.id.textinputedittext_investmentsonetimetransferbuyautoinvestchange_thresholddollaramount)).getText();
        Objects.requireNonNull(thresholdDollarAmountEditText);
        String thresholdDollarAmountUnformattedString = thresholdDollarAmountEditText.toString();
        InvestmentsOneTimeTransferBuyAutoInvestChangeFragment.ParseAndValidateThresholdDollarAmountResult result = parseAndValidateThresholdDollarAmount(thresholdDollarAmountUnformattedString);
        // The click validates again because the prefilled value never passed through the watcher.
        if (result.hasError()) {
            updateViewToShowThresholdDollarAmountError(result.Error);
            return;
        }

        ListItem thresholdDollarAmountFormInput = Objects.requireNonNull(ResourceQuery.getFirstListItem("InvestmentsOneTimeTransferBuyAutoInvestChangeFormThresholdAmount", screen));
        // The validated amount is written back into the screen's field so that the form bytes
        // built below contain it.
        thresholdDollarAmountFormInput.input.textField.setValue(AmountFormatter.formatAmountForSubmit(result.ThresholdDollarAmount));

        //Save input values, build uri from action, and submitform
        Action formSubmitAction = ResourceHelper.getFirstSubmitAction(screen);
        Uri uri = Objects.requireNonNull(formSubmitAction).getUri();
        // The whole screen is sent as the form body.
        byte[] httpPostFormContent = screen.getScreenAsFormByteArray();
        submitForm(httpPostFormContent, uri, LoadingViewType.Loading);
    }

    private InvestmentsOneTimeTransferBuyAutoInvestChangeFragment.ParseAndValidateThresholdDollarAmountResult parseAndValidateThresholdDollarAmount(String thresholdDollarAmountUnformattedString) {
        int thresholdDollarAmount = 0;
        try {
            thresholdDollarAmount = convertThresholdDollarAmountEditTextNumberToInt(thresholdDollarAmountUnformattedString);
        } catch (ParseException e) {
            // A parse failure uses the app's own generic string. Every other message comes from
            // the screen.
            return new InvestmentsOneTimeTransferBuyAutoInvestChangeFragment.ParseAndValidateThresholdDollarAmountResult(getString(R.string.investmentsonetimetransferbuyautoinvestchange_thresholddollaramounterrorgeneric));
        }
        final ListItem thresholdDollarAmountListItem = Objects.requireNonNull(ResourceQuery.getFirstListItem("InvestmentsOneTimeTransferBuyAutoInvestChangeFormThresholdAmount", screen));
        final TextFieldInput thresholdDollarAmountTextFieldInput = thresholdDollarAmountListItem.input.textField;
        // The casts drop any fractional part of the server values. An increment of 0 makes the
        // modulo below throw ArithmeticException.
        int thresholdDollarAmountMinValue = (int) thresholdDollarAmountTextFieldInput.minValue;
        int thresholdDollarAmountIncrementValue = (int) thresholdDollarAmountTextFieldInput.increment;

        // Checks run in a fixed order and the first failure wins. With min 100 and increment 50:
        // 80 fails the minimum, 125 fails the increment, and 150 passes unless it equals the
        // original amount.
        if (thresholdDollarAmount < thresholdDollarAmountMinValue)
            return new InvestmentsOneTimeTransferBuyAutoInvestChangeFragment.ParseAndValidateThresholdDollarAmountResult(ResourceQuery.getFirstListItemFirstLineName("InvestmentsOneTimeTransferBuyAutoInvestChangeFormThresholdAmountWarningMustBeGreater", screen));

        if (thresholdDollarAmount % thresholdDollarAmountIncrementValue != 0)
            return new InvestmentsOneTimeTransferBuyAutoInvestChangeFragment.ParseAndValidateThresholdDollarAmountResult(ResourceQuery.getFirstListItemFirstLineName("InvestmentsOneTimeTransferBuyAutoInvestChangeFormThresholdAmountWarningMustBeIncrement", screen));

        int autoInvestThresholdDollarAmount = FormFieldHelper.getOriginalAmount(thresholdDollarAmountListItem);
        // Submitting the same amount the field started with is rejected.
        if (thresholdDollarAmount == autoInvestThresholdDollarAmount)
            return new InvestmentsOneTimeTransferBuyAutoInvestChangeFragment.ParseAndValidateThresholdDollarAmountResult(ResourceQuery.getFirstListItemFirstLineName("InvestmentsOneTimeTransferBuyAutoInvestChangeFormThresholdAmountWarningMustChange", screen));

        return new InvestmentsOneTimeTransferBuyAutoInvestChangeFragment.ParseAndValidateThresholdDollarAmountResult(thresholdDollarAmount);
    }

    private void updateViewToShowThresholdDollarAmountError(String error) {
        TextInputLayout thresholdDollarAmountTextInputLayout = requireView().findViewById(R.id.textinputlayout_investmentsonetimetransferbuyautoinvestchange_thresholddollaramount);
        FormFieldHelper.showError(thresholdDollarAmountTextInputLayout, error);
        MaterialButton nextButton = requireView().findViewById(R.id.button_investmentsonetimetransferbuyautoinvestchange_next);
        // Next stays disabled while an error is shown.
        nextButton.setEnabled(false);
    }

    private void updateViewToHideThresholdDollarAmountError() {
        TextInputLayout thresholdDollarAmountTextInputLayout = requireView().findViewById(R.id.textinputlayout_investmentsonetimetransferbuyautoinvestchange_thresholddollaramount);
        FormFieldHelper.hideError(thresholdDollarAmountTextInputLayout);
        MaterialButton nextButton = requireView().findViewById(R.id.button_investmentsonetimetransferbuyautoinvestchange_next);
        // Hiding the error re-enables Next.
        nextButton.setEnabled(true);
    }

    private void setupCustodianDisclaimerText(Screen screen) {
        TextView disclaimerTextView = view.findViewById(R.id.textview_investmentsonetimetransferbuyautoinvestchange_custodiandisclaimer);

        String disclaimerText = ResourceQuery.getFirstListItemFirstLineName("InvestmentsCustodianDisclaimerText", screen);
        // Null or empty text hides the view. Otherwise it is set visible explicitly, so a later
        // bind with text shows it again.
        if (TextUtils.isEmpty(disclaimerText)) {
            disclaimerTextView.setVisibility(View.GONE);
        }
        else {
            // The host activity must be a ScreenActivity for the link formatter.
            disclaimerTextView.setText(LinkTextFormatter.format(disclaimerText, (ScreenActivity) requireActivity()));
            disclaimerTextView.setMovementMethod(LinkMovementMethod.getInstance());
            disclaimerTextView.setVisibility(View.VISIBLE);
        }
    }
}
