/*
 * Keeps one shared ScreenLoader that fetches a Screen from the web service, turns its list items
 * into an AppSettings object and hands that object to the listeners waiting for it. load either
 * answers at once from the cached settings or queues the listener, and starts a fetch when none is
 * running. The fetch runs as a chain of callbacks: fetchScreen asks CredentialsHelper for
 * credentials, onResourceResult issues the request, and onScreenReceived builds the settings and
 * flushes the queue through notifyCallbacks. The static fields instance, pendingCallbacks and
 * loading are shared by every caller. clear forces the next load to fetch again, and applyScreen
 * installs a screen that was obtained elsewhere.
 */
package app.screenloader;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import app.branding.BrandingLogo;
import auth.Credentials;
import app.intents.AdvancedOptionsPrefs;
import app.intents.FragmentHelper;
import app.intents.RateTheAppManager;
import app.network.ResourceMapper;
import utils.BarcodeUtils;
import utils.CredentialsHelper;

import com.belsavik.mobilebenefits.activity.BaseActivity;
import com.belsavik.mobilebenefits.rki.R;
import com.belsavik.mobilebenefits.webservice.WebServiceResult;
import com.belsavik.mobilebenefits.webservice.WebServiceClient;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItem;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;
import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceQuery;

import java.util.ArrayList;

public class ScreenLoader {

    /**
     * Drops the cached settings but keeps the instance and any queued listeners. Resetting loading
     * sends the next load call into the settings-null branch, which fetches again.
     */
    public static void clear() {
        if (instance != null) {
            instance.settings = null;
        }
        loading = false;
    }

    /**
     * Handles four cases in order. The first call creates the instance and fetches. Calls made
     * during a fetch only queue. A call after clear queues and fetches again. Otherwise the
     * listener is called at once, on the caller's thread, with the cached instance.
     */
    public static void load(Context context, LoadListener listener) {
        if (instance == null) {
            Toast.makeText(context, context.getString(R.string.all_loading), Toast.LENGTH_LONG).show();
            instance = new ScreenLoader();
            // The listener is queued before the fetch starts, so notifyCallbacks finds it when the
            // screen arrives.
            pendingCallbacks.add(listener);
            instance.fetchScreen(context);
        } else if (loading) {
            pendingCallbacks.add(listener);
        } else if (instance.settings == null) {
            pendingCallbacks.add(listener);
            instance.fetchScreen(context);
        } else {
            listener.onScreenLoaded(instance);
        }
    }

    private ScreenLoader() {
    }

    /**
     * A null result or null data logs the user out with an empty message and leaves the queued
     * listeners untouched. A screen is built into the singleton before the queue is flushed, so
     * listeners see the new settings.
     */
    private void onScreenReceived(Context context, WebServiceResult<Screen> result) {
        if (result == null || result.data == null) {
            BaseActivity.showMessageAndLogout(context, "");
        } else { // We got a screen
            instance.buildSettings(context, result.data);
            notifyCallbacks();
        }
    }

    private void onResourceResult(String url, Context context, Credentials credentials, String branding, boolean isPreviewMode) {
        // The screen is requested only outside preview mode, passing the branding and credentials
        // that CredentialsHelper returned. In preview mode this method issues no request.
        if (!isPreviewMode) {
            WebServiceClient.get(
                    url,
                    Screen.class,
                    true,
                    result -> onScreenReceived(context, result),
                    branding,
                    credentials);
        }
    }

    /**
     * Calls each queued listener in the order it was added, then empties the queue and clears
     * loading, so later load calls are answered from the cache.
     */
    private void notifyCallbacks() {
        for (LoadListener listener : pendingCallbacks) {
            listener.onScreenLoaded(instance);
        }

        pendingCallbacks.clear();
        loading = false;
    }

    private void fetchScreen(Context context) {
        // loading is set before credentials are requested, so load calls that arrive meanwhile are
        // only queued and start no second fetch.
        loading = true;
        Toast.makeText(context, context.getString(R.string.all_loading), Toast.LENGTH_LONG).show();
        // The lambda captures this URL, so the screen is requested from the same service URL that
        // the credentials were requested for.
        String url = AdvancedOptionsPrefs.getInstance(context).getServiceUrl();
        CredentialsHelper.requestWithCredentials(
                context,
                FragmentHelper.getInstance(context),
                url,
                (credentials, branding, isPreviewMode) -> onResourceResult(url, context, credentials, branding, isPreviewMode));
    }

