/*
 * Builds the profile screen once ScreenLoader hands back its loader. Each row is shown or hidden
 * depending on the stored login result, on URIs and titles in the loader settings, on fingerprint
 * availability, on analytics consent and on NavMenuItems. Rows that stay visible are styled by the
 * injected ColorManager. Their click handlers open screens through the activity captured in
 * onAttach, cast to ScreenActivity at click time. Some buttons re-read settings or preferences
 * when clicked, so a click uses the values current at that moment rather than those seen when the
 * view was built.
 */
package com.belsavik.mobilebenefits.fragment;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.button.MaterialButton;
import com.belsavik.mobilebenefits.ScreenType;
import com.belsavik.mobilebenefits.activity.BaseActivity;
import com.belsavik.mobilebenefits.activity.BaseActivity.NavigationLevel;
import com.belsavik.mobilebenefits.activity.ScreenActivity;
import com.belsavik.mobilebenefits.rki.R;

import dagger.hilt.android.AndroidEntryPoint;
import javax.inject.Inject;

import app.dialogs.FingerprintAuthDialog;
import app.intents.AdvancedOptionsPrefs;
import app.intents.AnalyticsTracker;
import app.intents.ColorManager;
import utils.LoginResultStore;
import handlers.FingerprintLoginListener;
import fingerprint.FingerprintPrefs;
import app.screenloader.ScreenLoader;
import utils.BarcodeUtils;
import utils.NavMenuItems;

/**
 * Hilt generates Hilt_ProfileFragment as a subclass of BaseFragment, and that generated class
 * injects colorManager before any view code here uses it.
 */
@AndroidEntryPoint(BaseFragment.class)
public class ProfileFragment extends Hilt_ProfileFragment {
    /**
     * Set in onAttach and read by the click lambdas; those lambdas cast it to ScreenActivity, so a
     * click throws ClassCastException under any other host.
     */
    private Activity hostActivity;
    @Inject
    protected ColorManager colorManager;

