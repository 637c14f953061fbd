/*
 * Maps loading states to the message text shown while work runs, and maps screen names and bank
 * account keys to the state to show. Callers pick a LoadingViewType through
 * lookupStateByScreenName or lookupStateByBankAccountKey, and formatLoadingMessage turns it into
 * text through getLoadingMessageId. Holds no state.
 */
package app.intents;

import android.app.Activity;

import com.belsavik.mobilebenefits.LoadingViewType;
import com.belsavik.mobilebenefits.rki.R;

public class LoadingMessages {

    /**
     * True only for the four receipt and document upload states. Other submitting states, such as
     * SubmittingClaim or SubmittingForm, give false.
     */
    public static boolean isSubmittingState(LoadingViewType state) {
        return LoadingViewType.SubmittingReceiptWithCount == state
                || LoadingViewType.SubmittingDocumentWithCount == state
                || LoadingViewType.SubmittingReceipt == state
                || LoadingViewType.SubmittingDocuments == state;
    }

    // Returns -1 when the state has no message
    private static int getLoadingMessageId(LoadingViewType state) {
        if (state == null) {
            return -1;
        }

        // Several states share one string: SubmittingForm, SubmittingLostStolen and
        // SubmittingHsaDistribution all map to loading_submitting.
        switch (state) {
            case LoggingIn:
                return R.string.loading_loggingin;
            case Loading:
                return R.string.all_loading;

            case SubmittingReceipt:
                return R.string.loading_submittingreceipt;

            case SubmittingForm:
            case SubmittingLostStolen:
            case SubmittingHsaDistribution:
                return R.string.loading_submitting;
            case SubmittingClaim:
                return R.string.loading_submittingclaim;
            // The WithCount states return format strings, which formatLoadingMessage fills from
            // its varargs, e.g. a receipt count of 3.
            case SubmittingReceiptWithCount:
                return R.string.loading_submittingreceiptformat;
            case SubmittingDocumentWithCount:
                return R.string.loading_submittingdocumentformat;

            case SubmittingExpense:
                return R.string.loading_submittingexpense;
            case DeletingExpense:
                return R.string.loading_deletingexpense;

            case UpdatingExpense:
                return R.string.loading_updatingexpense;

            case ChangingLoginInformation:
                return R.string.loading_changinglogininformation;

            case SettingSecurityQuestions:
                return R.string.loading_settingsecurityquestions;

            case ValidatingAnswer:
                return R.string.loading_validating;

            case AddingPayee:
                return R.string.loading_addingpayee;

            case SubmittingDocuments:
                return R.string.loading_submittingdocuments;

            case SubmittingPreferences:
                return R.string.loading_submittingpreferences;

            default:
                return -1;
        }
    }

    /**
     * Resolves the string id for the state, then runs String.format with the given objects.
     * Messages without placeholders simply ignore the extra arguments.
     */
    public static String formatLoadingMessage(Activity activity, LoadingViewType state, Object... objects) {
        return String.format(activity.getString(getLoadingMessageId(state)), objects);
    }

    public static LoadingViewType lookupStateByScreenName(String screenName) {
        // screenName must be non-null, because switching on a null String throws
        // NullPointerException. Names not listed fall through to null.
        switch (screenName) {
            case "ExpenseOptions":
            case "DashboardExpenseForm":
                return LoadingViewType.SubmittingExpense;
            case "ExpenseOptionsUpdate":
                return LoadingViewType.UpdatingExpense;
            case "ClaimOptions":
                return LoadingViewType.SubmittingClaim;
            case "LoginInformationOptions":
                return LoadingViewType.ChangingLoginInformation;
            case "SecurityQuestionsOptions":
                return LoadingViewType.SettingSecurityQuestions;
            case "RsaSecurityChallengeOptionsTransactionMonitoring":
            case "ElevatePermissionsOptions":
                return LoadingViewType.ValidatingAnswer;
            case "PayeeForm":
                return LoadingViewType.AddingPayee;
            case "UploadIdvDocuments":
                return LoadingViewType.SubmittingDocuments;
            case "NotificationPreferenceDetails":
                return LoadingViewType.SubmittingPreferences;
            case "HsaContributionOptions":
            case "DashboardExpensePayEobForm":
            case "DashboardExpensePayEobSummary":
            case "HsaDistributionOptions":
            case "HsaDistributionAdvanceAccountAffirmation":
            case "ForgotPasswordForms":
            case "RsaSecurityChallengeOptionsLogin":
            case "IdpFingerprintTokenAgreementForm":
                return LoadingViewType.Loading;
            case "MobileAgreementOptions":
                return LoadingViewType.SubmittingForm;
        }
        return null;
    }

    /**
     * The default here is the reverse of lookupStateByScreenName. Only the remove-link key returns
     * null, and any unknown key gives UpdatingExpense. A null key throws NullPointerException.
     */
    public static LoadingViewType lookupStateByBankAccountKey(String bankAccountKey) {
        switch (bankAccountKey) {
            case "BankAccountDetailsRemoveBankAccountLink":
                return null;
            case "NotificationPreferencesPostToUriWithConfirmation":
                return LoadingViewType.SubmittingPreferences;
        }
        return LoadingViewType.UpdatingExpense;
    }
}
