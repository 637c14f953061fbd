package com.belsavik.mobilebenefits.fragment;

import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.belsavik.mobilebenefits.ScreenType;
import com.belsavik.mobilebenefits.activity.BaseActivity;
import com.belsavik.mobilebenefits.rki.R;
import com.belsavik.mobilebenefits.webservice.WebServiceCallback;
import com.belsavik.mobilebenefits.webservice.WebServiceClient;
import com.belsavik.mobilebenefits.webservice.WebServiceResult;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ConsumerLoginResult;
import com.belsavik.mobilebenefits.webservice.datacontract.hsa.FundedAccountDto;
import com.belsavik.mobilebenefits.webservice.datacontract.hsa.HsaContributionAccountDto;
import com.belsavik.mobilebenefits.webservice.datacontract.hsa.HsaDistributionAccountDto;
import com.belsavik.mobilebenefits.webservice.datacontract.hsa.HsaTransactionAccountsDto;

import java.util.List;

import javax.inject.Inject;

import app.dialogs.ErrorDialogFragment;
import app.intents.AnalyticsTracker;
import app.intents.ColorManager;
import app.intents.FragmentHelper;
import app.screenloader.ScreenLoader;

import utils.BarcodeUtils;
import utils.CredentialsHelper;

/**
 * Lets the user pick accounts for an HSA distribution or contribution and opens the matching form.
 * The accounts come from a web service and are kept across recreation through saved state.
 */
public class HsaTransactionAccountsFragment extends Hilt_HsaTransactionAccountsFragment implements WebServiceCallback {

    /**
     * Message type that gets the error color.
     */
    private static final String ERROR_MESSAGE_TYPE = "ERROR";
    /**
     * When this argument is present, its URI is used instead of the one from the screen loader
     * settings.
     */
    public static final String HSA_TRANSACTION_ACCOUNTS_URI_KEY = "HsaTransactionAccountsUri";

    private static final String CURRENT_TAB_INDEX_KEY = "tabIndex";
    private static final String FROM_SPINNER_POSITION_KEY = "fromSelectionPosition";
    private static final String TO_SPINNER_POSITION_KEY = "toSelectionPosition";
    private static final String ACCOUNTS_DTO_KEY = "accountsDto";

    private TextView screenTitle;
    private TextView loadingText;

    private Spinner fromContributionAccountSpinner;
    private TextView toContributionAccountTextView;
    private TextView fromDistributionAccountTextView;
    private Spinner toDistributionAccountSpinner;

    private TabHost tabHost;
    private TextView errorMessageText;
    private TextView confirmationMessageText;

    private MaterialButton createBankAccountButton;
    private MaterialButton nextButton;

    private ColorStateList defaultTextViewColors;

    @Inject protected ColorManager colorManager;

    private HsaTransactionAccountsDto transactionAccountsDto;

    private void bindAccounts()
    {
        // The tab is identified by its content view rather than by its index.
        if (this.tabHost.getCurrentView().getId() == R.id.gridlayout_hsatransactionaccounts_contribution)
            this.bindAccountsForContribution();
        else
            this.bindAccountsForDistribution();
    }

