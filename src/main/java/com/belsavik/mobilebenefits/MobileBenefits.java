package com.belsavik.mobilebenefits;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

import com.belsavik.mobilebenefits.rki.R;

import app.intents.RateTheAppManager;

import dagger.hilt.android.HiltAndroidApp;

/**
 * The application. It keeps the application context for the helpers that have no context of their own.
 */
@HiltAndroidApp(Application.class)
public class MobileBenefits extends Hilt_MobileBenefits {

    private static MobileBenefits instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        RateTheAppManager.migrateLegacyPreferences(this);
        RateTheAppManager.getOrCreate(this).checkVersionChange();
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    /**
     * The version name from the manifest, as the user agent and the about text show it.
     */
    public static String getVersionName() {
        try {
            return instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public boolean isSaveUsernameAllowed() {
        return getResources().getBoolean(R.bool.save_username_allowed);
    }
}
