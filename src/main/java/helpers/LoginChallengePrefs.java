package helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.belsavik.mobilebenefits.MobileBenefits;

/**
 * Which of the challenges the service puts to a login the user has been through on this device:
 * the security challenge at login and the security questions. Changing the login information
 * forgets both.
 */
public class LoginChallengePrefs {

    private static final LoginChallengePrefs INSTANCE = new LoginChallengePrefs();

    public static LoginChallengePrefs getInstance() {
        return INSTANCE;
    }

    public void markChallengeCompleted() {
        preferences().edit().putBoolean("ChallengeCompleted", true).apply();
    }

    public void markQuestionsCompleted() {
        preferences().edit().putBoolean("QuestionsCompleted", true).apply();
    }

    public void clearAll() {
        preferences().edit().clear().apply();
    }

    private static SharedPreferences preferences() {
        return MobileBenefits.getAppContext().getSharedPreferences("login_challenge", Context.MODE_PRIVATE);
    }
}
