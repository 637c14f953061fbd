/*
 * Turns the server's Screen into a fund list, a running total and a Next button. onCreateView
 * installs a OneTimeSellAdapter and then binds the screen; bindScreen fills titles and styles, and
 * refreshViewBasedOnScreen rebuilds every row and the total from the screen's fields. The Screen
 * kept in the field screen is the shared state: a row's tap reads the fund's values from it for
 * the host, and the host's saved amount comes back through
 * setInputTextFieldValueUsingSellDollarAmount, which writes it into that same screen and redraws.
 * The listener has to be set before onResume and before any tap, since both call it directly.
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
import com.belsavik.mobilebenefits.activity.InvestmentsOneTimeTransferSellCustomTransactionSummaryActivity;
import com.belsavik.mobilebenefits.activity.ScreenActivity;
import com.belsavik.mobilebenefits.rki.R;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItem;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ScreenList;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.TextFieldInput;
import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceQuery;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;

import app.adapters.OneTimeSellAdapter;
import app.intents.AnalyticsTracker;
import app.intents.IntentFactory;
import util.AmountFormatter;
import util.AmountHelper;
import util.FormFieldHelper;
import util.LinkTextFormatter;

/**
 * Custom one-time sell: the user sells a dollar amount from each fund picked, into the account's
 * cash. Every "InvestmentsOneTimeTransferSellFund" list is a fund row, blocked or with its sell
 * amount (the field's maxValue is what the fund holds). Next opens the summary with the same
 * screen once the sells total more than zero.
 */
public class InvestmentsOneTimeTransferSellCustomFragment extends ScreenBaseFragment {
    /**
     * FUND names each fund's list and FUND_TEXT the amount field inside it; the same pair drives
     * both the rows and the total sum.
     */
    private static final String FUND = "InvestmentsOneTimeTransferSellFund";
    private static final String FUND_TEXT = "InvestmentsOneTimeTransferSellFundText";

    private InvestmentsOneTimeTransferSellCustomListener mInvestmentsOneTimeTransferSellCustomListener;

    /**
     * Rows are drawn by the RecyclerView set up in onCreateView, so there is no ListView or
     * ListView adapter to hand back.
     */
    @Override
    BaseAdapter getNewBaseAdapter(List<ScreenList> screenLists) {
        return null;
    }

    @Override
    public ListView getListView() {
        return null;
    }

    /** The host: item selection opens the amount entry with the fund's values in this order. */
    public interface InvestmentsOneTimeTransferSellCustomListener {
        /**
         * The three values are the fund's details item's uri, screenTitle and content.
         */
        void onInvestmentsOneTimeTransferSellCustomBlockedItemSelected(String uri, String title, String content);

        /**
         * The arguments are passed by position from refreshRecyclerViewBasedOnScreen. The
         * instructions and the four warnings are read from the whole screen, so they are the same
         * for every fund, while the rest come from the fund's own list.
         */
        void onInvestmentsOneTimeTransferSellCustomItemSelected(String fundName, String listItemContentWithId, String currentBalanceLabel,
                                                                String currentBalance, String tickerSymbolLabel, String tickerSymbolValue,
                                                                String detailsButtonLabel, String detailsButtonUri, String detailsButtonScreenTitle,
                                                                String detailsButtonListItemContent, String title, BigDecimal sellDollarAmountInitialValue,
                                                                String sellDollarAmountHint, String sellDollarAmountHelperText, BigDecimal sellDollarAmountMinValue, BigDecimal sellDollarAmountMaxValue,
                                                                String instructions, int sellDollarAmountMaxLength, String warningMustBeMonetary,
                                                                String warningExceedMax, String warningLiquidation, String warningBelowMinimum);

        /**
         * Called from onResume each time the fragment comes back to the front.
         */
        void onInvestmentsOneTimeTransferSellCustomResume();
    }

    public void setListener(InvestmentsOneTimeTransferSellCustomListener listener) {
        mInvestmentsOneTimeTransferSellCustomListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view goes into the inherited field that bindScreen checks before drawing.
        view = inflater.inflate(R.layout.fragment_investmentsonetimetransfersellcustom, container, false);
        RecyclerView funds = view.findViewById(R.id.recyclerview_investmentsonetimetransfersellcustom_currentfunds);
        funds.addItemDecoration(new DividerItemDecoration(view.getContext(), DividerItemDecoration.VERTICAL));
        funds.setLayoutManager(new LinearLayoutManager(view.getContext()));
        funds.setAdapter(new OneTimeSellAdapter(colorManager));
        // This comes after setAdapter because refreshRecyclerViewBasedOnScreen returns early and
        // adds no rows while the RecyclerView has no adapter.
        bindScreen();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        mInvestmentsOneTimeTransferSellCustomListener.onInvestmentsOneTimeTransferSellCustomResume();
    }

