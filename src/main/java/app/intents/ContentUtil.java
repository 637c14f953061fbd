package app.intents;

import android.app.Activity;

import com.belsavik.mobilebenefits.ScreenType;
import com.belsavik.mobilebenefits.activity.InvestmentsDashboardActivity;
import com.belsavik.mobilebenefits.activity.ReceiptOrganizerActivity;
import com.belsavik.mobilebenefits.activity.ScanEligibleActivity;
import com.belsavik.mobilebenefits.activity.SmartScanAreYouSureThisIsAnEobActivity;
import com.belsavik.mobilebenefits.activity.SmartScanEobCarriersActivity;
import com.belsavik.mobilebenefits.activity.SmartScanEobScanFormActivity;
import com.belsavik.mobilebenefits.activity.SmartScanEobSummaryActivity;
import com.belsavik.mobilebenefits.activity.SmartScanMultipleClaimsActivity;

/**
 * Which activity shows a kind of screen. Only the activities in the build so far are mapped; the
 * other screen types throw IllegalArgumentException until their activities join.
 */
public class ContentUtil {

    public static Class<? extends Activity> getActivityClass(ScreenType type) {
        switch (type) {
            case InvestmentsDashboard:
                return InvestmentsDashboardActivity.class;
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
            default:
                throw new IllegalArgumentException("No activity shows " + type);
        }
    }

    /**
     * The kind of screen a content names (a link's or list item's content): the ScreenType of the
     * same name, e.g. "SmartScanEobSummary"; Generic for any other content, and for none.
     */
    public static ScreenType getForm(String content) {
        for (ScreenType type : ScreenType.values()) {
            if (type.name().equals(content)) {
                return type;
            }
        }
        return ScreenType.Generic;
    }
}
