package com.belsavik.mobilebenefits.fragment;

import android.view.View;

import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItem;

import app.adapters.RealignAdapter;

/**
 * Realign: the new percent of the holdings each fund is to have, from the "InvestmentsRealignFund"
 * lists of the screen. InvestmentsRealignBaseFragment does the work; this class gives its rows
 * and its host.
 */
public class InvestmentsRealignFragment extends InvestmentsRealignBaseFragment<RealignAdapter> {

    private InvestmentsRealignListener mInvestmentsRealignListener;

    public InvestmentsRealignFragment() {
        super("InvestmentsRealign");
    }

    /**
     * The host: item selection opens the percent entry with the fund's values in this order,
     * total being the sum of every fund's new percent and current this fund's.
     */
    public interface InvestmentsRealignListener {
        void onInvestmentsRealignBlockedItemSelected(String uri, String title, String content);

        void onInvestmentsRealignItemSelected(String fundName, String listItemContentWithId, String currentBalanceLabel, String currentBalance,
                                   String tickerSymbolLabel, String tickerSymbolValue, String detailsButtonLabel, String detailsButtonUri,
                                   String detailsButtonScreenTitle, String detailsButtonListItemContent, String title,
                                   int totalPercent, int percentInitialValue, String percentHint, String percentHelperText, double percentMinValue,
                                   double percentMaxValue, int percentMaxLength);

        void onInvestmentsRealignResume();
    }

    public void setListener(InvestmentsRealignListener listener) {
        mInvestmentsRealignListener = listener;
    }

    @Override
    public void onResume() {
        super.onResume();
        mInvestmentsRealignListener.onInvestmentsRealignResume();
    }

    @Override
    RealignAdapter newAdapter() {
        return new RealignAdapter(colorManager);
    }

    @Override
    void clearRows(RealignAdapter adapter) {
        adapter.clearItems();
    }

    @Override
    void addBlockedRow(RealignAdapter adapter, String fundName, String subtitle, String blocked, ListItem details) {
        View.OnClickListener click = v -> mInvestmentsRealignListener.onInvestmentsRealignBlockedItemSelected(details.uri, details.screenTitle, details.content);
        adapter.addBlockedItem(new RealignAdapter.BlockedItem(fundName, subtitle, blocked, click));
    }

    @Override
    void addRealignRow(RealignAdapter adapter, String fundName, String subtitle, int percent, String percentLabel, View.OnClickListener click) {
        adapter.addRealignItem(new RealignAdapter.RealignItem(fundName, subtitle, percent, percentLabel, click));
    }

    @Override
    ItemSelection itemSelection() {
        return mInvestmentsRealignListener::onInvestmentsRealignItemSelected;
    }
}
