package app.screenloader;

import android.net.Uri;

import app.branding.BrandingLogo;

/**
 * The app-wide settings that ScreenLoader reads from the settings screen: feature switches and the
 * URIs of the screens that other screens open. A value the screen does not send stays null, false
 * or 0.
 */
public class AppSettings {

    /** Receipts may be picked from the photo library as well as taken with the camera. */
    public boolean isCameraRollEnabled;

    /** Receipts in the receipt organizer carry labels that the user can edit. */
    public boolean hasReceiptOrganizerLabels;

    /** Longest label the user may type; set only when labels are enabled. */
    public int receiptOrganizerLabelMaxLength;

    public String bankAccountsUri;
    public String bankAccountsTitle;
    public String notificationPreferencesUri;
    public String notificationPreferencesTitle;
    public BrandingLogo brandingLogoLive;
    public BrandingLogo brandingLogoPreview;
    public PostLoginLink postLoginLink;

    private String externalLinkUri;
    private String externalLinkTitle;
    private int externalLinkId;
    private Uri analyticsUri;
    private Uri rateTheAppUri;
    private Uri debitCardUri;
    private Uri lostStolenDetailsUri;
    private Uri reportLostStolenUri;
    private Uri startupBundleLoginUri;
    private Uri hsaTransactionUri;
    private Uri receiptOrganizerUri;
    private Uri documentsUri;
    private String helpUri;
    private String logoutUri;
    private Uri hsaInvestmentUri;
    private Uri hsaInvestmentLogoutUri;
    private Uri investmentsDashboardUri;
    private Uri homeUri;

    public void setExternalLinkUri(String externalLinkUri) { this.externalLinkUri = externalLinkUri; }

    public void setExternalLinkTitle(String externalLinkTitle) { this.externalLinkTitle = externalLinkTitle; }

    public void setExternalLinkId(int externalLinkId) { this.externalLinkId = externalLinkId; }

    /** Where the analytics bundle is fetched after login. */
    public Uri getAnalyticsUri() { return analyticsUri; }

    public void setAnalyticsUri(Uri analyticsUri) { this.analyticsUri = analyticsUri; }

    /** The store page the rate-the-app prompt opens; null while rate-the-app is off. */
    public Uri getRateTheAppUri() { return rateTheAppUri; }

    public void setRateTheAppUri(Uri rateTheAppUri) { this.rateTheAppUri = rateTheAppUri; }

    /** The debit card list; a card's details are this URI with the card id appended. */
    public Uri getDebitCardUri() { return debitCardUri; }

    public void setDebitCardUri(Uri debitCardUri) { this.debitCardUri = debitCardUri; }

    /** The lost/stolen details of a card (reasons, fee, shipping address), card id appended. */
    public Uri getLostStolenDetailsUri() { return lostStolenDetailsUri; }

    public void setLostStolenDetailsUri(Uri lostStolenDetailsUri) { this.lostStolenDetailsUri = lostStolenDetailsUri; }

    /** Where a lost/stolen report is posted. */
    public Uri getReportLostStolenUri() { return reportLostStolenUri; }

    public void setReportLostStolenUri(Uri reportLostStolenUri) { this.reportLostStolenUri = reportLostStolenUri; }

    /** The screen that changes the user's login information (username and password). */
    public Uri getStartupBundleLoginUri() { return startupBundleLoginUri; }

    public void setStartupBundleLoginUri(Uri startupBundleLoginUri) { this.startupBundleLoginUri = startupBundleLoginUri; }

    /** The HSA transaction accounts; null when HSA transactions are not allowed. */
    public Uri getHsaTransactionUri() { return hsaTransactionUri; }

    public void setHsaTransactionUri(Uri hsaTransactionUri) { this.hsaTransactionUri = hsaTransactionUri; }

    public Uri getReceiptOrganizerUri() { return receiptOrganizerUri; }

    public void setReceiptOrganizerUri(Uri receiptOrganizerUri) { this.receiptOrganizerUri = receiptOrganizerUri; }

    public Uri getDocumentsUri() { return documentsUri; }

    public void setDocumentsUri(Uri documentsUri) { this.documentsUri = documentsUri; }

    /** The "Help" menu item's URI, which the profile's contact-us button opens. */
    public String getHelpUri() { return helpUri; }

    public void setHelpUri(String helpUri) { this.helpUri = helpUri; }

    /** The "Logout" menu item's URI; the profile offers logout only when the settings have one. */
    public String getLogoutUri() { return logoutUri; }

    public void setLogoutUri(String logoutUri) { this.logoutUri = logoutUri; }

    /** The HSA investment web portal. */
    public Uri getHsaInvestmentUri() { return hsaInvestmentUri; }

    public void setHsaInvestmentUri(Uri hsaInvestmentUri) { this.hsaInvestmentUri = hsaInvestmentUri; }

    /** Ends the investment portal's web session. */
    public Uri getHsaInvestmentLogoutUri() { return hsaInvestmentLogoutUri; }

    public void setHsaInvestmentLogoutUri(Uri hsaInvestmentLogoutUri) { this.hsaInvestmentLogoutUri = hsaInvestmentLogoutUri; }

    /** Where the investment screens return to after a transaction or a settings change. */
    public Uri getInvestmentsDashboardUri() { return investmentsDashboardUri; }

    public void setInvestmentsDashboardUri(Uri investmentsDashboardUri) { this.investmentsDashboardUri = investmentsDashboardUri; }

    /** The home screen, where back from a finished transaction leads. */
    public Uri getHomeUri() { return homeUri; }

    public void setHomeUri(Uri homeUri) { this.homeUri = homeUri; }
}