    @Override
    public void bindScreen(Screen screen) {
        // The screen is stored before the view check, so a screen that arrives before onCreateView
        // is still kept for the row taps and later redraws.
        if (screen == null) return;
        this.screen = screen;
        if (view == null) return;

        AnalyticsTracker.getInstance().trackScreen(screen.analyticsScreenName);

        ScreenList balanceList = ResourceQuery.getFirstList("InvestmentsOneTimeTransferSellCustomBalanceDetails", screen);
        ((TextView) view.findViewById(R.id.textview_investmentsonetimetransfersellcustom_planname)).setText(balanceList == null ? null : balanceList.title);
        ((TextView) view.findViewById(R.id.textview_investmentsonetimetransfersellcustom_instructions)).setText(
                ResourceQuery.getFirstListItemFirstLineName("InvestmentsOneTimeTransferSellCustomDesc", screen));

        TextView fundsTitle = view.findViewById(R.id.textview_investmentsonetimetransfersellcustom_currentfundstitle);
        ScreenList detailsList = ResourceQuery.getFirstList("InvestmentsOneTimeTransferSellCustomTransactionDetails", screen);
        fundsTitle.setText(detailsList == null ? null : detailsList.title);
        colorManager.styleCardTitle(fundsTitle);
        colorManager.styleCardView((MaterialCardView) view.findViewById(R.id.cardview_investmentsonetimetransfersellcustom_currentfunds));

        MaterialButton nextButton = view.findViewById(R.id.button_investmentsonetimetransfersellcustom_next);
        colorManager.styleButton(nextButton);
        nextButton.setText(ResourceQuery.getFirstListItemFirstLineName("InvestmentsOneTimeTransferSellCustomNext", screen));
        // Next passes the whole screen, the amounts typed into its fields included, to the summary
        // activity.
        nextButton.setOnClickListener(v -> startActivity(IntentFactory.createScreenObjectIntent(getContext(), screen, InvestmentsOneTimeTransferSellCustomTransactionSummaryActivity.class)));

        refreshViewBasedOnScreen();
        setupCustodianDisclaimerText(screen);
        super.bindScreen(screen);
    }

    private void refreshViewBasedOnScreen() {
        refreshRecyclerViewBasedOnScreen();
        // Every fund's amount field is summed; for example 150.00 and 49.50 give 199.50, which is
        // shown as currency and decides whether Next is enabled.
        BigDecimal total = FormFieldHelper.sumListItemValues(screen, FUND, FUND_TEXT);
        ((TextView) view.findViewById(R.id.textview_investmentsonetimetransfersellcustom_totaldollaramount)).setText(AmountFormatter.formatCurrency(total));
        ((MaterialButton) view.findViewById(R.id.button_investmentsonetimetransfersellcustom_next)).setEnabled(AmountHelper.isPositive(total));
    }

