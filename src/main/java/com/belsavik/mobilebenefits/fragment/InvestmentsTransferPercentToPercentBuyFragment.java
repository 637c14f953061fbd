/*
 * Shows the buy side of a percent-to-percent investment transfer: a card of funds that can be
 * bought, a running total and a Next button. The funds are rebuilt from the current Screen on each
 * bind and after each percent change. onCreateView installs a PercentBuyAdapter before binding,
 * and refreshRecyclerViewBasedOnScreen depends on that adapter being present. Fund taps,
 * blocked-fund taps and resume events go to the host through the listener, which then writes the
 * chosen percent back via setInputTextFieldValueUsingBuyPercent. Next is enabled only when the
 * fund percents add up to exactly 100.
 */
package com.belsavik.mobilebenefits.fragment;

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

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.belsavik.mobilebenefits.activity.InvestmentsTransferPercentToPercentTransactionSummaryActivity;
import com.belsavik.mobilebenefits.activity.ScreenActivity;
import com.belsavik.mobilebenefits.rki.R;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItem;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ScreenList;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.TextFieldInput;
import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceQuery;

import java.util.List;
import java.util.Objects;

import app.adapters.PercentBuyAdapter;
import app.intents.IntentFactory;
import util.AmountFormatter;
import util.FormFieldHelper;
import util.LinkTextFormatter;

public class InvestmentsTransferPercentToPercentBuyFragment extends ScreenBaseFragment {

    /**
     * Set by the host through setListener and called without a null check from onResume and from
     * the item click handlers, so it must be set before the fragment resumes.
     */
    private InvestmentsTransferPercentToPercentBuyListener mInvestmentsTransferPercentToPercentBuyListener;

    /**
     * This screen draws its funds with a RecyclerView, so the list-based hooks of the base
     * fragment get no adapter and no ListView here.
     */
    @Override
    BaseAdapter getNewBaseAdapter(List<ScreenList> screenLists) {
        return null;
    }

    @Override
    public ListView getListView() {
        return null;
    }

    public interface InvestmentsTransferPercentToPercentBuyListener {
        /**
         * Fired when a fund that is not blocked is tapped. totalPercent is the sum over all funds
         * at tap time, and percentInitialValue is that fund's own current value.
         */
        void onInvestmentsTransferPercentToPercentBuyItemSelected(String fundName, String listItemContentWithId, String currentBalanceLabel, String currentBalance, String tickerSymbolLabel,
                                                                  String tickerSymbolValue, String detailsButtonLabel, String detailsButtonUri, String detailsButtonScreenTitle, String detailsButtonListItemContent, String title,
                                                                  int totalPercent, int percentInitialValue, String percentHint, String percentHelperText, double percentMinValue,
                                                                  double percentMaxValue, int percentMaxLength);

        /**
         * Fired when a blocked fund is tapped, with the fund's details link, screen title and
         * content.
         */
        void onInvestmentsTransferPercentToPercentBuyBlockedItemSelected(String uri, String title, String content);

        void onInvestmentsTransferPercentToPercentBuyResume();
    }

    public void setListener(InvestmentsTransferPercentToPercentBuyListener listener) {
        mInvestmentsTransferPercentToPercentBuyListener = listener;
    }

    /**
     * Shows the total and gates Next on an exact match: a total of 99 or 101 leaves the button
     * disabled, and only 100 enables it.
     */
    private void refreshViewBasedOnTotalPercent(int totalPercent) {
        TextView totalPercentText = view.findViewById(R.id.textview_investmentstransferpercenttopercentbuy_totalpercent);
        totalPercentText.setText(AmountFormatter.formatPercent(totalPercent));
        MaterialButton nextButton = view.findViewById(R.id.button_investmentstransferpercenttopercentbuy_next);
        nextButton.setEnabled(totalPercent == 100);
    }

    /**
     * Rebuilds the fund rows, then recomputes the total from the same screen fields, so the list
     * and the total always reflect the same data.
     */
    private void refreshViewBasedOnScreen() {
        refreshRecyclerViewBasedOnScreen();
        refreshViewBasedOnTotalPercent(FormFieldHelper.getTotalPercent(screen, "InvestmentsTransferToFund", "InvestmentsTransferToFundText"));
    }

