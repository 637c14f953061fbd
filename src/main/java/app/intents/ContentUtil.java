/*
 * Three static lookups with no state of their own, for reaching a kind of screen. getForm turns a
 * content string into a ScreenType, and that kind can go to getActivityClass for the activity to
 * start, or to fragmentFor for a new fragment in Home's details pane. The two lookups fail
 * differently on a kind they do not list: getActivityClass throws, while fragmentFor falls back to
 * the generic ScreenFragment. Any string getForm cannot match becomes Generic, and
 * getActivityClass maps Generic to ScreenActivity, so unmatched content still opens an activity.
 */
package app.intents;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import com.belsavik.mobilebenefits.ScreenType;
import com.belsavik.mobilebenefits.activity.AcceptDocumentActivity;
import com.belsavik.mobilebenefits.activity.ChartActivity;
import com.belsavik.mobilebenefits.activity.ClaimsRequiringReceiptsActivity;
import com.belsavik.mobilebenefits.activity.ContactUsActivity;
import com.belsavik.mobilebenefits.activity.DebitCardDetailsActivity;
import com.belsavik.mobilebenefits.activity.DebitCardLostStolenActivity;
import com.belsavik.mobilebenefits.activity.DebitCardsActivity;
import com.belsavik.mobilebenefits.activity.ExpenseOptionsActivity;
import com.belsavik.mobilebenefits.activity.HsaInvestmentsActivity;
import com.belsavik.mobilebenefits.activity.HsaTransactionAccountsActivity;
import com.belsavik.mobilebenefits.activity.InvestmentsAutoInvestActivity;
import com.belsavik.mobilebenefits.activity.InvestmentsAutoInvestLearnMoreActivity;
import com.belsavik.mobilebenefits.activity.InvestmentsAutoInvestSettingsActivity;
import com.belsavik.mobilebenefits.activity.InvestmentsDashboardActivity;
import com.belsavik.mobilebenefits.activity.InvestmentsOneTimeTransferBuyAutoInvestChangeActivity;
import com.belsavik.mobilebenefits.activity.InvestmentsOneTimeTransferBuyAutoInvestSuspendActivity;
import com.belsavik.mobilebenefits.activity.InvestmentsOneTimeTransferBuyCurrentElectionsActivity;
import com.belsavik.mobilebenefits.activity.InvestmentsOneTimeTransferBuyCustomActivity;
import com.belsavik.mobilebenefits.activity.InvestmentsOneTimeTransferSellAutoInvestChangeActivity;
import com.belsavik.mobilebenefits.activity.InvestmentsOneTimeTransferSellAutoInvestSuspendActivity;
import com.belsavik.mobilebenefits.activity.InvestmentsOneTimeTransferSellCurrentElectionsActivity;
import com.belsavik.mobilebenefits.activity.InvestmentsOneTimeTransferSellCustomActivity;
import com.belsavik.mobilebenefits.activity.InvestmentsRealignActivity;
import com.belsavik.mobilebenefits.activity.InvestmentsRealignAndUpdateActivity;
import com.belsavik.mobilebenefits.activity.InvestmentsSuccessActivity;
import com.belsavik.mobilebenefits.activity.InvestmentsTransferDollarToDollarSellActivity;
import com.belsavik.mobilebenefits.activity.InvestmentsTransferDollarToPercentSellActivity;
import com.belsavik.mobilebenefits.activity.InvestmentsTransferPercentToPercentSellActivity;
import com.belsavik.mobilebenefits.activity.NextReimbursementActivity;
import com.belsavik.mobilebenefits.activity.ProfileActivity;
import com.belsavik.mobilebenefits.activity.ReceiptOrganizerActivity;
import com.belsavik.mobilebenefits.activity.ResourceDetailActivity;
import com.belsavik.mobilebenefits.activity.ScanEligibleActivity;
import com.belsavik.mobilebenefits.activity.ScreenActivity;
import com.belsavik.mobilebenefits.activity.SmartScanAreYouSureThisIsAnEobActivity;
import com.belsavik.mobilebenefits.activity.SmartScanEobCarriersActivity;
import com.belsavik.mobilebenefits.activity.SmartScanEobScanFormActivity;
import com.belsavik.mobilebenefits.activity.SmartScanEobSummaryActivity;
import com.belsavik.mobilebenefits.activity.SmartScanMultipleClaimsActivity;
import com.belsavik.mobilebenefits.activity.WebViewActivity;
import com.belsavik.mobilebenefits.fragment.AcceptDocumentFragment;
import com.belsavik.mobilebenefits.fragment.ClaimsRequiringReceiptsFragment;
import com.belsavik.mobilebenefits.fragment.ContactUsFragment;
import com.belsavik.mobilebenefits.fragment.ExpenseOptionsFragment;
import com.belsavik.mobilebenefits.fragment.HsaTransactionAccountsFragment;
import com.belsavik.mobilebenefits.fragment.NextReimbursementFragment;
import com.belsavik.mobilebenefits.fragment.ResourceDetailFragment;
import com.belsavik.mobilebenefits.fragment.ScreenFragment;
import com.belsavik.mobilebenefits.fragment.WebViewFragment;

