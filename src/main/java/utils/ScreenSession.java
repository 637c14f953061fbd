package utils;

import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;

/**
 * The screen a failed login asks the user to go through first (a challenge, an agreement, a
 * password change), and the request code the login screen starts it with.
 */
public class ScreenSession {

    /** LoginActivity retries the login when a screen started with this code returns OK. */
    private static final int REQUEST_CODE_LOGIN_SCREEN = 128;

    private static final ScreenSession INSTANCE = new ScreenSession();

    private Screen screen;

    public static ScreenSession getInstance() {
        return INSTANCE;
    }

    /** Takes the login result's screen; null when the result names none. */
    public void setAuthInfo(Screen authInfoBundle) {
        screen = authInfoBundle;
    }

    public Screen getScreen() {
        return screen;
    }

    public int getRequestCode() {
        return REQUEST_CODE_LOGIN_SCREEN;
    }
}