    private void refreshRecyclerViewBasedOnScreen() {
        RecyclerView funds = view.findViewById(R.id.recyclerview_investmentsonetimetransfersellcustom_currentfunds);
        OneTimeSellAdapter adapter = (OneTimeSellAdapter) funds.getAdapter();
        // With no adapter installed there is nowhere to put rows, so the rebuild is skipped.
        if (adapter == null) return;
        // Rows are cleared before the loop so that each redraw after a save replaces the list
        // rather than appending a second copy.
        adapter.clear();
        for (ScreenList list : ResourceQuery.getLists(FUND, screen)) {
            String fundName = ResourceQuery.getFirstListItemFirstLineName("InvestmentsOneTimeTransferSellFundName", list);
            // Every fund list needs a details item, blocked or not; a list without one throws a
            // NullPointerException here and stops the rebuild.
            ListItem details = Objects.requireNonNull(ResourceQuery.getFirstListItem("InvestmentsOneTimeTransferSellFundDetails", list));
            ListItem subtitle = ResourceQuery.getFirstListItem("InvestmentsOneTimeTransferSellFundSubtitle", list);
            ListItem inputTitle = ResourceQuery.getFirstListItem("InvestmentsOneTimeTransferSellFundInputTitle", list);
            ListItem balance = ResourceQuery.getFirstListItem("InvestmentsOneTimeTransferSellFundInputBalance", list);
            ListItem ticker = ResourceQuery.getFirstListItem("InvestmentsOneTimeTransferSellFundInputTicker", list);
            ListItem blocked = ResourceQuery.getFirstListItem("InvestmentsOneTimeTransferSellFundBlocked", list);
            // A blocked fund can't be sold from: its row only explains why and opens its details.
            if (blocked != null) {
                View.OnClickListener click = v -> mInvestmentsOneTimeTransferSellCustomListener.onInvestmentsOneTimeTransferSellCustomBlockedItemSelected(details.uri, details.screenTitle, details.content);
                adapter.addBlockedItem(new OneTimeSellAdapter.OneTimeSellBlockedItem(fundName, ResourceQuery.getFirstLineName(subtitle), ResourceQuery.getFirstLineName(blocked), click));
                continue;
            }
            // A fund list with no amount field gets no row at all, and nothing of it is counted in
            // the total.
            ListItem amountItem = FormFieldHelper.findListItem(list, FUND_TEXT);
            if (amountItem == null) continue;
            TextFieldInput field = amountItem.input.textField;
            // The amount is read as the row is built; since every save rebuilds the rows, the
            // click below always carries the value from the latest redraw.
            BigDecimal amount = FormFieldHelper.getDecimalValue(amountItem);
            // The input title's line name becomes the entry's title and its line value the helper
            // text, and the field's minValue and maxValue are turned into BigDecimal for the
            // entry's checks. amountItem.content is the key the saved amount is later written back
            // under.
            View.OnClickListener click = v -> mInvestmentsOneTimeTransferSellCustomListener.onInvestmentsOneTimeTransferSellCustomItemSelected(fundName, amountItem.content,
                    ResourceQuery.getFirstLineName(balance), ResourceQuery.getFirstLineValue(balance),
                    ResourceQuery.getFirstLineName(ticker), ResourceQuery.getFirstLineValue(ticker),
                    ResourceQuery.getFirstLineName(details), details.uri, details.screenTitle, details.content,
                    ResourceQuery.getFirstLineName(inputTitle), amount, field.hint, ResourceQuery.getFirstLineValue(inputTitle),
                    AmountHelper.toBigDecimal(field.minValue), AmountHelper.toBigDecimal(field.maxValue),
                    ResourceQuery.getFirstListItemFirstLineName("InvestmentsOneTimeTransferSellCustomDesc", screen), field.maxLength,
                    ResourceQuery.getFirstListItemFirstLineName("InvestmentsOneTimeTransferSellCustomWarningMustBeMonetary", screen),
                    ResourceQuery.getFirstListItemFirstLineName("InvestmentsOneTimeTransferSellCustomWarningExceedMax", screen),
                    ResourceQuery.getFirstListItemFirstLineName("InvestmentsOneTimeTransferSellCustomWarningLiquidation", screen),
                    ResourceQuery.getFirstListItemFirstLineName("InvestmentsOneTimeTransferSellCustomWarningBelowMinimum", screen));
            // The row shows the subtitle's line name, the current amount and the subtitle's line
            // value.
            adapter.addItem(new OneTimeSellAdapter.OneTimeSellItem(fundName, ResourceQuery.getFirstLineName(subtitle), amount, ResourceQuery.getFirstLineValue(subtitle), click));
        }
    }

    /**
     * The disclaimer is read from the whole screen, apart from the fund lists.
     */
    private void setupCustodianDisclaimerText(Screen screen) {
        TextView disclaimer = view.findViewById(R.id.textview_investmentsonetimetransfersellcustom_custodiandisclaimer);
        String text = ResourceQuery.getFirstListItemFirstLineName("InvestmentsCustodianDisclaimerText", screen);
        // TextUtils.isEmpty is true for both null and "", so a missing disclaimer item and an
        // empty one both hide the view.
        if (TextUtils.isEmpty(text)) {
            disclaimer.setVisibility(View.GONE);
        } else {
            // The cast requires the host activity to be a ScreenActivity; any other host throws a
            // ClassCastException here.
            disclaimer.setText(LinkTextFormatter.format(text, (ScreenActivity) requireActivity()));
            // Without LinkMovementMethod the links that LinkTextFormatter builds would be shown
            // but would not respond to taps.
            disclaimer.setMovementMethod(LinkMovementMethod.getInstance());
            disclaimer.setVisibility(View.VISIBLE);
        }
    }

    /** Writes the fund's amount (0 clears the field) and redraws the rows, the total and Next. */
    public void setInputTextFieldValueUsingSellDollarAmount(String listItemContentWithId, BigDecimal sellDollarAmount) {
        // The key is the amountItem.content that the row's tap handed out; if the current screen
        // no longer has that item, requireNonNull throws a NullPointerException.
        ListItem item = Objects.requireNonNull(ResourceQuery.getFirstListItem(listItemContentWithId, screen));
        // Any other amount is stored in the text form that AmountFormatter.toInputString gives,
        // the same field that the rows and the total read back.
        item.input.textField.setValue(AmountHelper.isZero(sellDollarAmount) ? null : AmountFormatter.toInputString(sellDollarAmount));
        // The redraw shows the new amount in its row and recomputes the total and whether Next is
        // enabled.
        refreshViewBasedOnScreen();
    }
}
