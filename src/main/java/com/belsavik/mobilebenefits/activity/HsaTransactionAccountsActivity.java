/*
 * Shows HSA transaction accounts in a single fragment container with an empty toolbar title.
 * createFragment builds the fragment from the launching intent's data URI.
 */
package com.belsavik.mobilebenefits.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.belsavik.mobilebenefits.fragment.HsaTransactionAccountsFragment;
import com.belsavik.mobilebenefits.rki.R;

@SuppressWarnings("SpellCheckingInspection")
public class HsaTransactionAccountsActivity extends FragmentContainerActivity {
    //region Overrides---------------------------------------------------------------------------------
    @Override
    protected void onResume() {
        super.onResume();
        // Home navigation is set on every resume, not only at creation.
        navigateHome();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);
        setToolbarTitle("");
        initLayout(savedInstanceState);
    }

    @Override
    protected Fragment createFragment() {
        Fragment result = new HsaTransactionAccountsFragment();
        Intent intent = getIntent();
        Uri uri = intent.getData();
        // Without a data URI the fragment is created with no arguments at all.
        if (uri != null) {
            Bundle args = new Bundle();
            args.putString("HsaTransactionAccountsUri", uri.toString());
            result.setArguments(args);
        }
        return result;
    }
    //endregion
}
