/*
 * Builds the intents the app uses to open its own screens, files, cameras, email and alarm
 * receivers, and reads back the extras those intents carry. Writers and readers share string keys.
 * For example, createScreenIntent stores "ScreenTitle", "extras:previousScreenAsForm" and
 * "extras:bottomNavigationSelectedItemId", and the started activity reads them through
 * getScreenTitle, getPreviousForm and getBottomNavigationSelectedItemId on activity.getIntent().
 * Most screen intents pass through createActivityIntent into createScreenIntent and then get flags
 * set. A key renamed on one side must be renamed on the other. Login state is the boolean
 * "IsLoggingIn" extra, set by createLoggingInHomeIntent and removed in place by clearIsLoggingIn.
 */
package app.intents;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.belsavik.mobilebenefits.ScreenType;
import com.belsavik.mobilebenefits.activity.CameraActivity;
import com.belsavik.mobilebenefits.activity.CameraRollActivity;
import com.belsavik.mobilebenefits.activity.HomeActivity;
import com.belsavik.mobilebenefits.activity.InvestmentsDashboardActivity;
import com.belsavik.mobilebenefits.activity.LoginActivity;
import com.belsavik.mobilebenefits.activity.PdfActivity;
import com.belsavik.mobilebenefits.activity.ReceiptOrganizerActivity;
import com.belsavik.mobilebenefits.activity.SmartScanMultipleClaimsActivity;
import com.belsavik.mobilebenefits.appauth.AppAuthLoginActivity;
import com.belsavik.mobilebenefits.broadcastreceiver.ExternalAlarmBroadcastReceiver;
import com.belsavik.mobilebenefits.broadcastreceiver.InternalAlarmBroadcastReceiver;
import com.belsavik.mobilebenefits.rki.R;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Form;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Link;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItem;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;
import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceQuery;

import java.io.File;

import utils.BarcodeUtils;

public class IntentFactory {

    /**
     * Returns the form stored by createScreenIntent, or null when the extra is absent, which is
     * the case whenever a null form was passed, since putPreviousForm skips it.
     */
    public static Form getPreviousForm(Activity activity) {
        return (Form) activity.getIntent().getSerializableExtra("extras:previousScreenAsForm");
    }

    public static String getPreviousContent(Activity activity) {
        return activity.getIntent().getStringExtra("extras:previousScreenContent");
    }

