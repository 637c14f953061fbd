package app.intents;

import android.app.Activity;

import com.belsavik.mobilebenefits.ScreenType;
import com.belsavik.mobilebenefits.activity.InvestmentsDashboardActivity;
import com.belsavik.mobilebenefits.activity.ReceiptOrganizerActivity;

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
            default:
                throw new IllegalArgumentException("No activity shows " + type);
        }
    }
}