/**
 * Which activity, and in Home's details pane which fragment, shows a kind of screen, and which kind
 * a screen's, link's or list item's content names. The activities started straight by their own
 * intents (home, login, camera, PDF, the transaction summaries) are not kinds of screen here.
 */
public class ContentUtil {

    /**
     * Returns the activity class that shows a kind of screen, by a switch with several kinds
     * sharing one class. A kind with no case here reaches the default and throws. A ScreenType
     * that getForm can return by name therefore needs a case here before its content can be opened
     * this way. A null type throws NullPointerException, because Java's switch on an enum
     * dereferences its argument.
     */
    public static Class<? extends Activity> getActivityClass(ScreenType type) {
        switch (type) {
            // Generic is getForm's fallback, so content that names no ScreenType is shown by
            // ScreenActivity together with these three kinds.
            case Generic:
            case BankAccountMicroDepositActivationNotice:
            case BankInstitutionInformation:
            case NotificationPreferences:
                return ScreenActivity.class;
            case Html:
                return WebViewActivity.class;
            // Every agreement and disclaimer kind, including the investment transfer and realign
            // disclaimers, is shown by the same document activity. In fragmentFor only Agreement
            // and the two HSA disclaimers get AcceptDocumentFragment. The investment disclaimers
            // fall to ScreenFragment when shown in the details pane.
            case Agreement:
            case HsaContributionDisclaimer:
            case HsaDistributionDisclaimer:
            case RepaymentDisclaimer:
            case InvestmentsOneTimeTransferBuyCurrentElectionsDisclaimer:
            case InvestmentsOneTimeTransferBuyCustomDisclaimer:
            case InvestmentsOneTimeTransferSellCurrentElectionsDisclaimer:
            case InvestmentsOneTimeTransferSellCustomDisclaimer:
            case InvestmentsRealignAndUpdateDisclaimer:
            case InvestmentsRealignDisclaimer:
            case InvestmentsTransferDollarToDollarDisclaimer:
            case InvestmentsTransferDollarToPercentDisclaimer:
            case InvestmentsTransferPercentToPercentDisclaimer:
                return AcceptDocumentActivity.class;
            // Both kinds share one detail activity, just as fragmentFor gives both a
            // ResourceDetailFragment.
            case BankAccounts:
            case Dashboard:
                return ResourceDetailActivity.class;
            case Chart:
                return ChartActivity.class;
            case ClaimsRequiringReceipts:
                return ClaimsRequiringReceiptsActivity.class;
            case ContactUs:
                return ContactUsActivity.class;
            case DebitCardList:
                return DebitCardsActivity.class;
            case DebitCardDetails:
                return DebitCardDetailsActivity.class;
            case DebitCardLostStolen:
                return DebitCardLostStolenActivity.class;
            case ExpenseForm:
                return ExpenseOptionsActivity.class;
            case HsaInvestments:
                return HsaInvestmentsActivity.class;
            case HsaTransactionAccounts:
                return HsaTransactionAccountsActivity.class;
            case InvestmentsAutoInvest:
                return InvestmentsAutoInvestActivity.class;
            case InvestmentsAutoInvestLearnMore:
                return InvestmentsAutoInvestLearnMoreActivity.class;
            case InvestmentsAutoInvestSettings:
                return InvestmentsAutoInvestSettingsActivity.class;
            case InvestmentsDashboard:
                return InvestmentsDashboardActivity.class;
            case InvestmentsOneTimeTransferBuyAutoInvestChange:
                return InvestmentsOneTimeTransferBuyAutoInvestChangeActivity.class;
            case InvestmentsOneTimeTransferBuyAutoInvestSuspend:
                return InvestmentsOneTimeTransferBuyAutoInvestSuspendActivity.class;
            case InvestmentsOneTimeTransferBuyCurrentElections:
                return InvestmentsOneTimeTransferBuyCurrentElectionsActivity.class;
            case InvestmentsOneTimeTransferBuyCustom:
                return InvestmentsOneTimeTransferBuyCustomActivity.class;
            case InvestmentsOneTimeTransferSellAutoInvestChange:
                return InvestmentsOneTimeTransferSellAutoInvestChangeActivity.class;
            case InvestmentsOneTimeTransferSellAutoInvestSuspend:
                return InvestmentsOneTimeTransferSellAutoInvestSuspendActivity.class;
            case InvestmentsOneTimeTransferSellCurrentElections:
                return InvestmentsOneTimeTransferSellCurrentElectionsActivity.class;
            case InvestmentsOneTimeTransferSellCustom:
                return InvestmentsOneTimeTransferSellCustomActivity.class;
            case InvestmentsRealign:
                return InvestmentsRealignActivity.class;
            case InvestmentsRealignAndUpdate:
                return InvestmentsRealignAndUpdateActivity.class;
            case InvestmentsSuccess:
                return InvestmentsSuccessActivity.class;
            case InvestmentsTransferDollarToDollarSell:
                return InvestmentsTransferDollarToDollarSellActivity.class;
            case InvestmentsTransferDollarToPercentSell:
                return InvestmentsTransferDollarToPercentSellActivity.class;
            case InvestmentsTransferPercentToPercentSell:
                return InvestmentsTransferPercentToPercentSellActivity.class;
            case NextReimbursement:
                return NextReimbursementActivity.class;
            case Profile:
                return ProfileActivity.class;
            case ReceiptOrganizer:
                return ReceiptOrganizerActivity.class;
            case ScanEligible:
                return ScanEligibleActivity.class;
            case SmartScanAreYouSureThisIsAnEob:
                return SmartScanAreYouSureThisIsAnEobActivity.class;
            case SmartScanEobCarriers:
                return SmartScanEobCarriersActivity.class;
            case SmartScanEobScanForm:
                return SmartScanEobScanFormActivity.class;
            case SmartScanEobSummary:
                return SmartScanEobSummaryActivity.class;
            case SmartScanMultipleClaims:
                return SmartScanMultipleClaimsActivity.class;
            // The message names the kind, e.g. "No activity shows Foo" for a type Foo, so the kind
            // that lacks a case can be found from the exception.
            default:
                throw new IllegalArgumentException("No activity shows " + type);
        }
    }

