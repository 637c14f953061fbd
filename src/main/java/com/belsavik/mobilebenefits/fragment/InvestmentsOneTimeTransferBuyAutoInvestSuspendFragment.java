package com.belsavik.mobilebenefits.fragment;

/**
 * Suspends auto-invest on the buy side until an end date the user picks;
 * InvestmentsAutoInvestSuspendBaseFragment does the work on this side's form.
 */
public class InvestmentsOneTimeTransferBuyAutoInvestSuspendFragment extends InvestmentsAutoInvestSuspendBaseFragment {

    public InvestmentsOneTimeTransferBuyAutoInvestSuspendFragment() {
        super("InvestmentsOneTimeTransferBuyAutoInvestSuspendForm");
    }
}
