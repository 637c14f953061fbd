/*
 * Shows a summary of the sell before it is submitted. It has a from card and a to card, both
 * showing the amount the previous screen stored, plus a notes card with a text field. Notes are
 * checked against a set of special characters from the screen after every edit and again on Next.
 * On success the notes are written into the screen's notes field, and the whole screen is
 * serialized as a form and posted to the URI of its first submit action. An optional custodian
 * disclaimer is shown with tappable links, or hidden when its text is empty.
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

import java.util.List;
import java.util.Objects;

import util.AmountFormatter;
import util.FormFieldHelper;
import util.LinkTextFormatter;
import util.TextValidator;

public class InvestmentsOneTimeTransferSellCurrentElectionsTransactionSummaryFragment extends ScreenBaseFragment
{
    /**
     * A result made with the no-argument constructor has a null Error and counts as valid. A
     * result made with a message counts as a failure.
     */
    private static class ValidateNotesResult
    {
        String Error;

        ValidateNotesResult()
        {
        }

        ValidateNotesResult(String error)
        {
            Error = error;
        }

        boolean hasError()
        {
            return !TextUtils.isEmpty(Error);
        }
    }

    /**
     * Validates again on click because the watcher runs only after edits. Untouched or prefilled
     * notes reach this point unchecked.
     */
    private void handleNextButtonClick(View view)
    {
        TextInputEditText notesEditText = requireView().findViewById(R.id.textinputedittext_investmentsonetimetransfersellcurrentelectionstransactionsummary_notes);
        // getText() may return null, and requireNonNull makes that fail at once.
        String notes = Objects.requireNonNull(notesEditText.getText()).toString();

        ValidateNotesResult validateNotesResult = validateNotes(notes);

        if (validateNotesResult.hasError())
        {
            updateViewToShowNotesError(validateNotesResult.Error);
            return;
        }

        // On successful validation, set value on notes (data) field and submit form.
        ListItem notesListItem = ResourceQuery.getFirstListItem("InvestmentsOneTimeTransferSellCurrentElectionsNotes", screen);
        Objects.requireNonNull(notesListItem);
        // The notes must be stored in the data field before getScreenAsFormByteArray, otherwise
        // the submitted form would carry the old value.
        notesListItem.input.textField.setValue(notes);

        // The form goes to the first submit action's URI. If the screen has no submit action,
        // requireNonNull throws before anything is sent.
        Action submitAction = ResourceHelper.getFirstSubmitAction(screen);
        Objects.requireNonNull(submitAction);
        Uri submitUri = submitAction.getUri();
        // Submits the serialized screen and shows the Loading view while the request runs.
        submitForm(screen.getScreenAsFormByteArray(), submitUri, LoadingViewType.Loading);
    }

    /**
     * An empty or missing text hides the view with GONE, so it takes no space. Otherwise
     * LinkTextFormatter builds the text using the host activity. The cast requires that activity
     * to be a ScreenActivity.
     */
    private void setupCustodianDisclaimerText(Screen screen)
    {
        TextView custodianDisclaimer = view.findViewById(R.id.textview_investmentsonetimetransfersellcurrentelectionstransactionsummary_custodiandisclaimer);
        String custodianDisclaimerText = ResourceQuery.getFirstListItemFirstLineName("InvestmentsCustodianDisclaimerText", screen);

        if (TextUtils.isEmpty(custodianDisclaimerText))
        {
            custodianDisclaimer.setVisibility(View.GONE);
            return;
        }
        
        custodianDisclaimer.setText(LinkTextFormatter.format(custodianDisclaimerText, (ScreenActivity) requireActivity()));
        // Without LinkMovementMethod, the formatted links would show but not respond to taps.
        custodianDisclaimer.setMovementMethod(LinkMovementMethod.getInstance());
        // Visibility is set explicitly so that a rebind shows the disclaimer again after an
        // earlier bind hid it.
        custodianDisclaimer.setVisibility(View.VISIBLE);
    }

    /**
     * Together with the show method below, this keeps the Next button's enabled state matching the
     * latest notes check.
     */
    private void updateViewToHideNotesError()
    {
        FormFieldHelper.hideError(requireView().findViewById(R.id.textinputlayout_investmentsonetimetransfersellcurrentelectionstransactionsummary_notes));

        MaterialButton nextButton = requireView().findViewById(R.id.button_investmentsonetimetransfersellcurrentelectionstransactionsummary_next);
        nextButton.setEnabled(true);
    }

    private void updateViewToShowNotesError(String error)
    {
        FormFieldHelper.showError(requireView().findViewById(R.id.textinputlayout_investmentsonetimetransfersellcurrentelectionstransactionsummary_notes), error);

        MaterialButton nextButton = requireView().findViewById(R.id.button_investmentsonetimetransfersellcurrentelectionstransactionsummary_next);
        nextButton.setEnabled(false);
    }

    /**
     * The set of refused characters comes from the screen itself. If the notes contain any of
     * them, the result carries the screen's special-character warning; otherwise it is a success
     * with no error.
     */
    private ValidateNotesResult validateNotes(String stringValue)
    {
        String specialChars = ResourceQuery.getFirstListItemFirstLineName("InvestmentsOneTimeTransferSellCurrentElectionsNotesSpecialChars", screen);

        if (TextValidator.containsSpecialChars(stringValue, specialChars))
        {
            String specialCharError = ResourceQuery.getFirstListItemFirstLineName("InvestmentsOneTimeTransferSellCurrentElectionsNotesWarningSpecialChars", screen);
            return new ValidateNotesResult(specialCharError);
        }

        return new ValidateNotesResult();
    }

    /**
     * Keeps the same guards as the amount screen: the screen is stored even without a view, and
     * view work waits until onCreateView has inflated one.
     */
    @Override
    public void bindScreen(Screen screen)
    {
        if (screen == null) return;
        this.screen = screen;
        if (view == null) return;

        ListItem transactionAmountListItem = ResourceQuery.getFirstListItem("InvestmentsOneTimeTransferSellCurrentElectionsAmount", screen);
        Objects.requireNonNull(transactionAmountListItem);
        // Reads back the amount the previous screen wrote, formats it as currency once, and reuses
        // that string in both the sell and buy cards.
        String transactionAmount = AmountFormatter.formatCurrency(FormFieldHelper.getDecimalValue(transactionAmountListItem));

        MaterialCardView sellCardView = view.findViewById(R.id.cardview_investmentsonetimetransfersellcurrentelectionstransactionsummary_sell);
        colorManager.styleCardView(sellCardView);
        TextView sellTitle = view.findViewById(R.id.textview_investmentsonetimetransfersellcurrentelectionstransactionsummary_selltitle);
        colorManager.styleCardTitle(sellTitle);
        ScreenList sellTitleScreenList = ResourceQuery.getFirstList("InvestmentsOneTimeTransferSellCurrentElectionsSummaryScreenFrom", screen);
        sellTitle.setText(sellTitleScreenList.title);
        TextView sellName = view.findViewById(R.id.textview_investmentsonetimetransfersellcurrentelectionstransactionsummary_sellname);
        colorManager.applySecondaryTextColor(sellName);
        sellName.setText(ResourceQuery.getFirstListItemFirstLineName("InvestmentsOneTimeTransferSellCurrentElectionsSummaryScreenFromAccount", screen));
        TextView sellDollarAmount = view.findViewById(R.id.textview_investmentsonetimetransfersellcurrentelectionstransactionsummary_selldollaramount);
        colorManager.applyBodyColor(sellDollarAmount);
        sellDollarAmount.setText(transactionAmount);
        TextView sellElectionNote = view.findViewById(R.id.textview_investmentsonetimetransfersellcurrentelectionstransactionsummary_sellelectionnote);
        colorManager.applyBodyColor(sellElectionNote);
        // The note name and the amount label both come from the same FromElectionNote item: one
        // from its first line's name, the other from its first line's value.
        sellElectionNote.setText(ResourceQuery.getFirstListItemFirstLineName("InvestmentsOneTimeTransferSellCurrentElectionsSummaryScreenFromElectionNote", screen));
        TextView sellDollarAmountLabel = view.findViewById(R.id.textview_investmentsonetimetransfersellcurrentelectionstransactionsummary_selldollaramountlabel);
        colorManager.applyBodyColor(sellDollarAmountLabel);
        sellDollarAmountLabel.setText(ResourceQuery.getFirstListItemFirstLineValue("InvestmentsOneTimeTransferSellCurrentElectionsSummaryScreenFromElectionNote", screen));

        MaterialCardView buyCardView = view.findViewById(R.id.cardview_investmentsonetimetransfersellcurrentelectionstransactionsummary_buy);
        colorManager.styleCardView(buyCardView);
        TextView buyTitle = view.findViewById(R.id.textview_investmentsonetimetransfersellcurrentelectionstransactionsummary_buytitle);
        colorManager.styleCardTitle(buyTitle);
        ScreenList buyScreenList = ResourceQuery.getFirstList("InvestmentsOneTimeTransferSellCurrentElectionsSummaryScreenTo", screen);
        buyTitle.setText(buyScreenList.title);
        TextView buyPlanName = view.findViewById(R.id.textview_investmentsonetimetransfersellcurrentelectionstransactionsummary_buyplanname);
        colorManager.applySecondaryTextColor(buyPlanName);
        buyPlanName.setText(ResourceQuery.getFirstListItemFirstLineName("InvestmentsOneTimeTransferSellCurrentElectionsSummaryScreenToAccount", screen));
        TextView buyDollarAmount = view.findViewById(R.id.textview_investmentsonetimetransfersellcurrentelectionstransactionsummary_buydollaramount);
        colorManager.applyBodyColor(buyDollarAmount);
        buyDollarAmount.setText(transactionAmount);

        MaterialCardView notesCardView = view.findViewById(R.id.cardview_investmentsonetimetransfersellcurrentelectionstransactionsummary_notes);
        colorManager.styleCardView(notesCardView);
        TextView notesTitle = view.findViewById(R.id.textview_investmentsonetimetransfersellcurrentelectionstransactionsummary_notestitle);
        colorManager.styleCardTitle(notesTitle);
        ScreenList notesScreenList = ResourceQuery.getFirstList("InvestmentsOneTimeTransferSellCurrentElectionsSummaryScreenNotes", screen);
        notesTitle.setText(notesScreenList.title);

        ListItem notesListItem = ResourceQuery.getFirstListItem("InvestmentsOneTimeTransferSellCurrentElectionsNotes", screen);
        Objects.requireNonNull(notesListItem);
        TextInputLayout notesTextInputLayout = view.findViewById(R.id.textinputlayout_investmentsonetimetransfersellcurrentelectionstransactionsummary_notes);
        notesTextInputLayout.setErrorEnabled(true);
        colorManager.styleTextInputLayout(notesTextInputLayout);
        notesTextInputLayout.setHint(notesListItem.input.textField.hint);
        TextInputEditText notesTextInputEditText = view.findViewById(R.id.textinputedittext_investmentsonetimetransfersellcurrentelectionstransactionsummary_notes);
        // Prefills the notes only when the field already holds a value. This lets a previously set
        // note appear again when the screen is bound.
        if (notesListItem.input.textField.getValue() != null)
            notesTextInputEditText.setText(notesListItem.input.getDisplayString());
        InputFilter[] filters = new InputFilter[1];
        // The length filter limits typing to the notes field's maxLength from the screen.
        filters[0] = new InputFilter.LengthFilter(notesListItem.input.textField.maxLength);
        notesTextInputEditText.setFilters(filters);
        // Revalidates the full notes text after each change and updates the error and the Next
        // button.
        notesTextInputEditText.addTextChangedListener(new TextWatcher()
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
                String notes = s.toString();
                ValidateNotesResult validateNotesResult = validateNotes(notes);

                if (validateNotesResult.hasError())
                {
                    updateViewToShowNotesError(validateNotesResult.Error);
                    return;
                }

                updateViewToHideNotesError();
            }
        });

        MaterialButton nextButton = view.findViewById(R.id.button_investmentsonetimetransfersellcurrentelectionstransactionsummary_next);
        colorManager.styleButton(nextButton);
        String nextButtonText = ResourceQuery.getFirstListItemFirstLineName("InvestmentsOneTimeTransferSellCurrentElectionsSummaryScreenNextStep", screen);
        nextButton.setText(nextButtonText);
        nextButton.setOnClickListener(this::handleNextButtonClick);

        // The disclaimer is set up last, after the cards and button. It reads from the screen
        // passed in, not only from the stored field.
        setupCustodianDisclaimerText(screen);

        super.bindScreen(screen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
    {
        // The layout must be stored in view before bindScreen() runs, because bindScreen(Screen)
        // does nothing with views while view is null.
        view = inflater.inflate(R.layout.fragment_investmentsonetimetransfersellcurrentelectionstransactionsummary, parent, false);
        bindScreen();
        return view;
    }

    /**
     * This summary uses a fixed layout, so neither list hook supplies a ListView or adapter.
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
