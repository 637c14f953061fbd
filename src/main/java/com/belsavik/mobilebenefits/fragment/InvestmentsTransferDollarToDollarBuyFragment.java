/*
 * Drives the buy step of a dollar-to-dollar fund transfer by turning the bound Screen's
 * "InvestmentsTransferToFund" lists into RecyclerView rows, each either blocked or selectable, and
 * by showing how much of the sold total is still unallocated. Row taps go to an external listener,
 * which must be set through setListener before the fragment resumes or a row is tapped. That
 * listener later calls setInputTextFieldValueUsingBuyDollarAmount to write an amount into the
 * Screen, which rebuilds the rows and the remaining total. The Next button is enabled only when
 * nothing is left to allocate, and it passes the Screen on to the transaction summary activity.
 */
package com.belsavik.mobilebenefits.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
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

import app.adapters.TransferDollarToDollarBuyAdapter;
import app.intents.IntentFactory;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.belsavik.mobilebenefits.activity.InvestmentsTransferDollarToDollarTransactionSummaryActivity;
import com.belsavik.mobilebenefits.activity.ScreenActivity;
import com.belsavik.mobilebenefits.rki.R;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItem;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ScreenList;
import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceQuery;

import util.AmountFormatter;
import util.AmountHelper;
import util.FormFieldHelper;
import util.LinkTextFormatter;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;

public class InvestmentsTransferDollarToDollarBuyFragment extends ScreenBaseFragment {
    private InvestmentsTransferDollarToDollarBuyFragment.InvestmentsTransferDollarToDollarBuyListener mInvestmentsTransferDollarToDollarBuyListener;

    /**
     * Remaining amount is the sum of the sell-fund amounts minus the sum of the buy-fund amounts,
     * and it can be negative. For example, selling 1000 and buying 600 and 300 leaves 100, while
     * buying 1200 leaves -200.
     */
    private static BigDecimal calculateRemainingDollarAmount(Screen screen) {
        //Total of the sell (from) fund amounts...
        BigDecimal fromAmount = FormFieldHelper.sumListItemValues(screen, "InvestmentsTransferFromFund", "InvestmentsTransferFromFundText");

        //Total of the buy (to) fund amounts...
        BigDecimal toAmount = FormFieldHelper.sumListItemValues(screen, "InvestmentsTransferToFund", "InvestmentsTransferToFundText");

        return fromAmount.subtract(toAmount);
    }

    /**
     * Clamps the remaining amount at zero so the value handed to row listeners is never negative:
     * -200 becomes 0, while 100 stays 100.
     */
    private static BigDecimal calculateRemainingDollarAmountWithMinimumOfZero(Screen screen) {
        BigDecimal minimumAmount = BigDecimal.ZERO;
        BigDecimal maximumAmount = calculateRemainingDollarAmount(screen);

        return minimumAmount.max(maximumAmount);
    }

    /**
     * The summary activity receives the whole Screen, including the amounts written into its input
     * fields.
     */
    private void handleNextButtonClick(View view) {
        Intent intent = IntentFactory.createScreenObjectIntent(getContext(), screen, InvestmentsTransferDollarToDollarTransactionSummaryActivity.class);
        startActivity(intent);
    }

