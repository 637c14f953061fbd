package com.belsavik.mobilebenefits.appauth;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.belsavik.mobilebenefits.rki.R;
import com.belsavik.mobilebenefits.webservice.WebServiceClient;

import auth.AuthHeaders;

/**
 * Stands in for the app-auth sign-in front end, the sign-in service's page, which is not rebuilt
 * here. "Sign in" asks the service (GET /login/appauth/code with the username and password) for a
 * one-time authorization code for that user and keeps it where BarcodeUtils.getAuthCode reads it
 * (shared preferences {@link #PREFS_NAME}, key {@link #KEY_AUTH_CODE}), then returns RESULT_OK; a
 * refusal shows the service's message. Cancel or Back return RESULT_CANCELED. LoginActivity starts
 * it for result 144 when app-auth login is on.
 */
public class AppAuthLoginActivity extends AppCompatActivity {

    public static final String PREFS_NAME = "app_auth";
    public static final String KEY_AUTH_CODE = "code";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appauthlogin);
        findViewById(R.id.button_appauthlogin_signin).setOnClickListener(v -> signIn());
        findViewById(R.id.button_appauthlogin_cancel).setOnClickListener(v -> finish());
    }

    private void signIn() {
        String username = ((TextView) findViewById(R.id.edittext_appauthlogin_username)).getText().toString();
        String password = ((TextView) findViewById(R.id.edittext_appauthlogin_password)).getText().toString();
        WebServiceClient.getAuthorized("/login/appauth/code", byte[].class, false, result -> {
            if (result.hasError()) {
                ((TextView) findViewById(R.id.textview_appauthlogin_error)).setText(result.loginResult == null
                        ? getString(R.string.all_genericerrormessage) : result.loginResult.getMessage());
                return;
            }
            getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                    .putString(KEY_AUTH_CODE, new String((byte[]) result.data))
                    .apply();
            setResult(RESULT_OK);
            finish();
        }, null, AuthHeaders.basicAuth(username, password));
    }
}
