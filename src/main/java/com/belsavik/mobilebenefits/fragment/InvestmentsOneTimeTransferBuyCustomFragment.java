/*
 * Shows the account's cash, one row per fund for a custom one-time buy, the cash still unallocated
 * and a Next button. bindScreen keeps the server's Screen in the shared screen field. Once the
 * view exists, it fills the headers, wires Next and calls refreshViewBasedOnScreen, which rebuilds
 * the rows from the fund lists and sets Next's state. Tapping a row sends the fund's labels, its
 * amount and the cash left for it to the listener. The host later calls
 * setInputTextFieldValueUsingBuyDollarAmount, which writes the amount into the fund's field in the
 * screen and refreshes again. The amounts live only in the screen's text fields, and every total
 * is summed from them afresh.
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
import com.belsavik.mobilebenefits.activity.InvestmentsOneTimeTransferBuyCustomTransactionSummaryActivity;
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

import app.adapters.OneTimeBuyAdapter;
import app.intents.AnalyticsTracker;
import app.intents.IntentFactory;
import util.AmountFormatter;
import util.AmountHelper;
import util.FormFieldHelper;
import util.LinkTextFormatter;

/**
 * Custom one-time buy: the account's cash goes into the funds the user picks, a dollar amount
 * each. Every "InvestmentsOneTimeTransferBuyFund" list is a fund row whose amount field may take
 * up to the available cash (its maxValue). Next opens the summary with the same screen once some
 * cash is invested and what stays is not below the auto-invest threshold.
 */
public class InvestmentsOneTimeTransferBuyCustomFragment extends ScreenBaseFragment {
    /**
     * The list tag of one fund group and the item tag of its amount field; the rows, the cash-left
     * figure and the totals below all find funds by these two.
     */
    private static final String FUND = "InvestmentsOneTimeTransferBuyFund";
    private static final String FUND_TEXT = "InvestmentsOneTimeTransferBuyFundText";

    /**
     * Set by the host; onResume and every row tap call it without a null check, so it must be set
     * before the fragment resumes.
     */
    private InvestmentsOneTimeTransferBuyCustomListener mInvestmentsOneTimeTransferBuyCustomListener;

    /**
     * Rows are drawn by a RecyclerView set up in onCreateView, so neither a BaseAdapter nor a
     * ListView is supplied.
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
     * The host: item selection opens the amount entry with the fund's values in this order;
     * availableDollarAmount is the cash left for this fund once the other funds take theirs.
     */
    public interface InvestmentsOneTimeTransferBuyCustomListener {
        void onInvestmentsOneTimeTransferBuyCustomItemSelected(String fundName, String listItemContentWithId, String currentBalanceLabel,
                                                               String currentBalance, String tickerSymbolLabel, String tickerSymbolValue,
                                                               String detailsButtonLabel, String detailsButtonUri, String detailsButtonScreenTitle,
                                                               String detailsButtonListItemContent, String title, BigDecimal buyDollarAmountInitialValue,
                                                               String buyDollarAmountHint, BigDecimal availableDollarAmount, String buyDollarAmountHelperText, String thresholdText,
                                                               BigDecimal buyDollarAmountMinValue, int buyDollarAmountMaxLength, String warningMustBeMonetary,
                                                               String warningMustBeGreater, String warningBelowThreshold);

        void onInvestmentsOneTimeTransferBuyCustomResume();
    }

    public void setListener(InvestmentsOneTimeTransferBuyCustomListener listener) {
        mInvestmentsOneTimeTransferBuyCustomListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // view is the inherited field that bindScreen tests; assigning it before bindScreen() is
        // what lets the binding get past its view check.
        view = inflater.inflate(R.layout.fragment_investmentsonetimetransferbuycustom, container, false);
        RecyclerView funds = view.findViewById(R.id.recyclerview_investmentsonetimetransferbuycustom_availablefunds);
        funds.addItemDecoration(new DividerItemDecoration(view.getContext(), DividerItemDecoration.VERTICAL));
        funds.setLayoutManager(new LinearLayoutManager(view.getContext()));
        // The adapter must be in place before bindScreen(), because
        // refreshRecyclerViewBasedOnScreen returns early when there is no adapter.
        funds.setAdapter(new OneTimeBuyAdapter(colorManager));
        bindScreen();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Tells the host the screen is showing on each resume; the listener must already be set.
        mInvestmentsOneTimeTransferBuyCustomListener.onInvestmentsOneTimeTransferBuyCustomResume();
    }

