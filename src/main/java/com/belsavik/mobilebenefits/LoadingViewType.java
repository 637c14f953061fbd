package com.belsavik.mobilebenefits;

/**
 * What a loading view is waiting for; LoadingMessages gives each one its label.
 */
public enum LoadingViewType {
    LoggingIn,
    Loading,
    SubmittingReceipt,
    SubmittingForm,
    SubmittingLostStolen,
    SubmittingHsaDistribution,
    SubmittingClaim,
    SubmittingReceiptWithCount,
    SubmittingDocumentWithCount,
    SubmittingExpense,
    DeletingExpense,
    UpdatingExpense,
    ChangingLoginInformation,
    SettingSecurityQuestions,
    ValidatingAnswer,
    AddingPayee,
    SubmittingDocuments,
    SubmittingPreferences
}