    private void refreshRecyclerViewBasedOnScreen() {
        RecyclerView availablefunds = view.findViewById(R.id.recyclerview_investmentstransferpercenttopercentbuy_availablefunds);
        PercentBuyAdapter adapter = (PercentBuyAdapter) availablefunds.getAdapter();
        // Returns quietly if no adapter is set yet, which is why onCreateView attaches one before
        // it binds.
        if (adapter == null) return;
        adapter.clear();
        List<ScreenList> screenListAvailableFunds = ResourceQuery.getLists("InvestmentsTransferToFund", screen);
        for (ScreenList screenList : screenListAvailableFunds) {
            // Funds hidden by the screen's rules get no row at all, blocked or otherwise.
            if (FormFieldHelper.isListHidden(screenList, screen)) continue;
            String fundName = ResourceQuery.getFirstLineName(ResourceQuery.getFirstListItem("InvestmentsTransferToFundName", screenList));
            ListItem detailsListItem = ResourceQuery.getFirstListItem("InvestmentsTransferToFundDetails", screenList);
            // Every fund list must carry a details item; a list without one throws here and stops
            // the whole rebuild.
            Objects.requireNonNull(detailsListItem);
            String uri = detailsListItem.uri;
            String screenTitle = detailsListItem.screenTitle;
            String content = detailsListItem.content;
            String detailsName = ResourceQuery.getFirstLineName(detailsListItem);
            ListItem fundSubtitleListItem = ResourceQuery.getFirstListItem("InvestmentsTransferToFundSubtitle", screenList);
            String fundSubtitle = ResourceQuery.getFirstLineName(fundSubtitleListItem);
            String symbolListItemName = ResourceQuery.getFirstLineValue(fundSubtitleListItem);
            ListItem buyPercentListItem = ResourceQuery.getFirstListItem("InvestmentsTransferToFundInputTitle", screenList);
            String buyPercentTitleLabel = ResourceQuery.getFirstLineName(buyPercentListItem);
            String buyPercentValue = ResourceQuery.getFirstLineValue(buyPercentListItem);
            ListItem currentBalanceListItem = ResourceQuery.getFirstListItem("InvestmentsTransferToFundInputBalance", screenList);
            String currentBalanceLabel = ResourceQuery.getFirstLineName(currentBalanceListItem);
            String currentBalanceValue = ResourceQuery.getFirstLineValue(currentBalanceListItem);
            ListItem symbolListItem = ResourceQuery.getFirstListItem("InvestmentsTransferToFundInputTicker", screenList);
            String tickerSymbol = ResourceQuery.getFirstLineName(symbolListItem);
            String tickerSymbolValue = ResourceQuery.getFirstLineValue(symbolListItem);
            ListItem blockedListItem = ResourceQuery.getFirstListItem("InvestmentsTransferToFundBlocked", screenList);
            // A blocked marker takes precedence: the fund is shown as blocked even if it also has
            // a percent field.
            if (blockedListItem != null) // blocked
            {
                String blockedMessage = ResourceQuery.getFirstLineName(blockedListItem);
                // uri, screenTitle and content are captured now, so the click reports the values
                // from this rebuild.
                View.OnClickListener clickListener = view -> mInvestmentsTransferPercentToPercentBuyListener.onInvestmentsTransferPercentToPercentBuyBlockedItemSelected(uri, screenTitle, content);
                adapter.addBlockedItem(new PercentBuyAdapter.PercentBuyBlockedItem(fundName, fundSubtitle, blockedMessage, clickListener));
            } else {
                ListItem percentListItem = FormFieldHelper.findListItem(screenList, "InvestmentsTransferToFundText");
                // A fund that is neither blocked nor has a percent field is left out of the list.
                if (percentListItem == null) continue;
                String percentListItemName = percentListItem.content;
                TextFieldInput percentFieldInput = percentListItem.input.textField;
                double percentFieldInputMinValue = percentFieldInput.minValue;
                double percentFieldInputMaxValue = percentFieldInput.maxValue;
                int percentFieldInputMaxLength = percentFieldInput.maxLength;
                String percentListItemLabel = percentFieldInput.hint;
                int percentValue = FormFieldHelper.getIntegerValue(percentListItem);
                // Unlike the other captured values, the total is recomputed on each click so the
                // host sees the current sum. By position, the input hint is passed as percentHint
                // and the title line's value as percentHelperText.
                View.OnClickListener percentListener = view -> {
                    int totalPercent = FormFieldHelper.getTotalPercent(screen, "InvestmentsTransferToFund", "InvestmentsTransferToFundText");
                    mInvestmentsTransferPercentToPercentBuyListener.onInvestmentsTransferPercentToPercentBuyItemSelected(fundName, percentListItemName,
                            currentBalanceLabel, currentBalanceValue, tickerSymbol, tickerSymbolValue, detailsName, uri, screenTitle, content, buyPercentTitleLabel,
                            totalPercent, percentValue, percentListItemLabel, buyPercentValue, percentFieldInputMinValue,
                            percentFieldInputMaxValue, percentFieldInputMaxLength);
                };
                adapter.addItem(new PercentBuyAdapter.PercentBuyItem(fundName, fundSubtitle, percentValue, symbolListItemName, percentListener));
            }
        }
        TextView textNone = view.findViewById(R.id.textview_investmentstransferpercenttopercentbuy_availablefundsnone);
        // With no rows, for example when every fund is hidden or has no percent field, the list is
        // replaced by the "none" text.
        if (adapter.getItemCount() == 0) {
            availablefunds.setVisibility(View.GONE);
            textNone.setVisibility(View.VISIBLE);
        } else {
            availablefunds.setVisibility(View.VISIBLE);
            textNone.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Notifies the host on every resume, which throws if setListener was never called.
        mInvestmentsTransferPercentToPercentBuyListener.onInvestmentsTransferPercentToPercentBuyResume();
    }

    private void setupCustodianDisclaimerText(Screen screen) {
        TextView custodianDisclaimerTextView = view.findViewById(R.id.textview_investmentstransferpercenttopercentbuy_custodiandisclaimer);
        String custodianDisclaimerText = ResourceQuery.getFirstListItemFirstLineName("InvestmentsCustodianDisclaimerText", screen);
        // A missing or empty disclaimer hides the view completely instead of leaving a blank line.
        if (TextUtils.isEmpty(custodianDisclaimerText)) {
            custodianDisclaimerTextView.setVisibility(View.GONE);
        } else {
            // The host activity must be a ScreenActivity, otherwise this cast fails. The movement
            // method on the next line is what makes the formatted links respond to taps.
            custodianDisclaimerTextView.setText(LinkTextFormatter.format(custodianDisclaimerText, (ScreenActivity) requireActivity()));
            custodianDisclaimerTextView.setMovementMethod(LinkMovementMethod.getInstance());
            custodianDisclaimerTextView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_investmentstransferpercenttopercentbuy, container, false);
        RecyclerView availablefunds = view.findViewById(R.id.recyclerview_investmentstransferpercenttopercentbuy_availablefunds);
        availablefunds.addItemDecoration(new DividerItemDecoration(view.getContext(), DividerItemDecoration.VERTICAL));
        availablefunds.setLayoutManager(new LinearLayoutManager(view.getContext()));
        // The adapter has to exist before bindScreen runs, because the list refresh does nothing
        // without one.
        availablefunds.setAdapter(new PercentBuyAdapter(colorManager));

        bindScreen();

        return view;
    }

    @Override
    public void bindScreen(Screen screen) {
        // A null screen is ignored and the previous screen is kept.
        if (screen == null) return;
        // The screen is stored before the view check, so a call made before onCreateView still
        // keeps it in the field.
        this.screen = screen;
        if (view == null) return;

        View availablefunds = view.findViewById(R.id.textview_investmentstransferpercenttopercentbuy_availablefundstitle);
        colorManager.styleCardTitle((TextView) availablefunds);
        colorManager.styleCardView((MaterialCardView) view.findViewById(R.id.cardview_investmentstransferpercenttopercentbuy_availablefunds));
        MaterialButton nextBtn = view.findViewById(R.id.button_investmentstransferpercenttopercentbuy_next);
        colorManager.styleButton(nextBtn);
        // The click listener is attached again on each bind; the new one replaces the old one, so
        // a click never fires twice.
        nextBtn.setOnClickListener(view -> {
            handleNextButtonClick(view);
        });

        refreshViewBasedOnScreen();
        setupCustodianDisclaimerText(screen);
        super.bindScreen(screen);
    }

    private void handleNextButtonClick(View view) {
        // Opens the summary screen and passes it the whole current screen, including the percents
        // written by setInputTextFieldValueUsingBuyPercent.
        startActivity(IntentFactory.createScreenObjectIntent(getContext(), screen, InvestmentsTransferPercentToPercentTransactionSummaryActivity.class));
    }

    /**
     * Writes a fund's chosen percent into the screen and redraws. The item is looked up by name
     * across the whole screen and must exist. For example, a value of 25 is stored as
     * formatAmount(25), and the total and Next state are then recomputed from all funds.
     */
    public void setInputTextFieldValueUsingBuyPercent(String listItemName, int percentDiff) {
        ListItem percentListItem = ResourceQuery.getFirstListItem(listItemName, screen);
        Objects.requireNonNull(percentListItem);
        // Zero clears the field to null instead of storing a formatted zero.
        if (percentDiff == 0) percentListItem.input.textField.setValue(null);
        else percentListItem.input.textField.setValue(AmountFormatter.formatAmount(percentDiff));
        // Rebuilds every row and the total so the list, the total and the Next button match the
        // new value.
        refreshViewBasedOnScreen();
    }
}