    @Override
    public void bindScreen(Screen screen) {
        if (screen == null) return;
        // The screen is stored before the view check, so a screen that arrives before the view
        // exists is kept rather than dropped.
        this.screen = screen;
        if (view == null) return;

        AnalyticsTracker.getInstance().trackScreen(screen.analyticsScreenName);

        ScreenList balanceList = ResourceQuery.getFirstList("InvestmentsOneTimeTransferBuyCustomBalanceDetails", screen);
        ((TextView) view.findViewById(R.id.textview_investmentsonetimetransferbuycustom_planname)).setText(balanceList == null ? null : balanceList.title);
        ListItem balance = ResourceQuery.getFirstListItem("InvestmentsOneTimeTransferBuyCustomBalanceDetails", screen);
        ((TextView) view.findViewById(R.id.textview_investmentsonetimetransferbuycustom_currentbalancelabel)).setText(ResourceQuery.getFirstLineName(balance));
        ((TextView) view.findViewById(R.id.textview_investmentsonetimetransferbuycustom_currentbalance)).setText(ResourceQuery.getFirstLineValue(balance));
        ((TextView) view.findViewById(R.id.textview_investmentsonetimetransferbuycustom_instructions)).setText(
                ResourceQuery.getFirstListItemFirstLineName("InvestmentsOneTimeTransferBuyCustomDesc", screen));

        TextView fundsTitle = view.findViewById(R.id.textview_investmentsonetimetransferbuycustom_availablefundstitle);
        ScreenList detailsList = ResourceQuery.getFirstList("InvestmentsOneTimeTransferBuyCustomTransactionDetails", screen);
        fundsTitle.setText(detailsList == null ? null : detailsList.title);
        colorManager.styleCardTitle(fundsTitle);
        colorManager.styleCardView((MaterialCardView) view.findViewById(R.id.cardview_investmentsonetimetransferbuycustom_availablefunds));

        MaterialButton nextButton = view.findViewById(R.id.button_investmentsonetimetransferbuycustom_next);
        colorManager.styleButton(nextButton);
        nextButton.setText(ResourceQuery.getFirstListItemFirstLineName("InvestmentsOneTimeTransferBuyCustomNext", screen));
        // The summary activity gets the screen object passed to this bind, which is the same
        // object setInputTextFieldValueUsingBuyDollarAmount later writes the amounts into.
        nextButton.setOnClickListener(v -> startActivity(IntentFactory.createScreenObjectIntent(getContext(), screen, InvestmentsOneTimeTransferBuyCustomTransactionSummaryActivity.class)));

        // The rows, the cash left and Next's state are drawn from the screen's current field
        // values here, and again after each amount is saved.
        refreshViewBasedOnScreen();
        setupCustodianDisclaimerText(screen);
        super.bindScreen(screen);
    }

    /** The cash the account has to invest: each fund's field takes at most all of it. */
    private BigDecimal getAvailableDollarAmount() {
        // Only the first fund with an amount field is read, and its maxValue stands for the cash
        // every fund may draw on; with no such fund the result is zero, and Next then stays
        // disabled because no total can be positive.
        for (ScreenList list : ResourceQuery.getLists(FUND, screen)) {
            ListItem item = FormFieldHelper.findListItem(list, FUND_TEXT);
            if (item != null) {
                return AmountHelper.toBigDecimal(item.input.textField.maxValue);
            }
        }
        return BigDecimal.ZERO;
    }

    /**
     * Next needs some cash invested and, with a threshold, the cash left not below it (the same
     * rule the entry applies per fund, here over all of them).
     */
    private void refreshViewBasedOnScreen() {
        refreshRecyclerViewBasedOnScreen();
        BigDecimal total = FormFieldHelper.sumListItemValues(screen, FUND, FUND_TEXT);
        BigDecimal remaining = getAvailableDollarAmount().subtract(total);
        ((TextView) view.findViewById(R.id.textview_investmentsonetimetransferbuycustom_remainingdollaramount)).setText(
                getString(R.string.investmentsonetimetransferbuycustom_remainingformat, AmountFormatter.formatCurrency(remaining)));
        BigDecimal threshold = FormFieldHelper.parseDecimal(
                ResourceQuery.getFirstListItemFirstLineName("InvestmentsOneTimeTransferBuyCustomThresholdAmount", screen));
        // Example: 1000 available, funds at 300 and 500, threshold 100: the total is 800 and 200
        // remains, so Next is enabled; a total of 950 leaves 50, below 100, and Next turns off.
        // Without a threshold the floor is 0, so only overspending disables it, and a total of 0
        // or less disables it regardless.
        boolean keepsThreshold = AmountHelper.isGreaterThanOrEqualTo(remaining, AmountHelper.hasValue(threshold) ? threshold : BigDecimal.ZERO);
        ((MaterialButton) view.findViewById(R.id.button_investmentsonetimetransferbuycustom_next)).setEnabled(AmountHelper.isPositive(total) && keepsThreshold);
    }