    /**
     * Rebuilds every row from the current Screen on each call, clearing the adapter first so
     * repeated refreshes do not duplicate rows. Does nothing if no adapter is installed yet.
     */
    private void refreshRecyclerViewBasedOnScreen() {
        RecyclerView recyclerView = view.findViewById(R.id.recyclerview_investmentstransferdollartodollarbuy_availablefunds);
        TransferDollarToDollarBuyAdapter adapter = (TransferDollarToDollarBuyAdapter) recyclerView.getAdapter();
        if (adapter == null)
            return;
        adapter.clearItems();

        // Each list describes one buy fund, and a hidden list produces no row at all.
        for (ScreenList screenList : ResourceQuery.getLists("InvestmentsTransferToFund", screen)) {
            if (FormFieldHelper.isListHidden(screenList, screen))
                continue;

            //Fund name...
            ListItem fundNameListItem = ResourceQuery.getFirstListItem("InvestmentsTransferToFundName", screenList);
            String fundName = ResourceQuery.getFirstLineName(fundNameListItem);

            //Fund details...
            ListItem fundDetailsListItem = ResourceQuery.getFirstListItem("InvestmentsTransferToFundDetails", screenList);
            // The details item is mandatory, so a fund without one fails here with a
            // NullPointerException and stops the whole refresh.
            Objects.requireNonNull(fundDetailsListItem);
            String detailsUri = fundDetailsListItem.uri;
            String detailsScreenTitle = fundDetailsListItem.screenTitle;
            String detailsContent = fundDetailsListItem.content;
            String detailsLabel = ResourceQuery.getFirstLineName(fundDetailsListItem);

            //Subtitle...
            ListItem subtitleListItem = ResourceQuery.getFirstListItem("InvestmentsTransferToFundSubtitle", screenList);
            String subtitleLabel = ResourceQuery.getFirstLineName(subtitleListItem);
            String subtitleValue = ResourceQuery.getFirstLineValue(subtitleListItem);

            //Input title...
            ListItem inputTitleListItem = ResourceQuery.getFirstListItem("InvestmentsTransferToFundInputTitle", screenList);
            String inputTitleLabel = ResourceQuery.getFirstLineName(inputTitleListItem);
            String inputTitleValue = ResourceQuery.getFirstLineValue(inputTitleListItem);

            //Balance...
            ListItem balanceListItem = ResourceQuery.getFirstListItem("InvestmentsTransferToFundInputBalance", screenList);
            String balanceLabel = ResourceQuery.getFirstLineName(balanceListItem);
            String balanceValue = ResourceQuery.getFirstLineValue(balanceListItem);

            //Ticker...
            ListItem tickerListItem = ResourceQuery.getFirstListItem("InvestmentsTransferToFundInputTicker", screenList);
            String tickerLabel = ResourceQuery.getFirstLineName(tickerListItem);
            String tickerValue = ResourceQuery.getFirstLineValue(tickerListItem);

            //Blocked?
            ListItem blockedListItem = ResourceQuery.getFirstListItem("InvestmentsTransferToFundBlocked", screenList);
            // The blocked item's presence alone decides the row type. A blocked fund gets no
            // amount entry, and tapping it only opens the fund details.
            if (blockedListItem != null) {
                String blockedLabel = ResourceQuery.getFirstLineName(blockedListItem);

                // The lambda parameter shadows the fragment's view field. The details strings are
                // captured when the row is built.
                View.OnClickListener onClickListener = view -> {
                    mInvestmentsTransferDollarToDollarBuyListener.onInvestmentsTransferDollarToDollarBuyBlockedItemSelected(detailsUri, detailsScreenTitle, detailsContent);
                };

                TransferDollarToDollarBuyAdapter.TransferDollarToDollarBlockedItem blockedItem = new TransferDollarToDollarBuyAdapter.TransferDollarToDollarBlockedItem(
                        fundName, subtitleLabel, blockedLabel, onClickListener);
                adapter.addBlockedItem(blockedItem);
            } else {
                // A fund that is neither blocked nor has an amount field is silently left out of
                // the list.
                ListItem amountListItem = FormFieldHelper.findListItem(screenList, "InvestmentsTransferToFundText");
                if (amountListItem != null) {
                    String amountLabel = amountListItem.content;
                    BigDecimal minimumAmount = AmountHelper.toBigDecimal(amountListItem.input.textField.minValue);
                    int maxLength = amountListItem.input.textField.maxLength;
                    String inputHint = amountListItem.input.textField.hint;
                    // The row shows the amount already stored in the Screen, so an amount entered
                    // earlier reappears after a rebuild.
                    BigDecimal buyAmount = FormFieldHelper.getDecimalValue(amountListItem);

                    View.OnClickListener onClickListener = view -> {
                        // The remaining amount is recomputed from the Screen at tap time and
                        // clamped at zero before being passed with the fund's data, limits and
                        // current amount.
                        BigDecimal remainingAmount = calculateRemainingDollarAmountWithMinimumOfZero(screen);

                        mInvestmentsTransferDollarToDollarBuyListener.onInvestmentsTransferDollarToDollarBuyItemSelected(
                                fundName, amountLabel, balanceLabel, balanceValue, tickerLabel, tickerValue, detailsLabel, detailsUri,
                                detailsScreenTitle, detailsContent, inputTitleLabel, remainingAmount, buyAmount, inputHint, inputTitleValue,
                                minimumAmount, maxLength);
                    };

                    TransferDollarToDollarBuyAdapter.TransferDollarToDollarBuyItem buyItem = new TransferDollarToDollarBuyAdapter.TransferDollarToDollarBuyItem(
                            fundName, subtitleLabel, buyAmount, subtitleValue, onClickListener);
                    adapter.addBuyItem(buyItem);
                }
            }
        }

        TextView availableFundsNoneTextView = view.findViewById(R.id.textview_investmentstransferdollartodollarbuy_availablefundsnone);

        // Shows the no-funds text instead of the list when every fund was hidden or skipped.
        if (adapter.getItemCount() == 0) {
            recyclerView.setVisibility(View.GONE);
            availableFundsNoneTextView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            availableFundsNoneTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Displays the unclamped value, so an over-allocation appears negative. Next is enabled only
     * at exactly zero: 100 left or -200 both disable it.
     */
    private void refreshViewBasedOnRemainingDollarAmount(BigDecimal remainingDollarAmount) {
        TextView remainingDollarAmountTextView = view.findViewById(R.id.textview_investmentstransferdollartodollarbuy_remainingdollaramount);
        remainingDollarAmountTextView.setText(AmountFormatter.formatCurrency(remainingDollarAmount));
        MaterialButton nextButton = view.findViewById(R.id.button_investmentstransferdollartodollarbuy_next);
        nextButton.setEnabled(AmountHelper.isZero(remainingDollarAmount));
    }

    /**
     * Rows and total are both derived from the same Screen, so each refresh keeps the two
     * consistent.
     */
    private void refreshViewBasedOnScreen() {
        refreshRecyclerViewBasedOnScreen();

        BigDecimal remainingDollarAmount = calculateRemainingDollarAmount(screen);
        refreshViewBasedOnRemainingDollarAmount(remainingDollarAmount);
    }

    /**
     * The disclaimer is hidden when its text is null or empty. Otherwise its links are made
     * tappable through LinkMovementMethod, and the cast requires the host activity to be a
     * ScreenActivity.
     */
    private void setupCustodianDisclaimerText(Screen screen) {
        TextView textView = view.findViewById(R.id.textview_investmentstransferdollartodollarbuy_custodiandisclaimer);
        String text = ResourceQuery.getFirstListItemFirstLineName("InvestmentsCustodianDisclaimerText", screen);

        if (TextUtils.isEmpty(text)) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setText(LinkTextFormatter.format(text, (ScreenActivity) requireActivity()));
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            textView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void bindScreen(Screen screen) {
        // A null screen leaves the previous Screen and views untouched.
        if (screen == null)
            return;

        // The screen is stored before the view check, so a Screen bound before onCreateView is
        // kept and rendered once the view exists.
        this.screen = screen;
        if (view == null)
            return;

        TextView availableFundsTitleTextView = view.findViewById(R.id.textview_investmentstransferdollartodollarbuy_availablefundstitle);
        colorManager.styleCardTitle(availableFundsTitleTextView);

        MaterialCardView availableFundsCardView = view.findViewById(R.id.cardview_investmentstransferdollartodollarbuy_availablefunds);
        colorManager.styleCardView(availableFundsCardView);

        MaterialButton nextButton = view.findViewById(R.id.button_investmentstransferdollartodollarbuy_next);
        colorManager.styleButton(nextButton);
        // Assigning the listener on each bind replaces the previous one, so a rebind does not
        // stack click handlers.
        nextButton.setOnClickListener(this::handleNextButtonClick);

        refreshViewBasedOnScreen();
        setupCustodianDisclaimerText(screen);

        // The superclass binding runs only after this fragment's own views are populated.
        super.bindScreen(screen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every findViewById in this class goes through this shared view field, which stays null
        // until this point.
        view = inflater.inflate(R.layout.fragment_investmentstransferdollartodollarbuy, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerview_investmentstransferdollartodollarbuy_availablefunds);
        recyclerView.addItemDecoration(new DividerItemDecoration(view.getContext(), LinearLayoutManager.VERTICAL));
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        // The adapter must be installed before binding, because the refresh returns early when the
        // RecyclerView has no adapter.
        RecyclerView.Adapter adapter = new TransferDollarToDollarBuyAdapter(colorManager);
        recyclerView.setAdapter(adapter);
        bindScreen();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Fires on every resume, and throws a NullPointerException if setListener was not called
        // first.
        mInvestmentsTransferDollarToDollarBuyListener.onInvestmentsTransferDollarToDollarBuyResume();
    }

    /**
     * fundName is used as the name of the Screen list item holding the input field, not as a
     * display label, and that item must exist. A zero amount clears the field to null instead of
     * storing a zero string.
     */
    public void setInputTextFieldValueUsingBuyDollarAmount(String fundName, BigDecimal buyToDollarAmount) {
        //Store the buy amount in the fund's input text field, clearing it for a zero amount...
        ListItem fromFundText = ResourceQuery.getFirstListItem(fundName, screen);
        Objects.requireNonNull(fromFundText);
        if (AmountHelper.isZero(buyToDollarAmount))
            fromFundText.input.textField.setValue(null);
        else
            fromFundText.input.textField.setValue(AmountFormatter.toInputString(buyToDollarAmount));

        //Refresh the view for the new remaining dollar amount...
        refreshViewBasedOnScreen();
    }

    public void setListener(InvestmentsTransferDollarToDollarBuyFragment.InvestmentsTransferDollarToDollarBuyListener listener) {
        mInvestmentsTransferDollarToDollarBuyListener = listener;
    }

    /**
     * Returns null because the rows here come from the RecyclerView adapter rather than from a
     * ListView.
     */
    @Override
    BaseAdapter getNewBaseAdapter(List<ScreenList> screenLists) {
        return null;
    }

    @Override
    public ListView getListView() {
        return null;
    }

    /**
     * Implemented by the host. The blocked callback receives the fund's details uri, title and
     * content. The item callback receives the row's labels and details, the clamped remaining
     * amount, the current buy amount, and the field's hint, helper text, minimum and maximum
     * length.
     */
    public interface InvestmentsTransferDollarToDollarBuyListener {
        void onInvestmentsTransferDollarToDollarBuyBlockedItemSelected(String uri, String title, String content);

        void onInvestmentsTransferDollarToDollarBuyItemSelected(String fundName, String listItemContentWithId, String currentBalanceLabel, String currentBalance, String tickerSymbolLabel, String tickerSymbolValue, String detailsButtonLabel, String detailsButtonUri, String detailsButtonScreenTitle, String detailsButtonListItemContent, String title, BigDecimal remainingDollarAmount, BigDecimal buyDollarAmountInitialValue, String buyDollarAmountHint, String buyDollarAmountHelperText, BigDecimal buyDollarAmountMinValue, int buyDollarAmountMaxLength);

        void onInvestmentsTransferDollarToDollarBuyResume();
    }
}
