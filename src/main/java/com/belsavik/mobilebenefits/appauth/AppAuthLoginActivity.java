package com.belsavik.mobilebenefits.appauth;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.belsavik.mobilebenefits.rki.R;

import java.util.UUID;

/**
 * Stands in for the app-auth sign-in front end, which opens the sign-in service and takes the
 * authorization code from its answer. There is no real OAuth here: "Sign in" makes a new random
 * one-time code and keeps it where BarcodeUtils.getAuthCode reads it (shared preferences
 * {@link #PREFS_NAME}, key {@link #KEY_AUTH_CODE}), then returns RESULT_OK; Cancel or Back
 * return RESULT_CANCELED. LoginActivity starts it for result 144 when app-auth login is on.
 */
public class AppAuthLoginActivity extends AppCompatActivity {

    public static final String PREFS_NAME = "app_auth";
    public static final String KEY_AUTH_CODE = "code";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appauthlogin);
        findViewById(R.id.button_appauthlogin_signin).setOnClickListener(v -> {
            getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                    .putString(KEY_AUTH_CODE, UUID.randomUUID().toString())
                    .apply();
            setResult(RESULT_OK);
            finish();
        });
        findViewById(R.id.button_appauthlogin_cancel).setOnClickListener(v -> finish());
    }
}
