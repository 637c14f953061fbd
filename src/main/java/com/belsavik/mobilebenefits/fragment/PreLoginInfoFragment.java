/*
 * Builds the information screen shown before login: contact buttons driven by feature flags, a
 * version label and a hidden advanced-options panel. onCreateView inflates into the view field,
 * binds, and then runs the three setup methods. Each of them reads views from that field, so they
 * must run after inflation. Tapping the version label ten times turns advanced options on
 * persistently and re-runs the panel setup, so the panel appears without reopening the screen. The
 * panel toggles a color preview preference and a header logo preview flag.
 */
package com.belsavik.mobilebenefits.fragment;

import android.content.Intent;
import android.net.MailTo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.button.MaterialButton;
import com.belsavik.mobilebenefits.MobileBenefits;
import com.belsavik.mobilebenefits.activity.ScreenActivity;
import com.belsavik.mobilebenefits.rki.R;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ScreenList;

import java.util.List;

import utils.BarcodeUtils;

import app.intents.AdvancedOptionsPrefs;
import app.intents.FeatureFlags;
import app.intents.IntentFactory;

import images.ImageLoaders;

public class PreLoginInfoFragment extends ScreenBaseFragment {
    /**
     * Counts taps on the version label for this fragment instance. It is never reset, so after the
     * tenth tap every further tap checks the preference again.
     */
    private int versionNameClickCount = 0;