    @Override
    public String getAnalyticsScreenKey() {
        // Constant key that names this screen; it does not depend on any fragment state.
        return "Profile";
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Stored before onCreateView runs, so it is already set when continueViewCreation builds
        // the click handlers.
        hostActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_profile, container, false);
        // The inflated view is returned at once, and all controls are configured later inside
        // continueViewCreation, whenever ScreenLoader invokes this callback; until then the layout
        // shows its default state.
        ScreenLoader.load(getContext(), settings -> continueViewCreation(view, settings));
        return view;
    }

    /**
     * Runs once per inflated view and decides each control independently, so hiding one row never
     * affects another; the loader passed in is the one every click handler below reads from.
     */
    private void continueViewCreation(View view, ScreenLoader loader) {
        TextView consumerFullName = view.findViewById(R.id.textview_profile_consumerfullname);
        // A null or empty full name hides the field entirely instead of showing a blank line.
        if (TextUtils.isEmpty(LoginResultStore.getInstance().getFullName())) {
            consumerFullName.setVisibility(View.GONE);
        } else {
            colorManager.applyBodyColor(consumerFullName);
            consumerFullName.setText(LoginResultStore.getInstance().getFullName());
        }

        TextView lastLoginMessage = view.findViewById(R.id.textview_profile_lastlogindisplaymessage);
        if (TextUtils.isEmpty(LoginResultStore.getInstance().getLastLoginMessage())) {
            lastLoginMessage.setVisibility(View.GONE);
        } else {
            colorManager.applyBodyColor(lastLoginMessage);
            lastLoginMessage.setText(LoginResultStore.getInstance().getLastLoginMessage());
        }

        MaterialButton changeUserPass = view.findViewById(R.id.button_profile_changeuserpass);
        // The same settings URI decides visibility here and is read again on click, so a later
        // change in settings changes what the click opens.
        if (loader.getSettings().getStartupBundleLoginUri() == null) {
            changeUserPass.setVisibility(View.GONE);
        } else {
            colorManager.styleButton(changeUserPass);
            changeUserPass.setOnClickListener(
                    v -> ((ScreenActivity) hostActivity).startScreen(loader.getSettings().getStartupBundleLoginUri(), getString(R.string.all_changeuserpasstitle), null, NavigationLevel.Other)
            );
        }

        MaterialButton bankAccounts = view.findViewById(R.id.button_profile_bankaccounts);
        // All three conditions must hold; for example, a bank accounts title with a null URI still
        // hides the button.
        if (loader.hasSettings()
                && loader.getSettings().bankAccountsTitle != null
                && loader.getSettings().bankAccountsUri != null) {
            bankAccounts.setVisibility(View.VISIBLE);
            bankAccounts.setText(loader.getSettings().bankAccountsTitle);
            // The URI string is parsed on every click, not once at bind time.
            bankAccounts.setOnClickListener(
                    v -> ((ScreenActivity) hostActivity).startProfileScreen(Uri.parse(loader.getSettings().bankAccountsUri), loader.getSettings().bankAccountsTitle)
            );
            colorManager.styleButton(bankAccounts);
        } else {
            bankAccounts.setVisibility(View.GONE);
        }

        MaterialButton notificationPreferences = view.findViewById(R.id.button_profile_notificationpreferences);
        if (loader.hasSettings()
                && loader.getSettings().notificationPreferencesTitle != null
                && loader.getSettings().notificationPreferencesUri != null) {
            notificationPreferences.setVisibility(View.VISIBLE);
            notificationPreferences.setText(loader.getSettings().notificationPreferencesTitle);
            notificationPreferences.setOnClickListener(
                    v -> ((ScreenActivity) hostActivity).startScreen(Uri.parse(loader.getSettings().notificationPreferencesUri), loader.getSettings().notificationPreferencesTitle, ScreenType.NotificationPreferences, NavigationLevel.Other)
            );
            colorManager.styleButton(notificationPreferences);
        } else {
            notificationPreferences.setVisibility(View.GONE);
        }

        MaterialButton debitCards = view.findViewById(R.id.button_profile_debitcard);
        // The debit card URI only decides visibility; the click passes a null URI and leaves
        // ScreenType.DebitCardList to pick what opens.
        if (loader.getSettings().getDebitCardUri() == null) {
            debitCards.setVisibility(View.GONE);
        } else {
            colorManager.styleButton(debitCards);
            debitCards.setOnClickListener(
                    v -> ((ScreenActivity) hostActivity).startScreen(null, getString(R.string.all_debitcardstitle), ScreenType.DebitCardList, NavigationLevel.Other)
            );
        }

        MaterialButton documents = view.findViewById(R.id.button_profile_documents);
        if (loader.getSettings().getDocumentsUri() == null) {
            documents.setVisibility(View.GONE);
        } else {
            colorManager.styleButton(documents);
            documents.setOnClickListener(
                    v -> ((ScreenActivity) hostActivity).startScreen(loader.getSettings().getDocumentsUri(), getString(R.string.all_documentstitle), null, NavigationLevel.Other)
            );
        }

        MaterialButton contactUs = view.findViewById(R.id.button_profile_contactus);
        // A null result from BarcodeUtils.toUri hides the button, and the same conversion is
        // repeated when the button is clicked.
        if (BarcodeUtils.toUri(loader.getSettings().getHelpUri()) == null) {
            contactUs.setVisibility(View.GONE);
        } else {
            colorManager.styleButton(contactUs);
            contactUs.setOnClickListener(
                    v -> ((ScreenActivity) hostActivity).startScreen(BarcodeUtils.toUri(loader.getSettings().getHelpUri()), getString(R.string.all_contactustitle), ScreenType.ContactUs, NavigationLevel.Other)
            );
        }

        MaterialButton fingerprint = view.findViewById(R.id.button_profile_switchfingerprintlogin);
        if (FingerprintPrefs.getInstance().isFingerprintAvailable(getContext()) == false) {
            fingerprint.setVisibility(View.GONE);
        } else {
            colorManager.styleButton(fingerprint);
            // The label reflects the preference at bind time, while the click handler below checks
            // it again, so the action taken follows the current setting.
            fingerprint.setText(AdvancedOptionsPrefs.getInstance(getContext()).hasFingerprintEnabled()
                    ? R.string.settings_disablefingerprint
                    : R.string.settings_enablefingerprint);
            fingerprint.setOnClickListener(v -> {
                if (AdvancedOptionsPrefs.getInstance(getContext()).hasFingerprintEnabled()) {
                    new AlertDialog.Builder(v.getContext())
                            .setTitle(R.string.settings_disablefingerprint)
                            .setMessage(R.string.settings_disablefingerprintconfirmationmessage)
                            .setCancelable(true)
                            .setNegativeButton(v.getContext().getString(R.string.all_dialogno), (dialog, which) -> {
                            })
                            .setPositiveButton(v.getContext().getString(R.string.all_dialogyes), (dialog, which) -> {
                                // The token is cleared before logging out, so the fingerprint
                                // login is already gone by the time the logout message appears.
                                FingerprintPrefs.getInstance().clearFingerprintToken(getContext());
                                BaseActivity.showMessageAndLogout(getContext(), getString(R.string.all_logoutmessage_default));
                            })
                            .create().show();
                } else {
                    // This local variable shadows the field. If the activity is not a
                    // BaseActivity, the click does nothing.
                    FragmentActivity hostActivity = getActivity();
                    if (hostActivity instanceof BaseActivity) {
                        BaseActivity activity = (BaseActivity) hostActivity;
                        FingerprintAuthDialog fingerprintDialog = new FingerprintAuthDialog();
                        // The listener receives the activity so it can react once the fingerprint
                        // dialog completes.
                        fingerprintDialog.setListener(new FingerprintLoginListener(activity));
                        activity.showDialogFragment(fingerprintDialog);
                    }
                }
            });
        }

        // The consent result arrives through a callback, so the analytics button keeps its default
        // layout state until then. The isAdded check skips the update when the fragment has
        // already been detached.
        AnalyticsTracker.getInstance().setConsentListener(enabled -> {
            if (false == isAdded()) {
                return;
            }
            MaterialButton button = view.findViewById(R.id.button_profile_analyticsprivacy);
            if (enabled) {
                colorManager.styleButton(button);
                button.setText(R.string.all_analyticsprivacytitle);
                // The title string is read from the host activity's application context when the
                // button is clicked.
                button.setOnClickListener(
                        v -> ((ScreenActivity) hostActivity).startScreen(AnalyticsTracker.getInstance().getPrivacyUri(), hostActivity.getApplicationContext().getString(R.string.all_analyticsprivacytitle), null, NavigationLevel.Other)
                );
            } else {
                button.setVisibility(View.GONE);
            }
        });

        MaterialButton logout = view.findViewById(R.id.button_profile_logout);
        // Whether logout appears is decided by NavMenuItems from the same loader used above.
        if (NavMenuItems.isLogoutVisible(loader)) {
            logout.setText(R.string.profile_logout);
            logout.setOnClickListener(
                    v -> {
                        // This uses the same logout path as disabling fingerprint login, with the
                        // default logout message.
                        BaseActivity.showMessageAndLogout(getContext(), getString(R.string.all_logoutmessage_default));

                    }
            );
            logout.setVisibility(View.VISIBLE);
            colorManager.styleButton(logout);
        } else {
            logout.setVisibility(View.GONE);
        }
    }
}
