/*
 * Lists the funds a user can sell from in a dollar-to-percent transfer, and keeps a running total
 * of the entered sell amounts. Every refresh rebuilds the fund rows from the shared screen object.
 * Each open row's click hands its fund data to the host listener, which edits the amount
 * elsewhere. The host then calls setInputTextFieldValueUsingSellDollarAmount, which writes the
 * amount back into the screen and refreshes the rows and total. Next passes the same screen object
 * on to the buy step.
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

import com.google.android.material.button.MaterialButton;
import com.belsavik.mobilebenefits.activity.InvestmentsTransferDollarToPercentBuyActivity;
import com.belsavik.mobilebenefits.activity.ScreenActivity;
import com.belsavik.mobilebenefits.rki.R;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItem;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ScreenList;
import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceQuery;

import app.adapters.MixedItemsAdapter;
import app.intents.IntentFactory;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;

import util.AmountFormatter;
import util.AmountHelper;
import util.FormFieldHelper;
import util.LinkTextFormatter;

import app.intents.AnalyticsTracker;

public class InvestmentsTransferDollarToPercentSellFragment extends ScreenBaseFragment
{
    /**
     * Host callback set through setListener and used by onResume and by every row click, so it
     * must be set before the fragment resumes.
     */
    private InvestmentsTransferDollarToPercentSellListener mInvestmentsTransferDollarToPercentSellListener;

    /**
     * Callbacks to the host: open funds report their full editing data, blocked funds report their
     * details target, and resume is signalled each time.
     */
    public interface InvestmentsTransferDollarToPercentSellListener {
        /**
         * Values arrive in the order built in refreshRecyclerViewBasedOnScreen; the input item's
         * content fills listItemContentWithId, while the input-title line name fills title.
         */
        void onInvestmentsTransferDollarToPercentSellItemSelected(String fundName, String listItemContentWithId, String currentBalanceLabel, String currentBalance, String tickerSymbolLabel, String tickerSymbolValue, String detailsButtonLabel, String detailsButtonUri, String detailsButtonScreenTitle, String detailsButtonListItemContent, String title, BigDecimal sellDollarAmountInitialValue, String sellDollarAmountHint, String sellDollarAmountHelperText, BigDecimal sellDollarAmountMinValue, BigDecimal sellDollarAmountMaxValue, String balanceOverErrorText, int sellDollarAmountMaxLength);
        void onInvestmentsTransferDollarToPercentSellBlockedItemSelected(String uri, String title, String content);
        void onInvestmentsTransferDollarToPercentSellResume();
    }

    /*
     * Java overrides
     * *****************************************************************************************************************
     */

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The view must be assigned before binding, because bindScreen(Screen) stops early while
        // view is null.
        view = layoutInflater.inflate(R.layout.fragment_investmentstransferdollartopercentsell, container, false);

        RecyclerView recyclerView = view.findViewById(R.id.recyclerview_investmentstransferdollartopercentsell_currentfunds);
        recyclerView.addItemDecoration(new DividerItemDecoration(view.getContext(), DividerItemDecoration.VERTICAL));
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        // The adapter is attached here once; later refreshes only clear and refill it.
        recyclerView.setAdapter(new MixedItemsAdapter(colorManager));

        bindScreen();
        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Runs on every resume, including a return from the amount editor, and needs the listener
        // already set.
        mInvestmentsTransferDollarToPercentSellListener.onInvestmentsTransferDollarToPercentSellResume();
    }

    /*
     * Methods
     * *****************************************************************************************************************
     */

    private void setupCustodianDisclaimerText(Screen screen)
    {
        TextView custodianDisclaimerTextView = view.findViewById(R.id.textview_investmentstransferdollartopercentsell_custodiandisclaimer);
        String custodianDisclaimerText = ResourceQuery.getFirstListItemFirstLineName("InvestmentsCustodianDisclaimerText", screen);

        // A null or empty disclaimer hides the view entirely instead of leaving a blank gap.
        if (TextUtils.isEmpty(custodianDisclaimerText))
        {
            custodianDisclaimerTextView.setVisibility(View.GONE);
        } else
        {
            // The cast requires the hosting activity to be a ScreenActivity; otherwise it throws
            // ClassCastException.
            custodianDisclaimerTextView.setText(LinkTextFormatter.format(custodianDisclaimerText, (ScreenActivity) requireActivity()));
            // Without LinkMovementMethod, the link spans would show but would not respond to taps.
            custodianDisclaimerTextView.setMovementMethod(LinkMovementMethod.getInstance());
            custodianDisclaimerTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the total and enables Next only for a positive total; for example, 100.00 enables it,
     * while 0 disables it.
     */
    private void refreshViewBasedOnTotalDollarAmount(BigDecimal totalDollarAmount)
    {
        ((TextView) view.findViewById(R.id.textview_investmentstransferdollartopercentsell_totaldollaramount)).setText(AmountFormatter.formatCurrency(totalDollarAmount));
        ((MaterialButton) view.findViewById(R.id.button_investmentstransferdollartopercentsell_next)).setEnabled(AmountHelper.isPositive(totalDollarAmount));
    }

    /**
     * Order is not critical here, because the total is read straight from the screen rather than
     * from the rebuilt rows.
     */
    private void refreshViewBasedOnScreen()
    {
        refreshRecyclerViewBasedOnScreen();

        // Adds up the values of the sell-amount text fields across all source fund lists; for
        // example, 150.00 plus an empty field plus 50.00 gives 200.00.
        BigDecimal totalDollarAmount = FormFieldHelper.sumListItemValues(screen, "InvestmentsTransferFromFund", "InvestmentsTransferFromFundText");
        refreshViewBasedOnTotalDollarAmount(totalDollarAmount);
    }

    private void refreshRecyclerViewBasedOnScreen()
    {
        RecyclerView recyclerView = view.findViewById(R.id.recyclerview_investmentstransferdollartopercentsell_currentfunds);
        MixedItemsAdapter adapter = (MixedItemsAdapter) recyclerView.getAdapter();
        // Without an adapter there is nothing to fill, so the method stops quietly.
        if (adapter == null) return;
        // Clearing first keeps repeated refreshes from appending duplicate rows.
        adapter.clear();

        List<ScreenList> screenListList = ResourceQuery.getLists("InvestmentsTransferFromFund", screen);
        for (ScreenList screenListMap : screenListList)
        {
            String fundNameTitle = ResourceQuery.getFirstLineName(ResourceQuery.getFirstListItem("InvestmentsTransferFromFundName", screenListMap));
            ListItem fundDetails = ResourceQuery.getFirstListItem("InvestmentsTransferFromFundDetails", screenListMap);
            // Every fund list must carry a details item; a missing one throws here, before the
            // blocked check, for both blocked and open funds.
            String fundNameActionURI = Objects.requireNonNull(fundDetails).uri;
            String fundNameActionScreenTitle = fundDetails.screenTitle;
            String fundNameActionSubscreenContent = fundDetails.content;
            String fundDetailsTitle = ResourceQuery.getFirstLineName(fundDetails);
            ListItem fundLevelFiveStatusTypeAndValue = ResourceQuery.getFirstListItem("InvestmentsTransferFromFundSubtitle", screenListMap);
            String fundLevelFiveStatusTitle = ResourceQuery.getFirstLineName(fundLevelFiveStatusTypeAndValue);
            String fundLevelFiveStatusValue = ResourceQuery.getFirstLineValue(fundLevelFiveStatusTypeAndValue);
            ListItem enterSellDollarAmountListItem = ResourceQuery.getFirstListItem("InvestmentsTransferFromFundInputTitle", screenListMap);
            String enterSellDollarAmountTitle = ResourceQuery.getFirstLineName(enterSellDollarAmountListItem);
            String enterSellDollarAmountValue = ResourceQuery.getFirstLineValue(enterSellDollarAmountListItem);
            ListItem balanceListItem = ResourceQuery.getFirstListItem("InvestmentsTransferFromFundInputBalance", screenListMap);
            String currentBalanceTitle = ResourceQuery.getFirstLineName(balanceListItem);
            String currentBalanceValue = ResourceQuery.getFirstLineValue(balanceListItem);
            ListItem symbolListItem = ResourceQuery.getFirstListItem("InvestmentsTransferFromFundInputTicker", screenListMap);
            String symbolTitle = ResourceQuery.getFirstLineName(symbolListItem);
            String symbolValue = ResourceQuery.getFirstLineValue(symbolListItem);
            String balanceOverErrorText = ResourceQuery.getFirstLineName(ResourceQuery.getFirstListItem("InvestmentsTransferFromFundInputBalanceOverErrorText", screenListMap));
            ListItem blockedListItem = ResourceQuery.getFirstListItem("InvestmentsTransferFromFundBlocked", screenListMap);

            // A fund is treated as blocked whenever a blocked item exists, whatever the rest of
            // its contents.
            if (blockedListItem != null)
            {
                // Blocked funds show their block text and open the fund details when tapped

                String blockText = ResourceQuery.getFirstLineName(blockedListItem);
                // Tapping a blocked fund opens its details target, not the amount editor.
                View.OnClickListener listener = v -> mInvestmentsTransferDollarToPercentSellListener.onInvestmentsTransferDollarToPercentSellBlockedItemSelected(fundNameActionURI, fundNameActionScreenTitle, fundNameActionSubscreenContent);
                adapter.addBlockedItem(new MixedItemsAdapter.BlockedItem(fundNameTitle, fundLevelFiveStatusTitle, blockText, listener));
            } else
            {
                // Fund items show the sell dollar amount entered for that fund

                ListItem enterSellDollarAmountInput = FormFieldHelper.findListItem(screenListMap, "InvestmentsTransferFromFundText");
                // A fund that has neither a blocked item nor a sell-amount input gets no row at
                // all.
                if (enterSellDollarAmountInput != null)
                {
                    String title = enterSellDollarAmountInput.content;
                    BigDecimal minimumValue = AmountHelper.toBigDecimal(enterSellDollarAmountInput.input.textField.minValue);
                    BigDecimal maximumValue = AmountHelper.toBigDecimal(enterSellDollarAmountInput.input.textField.maxValue);
                    int maxLength = enterSellDollarAmountInput.input.textField.maxLength;
                    String amountInputHint = enterSellDollarAmountInput.input.textField.hint;

                    // The current value is read at refresh time, so the row and the click payload
                    // hold the amount as of the last refresh.
                    BigDecimal enterSellDollarAmount = FormFieldHelper.getDecimalValue(enterSellDollarAmountInput);
                    BigDecimal sellDollarAmount = enterSellDollarAmount;
                    // Min, max, max length and hint come from the input's text field; the
                    // input-title line's value is passed as the helper text.
                    View.OnClickListener listener = v -> mInvestmentsTransferDollarToPercentSellListener.onInvestmentsTransferDollarToPercentSellItemSelected(fundNameTitle, title, currentBalanceTitle, currentBalanceValue, symbolTitle, symbolValue, fundDetailsTitle, fundNameActionURI, fundNameActionScreenTitle, fundNameActionSubscreenContent, enterSellDollarAmountTitle, sellDollarAmount, amountInputHint, enterSellDollarAmountValue, minimumValue, maximumValue, balanceOverErrorText, maxLength);
                    adapter.addFundItem(new MixedItemsAdapter.FundItem(fundNameTitle, fundLevelFiveStatusTitle, enterSellDollarAmount, fundLevelFiveStatusValue, listener));
                }
            }
        }
    }

    /*
     * Event Handlers
     * *************************************************************************************************************
     */

    private void handleNextButtonClick(View v)
    {
        // Hands the current screen, including any amounts written through
        // setInputTextFieldValueUsingSellDollarAmount, to the buy activity.
        Intent intent = IntentFactory.createScreenObjectIntent(getContext(), screen, InvestmentsTransferDollarToPercentBuyActivity.class);
        startActivity(intent);
    }

    /*
     * Public interface
     * *****************************************************************************************************************
     */

    @Override
    public void bindScreen(Screen screen)
    {
        // A null screen is ignored, so the last bound screen stays in place.
        if (screen == null) return;
        // The screen is stored even before the view exists, so that a later bind after inflation
        // can render it.
        this.screen = screen;

        if (view == null) return;
        // Analytics are tracked only once there is a view to bind.
        AnalyticsTracker.getInstance().trackScreen(screen.analyticsScreenName);

        colorManager.styleCardTitle(view.findViewById(R.id.textview_investmentstransferdollartopercentsell_currentfundstitle));
        colorManager.styleCardView(view.findViewById(R.id.cardview_investmentstransferdollartopercentsell_currentfunds));

        MaterialButton button = view.findViewById(R.id.button_investmentstransferdollartopercentsell_next);
        colorManager.styleButton(button);
        // Each bind replaces the click listener, so repeated binds never stack handlers.
        button.setOnClickListener(v -> { handleNextButtonClick(v); });

        refreshViewBasedOnScreen();
        setupCustodianDisclaimerText(screen);

        super.bindScreen(screen);
    }

    public void setListener(InvestmentsTransferDollarToPercentSellListener listener)
    {
        mInvestmentsTransferDollarToPercentSellListener = listener;
    }

    /**
     * The amount is written into the first item named actionName found anywhere in the screen; a
     * missing item throws.
     */
    public void setInputTextFieldValueUsingSellDollarAmount(String actionName, BigDecimal amount)
    {
        ListItem item = ResourceQuery.getFirstListItem(actionName, screen);
        // A zero amount clears the field to null instead of storing a zero; for example, 0 becomes
        // null, while 25.5 becomes its input-string form.
        Objects.requireNonNull(item).input.textField.setValue(AmountHelper.isZero(amount) ? null : AmountFormatter.toInputString(amount));
        // Rebuilds the rows and total, so the new amount shows at once and Next is re-evaluated.
        refreshViewBasedOnScreen();
    }

    /*
     * Unused required methods
     * *****************************************************************************************************************
     */

    @Override
    public ListView getListView()
    {
        // Rows are shown through the RecyclerView set up in onCreateView, so there is no ListView
        // to return.
        return null;
    }

    @Override
    BaseAdapter getNewBaseAdapter(List<ScreenList> screenListList)
    {
        // No BaseAdapter is built, because MixedItemsAdapter fills the RecyclerView instead.
        return null;
    }
}