    /**
     * The image file goes in as a file: Uri under MediaStore.EXTRA_OUTPUT, and the destination
     * becomes the intent data after BarcodeUtils.resolveUri.
     */
    public static Intent createReceiptOrganizerIntent(Context context, File receiptImageFile, Uri destinationUri) {
        Intent intent = new Intent(context, ReceiptOrganizerActivity.class);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(receiptImageFile));
        intent.setData(BarcodeUtils.resolveUri(destinationUri));
        return intent;
    }

    /**
     * Reads the Screen object placed under "Screen" by createScreenObjectIntent; null if the extra
     * is absent.
     */
    public static Screen getScreen(Activity activity) {
        return (Screen) activity.getIntent().getSerializableExtra("Screen");
    }

    public static String getScreenTitle(Activity activity) {
        return activity.getIntent().getStringExtra("ScreenTitle");
    }

    /** Shows the title the screen was started with (the "ScreenTitle" extra) in its toolbar. */
    public static void applyScreenTitle(Activity activity) {
        activity.setTitle(getScreenTitle(activity));
    }

    /**
     * Reads the string extra twice and parses it. Returns null when the extra is absent, so
     * hasTransactionMonitoringUrl is false exactly then.
     */
    public static Uri getTransactionMonitoringUrl(Activity activity) {
        return activity.getIntent().getStringExtra("extras:transactionMonitoringUrl") != null
                        ? Uri.parse(activity.getIntent().getStringExtra("extras:transactionMonitoringUrl")) : null;
    }

    public static Uri getDataUri(Activity activity) {
        return activity.getIntent().getData();
    }

    /**
     * Returns null when there are no extras or no "extras:viewType" key. Otherwise the stored
     * string must equal a ScreenType constant name, since valueOf throws IllegalArgumentException
     * for any other name.
     */
    public static ScreenType getViewType(Activity activity){
        Bundle bundle = activity.getIntent().getExtras();
        return bundle != null && bundle.containsKey("extras:viewType") ?
                ScreenType.valueOf(bundle.getString("extras:viewType")) :null;
    }

    public static boolean hasTransactionMonitoringUrl(Activity activity) {
        return getTransactionMonitoringUrl(activity) != null;
    }

    /**
     * Edits the activity's own intent, so later isLoggingIn calls on the same activity return
     * false.
     */
    public static void clearIsLoggingIn(Activity activity) {
        activity.getIntent().removeExtra("IsLoggingIn");
    }

    private static void putBottomNavigationSelectedItemId(Intent intent, int selectedItemId) {
        intent.putExtra("extras:bottomNavigationSelectedItemId", selectedItemId);
    }

    /**
     * Skipping null leaves the extra absent, so getPreviousForm returns null for it.
     */
    private static void putPreviousForm(Intent intent, Form form) {
        if(form == null) return;
        intent.putExtra("extras:previousScreenAsForm", form);
    }

    private static void putPreviousContent(Intent intent, String content) {
        if(content == null) return;
        intent.putExtra("extras:previousScreenContent", content);
    }

    /**
     * The flag is stored as a string, not a boolean. Only "true", ignoring case, gives true; an
     * absent extra yields null, which parseBoolean treats as false.
     */
    public static boolean needsTransactionMonitoringLogout(Activity activity){
        return Boolean.parseBoolean(activity.getIntent().getStringExtra("extras:transactionMonitoringNeedLogout"));
    }

    public static void showFileChooser(Context context, Intent intent) {
        Intent chooser = Intent.createChooser(intent, context.getString(R.string.screen_openfilechoosertitle));
    }

    /**
     * Shortcut for createScreenIntent with no previous form and no previous content.
     */
    private static Intent createActivityIntent(Context context, Uri targetPageUri, String screenTitle,
                                               Class<? extends Activity> view, int selectedItemId) {
        return createScreenIntent(context, targetPageUri, screenTitle, view, null,
                selectedItemId, null);
    }

    /**
     * The target Uri becomes intent data only when non-null, so getDataUri returns null otherwise.
     * The title is always put, even a null one. The selected item id is always put; 0 is also the
     * reader's default.
     */
    public static Intent createScreenIntent(Context context, Uri targetPageUri, String screenTitle,
                                            Class<? extends Activity> view, Form previousForm,
                                            int selectedItemId, String previousContent) {
        Intent intent = new Intent(context, view);
        if (targetPageUri != null) {
            intent.setData(targetPageUri);
        }
        intent.putExtra("ScreenTitle", screenTitle);
        putPreviousForm(intent, previousForm);
        putBottomNavigationSelectedItemId(intent, selectedItemId);
        putPreviousContent(intent, previousContent);
        return intent;
    }

    public static Intent createLinkIntent(Context context, Link targetLink, Class<? extends Activity> view,
                                          int selectedItemId) {
        // Unwraps the link's uri string and screen title; the bottom navigation item id passes
        // through unchanged.
        return createActivityIntent(context, Uri.parse(targetLink.uri), targetLink.screenTitle, view, selectedItemId);
    }

    public static Intent createScreenObjectIntent(Context context, Screen target, Class<? extends Activity> view) {
        Intent intent = new Intent(context, view);
        intent.putExtra("Screen", target);
        return intent;
    }

    /**
     * Targets the same home Uri as createHomeIntent, wrapped in a Link and marked
     * IsLoggingIn=true, with no title. setFlags replaces all flags with NO_ANIMATION alone, so
     * unlike createHomeIntent this intent does not carry CLEAR_TOP.
     */
    public static Intent createLoggingInHomeIntent(Context context) {
        Uri loginUri = BarcodeUtils.getHomeUri(context);

        Intent intent = createLinkIntent(context, BarcodeUtils.createLink(loginUri), HomeActivity.class, 0);
        intent.putExtra("IsLoggingIn", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        return intent;
    }

    public static Intent createAppAuthLoginIntent(Context context) {
        return new Intent(context, AppAuthLoginActivity.class);
    }

    public static Intent createBankAccountsIntent(Context context, Uri targetPageUri, String screenTitle, int selectedItemId) {
        // The activity class comes from ContentUtil for the BankAccounts type. CLEAR_TOP closes
        // any activities above an existing instance of it in the task.
        Intent intent = createActivityIntent(context, targetPageUri, screenTitle, ContentUtil.getActivityClass(ScreenType.BankAccounts), selectedItemId);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * The scope picks the receiver class through getAlarmReceiverClass: Internal gives
     * InternalAlarmBroadcastReceiver and External gives ExternalAlarmBroadcastReceiver.
     */
    public static Intent createAlarmReceiverIntent(AlarmScheduler.TimerScope scope, Context context) {
        Class<?> receiverClass = getAlarmReceiverClass(scope);
        return new Intent(context, receiverClass);
    }

    /**
     * Only the recipient address is taken from mailTo, as a one-element array. The result is a
     * chooser wrapping the ACTION_SEND intent.
     */
    public static Intent createEmailIntent(Context context, MailTo mailTo) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("plain/text");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{mailTo.getTo()});

        return Intent.createChooser(intent, context.getString(R.string.screen_sendemailchoosertitle));
    }

    public static Intent createFileViewIntent(Context context, File file, String mediaType,
                                               boolean openChooser) {
        // FileProvider turns the file into a content Uri under the app's provider authority.
        // getUriForFile throws IllegalArgumentException for a file outside the paths that provider
        // declares.
        Uri uri = FileProvider.getUriForFile(context, "com.belsavik.mobilebenefits.rki.fileprovider", file);
        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
        viewIntent.setDataAndType(uri , mediaType);
        // Lets the receiving app read the content Uri without holding storage permission itself.
        viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if(openChooser) {
            IntentFactory.showFileChooser(context, viewIntent);
        }
        return viewIntent;
    }

    public static Intent createHomeIntent(Context context) {
        Uri targetPageUri = BarcodeUtils.getHomeUri(context);
        // Home page with a null title and bottom navigation item 0; CLEAR_TOP returns to an
        // existing home instance instead of stacking a new one.
        Intent intent = createActivityIntent(context, targetPageUri, null, HomeActivity.class, 0);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    public static Intent createInvestmentsDashboardIntent(Context context, Uri targetPageUri) {
        Intent intent = createActivityIntent(context, targetPageUri, null, InvestmentsDashboardActivity.class, 0);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * clearHistory is a boxed Boolean, so passing null throws NullPointerException on unboxing.
     * With true, NEW_TASK and CLEAR_TOP are added; with false, the intent has no flags.
     */
    public static Intent createLoginIntent(Context context, Boolean clearHistory) {
        Intent intent = new Intent(context, LoginActivity.class);
        if(clearHistory) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        return intent;
    }

    /**
     * Carries no target component, only data. It holds the item's uri, the first line's name as
     * the file name, and the value of the line named attachmentType as the content type.
     */
    public static Intent createSelectedListItemIntent(ListItem item, String attachmentType) {
        Intent intent = new Intent();
        intent.putExtra("SelectedListItemUri", item.getUri());
        intent.putExtra("FileName", ResourceQuery.getFirstLineName(item));
        intent.putExtra("ContentType", ResourceQuery.getFirstLineByName(item, attachmentType).value);
        return intent;
    }

    public static Intent createSmartScanIntent(Context context, Uri targetUri, String screenTitle) {
        Intent intent = createActivityIntent(context, targetUri, screenTitle, SmartScanMultipleClaimsActivity.class, 0);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    public static Intent createViewIntent(Uri uri) {
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    /**
     * resolveActivity returns null when no installed activity can handle the intent. Checking
     * first avoids ActivityNotFoundException from startActivity.
     */
    public static boolean canResolveIntent(Context context, Intent intent) {
        return intent.resolveActivity(context.getPackageManager()) != null;
    }

    public static Intent createPdfIntent(Context context, String downloadFilePath, String screenTitle) {
        Intent pdfIntent = new Intent(context, PdfActivity.class);
        pdfIntent.putExtra("FilePath", downloadFilePath);
        // The title goes under "ExtraScreenTitle", not "ScreenTitle", so getScreenTitle does not
        // see it; it is omitted when null.
        if(screenTitle != null) {
            pdfIntent.putExtra("ExtraScreenTitle", screenTitle);
        }
        return pdfIntent;
    }

    public static int getBottomNavigationSelectedItemId(Activity activity) {
        // Returns 0 when the extra is absent, the same value the home and dashboard intents store.
        return activity.getIntent().getIntExtra("extras:bottomNavigationSelectedItemId", 0);
    }

    private static Class<?> getAlarmReceiverClass(AlarmScheduler.TimerScope scope) {
        Class<?> receiverClass = null;
        // A null scope throws NullPointerException in this switch; any other unmatched value
        // reaches the IllegalArgumentException.
        switch (scope) {
            case Internal:
                receiverClass = InternalAlarmBroadcastReceiver.class;
                break;
            case External:
                receiverClass = ExternalAlarmBroadcastReceiver.class;
                break;
            default:
                throw new IllegalArgumentException();
        }
        return receiverClass;
    }

    public static Intent createCameraIntent(Context context, File receiptImageFile) {
        Intent intent = new Intent(context, CameraActivity.class);
        // Passes a plain file: Uri to the in-app camera screen. createImageCaptureIntent, by
        // contrast, uses a FileProvider content Uri for an external camera app.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(receiptImageFile));
        return intent;
    }

    public static Intent createCameraRollIntent(Context context, File receiptImageFile, String confirmationMessage) {
        Intent intent = new Intent(context, CameraRollActivity.class);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(receiptImageFile));
        intent.putExtra("ExtraConfirmationMessage", confirmationMessage);
        return intent;
    }

    public static Intent createGetContentIntent(String[] mimeTypes) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        return intent;
    }

    public static boolean isLoggingIn(Activity activity) {
        return activity.getIntent().getBooleanExtra("IsLoggingIn", false);
    }

    public static Intent createImageCaptureIntent(Context context, File file) {
        // The external camera writes its result into this content Uri, so the file must lie under
        // a path the provider declares.
        Uri authorisedUri = FileProvider.getUriForFile(context,
                "com.belsavik.mobilebenefits.rki.fileprovider", file);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, authorisedUri);

        return intent;
    }
}
