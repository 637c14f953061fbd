/*
 * Shows the amount chosen on the previous screen on both the sell and buy cards, collects optional
 * notes, and submits the whole screen. Notes are checked for forbidden characters as they are
 * typed and again on Next. A failure shows an error and disables Next. On success the notes are
 * written into the screen model, the screen is serialised to form bytes, and it is posted to the
 * URI of the first submit action. A custodian disclaimer with clickable links is shown when the
 * screen supplies its text and hidden otherwise.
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
import com.belsavik.mobilebenefits.LoadingViewType;
import com.belsavik.mobilebenefits.activity.ScreenActivity;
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

public class InvestmentsOneTimeTransferBuyCurrentElectionsTransactionSummaryFragment extends ScreenBaseFragment {

    /**
     * Carries an optional error message. The no-argument constructor leaves Error null, which
     * means the notes are valid.
     */
    private static class ValidateNotesResult {
        String Error;

        ValidateNotesResult() {
        }

        ValidateNotesResult(String error) {
            this.Error = error;
        }

        /**
         * Only a non-empty message counts as an error, so the no-argument result always reads as
         * success.
         */
        boolean hasError() {
            return !TextUtils.isEmpty(this.Error);
        }
    }

    @Override
    public ListView getListView() {
        return null;
    }

    @Override
    BaseAdapter getNewBaseAdapter(List<ScreenList> screenLists) {
        return null;
    }

    /**
     * Revalidates the current text instead of relying on the button state, so notes containing
     * forbidden characters are never written to the model or submitted.
     */
    private void handleNextButtonClick(View v) {
        TextInputEditText notesTextInputEditText = requireView().findViewById(R.id.textinputedittext_investmentsonetimetransferbuycurrentelectionstransactionsummary_notes);
        String notes = Objects.requireNonNull(notesTextInputEditText.getText()).toString();
        ValidateNotesResult validateNotesResult = validateNotes(notes);
        if (validateNotesResult.hasError()) {
            updateViewToShowNotesError(validateNotesResult.Error);
        } else {
            ListItem notesListItem = ResourceQuery.getFirstListItem("InvestmentsOneTimeTransferBuyCurrentElectionsNotes", screen);
            Objects.requireNonNull(notesListItem);
            // The notes must be stored before getScreenAsFormByteArray runs, because the submitted
            // bytes are built from the screen model, not from the views.
            notesListItem.input.textField.setValue(notes);
            Action action = ResourceHelper.getFirstSubmitAction(screen);
            // Throws NullPointerException if the screen defines no submit action, instead of
            // submitting to no address.
            Objects.requireNonNull(action);
            Uri uri = action.getUri();
            // The loading view type tells the base submit which loading indicator to show while
            // the request runs.
            submitForm(screen.getScreenAsFormByteArray(), uri, LoadingViewType.Loading);
        }
    }

    /**
     * TextUtils.isEmpty treats null as empty, so missing disclaimer text hides the view as well.
     * The cast to ScreenActivity assumes that activity hosts this fragment and throws
     * ClassCastException otherwise. LinkMovementMethod is needed for the links produced by
     * LinkTextFormatter to respond to taps.
     */
    private void setupCustodianDisclaimerText(Screen screen) {
        TextView custodianDisclaimerTextView = view.findViewById(R.id.textview_investmentsonetimetransferbuycurrentelectionstransactionsummary_custodiandisclaimer);
        String custodianDisclaimerText = ResourceQuery.getFirstListItemFirstLineName("InvestmentsCustodianDisclaimerText", screen);
        if (TextUtils.isEmpty(custodianDisclaimerText)) {
            custodianDisclaimerTextView.setVisibility(View.GONE);
        } else {
            custodianDisclaimerTextView.setText(LinkTextFormatter.format(custodianDisclaimerText, (ScreenActivity) requireActivity()));
            custodianDisclaimerTextView.setMovementMethod(LinkMovementMethod.getInstance());
            custodianDisclaimerTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The forbidden character set comes from the screen rather than being fixed in code. This
     * method applies no emptiness or length rule; length is limited only by the input filter. For
     * example, notes that contain one of the listed characters get the special-characters message,
     * while any other text, empty included, passes.
     */
    private ValidateNotesResult validateNotes(String notes) {
        // forbidden chars test
        String notesSpecialChars = ResourceQuery.getFirstListItemFirstLineName("InvestmentsOneTimeTransferBuyCurrentElectionsNotesSpecialChars", screen);
        boolean hasForbiddenChar = TextValidator.containsSpecialChars(notes, notesSpecialChars);
        if (hasForbiddenChar) {
            String error = ResourceQuery.getFirstListItemFirstLineName("InvestmentsOneTimeTransferBuyCurrentElectionsNotesWarningSpecialChars", screen);
            return new ValidateNotesResult(error);
        }
        return new ValidateNotesResult();
    }

    /**
     * Clears the notes error and re-enables Next after an edit that passes validation.
     */
    private void updateViewToHideNotesError() {
        TextInputLayout notesTextInputLayout = requireView().findViewById(R.id.textinputlayout_investmentsonetimetransferbuycurrentelectionstransactionsummary_notes);
        FormFieldHelper.hideError(notesTextInputLayout);
        // enable next button
        MaterialButton nextButton = requireView().findViewById(R.id.button_investmentsonetimetransferbuycurrentelectionstransactionsummary_next);
        nextButton.setEnabled(true);
    }

    /**
     * Shows the message under the notes field and disables Next until the text passes again.
     */
    private void updateViewToShowNotesError(String error) {
        TextInputLayout notesTextInputLayout = requireView().findViewById(R.id.textinputlayout_investmentsonetimetransferbuycurrentelectionstransactionsummary_notes);
        FormFieldHelper.showError(notesTextInputLayout, error);
        // disable next button
        MaterialButton nextButton = requireView().findViewById(R.id.button_investmentsonetimetransferbuycurrentelectionstransactionsummary_next);
        nextButton.setEnabled(false);
    }

    @Override
    public void bindScreen(Screen screen) {
        if (screen == null)
            return;
        // Stores the screen before the view check, so a bind that arrives before inflation still
        // keeps the latest screen.
        this.screen = screen;
        if (this.view == null)
            return;

        // amount
        ListItem dollarAmountListItem = ResourceQuery.getFirstListItem("InvestmentsOneTimeTransferBuyCurrentElectionsAmount", screen);
        Objects.requireNonNull(dollarAmountListItem);
        // Reads the amount that the previous screen wrote into this item and formats it once. The
        // same string is shown on both the sell card and the buy card.
        String dollarAmountMonetaryString = AmountFormatter.formatCurrency(FormFieldHelper.getDecimalValue(dollarAmountListItem));

        // sell card view
        MaterialCardView sellCardView = this.view.findViewById(R.id.cardview_investmentsonetimetransferbuycurrentelectionstransactionsummary_sell);
        this.colorManager.styleCardView(sellCardView);
        // sell title
        TextView sellTitle = view.findViewById(R.id.textview_investmentsonetimetransferbuycurrentelectionstransactionsummary_selltitle);
        this.colorManager.styleCardTitle(sellTitle);
        sellTitle.setText(ResourceQuery.getFirstList("InvestmentsOneTimeTransferBuyCurrentElectionsSummaryScreenFrom", screen).title);
        // sell name
        TextView sellName = view.findViewById(R.id.textview_investmentsonetimetransferbuycurrentelectionstransactionsummary_sellname);
        this.colorManager.applySecondaryTextColor(sellName);
        sellName.setText(ResourceQuery.getFirstListItemFirstLineName("InvestmentsOneTimeTransferBuyCurrentElectionsSummaryScreenFromAccount", screen));
        // sell dollar amount
        TextView sellDollarAmount = view.findViewById(R.id.textview_investmentsonetimetransferbuycurrentelectionstransactionsummary_selldollaramount);
        this.colorManager.applyBodyColor(sellDollarAmount);
        sellDollarAmount.setText(dollarAmountMonetaryString);

        // buy card view
        MaterialCardView buyCardView = view.findViewById(R.id.cardview_investmentsonetimetransferbuycurrentelectionstransactionsummary_buy);
        this.colorManager.styleCardView(buyCardView);
        // buy title
        TextView buyTitle = view.findViewById(R.id.textview_investmentsonetimetransferbuycurrentelectionstransactionsummary_buytitle);
        this.colorManager.styleCardTitle(buyTitle);
        buyTitle.setText(ResourceQuery.getFirstList("InvestmentsOneTimeTransferBuyCurrentElectionsSummaryScreenTo", screen).title);
        // buy plan name
        TextView buyPlanName = view.findViewById(R.id.textview_investmentsonetimetransferbuycurrentelectionstransactionsummary_buyplanname);
        this.colorManager.applySecondaryTextColor(buyPlanName);
        buyPlanName.setText(ResourceQuery.getFirstListItemFirstLineName("InvestmentsOneTimeTransferBuyCurrentElectionsSummaryScreenToAccount", screen));
        // buy dollar amount
        TextView buyDollarAmount = view.findViewById(R.id.textview_investmentsonetimetransferbuycurrentelectionstransactionsummary_buydollaramount);
        this.colorManager.applyBodyColor(buyDollarAmount);
        buyDollarAmount.setText(dollarAmountMonetaryString);
        // buy election note
        TextView buyElectionNote = view.findViewById(R.id.textview_investmentsonetimetransferbuycurrentelectionstransactionsummary_buyelectionnote);
        this.colorManager.applyBodyColor(buyElectionNote);
        // The election note and the amount label come from the same item: the note uses its line
        // name and the label uses its line value.
        buyElectionNote.setText(ResourceQuery.getFirstListItemFirstLineName("InvestmentsOneTimeTransferBuyCurrentElectionsSummaryScreenToElectionNote", screen));
        // buy dollar amount label
        TextView buyDollarAmountLabel = view.findViewById(R.id.textview_investmentsonetimetransferbuycurrentelectionstransactionsummary_buydollaramountlabel);
        this.colorManager.applyBodyColor(buyDollarAmountLabel);
        buyDollarAmountLabel.setText(ResourceQuery.getFirstListItemFirstLineValue("InvestmentsOneTimeTransferBuyCurrentElectionsSummaryScreenToElectionNote", screen));

        // notes card view
        MaterialCardView notesCardView = view.findViewById(R.id.cardview_investmentsonetimetransferbuycurrentelectionstransactionsummary_notes);
        this.colorManager.styleCardView(notesCardView);
        // notes title
        TextView notesTitle = view.findViewById(R.id.textview_investmentsonetimetransferbuycurrentelectionstransactionsummary_notestitle);
        this.colorManager.styleCardTitle(notesTitle);
        notesTitle.setText(ResourceQuery.getFirstList("InvestmentsOneTimeTransferBuyCurrentElectionsSummaryScreenNotes", screen).title);
        // notes edit text
        ListItem notesListItem = ResourceQuery.getFirstListItem("InvestmentsOneTimeTransferBuyCurrentElectionsNotes", screen);
        Objects.requireNonNull(notesListItem);
        TextInputLayout notesTextInputLayout = view.findViewById(R.id.textinputlayout_investmentsonetimetransferbuycurrentelectionstransactionsummary_notes);
        // Enabling error mode up front reserves room for the message, so the card does not change
        // shape when an error first appears.
        notesTextInputLayout.setErrorEnabled(true);
        this.colorManager.styleTextInputLayout(notesTextInputLayout);
        notesTextInputLayout.setHint(notesListItem.input.textField.hint);
        TextInputEditText notesTextInputEditText = view.findViewById(R.id.textinputedittext_investmentsonetimetransferbuycurrentelectionstransactionsummary_notes);

        // show previously entered notes, if any
        if (notesListItem.input.textField.getValue() != null) {
            // Restores notes already stored in the model, for example after leaving and returning
            // to this screen. This happens before the watcher is attached, so restoring the text
            // does not trigger validation.
            notesTextInputEditText.setText(notesListItem.input.getDisplayString());
        }

        // Caps typed characters at the model's maxLength for notes.
        notesTextInputEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(notesListItem.input.textField.maxLength)});
        notesTextInputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Validates the full text after each change, so an error clears as soon as the
                // last forbidden character is removed.
                String notes = editable.toString();
                ValidateNotesResult validateNotesResult = validateNotes(notes);
                if (validateNotesResult.hasError()) {
                    updateViewToShowNotesError(validateNotesResult.Error);
                } else {
                    updateViewToHideNotesError();
                }
            }
        });
        // next button
        MaterialButton nextButton = view.findViewById(R.id.button_investmentsonetimetransferbuycurrentelectionstransactionsummary_next);
        this.colorManager.styleButton(nextButton);
        // The label of the submitting button comes from the screen resource.
        nextButton.setText(ResourceQuery.getFirstListItemFirstLineName("InvestmentsOneTimeTransferBuyCurrentElectionsSummaryScreenNextStep", screen));
        nextButton.setOnClickListener(v -> handleNextButtonClick(v));

        // Called with the screen passed to bindScreen, after the card views are set up.
        setupCustodianDisclaimerText(screen);

        // The subclass binding runs before the base class binding.
        super.bindScreen(screen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment's container attaches the returned view
        // itself.
        view = inflater.inflate(R.layout.fragment_investmentsonetimetransferbuycurrentelectionstransactionsummary, container, false);

        bindScreen();

        return view;
    }
}
