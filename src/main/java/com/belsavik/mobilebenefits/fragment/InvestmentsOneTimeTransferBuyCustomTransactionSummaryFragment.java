/*
 * Shows a summary of a one-time buy transfer built from the server-provided screen and lets the
 * user add notes before submitting it. onCreateView inflates the layout and attaches a
 * RecyclerView adapter, then bindScreen fills a sell card, a buy card and a notes card from named
 * lists and items in the screen. The sell total and the buy rows both read the same fund lists, so
 * the sell figure is the sum of the non-zero buy amounts shown. Notes are checked against a
 * screen-supplied character set on every edit and again on Next, which writes them back into the
 * screen and posts it as a form to the first submit action.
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
import com.belsavik.mobilebenefits.LoadingViewType;
import com.belsavik.mobilebenefits.activity.ScreenActivity;
import com.belsavik.mobilebenefits.rki.R;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Action;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItem;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ScreenList;
import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceHelper;
import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceQuery;

import app.adapters.OneTimeBuySummaryAdapter;
import util.AmountFormatter;
import util.AmountHelper;
import util.FormFieldHelper;
import util.LinkTextFormatter;
import util.TextValidator;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;

public class InvestmentsOneTimeTransferBuyCustomTransactionSummaryFragment extends ScreenBaseFragment {
    /**
     * Repeats the notes check that the text watcher applies, so a tap on Next cannot submit notes
     * that fail it; on failure it shows the error, disables Next and sends nothing.
     */
    private void handleNextButtonClick(View view)
    {
        TextInputEditText textInputEditText = (TextInputEditText) requireView().findViewById(R.id.textinputedittext_investmentsonetimetransferbuycustomtransactionsummary_notes);
        Editable notesEditable = textInputEditText.getText();
        // Fails fast here rather than passing a null Editable on to validation and into the form.
        Objects.requireNonNull(notesEditable);
        String notes = notesEditable.toString();

        InvestmentsOneTimeTransferBuyCustomTransactionSummaryFragment.ValidateNotesResult validateNotesResult = validateNotes(notes);
        if (validateNotesResult.hasError()) {
            updateViewToShowNotesError(validateNotesResult.Error);
            return;
        }

        // The notes are written into the screen's own list item so that getScreenAsFormByteArray,
        // which turns the screen into the form body, carries them; without this step the form
        // would hold whatever value the item already had.
        ListItem listItem = ResourceQuery.getFirstListItem("InvestmentsOneTimeTransferBuyCustomNotes", screen);
        Objects.requireNonNull(listItem);
        listItem.input.textField.setValue(notes);

        // The submit target comes from the screen; a screen with no submit action stops here with
        // a NullPointerException before anything is sent.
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
     * Rebuilds the buy rows from the current screen, reaching the adapter through the view rather
     * than a field, and returns quietly if onCreateView has not yet attached one.
     */
    private void refreshBuyRecyclerViewBasedOnScreen() {
        RecyclerView recyclerView = view.findViewById(R.id.recyclerview_investmentsonetimetransferbuycustomtransactionsummary_buy);
        final OneTimeBuySummaryAdapter adapter = (OneTimeBuySummaryAdapter) recyclerView.getAdapter();
        if (adapter == null) {
            return;
        }

        // Clearing first keeps a repeated bind from stacking duplicate rows.
        adapter.clear();

        String listNameLike = "InvestmentsOneTimeTransferBuyFund";
        // Each list whose name matches is treated as one fund, and lists without a FundText item
        // are skipped. Example: fund amounts 100, 0 and 250 give two rows, 100 and 250, because
        // the zero amount is left out.
        for (ScreenList list : ResourceQuery.getLists(listNameLike, screen)) {
            ListItem listItem = FormFieldHelper.findListItem(list, "InvestmentsOneTimeTransferBuyFundText");
            if (listItem == null) {
                continue;
            }

            BigDecimal amount = FormFieldHelper.getDecimalValue(listItem);
            if (AmountHelper.isZero(amount)) {
                continue;
            }

            // Name, ticker and subtitle are each read from the first matching item inside this
            // fund's list, not from the screen as a whole.
            String name = ResourceQuery.getFirstListItemFirstLineName("InvestmentsOneTimeTransferBuyFundName", list);
            String fundCode = ResourceQuery.getFirstListItemFirstLineValue("InvestmentsOneTimeTransferBuyFundInputTicker", list);
            String subtitle = ResourceQuery.getFirstListItemFirstLineValue("InvestmentsOneTimeTransferBuyFundSubtitle", list);
            adapter.addItem(new OneTimeBuySummaryAdapter.BuySummaryItem(name, fundCode, amount, subtitle));
        }
    }

    /**
     * Shows the custodian disclaimer with tappable links, or sets it to GONE so it takes no space
     * when the screen supplies no text.
     */
    private void setupCustodianDisclaimerText(final Screen screen) {
        TextView investmentsCustodianDisclaimerTextView = view.findViewById(R.id.textview_investmentsonetimetransferbuycustomtransactionsummary_custodiandisclaimer);
        String custodianDisclaimerText = ResourceQuery.getFirstListItemFirstLineName("InvestmentsCustodianDisclaimerText", screen);
        if (TextUtils.isEmpty(custodianDisclaimerText)) {
            investmentsCustodianDisclaimerTextView.setVisibility(View.GONE);
        } else {
            investmentsCustodianDisclaimerTextView.setText(LinkTextFormatter.format(custodianDisclaimerText, (ScreenActivity) requireActivity()));
            // Without a LinkMovementMethod, links in the formatted text would not respond to taps.
            investmentsCustodianDisclaimerTextView.setMovementMethod(LinkMovementMethod.getInstance());
            investmentsCustodianDisclaimerTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears the notes error and re-enables Next; together with updateViewToShowNotesError it
     * makes the button's state follow the most recent check.
     */
    private void updateViewToHideNotesError() {
        TextInputLayout textInputLayout = (TextInputLayout) requireView().findViewById(R.id.textinputlayout_investmentsonetimetransferbuycustomtransactionsummary_notes);
        FormFieldHelper.hideError(textInputLayout);

        MaterialButton nextButton = requireView().findViewById(R.id.button_investmentsonetimetransferbuycustomtransactionsummary_next);
        nextButton.setEnabled(true);
    }

    private void updateViewToShowNotesError(String error) {
        TextInputLayout textInputLayout = (TextInputLayout) requireView().findViewById(R.id.textinputlayout_investmentsonetimetransferbuycustomtransactionsummary_notes);
        FormFieldHelper.showError(textInputLayout, error);

        MaterialButton nextButton = requireView().findViewById(R.id.button_investmentsonetimetransferbuycustomtransactionsummary_next);
        nextButton.setEnabled(false);
    }

    /**
     * The character set handed to TextValidator and the warning text both come from the screen; a
     * result built with no message means the notes pass.
     */
    private InvestmentsOneTimeTransferBuyCustomTransactionSummaryFragment.ValidateNotesResult validateNotes(String notes) {
        if (TextValidator.containsSpecialChars(notes, ResourceQuery.getFirstListItemFirstLineName("InvestmentsOneTimeTransferBuyCustomNotesSpecialChars", screen))) {
            return new InvestmentsOneTimeTransferBuyCustomTransactionSummaryFragment.ValidateNotesResult(ResourceQuery.getFirstListItemFirstLineName("InvestmentsOneTimeTransferBuyCustomNotesWarningSpecialChars", screen));
        }

        return new InvestmentsOneTimeTransferBuyCustomTransactionSummaryFragment.ValidateNotesResult();
    }

    @Override
    public void bindScreen(final Screen screen) {
        // The screen is stored before the view check so a call made before onCreateView still
        // keeps it; widgets are only touched once view exists.
        if (screen == null) {
            return;
        }
        this.screen = screen;
        if (view == null) {
            return;
        }

        // Sell
        String totalAmountSellFunds = AmountFormatter.formatCurrency(FormFieldHelper.sumListItemValues(screen, "InvestmentsOneTimeTransferBuyFund", "InvestmentsOneTimeTransferBuyFundText"));

        MaterialCardView cardViewSell = view.findViewById(R.id.cardview_investmentsonetimetransferbuycustomtransactionsummary_sell);
        colorManager.styleCardView(cardViewSell);

        TextView textViewSellTitle = view.findViewById(R.id.textview_investmentsonetimetransferbuycustomtransactionsummary_selltitle);
        colorManager.styleCardTitle(textViewSellTitle);
        // The getFirstList result is used directly, so each of the three section lists must be
        // present in the screen or the bind throws.
        textViewSellTitle.setText(ResourceQuery.getFirstList("InvestmentsOneTimeTransferBuyCustomSummaryScreenFrom", screen).title);

        TextView textViewSellPlanName = view.findViewById(R.id.textview_investmentsonetimetransferbuycustomtransactionsummary_sellplanname);
        colorManager.applySecondaryTextColor(textViewSellPlanName);
        String value = ResourceQuery.getFirstListItemFirstLineName("InvestmentsOneTimeTransferBuyCustomSummaryScreenFromAccountName", screen);
        textViewSellPlanName.setText(value);

        // The total computed above sums every FundText value across the buy fund lists; with 100,
        // 0 and 250 it is 350 before currency formatting.
        TextView textViewSellDollarAmount = view.findViewById(R.id.textview_investmentsonetimetransferbuycustomtransactionsummary_selldollaramount);
        colorManager.applyBodyColor(textViewSellDollarAmount);
        textViewSellDollarAmount.setText(totalAmountSellFunds);

        // Buy
        MaterialCardView cardViewBuy = view.findViewById(R.id.cardview_investmentsonetimetransferbuycustomtransactionsummary_buy);
        colorManager.styleCardView(cardViewBuy);

        TextView textViewBuyTitle = view.findViewById(R.id.textview_investmentsonetimetransferbuycustomtransactionsummary_buytitle);
        colorManager.styleCardTitle(textViewBuyTitle);
        textViewBuyTitle.setText(ResourceQuery.getFirstList("InvestmentsOneTimeTransferBuyCustomSummaryScreenTo", screen).title);

        // Depends on the adapter that onCreateView attaches before it calls bindScreen(); without
        // it the rows stay empty.
        refreshBuyRecyclerViewBasedOnScreen();

        // Notes
        MaterialCardView cardViewNotes = view.findViewById(R.id.cardview_investmentsonetimetransferbuycustomtransactionsummary_notes);
        colorManager.styleCardView(cardViewNotes);

        TextView textViewNotesTitle = view.findViewById(R.id.textview_investmentsonetimetransferbuycustomtransactionsummary_notestitle);
        colorManager.styleCardTitle(textViewNotesTitle);
        textViewNotesTitle.setText(ResourceQuery.getFirstList("InvestmentsOneTimeTransferBuyCustomSummaryScreenNotes", screen).title);

        // The notes field's hint, maximum length and starting text all come from this item, which
        // handleNextButtonClick later writes back to.
        ListItem listItem = ResourceQuery.getFirstListItem("InvestmentsOneTimeTransferBuyCustomNotes", screen);
        Objects.requireNonNull(listItem);

        final TextInputLayout textInputLayout = view.findViewById(R.id.textinputlayout_investmentsonetimetransferbuycustomtransactionsummary_notes);
        textInputLayout.setErrorEnabled(true);
        colorManager.styleTextInputLayout(textInputLayout);
        textInputLayout.setHint(listItem.input.textField.hint);

        TextInputEditText textInputEditText = view.findViewById(R.id.textinputedittext_investmentsonetimetransferbuycustomtransactionsummary_notes);
        // Prefill happens before the TextWatcher is attached, so restoring saved notes does not
        // trigger validation or change the Next button.
        if (listItem.input.textField.getValue() != null) {
            textInputEditText.setText(listItem.input.getDisplayString());
        }
        // maxLength caps input as it is typed, so validateNotes only has to check characters, not
        // length.
        textInputEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(listItem.input.textField.maxLength)});
        textInputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                // Validates on every edit so the error message and the Next button state track the
                // text live.
                String notes = editable.toString();
                InvestmentsOneTimeTransferBuyCustomTransactionSummaryFragment.ValidateNotesResult validateNotesResult = validateNotes(notes);
                if (validateNotesResult.hasError()) {
                    updateViewToShowNotesError(validateNotesResult.Error);
                    return;
                }

                updateViewToHideNotesError();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
        });

        // Next
        MaterialButton nextButton = view.findViewById(R.id.button_investmentsonetimetransferbuycustomtransactionsummary_next);
        colorManager.styleButton(nextButton);
        nextButton.setText(ResourceQuery.getFirstListItemFirstLineName("InvestmentsOneTimeTransferBuyCustomSummaryScreenNextStep", screen));
        nextButton.setOnClickListener(this::handleNextButtonClick);

        setupCustodianDisclaimerText(screen);

        // The base bind runs last, after every widget in this fragment has been filled.
        super.bindScreen(screen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // bindScreen(Screen) returns early while view is null, so the field is assigned before
        // bindScreen() runs.
        view = inflater.inflate(R.layout.fragment_investmentsonetimetransferbuycustomtransactionsummary, container, false);

        RecyclerView investmentsOneTimeTransferBuyRecyclerView = view.findViewById(R.id.recyclerview_investmentsonetimetransferbuycustomtransactionsummary_buy);
        investmentsOneTimeTransferBuyRecyclerView.addItemDecoration(new DividerItemDecoration(view.getContext(), DividerItemDecoration.VERTICAL));
        investmentsOneTimeTransferBuyRecyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        // The adapter is attached here, before binding, so refreshBuyRecyclerViewBasedOnScreen
        // finds it instead of returning early.
        OneTimeBuySummaryAdapter investmentsOneTimeTransferBuyAdapter = new OneTimeBuySummaryAdapter(colorManager);
        investmentsOneTimeTransferBuyRecyclerView.setAdapter(investmentsOneTimeTransferBuyAdapter);

        bindScreen();

        return view;
    }

    /**
     * Returns null; this screen shows its rows through the RecyclerView set up in onCreateView,
     * not through a ListView.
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
     * Result of validateNotes: the no-argument form means valid, the other carries the message to
     * show.
     */
    private static class ValidateNotesResult {
        String Error;

        ValidateNotesResult() { }

        ValidateNotesResult(String error) {
            Error = error;
        }

        boolean hasError() {
            // A null or empty message counts as no error, so a screen that supplies blank warning
            // text lets the notes pass.
            return !TextUtils.isEmpty(Error);
        }
    }
}