    /**
     * The fragment that shows a kind of screen in Home's details pane: the kinds HomeActivity
     * hands a fragment's arguments to; the generic list for the others.
     */
    public static Fragment fragmentFor(ScreenType type) {
        // Each call builds a new fragment and sets no arguments on it. Passing the screen's data
        // in the fragment's arguments is left to the caller. As in getActivityClass, a null type
        // throws NullPointerException from the switch.
        switch (type) {
            case Html:
                return new WebViewFragment();
            case Agreement:
            case HsaContributionDisclaimer:
            case HsaDistributionDisclaimer:
                return new AcceptDocumentFragment();
            case BankAccounts:
            case Dashboard:
                return new ResourceDetailFragment();
            case ClaimsRequiringReceipts:
                return new ClaimsRequiringReceiptsFragment();
            case ContactUs:
                return new ContactUsFragment();
            case ExpenseForm:
                return new ExpenseOptionsFragment();
            case HsaTransactionAccounts:
                return new HsaTransactionAccountsFragment();
            case NextReimbursement:
                return new NextReimbursementFragment();
            // The fallback covers Generic and every kind that has an activity of its own but no
            // pane fragment here, such as Chart or Profile, so this method never throws for a
            // non-null kind.
            default:
                return new ScreenFragment();
        }
    }

    /**
     * The kind of screen a content leads to (a link's, list item's or loaded screen's content): the
     * home screen's scan link opens the scanner, a SmartScan carrier its EOB form; else the
     * ScreenType of the same name, e.g. "SmartScanEobSummary"; Generic for any other content, and
     * for none.
     */
    public static ScreenType getForm(String content) {
        // These two contents are checked before the name search because neither is matched as a
        // ScreenType name. "ScanAnEligibleExpenseItem" gives ScanEligible, which getActivityClass
        // maps to ScanEligibleActivity. "SmartScanEobCarriersCarrier" gives SmartScanEobScanForm
        // and so SmartScanEobScanFormActivity. Calling equals on the literal makes a null content
        // simply fail both tests.
        if ("ScanAnEligibleExpenseItem".equals(content)) {
            return ScreenType.ScanEligible;
        } else if ("SmartScanEobCarriersCarrier".equals(content)) {
            return ScreenType.SmartScanEobScanForm;
        }
        // A linear scan over every ScreenType compares each name exactly and case-sensitively, so
        // "SmartScanEobSummary" matches but "smartscaneobsummary" does not. For a null content,
        // name().equals(null) is false for every kind, so the loop finds nothing.
        for (ScreenType type : ScreenType.values()) {
            if (type.name().equals(content)) {
                return type;
            }
        }
        // Reached for a null content or any string that matches neither special content nor a
        // ScreenType name. Generic then leads to ScreenActivity in getActivityClass and to
        // ScreenFragment in fragmentFor.
        return ScreenType.Generic;
    }
}
