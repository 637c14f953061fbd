/*
 * Shows the sell side of a dollar-to-dollar fund transfer. Each fund list in the current screen
 * becomes one row in a recycler view: either a blocked row, or a sellable row whose click hands
 * that fund's labels, limits and current amount to the listener. The listener's owner writes a
 * chosen amount back through setInputTextFieldValueUsingSellDollarAmount, which updates the
 * screen's input field and rebuilds the rows and the total. The summed sell total sets the
 * currency label, and the next button is enabled only while that total is positive. Next starts
 * the buy activity and passes it the screen.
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
import com.belsavik.mobilebenefits.activity.InvestmentsTransferDollarToDollarBuyActivity;
import com.belsavik.mobilebenefits.activity.ScreenActivity;
import com.belsavik.mobilebenefits.rki.R;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItem;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ScreenList;
import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceQuery;

import app.adapters.DollarSellAdapter;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;

import util.AmountFormatter;
import util.AmountHelper;
import util.FormFieldHelper;
import util.LinkTextFormatter;

import app.intents.AnalyticsTracker;
import app.intents.IntentFactory;

public class InvestmentsTransferDollarToDollarSellFragment extends ScreenBaseFragment
{
    /* BEGIN lifecycle */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The inflated view is kept in the shared view field. bindScreen(Screen) checks that field
        // and skips rendering while it is still null.
        view = inflater.inflate(R.layout.fragment_investmentstransferdollartodollarsell, container, false);

        // Attach a divider between items
        RecyclerView recyclerView = view.findViewById(R.id.recyclerview_investmentstransferdollartodollarsell_currentfunds);
        // The divider and the layout manager are added once, here, and not on each rebind.
        recyclerView.addItemDecoration(new DividerItemDecoration(view.getContext(), LinearLayoutManager.VERTICAL));

        LinearLayoutManager layoutManager = new LinearLayoutManager(view.getContext());
        recyclerView.setLayoutManager(layoutManager);
        // The adapter must be installed before any refresh runs, because
        // refreshRecyclerViewBasedOnScreen returns early when getAdapter() is null.
        recyclerView.setAdapter(new DollarSellAdapter(colorManager));

        // This is called only after the view and its adapter exist, so the lookups that
        // bindScreen(Screen) does by view id can find their targets.
        bindScreen();

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // setListener must have been called before the fragment resumes, because the field is
        // dereferenced here without a null check.
        mInvestmentsTransferDollarToDollarSellListener.onInvestmentsTransferDollarToDollarSellResume();
    }

    /* BEGIN fragment methods */

    private void handleNextButtonClick(View view)
    {
        // The whole current screen is handed on, including any sell amounts already written into
        // its input fields.
        startActivity(IntentFactory.createScreenObjectIntent(getContext(), screen, InvestmentsTransferDollarToDollarBuyActivity.class));
    }

    private void refreshRecyclerViewBasedOnScreen()
    {
        // The recycler view is looked up again on each refresh instead of being held in a field.
        RecyclerView recyclerView = view.findViewById(R.id.recyclerview_investmentstransferdollartodollarsell_currentfunds);
        DollarSellAdapter adapter = (DollarSellAdapter) recyclerView.getAdapter();

        if (adapter == null)
        {
            return;
        }

        // Clearing first makes each refresh a full rebuild from the screen, so calling it
        // repeatedly never duplicates rows.
        adapter.clear();

        // Each returned list describes one fund and produces at most one row.
        List<ScreenList> investmentsTransferFromFundLists = ResourceQuery.getLists("InvestmentsTransferFromFund", screen);

        for (ScreenList list : investmentsTransferFromFundLists)
        {
            // name
            ListItem name = ResourceQuery.getFirstListItem("InvestmentsTransferFromFundName", list);
            String fundName = ResourceQuery.getFirstLineName(name);

            // fundDescription
            ListItem fundDetails = ResourceQuery.getFirstListItem("InvestmentsTransferFromFundDetails", list);
            // A fund without a details item throws NullPointerException here. Its uri, title and
            // content are captured by both kinds of click listener.
            String uri = Objects.requireNonNull(fundDetails).uri;
            String screenTitle = fundDetails.screenTitle;
            String content = fundDetails.content;
            String fundDescription = ResourceQuery.getFirstLineName(fundDetails);

            // subtitle
            ListItem subtitle = ResourceQuery.getFirstListItem("InvestmentsTransferFromFundSubtitle", list);
            String subtitleLabel = ResourceQuery.getFirstLineName(subtitle);
            String subtitleValue = ResourceQuery.getFirstLineValue(subtitle);

            // input title
            ListItem inputTitle = ResourceQuery.getFirstListItem("InvestmentsTransferFromFundInputTitle", list);
            String inputTitleLabel = ResourceQuery.getFirstLineName(inputTitle);
            String inputTitleValue = ResourceQuery.getFirstLineValue(inputTitle);

            // input balance
            ListItem inputBalance = ResourceQuery.getFirstListItem("InvestmentsTransferFromFundInputBalance", list);
            String inputBalanceLabel = ResourceQuery.getFirstLineName(inputBalance);
            String inputBalanceValue = ResourceQuery.getFirstLineValue(inputBalance);

            // input ticker symbol
            ListItem inputTickerSymbol = ResourceQuery.getFirstListItem("InvestmentsTransferFromFundInputTicker", list);
            String inputTickerSymbolLabel = ResourceQuery.getFirstLineName(inputTickerSymbol);
            String inputTickerSymbolValue = ResourceQuery.getFirstLineValue(inputTickerSymbol);

            // balance over error text
            ListItem balanceOverError = ResourceQuery.getFirstListItem("InvestmentsTransferFromFundInputBalanceOverErrorText", list);
            String balanceOverErrorText = ResourceQuery.getFirstLineName(balanceOverError);

            // check if sell should be blocked
            ListItem blocked = ResourceQuery.getFirstListItem("InvestmentsTransferFromFundBlocked", list);

            // The mere presence of a blocked item decides the row type. Only its first line name
            // is used, as the message.
            if (blocked != null)
            {
                String blockedMessage = ResourceQuery.getFirstLineName(blocked);
                // The lambda captures the values read during this pass, so a click reports the
                // data that was current when the row was built.
                View.OnClickListener clickListener = v -> mInvestmentsTransferDollarToDollarSellListener.onInvestmentsTransferDollarToDollarSellBlockedItemSelected(uri, screenTitle, content);

                adapter.addBlockedItem(new DollarSellAdapter.BlockedItem(fundName, subtitleLabel, blockedMessage, clickListener));
            }
            else
            {
                // sell amount, apply sell 'minimum' and 'maximum'
                ListItem sellAmount = FormFieldHelper.findListItem(list, "InvestmentsTransferFromFundText");
                // A fund that is not blocked and has no sell text field adds no row at all.
                if (sellAmount != null)
                {
                    String sellAmountName = sellAmount.content;
                    // The sell minimum and maximum come from the input field's own constraints and
                    // are passed to the listener so it can check the amount entered.
                    BigDecimal sellTransferMinimum = AmountHelper.toBigDecimal(sellAmount.input.textField.minValue);
                    BigDecimal sellTransferMaximum = AmountHelper.toBigDecimal(sellAmount.input.textField.maxValue);

                    int inputTitleInputLength = sellAmount.input.textField.maxLength;
                    String inputTitleInputHint = sellAmount.input.textField.hint;

                    // The amount already entered is shown on the row and also passed to the
                    // listener as the starting value.
                    BigDecimal sellAmountValue = FormFieldHelper.getDecimalValue(sellAmount);

                    // The arguments follow the interface's parameter order exactly. For example,
                    // fundDescription fills detailsButtonLabel and inputTitleValue fills
                    // sellDollarAmountHelperText.
                    View.OnClickListener clickListener = v -> mInvestmentsTransferDollarToDollarSellListener.onInvestmentsTransferDollarToDollarSellItemSelected(fundName, sellAmountName, inputBalanceLabel, inputBalanceValue, inputTickerSymbolLabel, inputTickerSymbolValue, fundDescription, uri, screenTitle, content, inputTitleLabel, sellAmountValue, inputTitleInputHint, inputTitleValue, sellTransferMinimum, sellTransferMaximum, balanceOverErrorText, inputTitleInputLength);

                    adapter.addSellItem(new DollarSellAdapter.SellItem(fundName, subtitleLabel, sellAmountValue, subtitleValue, clickListener));
                }
            }
        }
    }

    private void refreshViewBasedOnScreen()
    {
        refreshRecyclerViewBasedOnScreen();

        // The total is summed separately from the row build, over every fund's sell text field.
        // For example, 100 and 50.25 give 150.25.
        BigDecimal totalDollarAmount = FormFieldHelper.sumListItemValues(screen, "InvestmentsTransferFromFund", "InvestmentsTransferFromFundText");
        refreshViewBasedOnTotalDollarAmount(totalDollarAmount);
    }

    private void refreshViewBasedOnTotalDollarAmount(BigDecimal totalDollarAmount)
    {
        TextView totalDollarAmountLabel = view.findViewById(R.id.textview_investmentstransferdollartodollarsell_totaldollaramount);
        totalDollarAmountLabel.setText(AmountFormatter.formatCurrency(totalDollarAmount));

        MaterialButton nextButtonLabel = view.findViewById(R.id.button_investmentstransferdollartodollarsell_next);
        // A zero total disables next. For example, clearing every amount leaves 0, and the button
        // turns off.
        nextButtonLabel.setEnabled(AmountHelper.isPositive(totalDollarAmount));
    }

    @Override
    public void bindScreen(Screen value)
    {
        // A null screen is ignored, and the previously bound screen stays in place.
        if (value == null)
        {
            return;
        }

        this.screen = value;

        // The screen is stored before this check, so a bind that arrives before onCreateView still
        // takes effect once the view exists and binds.
        if (view == null)
        {
            return;
        }

        // A screen view is tracked on every bind that reaches this point.
        AnalyticsTracker.getInstance().trackScreen(screen.analyticsScreenName);

        TextView currentFundsTitleLabel = view.findViewById(R.id.textview_investmentstransferdollartodollarsell_currentfundstitle);
        colorManager.styleCardTitle(currentFundsTitleLabel);

        MaterialCardView currentFundsCard = view.findViewById(R.id.cardview_investmentstransferdollartodollarsell_currentfunds);
        colorManager.styleCardView(currentFundsCard);

        MaterialButton nextButton = view.findViewById(R.id.button_investmentstransferdollartodollarsell_next);
        colorManager.styleButton(nextButton);
        // The click handler is reassigned on each bind. It reads the screen field when clicked, so
        // it always sends the latest screen.
        nextButton.setOnClickListener(v -> handleNextButtonClick(v));

        // This rebuilds the rows first and then recomputes the total and the button state from the
        // same screen.
        refreshViewBasedOnScreen();

        setupCustodianDisclaimerText(value);

        // The base class is called only after this fragment's own rendering is done.
        super.bindScreen(value);
    }

    private void setupCustodianDisclaimerText(Screen screen)
    {
        TextView custodianDisclaimerTextView = view.findViewById(R.id.textview_investmentstransferdollartodollarsell_custodiandisclaimer);
        String custodianDisclaimer = ResourceQuery.getFirstListItemFirstLineName("InvestmentsCustodianDisclaimerText", screen);
        // A null or empty disclaimer hides the text view entirely, so it leaves no blank space.
        if (TextUtils.isEmpty(custodianDisclaimer))
        {
            custodianDisclaimerTextView.setVisibility(View.GONE);
        }
        else
        {
            // The host activity must be a ScreenActivity; otherwise this cast throws
            // ClassCastException.
            ScreenActivity activity = (ScreenActivity) requireActivity();
            custodianDisclaimerTextView.setText(LinkTextFormatter.format(custodianDisclaimer, activity));
            // Without this movement method, the links produced by the formatter would show but
            // could not be tapped.
            custodianDisclaimerTextView.setMovementMethod(LinkMovementMethod.getInstance());
            custodianDisclaimerTextView.setVisibility(View.VISIBLE);
        }
    }

    /* BEGIN public methods */

    public void setInputTextFieldValueUsingSellDollarAmount(String listName, BigDecimal sellDollarAmount)
    {
        // Only the first item named listName in the screen is updated. A missing item throws
        // NullPointerException.
        ListItem sellTotalDollarAmountInput = ResourceQuery.getFirstListItem(listName, screen);
        ListItem sellTotalDollarAmountInput2 = Objects.requireNonNull(sellTotalDollarAmountInput);

        // A zero amount clears the field to null instead of storing a zero. For example, 0 clears
        // the field, while 25.5 is stored as its input string.
        if (AmountHelper.isZero(sellDollarAmount))
        {
            sellTotalDollarAmountInput2.input.textField.setValue(null);
        }
        else
        {
            String sellDollarAmountString = AmountFormatter.toInputString(sellDollarAmount);
            sellTotalDollarAmountInput2.input.textField.setValue(sellDollarAmountString);
        }

        // The refresh redraws the rows and the total so they show the value just written.
        refreshViewBasedOnScreen();
    }

    public void setListener(InvestmentsTransferDollarToDollarSellListener investmentsTransferDollarToDollarSellListener)
    {
        this.mInvestmentsTransferDollarToDollarSellListener = investmentsTransferDollarToDollarSellListener;
    }

    /* BEGIN unused methods */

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

    /* BEGIN inner types */

    private InvestmentsTransferDollarToDollarSellListener mInvestmentsTransferDollarToDollarSellListener;

    /**
     * Implemented by the host so it can open a fund's detail page, run amount entry, and react
     * when the fragment resumes.
     */
    public interface InvestmentsTransferDollarToDollarSellListener
    {
        void onInvestmentsTransferDollarToDollarSellBlockedItemSelected(String uri, String title, String content);

        void onInvestmentsTransferDollarToDollarSellItemSelected(String fundName, String listItemContentWithId, String currentBalanceLabel, String currentBalance, String tickerSymbolLabel, String tickerSymbolValue, String detailsButtonLabel, String detailsButtonUri, String detailsButtonScreenTitle, String detailsButtonListItemContent, String title, BigDecimal sellDollarAmountInitialValue, String sellDollarAmountHint, String sellDollarAmountHelperText, BigDecimal sellDollarAmountMinValue, BigDecimal sellDollarAmountMaxValue, String balanceOverErrorText, int sellDollarAmountMaxLength);

        void onInvestmentsTransferDollarToDollarSellResume();
    }

    /* END inner types */
}