    private void bindAccountsForContribution()
    {
        this.bindSpinner(this.fromContributionAccountSpinner, this.transactionAccountsDto.contributionFromAccounts);
        this.bindTextView(this.toContributionAccountTextView, this.transactionAccountsDto.fundedAccounts);
        // An empty list leaves the spinner without an adapter, so no selection callback will ever
        // arrive and validation has to run directly here.
        if (this.fromContributionAccountSpinner.getAdapter() == null)
            this.validateForContribution();
        else
            this.fromContributionAccountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { validateForContribution(); }
                @Override public void onNothingSelected(AdapterView<?> parent) {}
            });
        this.confirmationMessageText.setText("");
        this.nextButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { submitForContribution(); }
        });
    }

    private void bindAccountsForDistribution()
    {
        this.bindTextView(this.fromDistributionAccountTextView, this.transactionAccountsDto.fundedAccounts);
        this.bindSpinner(this.toDistributionAccountSpinner, this.transactionAccountsDto.distributionToAccounts);
        if (this.toDistributionAccountSpinner.getAdapter() == null)
            this.validateForDistribution();
        else
            this.toDistributionAccountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { validateForDistribution(); }
                @Override public void onNothingSelected(AdapterView<?> parent) {}
            });
        this.confirmationMessageText.setText("");
        this.nextButton.setOnClickListener(view -> submitForDistribution());
    }

    private <T> void bindSpinner(Spinner view, List<T> list)
    {
        if (list != null && list.size() > 0)
        {
            // The old listener is dropped before the adapter changes so it cannot validate against
            // the new list. The bindAccountsFor methods attach a fresh listener once binding is
            // done.
            view.setOnItemSelectedListener(null);
            ArrayAdapter<T> adapter = new ArrayAdapter<T>(this.getActivity(), R.layout.item_hsatransactionaccountsspinner, list);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            view.setAdapter(adapter);
            // With exactly two entries the second one is preselected, and bindTextView picks the
            // same index, so both sides follow one rule. For example, two accounts select index 1,
            // while one or three accounts leave index 0.
            if (list.size() == 2)
                view.setSelection(1);
        }
        else
            view.setAdapter(null);
    }

    private <T> void bindTextView(TextView view, List<T> list)
    {
        if (list != null && list.size() > 0)
        {
            // The chosen entry is kept as the tag, and the submit and validate methods read the
            // account back from it rather than from the text.
            T t = list.get(list.size() == 2 ? 1 : 0);
            view.setText(t.toString());
            view.setTag(t);
        }
        else
        {
            view.setText(null);
            view.setTag(null);
        }
    }

    private void bindView(Integer tabIndex)
    {
        // The screen is tracked under the name supplied by the service response.
        AnalyticsTracker.getInstance().trackScreen(this.transactionAccountsDto.analyticsScreenName);
        this.loadingText.setVisibility(View.GONE);

        this.tabHost.setVisibility(View.VISIBLE);
        // Tab 0 is distribution, tab 1 is contribution
        if (tabIndex != null)
            this.tabHost.setCurrentTab(tabIndex);
        else
            this.tabHost.setCurrentTab(this.transactionAccountsDto.isHSADistributionAllowed ? 0 : 1);
        // The title is set only while the fragment is still attached to its activity.
        if (this.screenTitle != null && this.getActivity() != null)
        {
            this.screenTitle.setText(this.transactionAccountsDto.screenTitle);
            ((BaseActivity) this.getActivity()).setToolbarTitle(this.transactionAccountsDto.toolbarTitle);
        }

        // The tab switcher is offered only when both kinds of transaction are allowed. Otherwise
        // it is hidden and the tab chosen above stays fixed.
        if (this.transactionAccountsDto.isHSAContributionAllowed && this.transactionAccountsDto.isHSADistributionAllowed)
            this.tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
                @Override public void onTabChanged(String s) {
                    setupTabTextColors();
                    bindAccounts();
                }
            });
        else
            this.tabHost.getTabWidget().setVisibility(View.GONE);
        // The first binding is done explicitly, because the change listener is not called for the
        // tab set above.
        this.setupTabTextColors();
        this.bindAccounts();

        // The bank-account button appears only when both its text and its URL are present.
        if (this.transactionAccountsDto.addBankAccountLinkText != null && this.transactionAccountsDto.addBankAccountLinkUrl != null)
        {
            this.createBankAccountButton.setVisibility(View.VISIBLE);
            this.createBankAccountButton.setText(this.transactionAccountsDto.addBankAccountLinkText);
            this.createBankAccountButton.setOnClickListener(view -> ((BaseActivity) this.requireActivity()).startScreen(Uri.parse(this.transactionAccountsDto.addBankAccountLinkUrl), null, null, BaseActivity.NavigationLevel.Other));
            this.colorManager.styleSecondaryButton(this.createBankAccountButton);
        }
        else
            this.createBankAccountButton.setVisibility(View.GONE);
    }

    private void displayConsumerLoginResultErrorDialog(ConsumerLoginResult consumerLoginResult)
    {
        ErrorDialogFragment dialog = new ErrorDialogFragment();
        dialog.setLoginResult(consumerLoginResult, true);
        ((BaseActivity) this.getActivity()).showDialogFragment(dialog);
    }

    private void displayDefaultErrorDialog()
    {
        ErrorDialogFragment dialog = new ErrorDialogFragment();
        dialog.setDefaultMessage();
        ((BaseActivity) this.getActivity()).showDialogFragment(dialog);
    }

    private void getHsaTransactionAccounts() {
        if (this.getContext() == null)
            return;
        ScreenLoader.load(this.getContext(), screenLoader -> {
            String url;
            if (this.getArguments() != null && this.getArguments().containsKey(HSA_TRANSACTION_ACCOUNTS_URI_KEY))
                url = Uri.parse(this.getArguments().getString(HSA_TRANSACTION_ACCOUNTS_URI_KEY)).toString();
            else
            {
                Uri uri = screenLoader.getSettings().getHsaTransactionUri();
                // With no URI in the arguments or the settings, no request is made and the loading
                // text stays visible.
                if (uri == null)
                    return;
                url = uri.toString();
            }
            // The lambda below needs an effectively final copy, because url is assigned on two
            // branches.
            final String urlFinal = url;
            CredentialsHelper.requestWithCredentials(this.getContext(), FragmentHelper.forFragment(this), url, (credentials, postData, isPostRequest) -> {
                // Only GET requests are sent. If preparation reports a POST, the default error
                // dialog is shown instead.
                if (isPostRequest)
                    this.displayDefaultErrorDialog();
                else
                    WebServiceClient.get(urlFinal, HsaTransactionAccountsDto.class, false, this, postData, credentials);
            });
        });
    }

    private TextView getTabTitleTextView(int index)
    {
        return (TextView) this.tabHost.getTabWidget().getChildTabViewAt(index).findViewById(android.R.id.title);
    }

    private void setErrorMessage(String text, String errorType)
    {
        this.errorMessageText.setText(null);
        // Null or empty text hides the message view entirely.
        boolean isError = text != null && !text.isEmpty();
        if (isError)
        {
            this.errorMessageText.setText(text);
            // The type is compared without regard to case. Any other type, including null, uses
            // the default colors.
            if (errorType != null && errorType.equalsIgnoreCase(HsaTransactionAccountsFragment.ERROR_MESSAGE_TYPE))
                this.colorManager.applyErrorColor(this.errorMessageText);
            else
                this.errorMessageText.setTextColor(this.defaultTextViewColors);
            this.errorMessageText.setVisibility(View.VISIBLE);
        }
        else
            this.errorMessageText.setVisibility(View.GONE);
    }

    private void setNextButtonEnabled(boolean isEnabled) {
        this.setNextButtonEnabled(isEnabled, "");
    }

    private void setNextButtonEnabled(boolean isEnabled, String confirmationMessage)
    {
        this.confirmationMessageText.setText(confirmationMessage);
        // The confirmation message is visible only while Next is enabled.
        this.confirmationMessageText.setVisibility(isEnabled ? View.VISIBLE : View.GONE);
        this.nextButton.setEnabled(isEnabled);
    }

    private void setupTabTextColors()
    {
        // There are exactly two tabs, so "^ 1" selects the other one
        this.colorManager.applySelectedTabColor(this.getTabTitleTextView(this.tabHost.getCurrentTab()));
        this.colorManager.applyUnselectedTabColor(this.getTabTitleTextView(this.tabHost.getCurrentTab() ^ 1));
    }

    private void submitForContribution()
    {
        HsaContributionAccountDto from = (HsaContributionAccountDto) this.fromContributionAccountSpinner.getSelectedItem();
        FundedAccountDto to = (FundedAccountDto) this.toContributionAccountTextView.getTag();
        Uri formUrl = BarcodeUtils.g(to.contributionFormUrl, from.accountType, from.accountId, to.accountType, to.accountId);
        ((BaseActivity) this.getActivity()).startScreen(formUrl, this.transactionAccountsDto.screenTitle, ScreenType.Generic, BaseActivity.NavigationLevel.Other);
    }

    private void submitForDistribution()
    {
        FundedAccountDto from = (FundedAccountDto) this.fromDistributionAccountTextView.getTag();
        HsaDistributionAccountDto to = (HsaDistributionAccountDto) this.toDistributionAccountSpinner.getSelectedItem();
        String overrideUrl = from.distributionFormUrl;
        String payrollFormUrl = to.formUrl;
        // A non-empty form URL on the destination account takes precedence over the funded
        // account's distribution form URL.
        if (payrollFormUrl != null && !payrollFormUrl.isEmpty())
            overrideUrl = to.formUrl;
        Uri formUrl = BarcodeUtils.g(overrideUrl, from.accountType, from.accountId, to.accountType, to.accountId);
        ((BaseActivity) this.getActivity()).startScreen(formUrl, this.transactionAccountsDto.screenTitle, ScreenType.Generic, BaseActivity.NavigationLevel.Other);
    }

    private void validateForContribution()
    {
        this.setErrorMessage(null, null);
        FundedAccountDto fundedAccountTo = (FundedAccountDto) this.toContributionAccountTextView.getTag();
        if (fundedAccountTo != null)
        {
            if (!fundedAccountTo.isHSAContributionAllowed)
            {
                this.setErrorMessage(fundedAccountTo.contributionErrorMessage, fundedAccountTo.contributionErrorMessageType);
                this.setNextButtonEnabled(false);
            }
            else
            {
                HsaContributionAccountDto accountFrom = (HsaContributionAccountDto) this.fromContributionAccountSpinner.getSelectedItem();
                if (accountFrom != null) {
                    this.setErrorMessage(accountFrom.errorMessage, accountFrom.errorMessageType);
                    this.setNextButtonEnabled(accountFrom.isUsable, accountFrom.successMessage);
                }
                else
                    this.setNextButtonEnabled(false);
            }
        }
        // The screen-wide message is shown only when no account message is already visible. It
        // also disables Next even if the selected account is usable.
        if (this.transactionAccountsDto.hsaContributionErrorMessage != null && this.errorMessageText.getVisibility() != View.VISIBLE) {
            this.setErrorMessage(this.transactionAccountsDto.hsaContributionErrorMessage, HsaTransactionAccountsFragment.ERROR_MESSAGE_TYPE);
            this.setNextButtonEnabled(false);
        }
    }

    private void validateForDistribution()
    {
        this.setErrorMessage(null, null);
        FundedAccountDto fundedAccountTo = (FundedAccountDto) this.fromDistributionAccountTextView.getTag();
        if (fundedAccountTo != null)
        {
            if (!fundedAccountTo.isHSADistributionAllowed)
            {
                this.setErrorMessage(fundedAccountTo.distributionErrorMessage, fundedAccountTo.distributionErrorMessageType);
                this.setNextButtonEnabled(false);
            }
            else
            {
                HsaDistributionAccountDto accountFrom = (HsaDistributionAccountDto) this.toDistributionAccountSpinner.getSelectedItem();
                if (accountFrom != null) {
                    this.setErrorMessage(accountFrom.errorMessage, accountFrom.errorMessageType);
                    this.setNextButtonEnabled(accountFrom.isUsable, accountFrom.successMessage);
                }
                else
                    this.setNextButtonEnabled(false);
            }
        }
        // The screen-wide message is shown only when no account message is already visible. It
        // also disables Next even if the selected account is usable.
        if (this.transactionAccountsDto.hsaDistributionErrorMessage != null && this.errorMessageText.getVisibility() != View.VISIBLE) {
            this.setErrorMessage(this.transactionAccountsDto.hsaDistributionErrorMessage, HsaTransactionAccountsFragment.ERROR_MESSAGE_TYPE);
            this.setNextButtonEnabled(false);
        }
    }

    @Override
    public void onCallback(WebServiceResult webServiceResult) {
        this.loadingText.setVisibility(View.GONE);
        // Data takes precedence over a login result. The default error dialog covers any other
        // failure.
        if (null != webServiceResult.data)
        {
            this.transactionAccountsDto = (HsaTransactionAccountsDto) webServiceResult.data;
            this.bindView(null);
        }
        else if (webServiceResult.loginResult != null)
            this.displayConsumerLoginResultErrorDialog(webServiceResult.loginResult);
        else
            this.displayDefaultErrorDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_hsatransactionaccounts, container, false);

        this.screenTitle = rootView.findViewById(R.id.textview_hsatransactionaccounts_title);
        this.loadingText = rootView.findViewById(R.id.textview_hsatransactionaccounts_loading);

        this.tabHost = rootView.findViewById(R.id.tabhost_hsatransactionaccounts);
        this.tabHost.setup();
        // Distribution is added first, so it is tab 0 and contribution is tab 1. bindView and
        // setupTabTextColors depend on this order.
        this.tabHost.addTab(this.tabHost.newTabSpec(this.getString(R.string.hsatransactionaccounts_distributiontitle)).setIndicator(this.getString(R.string.hsatransactionaccounts_distributiontitle)).setContent(R.id.gridlayout_hsatransactionaccounts_distribution));
        this.tabHost.addTab(this.tabHost.newTabSpec(this.getString(R.string.hsatransactionaccounts_contributiontitle)).setIndicator(this.getString(R.string.hsatransactionaccounts_contributiontitle)).setContent(R.id.gridlayout_hsatransactionaccounts_contribution));

        this.fromContributionAccountSpinner = rootView.findViewById(R.id.spinner_hsatransactionaccounts_contributionfromaccount);
        this.toContributionAccountTextView = rootView.findViewById(R.id.textview_hsatransactionaccounts_contributiontoaccount);

        this.fromDistributionAccountTextView = rootView.findViewById(R.id.textview_hsatransactionaccounts_distributionfromaccount);
        this.toDistributionAccountSpinner = rootView.findViewById(R.id.spinner_hsatransactionaccounts_distributiontoaccount);
        this.errorMessageText = rootView.findViewById(R.id.textview_hsatransactionaccounts_errormessage);
        this.confirmationMessageText = rootView.findViewById(R.id.textview_hsatransactionaccounts_confirmationmessage);
        this.createBankAccountButton = rootView.findViewById(R.id.button_hsatransactionaccounts_createbankaccount);
        this.nextButton = rootView.findViewById(R.id.button_hsatransactionaccounts_next);

        // Tab 0 is current at this point, so tab 0 is colored as selected until bindView chooses
        // the real tab.
        this.setupTabTextColors();
        this.colorManager.tintTabBackground(this.tabHost.getTabWidget().getChildTabViewAt(0).getBackground());
        this.colorManager.tintTabBackground(this.tabHost.getTabWidget().getChildTabViewAt(1).getBackground());
        this.colorManager.applyTitleColor(this.screenTitle);
        this.colorManager.applyTextColor(rootView.findViewById(R.id.textview_hsatransactionaccounts_distributionfromlabel));
        this.colorManager.applyTextColor(this.fromDistributionAccountTextView);
        this.colorManager.applyTextColor(rootView.findViewById(R.id.textview_hsatransactionaccounts_distributiontolabel));
        this.colorManager.applyTextColor(rootView.findViewById(R.id.textview_hsatransactionaccounts_contributionfromlabel));
        this.colorManager.applyTextColor(rootView.findViewById(R.id.textview_hsatransactionaccounts_contributiontolabel));
        this.colorManager.applyTextColor(this.toContributionAccountTextView);
        this.colorManager.applyTextColor(this.confirmationMessageText);
        this.colorManager.applyTextColor(this.errorMessageText);
        this.colorManager.stylePrimaryButton(this.nextButton);
        this.loadingText.setVisibility(View.VISIBLE);
        this.colorManager.applyTextColor(this.loadingText);
        this.tabHost.setVisibility(View.GONE);

        // The spinners do not restore their own state, because their positions are saved and
        // reapplied by hand in onSaveInstanceState and onCreateView.
        this.fromContributionAccountSpinner.setSaveEnabled(false);
        this.toDistributionAccountSpinner.setSaveEnabled(false);
        this.errorMessageText.setVisibility(View.GONE);
        this.confirmationMessageText.setVisibility(View.GONE);

        // This is captured after applyTextColor, so non-error messages get the themed color rather
        // than the layout default.
        this.defaultTextViewColors = this.errorMessageText.getTextColors();

        // State saved before the accounts finished loading holds no accounts, so load them again
        if (savedInstanceState == null || savedInstanceState.getSerializable(HsaTransactionAccountsFragment.ACCOUNTS_DTO_KEY) == null)
            this.getHsaTransactionAccounts();
        else {
            this.transactionAccountsDto = (HsaTransactionAccountsDto) savedInstanceState.getSerializable(HsaTransactionAccountsFragment.ACCOUNTS_DTO_KEY);
            this.bindView(savedInstanceState.getInt(HsaTransactionAccountsFragment.CURRENT_TAB_INDEX_KEY));
            // Spinner positions are restored only after bindView has set the adapters. Selecting
            // before that would have no items to select.
            this.fromContributionAccountSpinner.setSelection(savedInstanceState.getInt(HsaTransactionAccountsFragment.FROM_SPINNER_POSITION_KEY));
            this.toDistributionAccountSpinner.setSelection(savedInstanceState.getInt(HsaTransactionAccountsFragment.TO_SPINNER_POSITION_KEY));
        }

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The tab index is restored through bindView, which passes it to setCurrentTab instead of
        // choosing the default tab.
        outState.putInt(HsaTransactionAccountsFragment.CURRENT_TAB_INDEX_KEY, this.tabHost.getCurrentTab());
        outState.putInt(HsaTransactionAccountsFragment.FROM_SPINNER_POSITION_KEY, this.fromContributionAccountSpinner.getSelectedItemPosition());
        outState.putInt(HsaTransactionAccountsFragment.TO_SPINNER_POSITION_KEY, this.toDistributionAccountSpinner.getSelectedItemPosition());
        // This is null if the accounts have not loaded yet, which makes a restore fetch them
        // again.
        outState.putSerializable(HsaTransactionAccountsFragment.ACCOUNTS_DTO_KEY, this.transactionAccountsDto);
    }
}
