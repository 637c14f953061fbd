/*
 * Shows the summary step of a custom one-time fund sell: the funds with a nonzero sell amount, the
 * destination account with the total of those amounts, a notes field and a disclaimer, and then
 * submits the screen as a form. onCreateView attaches a OneTimeSellSummaryAdapter to the sell
 * RecyclerView before it calls bindScreen, because refreshSellRecyclerViewBasedOnScreen reads the
 * adapter back from that view and does nothing when none is set. bindScreen stores the screen in
 * the shared screen field, which validation and submission later read. Notes are checked against
 * disallowed characters taken from the screen, both on every edit and again on Next. A failure
 * shows the screen's warning text and disables Next. On success the text is written into the notes
 * item, and the whole screen is posted to the URI of its first submit action.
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

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.belsavik.mobilebenefits.activity.ScreenActivity;
import com.belsavik.mobilebenefits.LoadingViewType;
import com.belsavik.mobilebenefits.rki.R;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Action;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItem;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ScreenList;
import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceHelper;
import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceQuery;

import app.adapters.OneTimeSellSummaryAdapter;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;

import util.AmountHelper;
import util.AmountFormatter;
import util.TextValidator;
import util.FormFieldHelper;
import util.LinkTextFormatter;

public class InvestmentsOneTimeTransferSellCustomTransactionSummaryFragment extends ScreenBaseFragment {
    /**
     * No ListView is used here, because the fund rows are shown in the RecyclerView set up in
     * onCreateView.
     */
    @Override
    public ListView getListView() {
        return null;
    }

    /**
     * For the same reason no BaseAdapter is supplied; OneTimeSellSummaryAdapter builds the rows
     * instead.
     */
    @Override
    BaseAdapter getNewBaseAdapter(List<ScreenList> lists) {
        return null;
    }

    @Override
    public void bindScreen(Screen localScreen) {
        // A null screen keeps the previously bound screen and views unchanged.
        if (localScreen == null) {
            return;
        }
        // The screen is stored before the view check, so a bind that arrives before inflation
        // still updates the data read by validateNotes and handleNextButtonClick.
        screen = localScreen;
        if (view == null) {
            return;
        }
        // The buy total is derived from the same fund lists and amount field that fill the sell
        // rows, so it always matches what the user chose to sell, e.g. 100 and 250.50 give 350.50
        // formatted as currency.
        String buyAmountDisplayValue = AmountFormatter.formatCurrency(FormFieldHelper.sumListItemValues(screen, "InvestmentsOneTimeTransferSellFund", "InvestmentsOneTimeTransferSellFundText"));
        MaterialCardView sellCardView = view.findViewById(R.id.cardview_investmentsonetimetransfersellcustomtransactionsummary_sell);
        colorManager.styleCardView(sellCardView);
        TextView sellTitleTextView = view.findViewById(R.id.textview_investmentsonetimetransfersellcustomtransactionsummary_selltitle);
        colorManager.styleCardTitle(sellTitleTextView);
        sellTitleTextView.setText(ResourceQuery.getFirstList("InvestmentsOneTimeTransferSellCustomSummaryScreenFrom", screen).title);
        // The sell rows are rebuilt on every bind, so they follow the current screen data.
        refreshSellRecyclerViewBasedOnScreen();

        MaterialCardView buyCardView = view.findViewById(R.id.cardview_investmentsonetimetransfersellcustomtransactionsummary_buy);
        colorManager.styleCardView(buyCardView);
        TextView buyTitleTextView = view.findViewById(R.id.textview_investmentsonetimetransfersellcustomtransactionsummary_buytitle);
        colorManager.styleCardTitle(buyTitleTextView);
        buyTitleTextView.setText(ResourceQuery.getFirstList("InvestmentsOneTimeTransferSellCustomSummaryScreenTo", screen).title);
        TextView buyPlanNameTextView = view.findViewById(R.id.textview_investmentsonetimetransfersellcustomtransactionsummary_buyplanname);
        colorManager.applyBodyColor(buyPlanNameTextView);
        buyPlanNameTextView.setText(ResourceQuery.getFirstListItemFirstLineName("InvestmentsOneTimeTransferSellCustomSummaryScreenToAccount", screen));
        TextView buyDollarAmountTextView = view.findViewById(R.id.textview_investmentsonetimetransfersellcustomtransactionsummary_buydollaramount);
        colorManager.applyBodyColor(buyDollarAmountTextView);
        buyDollarAmountTextView.setText(buyAmountDisplayValue);

        MaterialCardView notesCardView = view.findViewById(R.id.cardview_investmentsonetimetransfersellcustomtransactionsummary_notes);
        colorManager.styleCardView(notesCardView);
        TextView notesTitleTextView = view.findViewById(R.id.textview_investmentsonetimetransfersellcustomtransactionsummary_notestitle);
        colorManager.styleCardTitle(notesTitleTextView);
        notesTitleTextView.setText(ResourceQuery.getFirstList("InvestmentsOneTimeTransferSellCustomSummaryScreenNotes", screen).title);
        ListItem notesListItem = ResourceQuery.getFirstListItem("InvestmentsOneTimeTransferSellCustomNotes", screen);
        // Fails fast with a NullPointerException if the screen has no notes item, because every
        // later step dereferences its input.
        Objects.requireNonNull(notesListItem);
        TextInputLayout notesTextInputLayout = view.findViewById(R.id.textinputlayout_investmentsonetimetransfersellcustomtransactionsummary_notes);
        // Enabling errors up front reserves the error line, so showing a warning later does not
        // shift the layout.
        notesTextInputLayout.setErrorEnabled(true);
        colorManager.styleTextInputLayout(notesTextInputLayout);
        notesTextInputLayout.setHint(notesListItem.input.textField.hint);
        TextInputEditText notesTextInputEditText = view.findViewById(R.id.textinputedittext_investmentsonetimetransfersellcustomtransactionsummary_notes);
        // The field is prefilled only when a value is stored, such as notes the user entered
        // earlier on this screen.
        if (notesListItem.input.textField.getValue() != null) {
            notesTextInputEditText.setText(notesListItem.input.getDisplayString());
        }
        // The screen's maxLength caps typed and pasted text; pasted text longer than the cap is
        // cut to fit.
        notesTextInputEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(notesListItem.input.textField.maxLength)});
        // Re-validate the notes on every edit so the error and the next button stay in sync
        notesTextInputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String notesInput = s.toString();
                ValidateNotesResult validateNotesResult = validateNotes(notesInput);
                if (validateNotesResult.hasError()) {
                    updateViewToShowNotesError(validateNotesResult.Error);
                } else {
                    updateViewToHideNotesError();
                }
            }
        });

        MaterialButton nextButton = view.findViewById(R.id.button_investmentsonetimetransfersellcustomtransactionsummary_next);
        colorManager.styleButton(nextButton);
        nextButton.setText(ResourceQuery.getFirstListItemFirstLineName("InvestmentsOneTimeTransferSellCustomSummaryScreenNextStep", screen));
        // A method reference to handleNextButtonClick, which validates again before submitting.
        nextButton.setOnClickListener(this::handleNextButtonClick);
        setupCustodianDisclaimerText(screen);
        // The base class is called only after all views have been filled.
        super.bindScreen(localScreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_investmentsonetimetransfersellcustomtransactionsummary, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerview_investmentsonetimetransfersellcustomtransactionsummary_sell);
        // Vertical dividers and a linear layout give one row per fund.
        recyclerView.addItemDecoration(new DividerItemDecoration(view.getContext(), LinearLayoutManager.VERTICAL));
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        // The adapter must be attached before bindScreen runs, since
        // refreshSellRecyclerViewBasedOnScreen takes it from the RecyclerView.
        recyclerView.setAdapter(new OneTimeSellSummaryAdapter(colorManager));
        bindScreen();
        return view;
    }

    private void handleNextButtonClick(View view) {
        // The text is read from the live view rather than from the screen, so any unsaved edit is
        // included.
        Editable notesEditable = ((TextInputEditText) requireView().findViewById(R.id.textinputedittext_investmentsonetimetransfersellcustomtransactionsummary_notes)).getText();
        Objects.requireNonNull(notesEditable);
        String notesInput = notesEditable.toString();

        // Validated again here because prefilled notes never pass through the TextWatcher, so they
        // may not have been checked yet.
        ValidateNotesResult validateNotesResult = validateNotes(notesInput);
        if (validateNotesResult.hasError()) {
            updateViewToShowNotesError(validateNotesResult.Error);
        } else {
            ListItem notesListItem = ResourceQuery.getFirstListItem("InvestmentsOneTimeTransferSellCustomNotes", screen);
            Objects.requireNonNull(notesListItem);

            // The accepted notes are written into the screen before it is serialized, so they are
            // part of the submitted form.
            notesListItem.input.textField.setValue(notesInput);
            Action nextAction = ResourceHelper.getFirstSubmitAction(screen);
            Objects.requireNonNull(nextAction);
            Uri nextActionUri = nextAction.getUri();
            // The whole screen is posted as form bytes to the submit URI, with the standard
            // loading view shown meanwhile.
            submitForm(screen.getScreenAsFormByteArray(), nextActionUri, LoadingViewType.Loading);
        }
    }

    private void refreshSellRecyclerViewBasedOnScreen() {
        RecyclerView recyclerView = view.findViewById(R.id.recyclerview_investmentsonetimetransfersellcustomtransactionsummary_sell);
        OneTimeSellSummaryAdapter adapter = (OneTimeSellSummaryAdapter) recyclerView.getAdapter();
        // Without an adapter, which only happens if onCreateView did not attach one, no rows are
        // shown.
        if (adapter == null) {
            return;
        }
        // Clearing first keeps repeated binds from adding the same funds twice.
        adapter.clear();
        List<ScreenList> customSellFundsList = ResourceQuery.getLists("InvestmentsOneTimeTransferSellFund", screen);
        // Each fund list holds its own name, ticker, subtitle and amount items, looked up within
        // that fund rather than in the whole screen.
        for (ScreenList fund : customSellFundsList) {
            ListItem amountListItem = FormFieldHelper.findListItem(fund, "InvestmentsOneTimeTransferSellFundText");
            // A fund list without an amount item is skipped rather than shown with no value.
            if (amountListItem == null) {
                continue;
            }
            BigDecimal amount = FormFieldHelper.getDecimalValue(amountListItem);
            // Funds without a sell amount are not listed in the summary
            if (AmountHelper.isZero(amount)) {
                continue;
            }
            String fundName = ResourceQuery.getFirstListItemFirstLineName("InvestmentsOneTimeTransferSellFundName", fund);
            String fundInputTicker = ResourceQuery.getFirstListItemFirstLineValue("InvestmentsOneTimeTransferSellFundInputTicker", fund);
            String fundSubtitle = ResourceQuery.getFirstListItemFirstLineValue("InvestmentsOneTimeTransferSellFundSubtitle", fund);
            adapter.addItem(new OneTimeSellSummaryAdapter.SellSummaryItem(fundName, fundInputTicker, amount, fundSubtitle));
        }
    }

    /**
     * A missing or empty disclaimer hides the view entirely, so it leaves no blank space.
     */
    private void setupCustodianDisclaimerText(Screen localScreen) {
        TextView customCustodianDisclaimerTextView = view.findViewById(R.id.textview_investmentsonetimetransfersellcustomtransactionsummary_custodiandisclaimer);
        String custodianDisclaimerText = ResourceQuery.getFirstListItemFirstLineName("InvestmentsCustodianDisclaimerText", localScreen);
        if (TextUtils.isEmpty(custodianDisclaimerText)) {
            customCustodianDisclaimerTextView.setVisibility(View.GONE);
        } else {
            // The text is formatted with the hosting ScreenActivity, and LinkMovementMethod makes
            // any resulting links respond to taps.
            customCustodianDisclaimerTextView.setText(LinkTextFormatter.format(custodianDisclaimerText, (ScreenActivity) requireActivity()));
            customCustodianDisclaimerTextView.setMovementMethod(LinkMovementMethod.getInstance());
            customCustodianDisclaimerTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clearing the error and enabling Next together keeps the button usable only while the notes
     * are valid.
     */
    private void updateViewToHideNotesError() {
        FormFieldHelper.hideError(requireView().findViewById(R.id.textinputlayout_investmentsonetimetransfersellcustomtransactionsummary_notes));
        MaterialButton nextButton = requireView().findViewById(R.id.button_investmentsonetimetransfersellcustomtransactionsummary_next);
        nextButton.setEnabled(true);
    }

    /**
     * Disabling Next here blocks submission until an edit passes validation.
     */
    private void updateViewToShowNotesError(String error) {
        FormFieldHelper.showError(requireView().findViewById(R.id.textinputlayout_investmentsonetimetransfersellcustomtransactionsummary_notes), error);
        MaterialButton nextButton = requireView().findViewById(R.id.button_investmentsonetimetransfersellcustomtransactionsummary_next);
        nextButton.setEnabled(false);
    }

    /**
     * The disallowed characters come from the screen, so the server controls the rule; e.g. if the
     * set contains "<" and the notes hold "a<b", the screen's special-character warning is
     * returned.
     */
    private ValidateNotesResult validateNotes(String notes) {
        String specialChars = ResourceQuery.getFirstListItemFirstLineName("InvestmentsOneTimeTransferSellCustomNotesSpecialChars", screen);
        if (TextValidator.containsSpecialChars(notes, specialChars)) {
            return new ValidateNotesResult(ResourceQuery.getFirstListItemFirstLineName("InvestmentsOneTimeTransferSellCustomNotesWarningSpecialChars", screen));
        }
        return new ValidateNotesResult();
    }

    /**
     * An empty or null Error means valid, so the no-argument constructor is the success result.
     */
    private static class ValidateNotesResult {
        String Error;

        boolean hasError() {
            return !TextUtils.isEmpty(Error);
        }

        ValidateNotesResult() {
        }

        ValidateNotesResult(String error) {
            Error = error;
        }
    }
}
