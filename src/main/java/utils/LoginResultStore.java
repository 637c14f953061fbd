package utils;

import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ConsumerLoginResult;

/**
 * Keeps the result of the last successful login step for the session; a full session reset drops it.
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

    public static void clear() {
        INSTANCE.loginResult = null;
    }
}
