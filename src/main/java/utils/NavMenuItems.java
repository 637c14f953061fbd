package utils;

import app.screenloader.ScreenLoader;

/**
 * Which of the settings screen's menu items the app's navigation offers.
 */
public final class NavMenuItems {

    private NavMenuItems() {
    }

    /** Logout is offered when the loaded settings have a "Logout" menu item. */
    public static boolean isLogoutVisible(ScreenLoader loader) {
        return loader.hasSettings() && loader.getSettings().getLogoutUri() != null;
    }
}