    private void refreshRecyclerViewBasedOnScreen() {
        RecyclerView funds = view.findViewById(R.id.recyclerview_investmentsonetimetransferbuycustom_availablefunds);
        OneTimeBuyAdapter adapter = (OneTimeBuyAdapter) funds.getAdapter();
        if (adapter == null) return;
        // The rows are cleared and rebuilt from the screen each time, so each row's captured
        // amount matches its field as of the last refresh.
        adapter.clear();
        for (ScreenList list : ResourceQuery.getLists(FUND, screen)) {
            ListItem amountItem = FormFieldHelper.findListItem(list, FUND_TEXT);
            // Lists without an amount field get no row.
            if (amountItem == null) continue;
            String fundName = ResourceQuery.getFirstListItemFirstLineName("InvestmentsOneTimeTransferBuyFundName", list);
            // Every fund list must carry a details item; a missing one throws here and stops the
            // whole refresh.
            ListItem details = Objects.requireNonNull(ResourceQuery.getFirstListItem("InvestmentsOneTimeTransferBuyFundDetails", list));
            ListItem subtitle = ResourceQuery.getFirstListItem("InvestmentsOneTimeTransferBuyFundSubtitle", list);
            ListItem inputTitle = ResourceQuery.getFirstListItem("InvestmentsOneTimeTransferBuyFundInputTitle", list);
            ListItem balance = ResourceQuery.getFirstListItem("InvestmentsOneTimeTransferBuyFundInputBalance", list);
            ListItem ticker = ResourceQuery.getFirstListItem("InvestmentsOneTimeTransferBuyFundInputTicker", list);
            TextFieldInput field = amountItem.input.textField;
            BigDecimal amount = FormFieldHelper.getDecimalValue(amountItem);
            View.OnClickListener click = v -> {
                // Taken at the tap: the cash less what the other funds take now.
                BigDecimal others = FormFieldHelper.sumListItemValues(screen, FUND, FUND_TEXT).subtract(amount);
                // The arguments follow the listener's parameter order, with availableDollarAmount
                // between the hint and the helper text taken from inputTitle's line value. With a
                // maxValue of 1000 and funds at 300 and 500, tapping the 300 fund gives others =
                // 800 - 300 = 500, so 1000 - 500 = 500 is offered as its available cash.
                mInvestmentsOneTimeTransferBuyCustomListener.onInvestmentsOneTimeTransferBuyCustomItemSelected(fundName, amountItem.content,
                        ResourceQuery.getFirstLineName(balance), ResourceQuery.getFirstLineValue(balance),
                        ResourceQuery.getFirstLineName(ticker), ResourceQuery.getFirstLineValue(ticker),
                        ResourceQuery.getFirstLineName(details), details.uri, details.screenTitle, details.content,
                        ResourceQuery.getFirstLineName(inputTitle), amount, field.hint,
                        AmountHelper.toBigDecimal(field.maxValue).subtract(others), ResourceQuery.getFirstLineValue(inputTitle),
                        ResourceQuery.getFirstListItemFirstLineName("InvestmentsOneTimeTransferBuyCustomThresholdAmount", screen),
                        AmountHelper.toBigDecimal(field.minValue), field.maxLength,
                        ResourceQuery.getFirstListItemFirstLineName("InvestmentsOneTimeTransferBuyCustomWarningMustBeMonetary", screen),
                        ResourceQuery.getFirstListItemFirstLineName("InvestmentsOneTimeTransferBuyCustomWarningMustBeGreater", screen),
                        ResourceQuery.getFirstListItemFirstLineName("InvestmentsOneTimeTransferBuyCustomWarningBelowThreshold", screen));
            };
            adapter.addItem(new OneTimeBuyAdapter.OneTimeBuyItem(fundName, ResourceQuery.getFirstLineName(subtitle), amount, ResourceQuery.getFirstLineValue(subtitle), click));
        }
    }

    private void setupCustodianDisclaimerText(Screen screen) {
        TextView disclaimer = view.findViewById(R.id.textview_investmentsonetimetransferbuycustom_custodiandisclaimer);
        String text = ResourceQuery.getFirstListItemFirstLineName("InvestmentsCustodianDisclaimerText", screen);
        // An empty or absent disclaimer hides the view instead of leaving blank space.
        if (TextUtils.isEmpty(text)) {
            disclaimer.setVisibility(View.GONE);
        } else {
            // The host activity must be a ScreenActivity or the cast throws; LinkMovementMethod
            // makes the formatted links respond to taps.
            disclaimer.setText(LinkTextFormatter.format(text, (ScreenActivity) requireActivity()));
            disclaimer.setMovementMethod(LinkMovementMethod.getInstance());
            disclaimer.setVisibility(View.VISIBLE);
        }
    }

    /** Writes the fund's amount (0 clears the field) and redraws the rows, the cash left and Next. */
    public void setInputTextFieldValueUsingBuyDollarAmount(String listItemContentWithId, BigDecimal buyDollarAmount) {
        // The content id must name an item in the current screen, or requireNonNull throws; it is
        // the id the row tap sent out.
        ListItem item = Objects.requireNonNull(ResourceQuery.getFirstListItem(listItemContentWithId, screen));
        // Zero is stored as null, not as a "0" string, so a fund set back to 0 ends up with an
        // empty field.
        item.input.textField.setValue(AmountHelper.isZero(buyDollarAmount) ? null : AmountFormatter.toInputString(buyDollarAmount));
        // Redrawing rebuilds each row's click with the new amount, so the next tap works out what
        // the other funds take from current values.
        refreshViewBasedOnScreen();
    }
}
