package com.belsavik.mobilebenefits.fragment;

import android.view.View;

import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItem;

import app.adapters.RealignAndUpdateAdapter;

/**
 * Realign and update future elections: the new percent each fund is to have, now and for later
 * contributions, from the "InvestmentsRealignAndUpdateFund" lists of the screen.
 * InvestmentsRealignBaseFragment does the work; this class gives its rows and its host.
 */
public class InvestmentsRealignAndUpdateFragment extends InvestmentsRealignBaseFragment<RealignAndUpdateAdapter> {

    private InvestmentsRealignAndUpdateListener mInvestmentsRealignAndUpdateListener;

    public InvestmentsRealignAndUpdateFragment() {
        super("InvestmentsRealignAndUpdate");
    }

    /**
     * The host: item selection opens the percent entry with the fund's values in this order,
     * total being the sum of every fund's new percent and current this fund's.
     */
    public interface InvestmentsRealignAndUpdateListener {
        void onInvestmentsRealignAndUpdateBlockedItemSelected(String uri, String title, String content);

        void onInvestmentsRealignAndUpdateItemSelected(String fundName, String listItemContentWithId, String currentBalanceLabel, String currentBalance,
                                   String tickerSymbolLabel, String tickerSymbolValue, String detailsButtonLabel, String detailsButtonUri,
                                   String detailsButtonScreenTitle, String detailsButtonListItemContent, String title,
                                   int totalPercent, int percentInitialValue, String percentHint, String percentHelperText, double percentMinValue,
                                   double percentMaxValue, int percentMaxLength);

        void onInvestmentsRealignAndUpdateResume();
    }

    public void setListener(InvestmentsRealignAndUpdateListener listener) {
        mInvestmentsRealignAndUpdateListener = listener;
    }

    @Override
    public void onResume() {
        super.onResume();
        mInvestmentsRealignAndUpdateListener.onInvestmentsRealignAndUpdateResume();
    }

    @Override
    RealignAndUpdateAdapter newAdapter() {
        return new RealignAndUpdateAdapter(colorManager);
    }

    @Override
    void clearRows(RealignAndUpdateAdapter adapter) {
        adapter.clearItems();
    }

    @Override
    void addBlockedRow(RealignAndUpdateAdapter adapter, String fundName, String subtitle, String blocked, ListItem details) {
        View.OnClickListener click = v -> mInvestmentsRealignAndUpdateListener.onInvestmentsRealignAndUpdateBlockedItemSelected(details.uri, details.screenTitle, details.content);
        adapter.addBlockedItem(new RealignAndUpdateAdapter.RealignAndUpdateBlockedItem(fundName, subtitle, blocked, click));
    }

    @Override
    void addRealignRow(RealignAndUpdateAdapter adapter, String fundName, String subtitle, int percent, String percentLabel, View.OnClickListener click) {
        adapter.addRealignItem(new RealignAndUpdateAdapter.RealignAndUpdateItem(fundName, subtitle, percent, percentLabel, click));
    }

    @Override
    ItemSelection itemSelection() {
        return mInvestmentsRealignAndUpdateListener::onInvestmentsRealignAndUpdateItemSelected;
    }
}
