/*
 * Hosts a WebViewFragment for a server-described screen, recreating the fragment each time a
 * screen is bound and passing that screen to it.
 */
package com.belsavik.mobilebenefits.activity;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belsavik.mobilebenefits.fragment.WebViewFragment;
import com.belsavik.mobilebenefits.rki.R;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;

public class WebViewActivity extends ScreenActivity {

    private WebViewFragment webViewFragment = null;

    @Override
    public void bindScreen(Screen screen, boolean restoringFromSavedInstanceStateBundle) {
        setContentView(R.layout.activity_fragment_container);
        setToolbarTitle(screen.title);
        navigateHome();
        restoreScreen(screen);
        if (findViewById(R.id.fragment_container) != null) {
            try {
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // A fragment from an earlier bind is removed in the same transaction that adds its
                // replacement, so only one stays in the container.
                if (webViewFragment != null) {
                    fragmentTransaction.remove(webViewFragment);
                }
                webViewFragment = new WebViewFragment();
                fragmentTransaction.add(R.id.fragment_container, webViewFragment);
                fragmentTransaction.commit();
            } catch (Exception exception) {
                exception.printStackTrace();
                // Clearing the field on failure skips the bindScreen call below.
                webViewFragment = null;
            }
        }
        if (webViewFragment != null) {
            // commit only schedules the transaction, so the fragment receives the screen before
            // the transaction has run.
            webViewFragment.bindScreen(screen);
        }
    }
}
