package com.belsavik.mobilebenefits.fragment;

/**
 * Suspends auto-invest on the sell side until an end date the user picks;
 * InvestmentsAutoInvestSuspendBaseFragment does the work on this side's form.
 */
public class InvestmentsOneTimeTransferSellAutoInvestSuspendFragment extends InvestmentsAutoInvestSuspendBaseFragment {

    public InvestmentsOneTimeTransferSellAutoInvestSuspendFragment() {
        super("InvestmentsOneTimeTransferSellAutoInvestSuspendForm");
    }
}