    /**
     * Can run more than once: each call sets visibility, button text and listeners again from the
     * stored preferences.
     */
    private void setupAdvancedOptions() {
        // Check if advanced options are enabled.
        AdvancedOptionsPrefs advancedOptionsPrefs = AdvancedOptionsPrefs.getInstance(getActivity());
        if (!advancedOptionsPrefs.isAdvancedOptionsEnabled()) {
            View advancedOptionsView = view.findViewById(R.id.linearlayout_prelogininfo_advancedoptions);
            advancedOptionsView.setVisibility(View.GONE);
            return;
        }

        // Set the visibility of the views.
        View advancedOptionsView = view.findViewById(R.id.linearlayout_prelogininfo_advancedoptions);
        advancedOptionsView.setVisibility(View.VISIBLE);

        // The state is read once and captured. The button shows the opposite action ("turn off"
        // while preview is on), and the listener writes its inverse.
        boolean isColorPreviewOn = AdvancedOptionsPrefs.getInstance(getActivity()).isColorPreviewOn();
        String colorPreviewModeText;
        if (isColorPreviewOn) {
            colorPreviewModeText = getString(R.string.prelogininfo_advancedoptionsturncolorpreviewoff);
        } else {
            colorPreviewModeText = getString(R.string.prelogininfo_advancedoptionsturncolorpreviewon);
        }

        MaterialButton colorPreviewModeButton = view.findViewById(R.id.button_prelogininfo_colorpreviewmode);
        colorManager.styleButton(colorPreviewModeButton);
        colorPreviewModeButton.setText(colorPreviewModeText);
        colorPreviewModeButton.setContentDescription(colorPreviewModeText);
        colorPreviewModeButton.setOnClickListener((v) -> {
            if (getActivity() != null) {
                // The label is not refreshed after the toggle. Feedback goes through
                // showMessageOrLogout instead, which requires a ScreenActivity host.
                AdvancedOptionsPrefs.getInstance(getActivity()).setColorPreviewOn(!isColorPreviewOn);
                String text = isColorPreviewOn ?
                        getString(R.string.prelogininfo_advancedoptionscolorpreviewdisabled) :
                        getString(R.string.prelogininfo_advancedoptionscolorpreviewenabled);
                ((ScreenActivity)getActivity()).showMessageOrLogout(text);
            }
        });

        SwitchCompat headerLogoPreviewSwitch = view.findViewById(R.id.switch_prelogininfo_headerlogopreviewmode);
        // The switch starts from the stored header logo flag, which is read and written with the
        // application context.
        headerLogoPreviewSwitch.setChecked(ImageLoaders.instance.isHeaderLogoPreview(MobileBenefits.getAppContext()));
        headerLogoPreviewSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (getActivity() != null) {
                ImageLoaders.instance.setHeaderLogoPreview(MobileBenefits.getAppContext(), isChecked);
            }
        });
    }

    /**
     * Each contact button is hidden when its flag value is empty or null. Otherwise its text is
     * "label: value"; for example, a label of "Phone" and a value of "1234" give "Phone: 1234".
     * Listeners are attached even to hidden buttons.
     */
    private void setupContactUsButtons() {
        // Phone Number Button
        MaterialButton phoneNumberButton = view.findViewById(R.id.button_prelogininfo_contactusphone);
        String phoneNumber = FeatureFlags.getInstance().getString(FeatureFlags.PHONE_KEY);
        colorManager.styleButton(phoneNumberButton);
        phoneNumberButton.setVisibility(TextUtils.isEmpty(phoneNumber) ? View.GONE : View.VISIBLE);
        phoneNumberButton.setText(TextUtils.isEmpty(phoneNumber) ? null : String.format("%s: %s", getString(R.string.prelogininfo_contactusphonename), phoneNumber));
        phoneNumberButton.setOnClickListener((v) -> {
            // The stored number is turned into a URI by BarcodeUtils.toUri and opened with a view
            // intent.
            Intent intent = IntentFactory.createViewIntent(BarcodeUtils.toUri(phoneNumber));
            startActivity(intent);
        });

        // TTY Number Button
        MaterialButton ttyButton = view.findViewById(R.id.button_prelogininfo_contactustty);
        String ttyNumber = FeatureFlags.getInstance().getString(FeatureFlags.TTY_KEY);
        colorManager.styleButton(ttyButton);
        ttyButton.setText(TextUtils.isEmpty(ttyNumber) ? null : String.format("%s: %s", getString(R.string.prelogininfo_contactusttyname), ttyNumber));
        ttyButton.setVisibility(TextUtils.isEmpty(ttyNumber) ? View.GONE : View.VISIBLE);
        ttyButton.setOnClickListener((v) -> {
            Intent intent = IntentFactory.createViewIntent(BarcodeUtils.toUri(ttyNumber));
            startActivity(intent);
        });

        // Email Button
        MaterialButton emailButton = view.findViewById(R.id.button_prelogininfo_contactusemail);
        String email = FeatureFlags.getInstance().getString(FeatureFlags.EMAIL_KEY);
        colorManager.styleButton(emailButton);
        emailButton.setText(TextUtils.isEmpty(email) ? null : String.format("%s: %s", getString(R.string.prelogininfo_contactusemailname), email));
        emailButton.setVisibility(TextUtils.isEmpty(email) ? View.GONE : View.VISIBLE);
        emailButton.setOnClickListener((v) -> {
            // The address is first made into a mailto URL and parsed into a MailTo. The intent
            // factory builds the email intent from it.
            MailTo mailTo = MailTo.parse(BarcodeUtils.toMailToUrl(email));
            Intent intent = IntentFactory.createEmailIntent(getActivity(), mailTo);
            startActivity(intent);
        });
    }

    /**
     * Shows the app version through a format string and acts as the hidden tap target that unlocks
     * advanced options.
     */
    private void setupVersionButton() {
        TextView versionButton = view.findViewById(R.id.textview_prelogininfo_version);
        versionButton.setText(getString(R.string.prelogininfo_version, MobileBenefits.getVersionName()));
        versionButton.setOnClickListener((v) -> {
            versionNameClickCount++;
            // The check uses >= rather than ==, so taps after the tenth still reach it. The toast
            // and enabling happen only while the preference is still off.
            if (versionNameClickCount >= 10) {
                AdvancedOptionsPrefs advancedOptionsPrefs = AdvancedOptionsPrefs.getInstance(getActivity());
                if (!advancedOptionsPrefs.isAdvancedOptionsEnabled()) {
                    String message = getString(R.string.prelogininfo_advancedoptionsenabled);
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();

                    advancedOptionsPrefs.setAdvancedOptionsEnabled(true);
                    // Re-running the setup reveals the panel at once.
                    setupAdvancedOptions();
                }
            }
        });
    }

    @Override
    public void bindScreen(Screen screen) {
        // A null screen is ignored entirely, so any earlier screen stays bound.
        if (screen == null) {
            return;
        }

        this.screen = screen;
        if (view == null) {
            return;
        }

        super.bindScreen(screen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_prelogininfo, container, false);
        bindScreen();

        setupContactUsButtons();
        setupVersionButton();
        setupAdvancedOptions();

        return view;
    }

    // Non-static list fragment method implementations
    @Override
    public ListView getListView() {
        return null;
    }

    @Override
    BaseAdapter getNewBaseAdapter(List<ScreenList> screenLists) {
        return null;
    }

    @Override
    public String getAnalyticsScreenKey() {
        // This key is reported to analytics for the screen.
        return "Settings";
    }
}