    /**
     * Lets a screen obtained outside this class become the cached settings, creating the singleton
     * if needed. Any listeners queued by an earlier load are then flushed.
     */
    public static void applyScreen(Context context, Screen screen) {
        if (instance == null) {
            instance = new ScreenLoader();
        }

        instance.buildSettings(context, screen);
        instance.notifyCallbacks();
    }

    /**
     * The uri comes from the item itself, and the name and accessibility text from its first line,
     * so the item needs at least one line.
     */
    public BrandingLogo toBrandingLogo(ListItem item) {
        return new BrandingLogo(
                item.uri, item.lines.get(0).name, item.lines.get(0).accessibilityText);
    }

    public AppSettings getSettings() { return settings; }

    public boolean hasSettings() { return settings != null; }

    /**
     * Also stores the screen's uri in the advanced options prefs. Most flags below are presence
     * checks: a matching list item makes the flag true, and a missing one leaves it false.
     */
    public void buildSettings(Context context, Screen screen) {
        AdvancedOptionsPrefs.getInstance(context).setScreenUri(screen.uri);

        AppSettings settings = new AppSettings();

        settings.setHomeUri(BarcodeUtils.getHomeUri(context));
        settings.isCameraRollEnabled = (ResourceQuery.getFirstListItem("IsCameraRollEnabled", screen) != null);
        settings.hasReceiptOrganizerLabels = (ResourceQuery.getFirstListItem("AreMobileReceiptOrganizerLabelsEnabled", screen) != null);

        // The label max length is parsed only when labels are enabled. For example, a first line
        // named "40" gives 40, while non-numeric text throws NumberFormatException.
        if (settings.hasReceiptOrganizerLabels) {
            String labelMaxLength = ResourceQuery.getFirstLineName(ResourceQuery.getFirstListItem("ReceiptOrganizerLabelMaxLength", screen));
            settings.receiptOrganizerLabelMaxLength = Integer.parseInt(labelMaxLength);
        }

        ListItem externalLinkItem = ResourceQuery.getFirstListItem("ExternalLink", screen);
        // The external link is set only when both the uri and the title are non-empty. Its id is
        // the first line's name parsed as an int.
        if (externalLinkItem != null
                && !TextUtils.isEmpty(externalLinkItem.uri)
                && !TextUtils.isEmpty(externalLinkItem.screenTitle)) {
            settings.setExternalLinkUri(externalLinkItem.uri);
            settings.setExternalLinkTitle(externalLinkItem.screenTitle);
            settings.setExternalLinkId(Integer.parseInt(externalLinkItem.lines.get(0).name));
        }

        // Bank Accounts
        ListItem bankAccountsItem = ResourceQuery.getFirstListItem("BankAccounts", screen);
        if (bankAccountsItem != null
                && !TextUtils.isEmpty(bankAccountsItem.uri)
                && !TextUtils.isEmpty(bankAccountsItem.screenTitle)
                ) {
            settings.bankAccountsUri = bankAccountsItem.uri;
            settings.bankAccountsTitle = bankAccountsItem.screenTitle;
        }

        // Notification preferences
        ListItem notificationPreferencesItem = ResourceQuery.getFirstListItem("NotificationPreferences", screen);
        if (notificationPreferencesItem != null
                && !TextUtils.isEmpty(notificationPreferencesItem.uri)
                && !TextUtils.isEmpty(notificationPreferencesItem.screenTitle)
        ) {
            settings.notificationPreferencesUri = notificationPreferencesItem.uri;
            settings.notificationPreferencesTitle = notificationPreferencesItem.screenTitle;
        }

        ListItem brandingLogoLiveItem = ResourceQuery.getFirstListItem("BrandingLogoLiveModeInformation", screen);
        if (brandingLogoLiveItem != null) {
            settings.brandingLogoLive = toBrandingLogo(brandingLogoLiveItem);
        }

        ListItem brandingLogoDemoItem = ResourceQuery.getFirstListItem("BrandingLogoPreviewModeInformation", screen);
        if (brandingLogoDemoItem != null) {
            settings.brandingLogoPreview = toBrandingLogo(brandingLogoDemoItem);
        }

        ListItem postLoginItem = ResourceQuery.getFirstListItem("PostLoginResources", screen);
        // The post-login link needs a title, a uri and at least one line. The first line's name is
        // parsed as an int and mapped to an icon through ResourceMapper. Otherwise the field is
        // reset to null.
        if (postLoginItem != null
                && !TextUtils.isEmpty(postLoginItem.screenTitle)
                && postLoginItem.uri != null
                && postLoginItem.lines != null
                && !postLoginItem.lines.isEmpty()) {
            Uri uri = Uri.parse(postLoginItem.uri);
            int icon = ResourceMapper.mapResource(Integer.parseInt(ResourceQuery.getFirstLineName(postLoginItem)));
            settings.postLoginLink = new PostLoginLink(postLoginItem.screenTitle, uri, icon);
        } else {
            settings.postLoginLink = null;
        }

        ListItem analyticsItem = ResourceQuery.getFirstListItem("Analytics", screen);
        if (analyticsItem != null) {
            settings.setAnalyticsUri(analyticsItem.getUri());
        }
        ListItem rateTheAppEnabledItem = ResourceQuery.getFirstListItem("IsRateTheAppEnabled", screen);
        // The enabled state is pushed to the manager on every build, so a screen without the item
        // turns rate-the-app off. The URL is kept only when both the flag item and the URL item
        // are present.
        RateTheAppManager.getOrCreate(context).setEnabled(rateTheAppEnabledItem != null);
        ListItem rateTheAppItem = ResourceQuery.getFirstListItem("RateTheAppURLAndroid", screen);
        if(rateTheAppEnabledItem != null && rateTheAppItem != null)
            settings.setRateTheAppUri(rateTheAppItem.getUri());
        // Debit Card
        ListItem debitCardItem = ResourceQuery.getFirstListItem("DebitCard", screen);
        if(debitCardItem != null)
            settings.setDebitCardUri(debitCardItem.getUri());

        // Lost stolen details
        ListItem lossStolenDetailsItem = ResourceQuery.getFirstListItem("LostStolenDetails", screen);
        if(lossStolenDetailsItem != null)
            settings.setLostStolenDetailsUri(lossStolenDetailsItem.getUri());

        // Report lost/stolen
        ListItem reportLostStolenItem = ResourceQuery.getFirstListItem("ReportLostStolen", screen);
        if(reportLostStolenItem != null)
            settings.setReportLostStolenUri(reportLostStolenItem.getUri());

        ListItem startupBundleLoginItem = ResourceQuery.getFirstListItem("StartupBundleLoginInformationAdHoc", screen);
        if (startupBundleLoginItem != null)
            settings.setStartupBundleLoginUri(startupBundleLoginItem.getUri());
        ListItem hsaTransactionItem = ResourceQuery.getFirstListItem("IsHSATransactionAllowed", screen);
        // Missing items store an explicit null here instead of leaving the previous default.
        settings.setHsaTransactionUri(hsaTransactionItem == null ? null : hsaTransactionItem.getUri());
        ListItem receiptOrganizerItem = ResourceQuery.getFirstListItem("ReceiptOrganizerItem", screen);
        settings.setReceiptOrganizerUri(receiptOrganizerItem != null ? receiptOrganizerItem.getUri() : null);
        settings.setDocumentsUri(ResourceQuery.getFirstListItem("Documents", screen).getUri());
        // The help and logout URIs come from the screen's menu items rather than from its list
        // items.
        settings.setHelpUri(ResourceQuery.getMenuItemUri(screen, "Help"));
        settings.setLogoutUri(ResourceQuery.getMenuItemUri(screen, "Logout"));
        // The investment URLs come from the first line's value rather than the item's uri, and are
        // parsed with Uri.parse.
        if (ResourceQuery.getFirstListItem("HsaInvestmentUrl", screen) != null) {
            settings.setHsaInvestmentUri(Uri.parse(ResourceQuery.getFirstLineValue(ResourceQuery.getFirstListItem("HsaInvestmentUrl", screen))));
        }
        if (ResourceQuery.getFirstListItem("HsaInvestmentLogoutUrl", screen) != null) {
            settings.setHsaInvestmentLogoutUri(Uri.parse(ResourceQuery.getFirstLineValue(ResourceQuery.getFirstListItem("HsaInvestmentLogoutUrl", screen))));
        }
        if (ResourceQuery.getFirstListItem("InvestmentsDashboardUrl", screen) != null) {
            settings.setInvestmentsDashboardUri(Uri.parse(ResourceQuery.getFirstLineValue(ResourceQuery.getFirstListItem("InvestmentsDashboardUrl", screen))));
        }

        // The field is assigned only after every step above succeeds, so an exception while
        // parsing leaves the previously cached settings in place.
        this.settings = settings;
    }

    /**
     * Null until a build completes, and again after clear.
     */
    private AppSettings settings;

    private static ScreenLoader instance = null;
    /**
     * Listeners waiting for the current fetch. They are emptied only by notifyCallbacks.
     */
    private static final ArrayList<LoadListener> pendingCallbacks = new ArrayList<>();
    /**
     * True from the start of fetchScreen until notifyCallbacks or clear runs.
     */
    private static boolean loading = false;
}
