package com.belsavik.mobilebenefits;

/**
 * The kind of screen a navigation opens, which decides the activity that shows it. Intents carry
 * it by name (IntentFactory's "extras:viewType").
 */
public enum ScreenType {
    Generic,
    Html,
    Agreement,
    BankAccounts,
    BankAccountMicroDepositActivationNotice,
    BankInstitutionInformation,
    ContactUs,
    DebitCardList,
    DebitCardDetails,
    DebitCardLostStolen,
    ExpenseForm,
    HsaContributionDisclaimer,
    HsaDistributionDisclaimer,
    HsaInvestments,
    HsaTransactionAccounts,
    InvestmentsAutoInvestLearnMore,
    InvestmentsAutoInvestSettings,
    InvestmentsDashboard,
    InvestmentsOneTimeTransferBuyCurrentElectionsDisclaimer,
    InvestmentsOneTimeTransferBuyCustomDisclaimer,
    InvestmentsOneTimeTransferSellCurrentElectionsDisclaimer,
    InvestmentsOneTimeTransferSellCustomDisclaimer,
    InvestmentsRealignAndUpdateDisclaimer,
    InvestmentsRealignDisclaimer,
    InvestmentsSuccess,
    InvestmentsTransferDollarToDollarDisclaimer,
    InvestmentsTransferDollarToPercentDisclaimer,
    InvestmentsTransferPercentToPercentDisclaimer,
    NotificationPreferences,
    ReceiptOrganizer,
    RepaymentDisclaimer,
    ScanEligible,
    SmartScanEobSummary
}
