package utils;

import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ConsumerLoginResult;

/**
 * Keeps the result of the last successful login step for the session; a full session reset drops it.
 * It is the session's user as the profile shows it: full name and last-login message.
 */
public class LoginResultStore {

    private static final LoginResultStore INSTANCE = new LoginResultStore();

    private ConsumerLoginResult loginResult;

    public static LoginResultStore getInstance() {
        return INSTANCE;
    }

    public void store(ConsumerLoginResult result) {
        loginResult = result;
    }

    /** The user's full name as the login gave it; null before a login or when it gave none. */
    public String getFullName() {
        return loginResult == null ? null : loginResult.consumerFullName;
    }

    /** The message about the user's previous login; null before a login or when it gave none. */
    public String getLastLoginMessage() {
        return loginResult == null ? null : loginResult.lastLoginDisplayMessage;
    }

    public static void clear() {
        INSTANCE.loginResult = null;
    }
}
