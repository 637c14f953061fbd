/*
 * Shows a server-provided document that the user must accept, and posts that acceptance back to
 * the server. onCreate reads the document URL, the title and an optional prior Form from the
 * arguments. onCreateView then fetches the document through CredentialsHelper and
 * WebServiceClient.get, with this fragment as the callback. onCallback builds the
 * AcceptDocumentModel, renders its HTML and reveals the inputs, so every later step (submit, image
 * saving, PostResponse) needs the model that onCallback sets. The submit button requires the
 * shared hasRead flag and the ticked checkbox. It can save the document as an image first, asking
 * for storage permission when needed. submit posts submitForm, and PostResponse routes the reply.
 */
package com.belsavik.mobilebenefits.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.button.MaterialButton;
import com.belsavik.mobilebenefits.LoadingViewType;
import com.belsavik.mobilebenefits.ScreenType;
import com.belsavik.mobilebenefits.activity.BaseActivity;
import com.belsavik.mobilebenefits.activity.BaseNonLoginActivity;
import com.belsavik.mobilebenefits.activity.HomeActivity;
import com.belsavik.mobilebenefits.rki.R;
import com.belsavik.mobilebenefits.view.ScrollingWebView;
import com.belsavik.mobilebenefits.webservice.WebServiceCallback;
import com.belsavik.mobilebenefits.webservice.WebServiceResult;
import com.belsavik.mobilebenefits.webservice.WebServiceClient;
import com.belsavik.mobilebenefits.webservice.datacontract.agreement.AgreementDto;
import com.belsavik.mobilebenefits.webservice.datacontract.agreement.RepaymentDisclaimerDto;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ConsumerLoginResult;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Form;
import com.belsavik.mobilebenefits.webservice.datacontract.hsa.HsaTransactionDisclaimersDto;

import app.dialogs.ConfirmDialogFragment;
import app.dialogs.ErrorDialogFragment;
import utils.CredentialsHelper;
import app.intents.AnalyticsTracker;
import app.intents.ColorManager;
import app.intents.FragmentHelper;
import app.intents.RateTheAppManager;

import java.io.OutputStream;
import java.util.HashMap;

import dagger.hilt.android.AndroidEntryPoint;

import javax.inject.Inject;

@AndroidEntryPoint(BaseFragment.class)
public class AcceptDocumentFragment extends Hilt_AcceptDocumentFragment implements WebServiceCallback
{
    /**
     * Argument keys for the Bundle that onCreate reads; the two boolean keys default to false when
     * absent.
     */
    public static final String DOCUMENT_TITLE_KEY = "TitleId";
    public static final String DOCUMENT_URI_KEY = "DocumentUri";
    public static final String PREVIOUS_SCREEN_AS_FORM_KEY = "PreviousScreenAsForm";
    public static final String ArgumentKey_IsExpectedReturnTypeAgreementDto = "ArgumentKey_IsExpectedReturnTypeAgreementDto";
    public static final String ArgumentKey_ShouldGoToInvestmentsSuccessWhenFinished = "ArgumentKey_ShouldGoToInvestmentsSuccessWhenFinished";
    /**
     * Permission array shared with RequestPermissionRationaleDialog; both requests use request
     * code 2, which onRequestPermissionsResult checks.
     */
    private static final String[] WRITE_EXTERNAL_STORAGE_PERMISSION = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Inject
    protected ColorManager colorManager;

    private String documentUrl;
    private String documentTitleText;
    private TextView documentTitleTextView;
    private TextView loadingText;
    private ViewGroup userInputLayout;
    private ScrollingWebView webView;
    private MaterialButton submitButton;
    private CheckBox agreementCheckBox;
    private CheckBox saveAsImageCheckBox;
    private AcceptDocumentModel model;
    /**
     * Set by the WebView listeners in onCallback: true when the content fits without scrolling or
     * the user has over-scrolled at the bottom, false once content is found to be scrollable.
     */
    private boolean hasRead = false;
    /**
     * Body of the submission; never null after onCreate, either the Form passed by the previous
     * screen or a new empty one.
     */
    private Form submitForm;
    private boolean isExpectedReturnTypeAgreementDto;
    private boolean isShouldGoToInvestmentsSuccessWhenFinished;
    /**
     * One shared callback instance, used by every submit() post.
     */
    private final PostResponse _postResponseCallback = new PostResponse();

    /**
     * Handles the response of the document submission.
     */
    class PostResponse implements WebServiceCallback<ConsumerLoginResult>
    {
        /**
         * Runs only for successful or monitored-success results; later branches are skipped once
         * an earlier one matches. A SmartScanMultipleClaims link wins over the investments flag,
         * and a non-empty message wins over the plain back navigation.
         */
        private void processResult(final ConsumerLoginResult result)
        {
            final BaseActivity activity = (BaseActivity) AcceptDocumentFragment.this.getActivity();
            if (activity != null)
            {
                // RESULT_OK is set before navigation so whichever branch runs below, the caller
                // sees success.
                if (result.getIsSuccessful()) activity.setResult(Activity.RESULT_OK);

                if (result.link != null && result.link.content != null && result.link.content.equals("SmartScanMultipleClaims"))
                {
                    if (result.getMessage() != null && !result.getMessage().isEmpty())
                    {
                        activity.showToastMessage(result.getMessage());
                    }
                    // Any non-empty server message is shown as a toast before the linked screen
                    // opens, since handleLoginResult is not reached on this path.
                    activity.startUriWithTitle(Uri.parse(result.link.uri), result.link.screenTitle);
                }
                else if (AcceptDocumentFragment.this.isShouldGoToInvestmentsSuccessWhenFinished)
                {
                    activity.startScreen(null, null, ScreenType.InvestmentsSuccess, BaseActivity.NavigationLevel.Other);
                }
                else if (result.getMessage() != null && !result.getMessage().isEmpty())
                {
                    // A non-empty message goes to handleLoginResult with the HSA-submitted dialog
                    // title instead of leaving the screen directly.
                    activity.handleLoginResult(result, AcceptDocumentFragment.this.getString(R.string.acceptdocument_dialogtitlehsatransactionsubmitted));
                }
                else
                {
                    activity.onBackPressed(); // Default behavior
                }
            }
        }

        /**
         * Splits the reply by outcome. Success goes to processResult. For HSA transactions, the
         * statuses TransactionMonitoringChallenge and TransactionMonitoringLogOut get special
         * handling. Any other failure shows the server's message. A null result or null data shows
         * the generic error.
         */
        @Override
        public void onCallback(WebServiceResult<ConsumerLoginResult> result)
        {
            if (result != null && result.data != null)
            {
                if (result.data.getIsSuccessful())
                {
                    if (getContext() != null)
                    {
                        // Only HSA transactions count towards the rate-the-app action tally, and
                        // only while a context is still attached.
                        if (AcceptDocumentFragment.this.model.isHsaTransaction)
                        {
                            RateTheAppManager.getOrCreate(getContext()).recordSuccessfulAction();
                        }
                    }

                    processResult(result.data);
                }
                else if (AcceptDocumentFragment.this.model.isHsaTransaction && "TransactionMonitoringChallenge".equals(result.data.getStatus()))
                {
                    ((BaseActivity)requireActivity()).startScreenWithMonitoring(
                            Uri.parse(result.data.link.uri),
                            result.data.link.screenTitle,
                            ScreenType.Generic,
                            AcceptDocumentFragment.this.submitForm,
                            AcceptDocumentFragment.this.model.getSubmitUrl(),
                            false,
                            BaseActivity.NavigationLevel.Other,
                            null);
                }
                else if (AcceptDocumentFragment.this.model.isHsaTransaction && "TransactionMonitoringLogOut".equals(result.data.getStatus()))
                {
                    BaseActivity.showMessageAndLogout(AcceptDocumentFragment.this.getContext(), result.data.getMessage());
                }
                else
                {
                    // Shows the server's failure message; the other flags passed to setMessage
                    // differ from the default dialog's.
                    final ErrorDialogFragment errorDialog = new ErrorDialogFragment();
                    errorDialog.setMessage(null, result.data.getMessage(), true, false);
                    ((BaseActivity)requireActivity()).showDialogFragment(errorDialog);
                }
            }
            else
            {
                displayDefaultErrorDialog();
            }
        }
    }

    /**
     * Throws if no arguments were set, because the document URL and title come only from them.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() == null) throw new IllegalArgumentException("Fragment arguments were not found. Use setArguments().");
        documentTitleText = getArguments().getString(DOCUMENT_TITLE_KEY);
        documentUrl = getArguments().getString(DOCUMENT_URI_KEY);
        isExpectedReturnTypeAgreementDto = getArguments().getBoolean(ArgumentKey_IsExpectedReturnTypeAgreementDto);
        isShouldGoToInvestmentsSuccessWhenFinished = getArguments().getBoolean(ArgumentKey_ShouldGoToInvestmentsSuccessWhenFinished);
        final Form previousForm = (Form)getArguments().getSerializable(PREVIOUS_SCREEN_AS_FORM_KEY);
        // Reusing the previous screen's Form carries its fields into this submission; without one,
        // an empty Form is posted.
        if (previousForm != null) submitForm = previousForm;
        else submitForm = new Form();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
        final View root = inflater.inflate(R.layout.fragment_acceptdocument, container, false);

        loadingText = root.findViewById(R.id.textview_acceptdocument_loading);
        userInputLayout = root.findViewById(R.id.linearlayout_acceptdocument_userinput);

        documentTitleTextView = root.findViewById(R.id.textview_acceptdocument_title);
        documentTitleTextView.setText(documentTitleText);
        colorManager.styleCardTitle(documentTitleTextView);

        webView = root.findViewById(R.id.scrollingwebview_acceptdocument);

        submitButton = root.findViewById(R.id.button_acceptdocument_submit);
        agreementCheckBox = root.findViewById(R.id.checkbox_acceptdocument_accept);
        saveAsImageCheckBox = root.findViewById(R.id.checkbox_acceptdocument_saveimage);
        // The save-image checkbox, the submit button and the input area stay hidden until
        // onCallback has a document to show, so the click handler below cannot run before the
        // model exists.
        saveAsImageCheckBox.setVisibility(View.INVISIBLE);

        loadingText.setVisibility(View.VISIBLE);
        colorManager.applyBodyColor(loadingText);

        userInputLayout.setVisibility(View.GONE);
        colorManager.applyCheckBoxStyle(agreementCheckBox);
        colorManager.styleButton(submitButton);
        submitButton.setVisibility(View.INVISIBLE);
        // The submit rule: the user must have read the document (hasRead) and ticked the
        // agreement. Saving the image is optional, and every save path ends either in submit() or
        // in a dialog that still allows submitting.
        submitButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v) {
                    if ((hasRead && agreementCheckBox.isChecked()))
                    {
                        if (saveAsImageCheckBox.isChecked())
                        {
                            // Storage permission is only asked for below Android Q. On Q and
                            // later, or once permission is granted, the save is attempted
                            // directly.
                            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                                // If the user has denied the permission before, a rationale dialog
                                // is shown first; that dialog re-issues the same request with code
                                // 2.
                                if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                    final FragmentManager fragmentManager = getChildFragmentManager();
                                    final RequestPermissionRationaleDialog dialog = new RequestPermissionRationaleDialog();
                                    dialog.show(fragmentManager, "Dialog");
                                } else {
                                    requestPermissions(WRITE_EXTERNAL_STORAGE_PERMISSION, 2);
                                }
                            } else {
                                // A failed save does not block submission; it opens the yes/no
                                // dialog, whose positive button still submits.
                                if (trySaveImage())
                                    submit();
                                else
                                    displayYesNoDialogFragment();
                            }
                        }
                        else
                        {
                            submit();
                        }
                    }
                    else
                    {
                        // The message comes from the model, which exists here because the button
                        // is only visible after onCallback.
                        Toast.makeText(getActivity(), model.getInvalidFormMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
        });

        final MaterialButton backButton = root.findViewById(R.id.button_acceptdocument_back);
        colorManager.styleButton(backButton);
        // Back navigation is offered only inside HomeActivity; in any other host the button is
        // removed from the layout.
        if (getActivity() instanceof HomeActivity)
        {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getActivity().onBackPressed();
                }
            });
        }
        else
        {
            backButton.setVisibility(View.GONE);
        }

        // With no attached context, the view is returned without fetching the document, so the
        // loading text stays visible.
        if (getContext() == null) return root;
        // Credentials are resolved for the document URL first; the GET then reuses the returned
        // session and cookie jar, and its result arrives in onCallback.
        CredentialsHelper.requestWithCredentials(getContext(), FragmentHelper.forFragment(this),documentUrl, (session, cookieJar, hasError) -> {
            if (hasError)
            {
                displayDefaultErrorDialog();
            }
            else
            {
                WebServiceClient.get(documentUrl, getDocumentDataClass(), false, AcceptDocumentFragment.this, cookieJar, session);
            }
        });

        return root;
    }

    /**
     * Loads the "Text" entry as HTML with a base URL under android_asset. A map without "Text"
     * leaves the WebView empty.
     */
    private void bindHtmlWebView(final HashMap<String,String> viewModel)
    {
        final String textToDisplay = viewModel.get("Text");
        if (textToDisplay != null)
        {
            webView.loadDataWithBaseURL("file:///android_asset", textToDisplay, "text/html", "utf-8", null);
            // Plain text is shown at 300 percent with zoom controls off; HTML is shown at 120
            // percent with zoom controls on.
            if (isPlainText(textToDisplay))
            {
                webView.getSettings().setBuiltInZoomControls(false);
                webView.setInitialScale(300);
            }
            else
            {
                webView.getSettings().setBuiltInZoomControls(true);
                webView.setInitialScale(120);
            }
        }
    }

    /**
     * Text counts as plain when rendering it as HTML changes nothing. For example, "Hello" renders
     * to "Hello", so it is plain, while "<b>Hi</b>" renders to "Hi", so it is treated as HTML.
     */
    private boolean isPlainText(final String textToDisplay)
    {
        return  textToDisplay.equals(Html.fromHtml(textToDisplay, Html.FROM_HTML_MODE_LEGACY).toString());
    }

    /**
     * Receives the document GET. The model is built from whatever data arrived, and the branch
     * below depends on whether it has a document data source.
     */
    @Override
    public void onCallback(final WebServiceResult webServiceResult)
    {
        this.model = new AcceptDocumentModel<>(webServiceResult.data, documentUrl, getContext());

        AnalyticsTracker.getInstance().trackScreen(this.model.getAnalyticsScreenName());

        loadingText.setVisibility(View.GONE);
        // The WebView is hidden first and only shown again when there is a document to bind.
        webView.setVisibility(View.GONE);

        if (this.model != null && this.model.getDocumentDataSource() != null)
        {
            webView.setVisibility(View.VISIBLE);
            // Only the first entry of the data source is rendered.
            bindHtmlWebView((HashMap) this.model.getDocumentDataSource().get(0));

            // If the webview is not scrollable, then the user HAS read the conditions
            hasRead = true;
            // The first draw decides scrollability. For example, a scrollRange of 2000 against an
            // extent of 800 means the content scrolls, so hasRead goes back to false until the
            // bottom is reached. The listener removes itself after that, so later draws cannot
            // reset the flag.
            webView.setOnDrawIsContentScrollableListener(new ScrollingWebView.ContentScrollableListener() {
                @Override
                public void onDrawIsContentScrollable(int scrollRange, int scrollExtent) {
                    if (scrollRange > scrollExtent)
                    {
                        hasRead = false;
                        // Once we've determined it's scrollable, no more need to check
                        webView.setOnDrawIsContentScrollableListener(null);
                    }
                }
            });
            // We need to detect if the user has pulled, but only after having read to the bottom
            webView.setOnOverScrolledListener(new ScrollingWebView.OverScrollListener() {
                @Override
                public void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
                    // A clamped vertical over-scroll with a non-zero scrollY happens at the bottom
                    // edge rather than the top, which counts as having read everything. The
                    // listener then removes itself.
                    if (clampedY && scrollY != 0)
                    {
                        hasRead = true;
                        webView.setOnOverScrolledListener(null);
                    }
                }
            });
            userInputLayout.setVisibility(View.VISIBLE);
            saveAsImageCheckBox.setText(this.model.getSaveImageLabelText());
            saveAsImageCheckBox.setVisibility(View.VISIBLE);
            submitButton.setText(this.model.getSubmitButtonText());
            submitButton.setVisibility(View.VISIBLE);

            // The server may override the card title and the toolbar title; both are applied only
            // when an activity is attached.
            if (this.model.getCustomScreenTitle() != null && documentTitleTextView != null
                    && getActivity() != null) {
                documentTitleText = this.model.getCustomScreenTitle();
                documentTitleTextView.setText(documentTitleText);
                ((BaseActivity) getActivity()).setToolbarTitle(this.model.getCustomToolbarTitle());
            }
        }
        else
        {
            // Without a document, a result that carries no error shows its login result in the
            // error dialog, while an errored result shows the generic dialog.
            if (!webServiceResult.hasError())
            {
                final ErrorDialogFragment errorDialog = new ErrorDialogFragment();
                errorDialog.setLoginResult(webServiceResult.loginResult);
                BaseActivity activity = (BaseActivity)getActivity();
                if (activity == null) { return; }
                activity.showDialogFragment(errorDialog);
            }
            else
            {
                displayDefaultErrorDialog();
            }
        }
    }

    /**
     * Asks whether to submit even though the image could not be saved; the positive button
     * dismisses the dialog and calls submit().
     */
    private void displayYesNoDialogFragment() {
        final ConfirmDialogFragment yesNoDialogFragment = new ConfirmDialogFragment();
        yesNoDialogFragment.setup(getString(R.string.acceptdocument_cannotsaveimagetitle),
                model.getDocumentImageCannotBeSavedMessage(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        yesNoDialogFragment.dismiss();
                        submit();
                    }
                }, getString(R.string.acceptdocument_submit), getString(android.R.string.cancel));
        ((BaseActivity) getActivity()).showDialogFragment(yesNoDialogFragment);
    }

    /**
     * Returns false when the model has no Base64 image. Otherwise the string is decoded with
     * default flags, turned into a Bitmap and stored through insertImage, and success means a URI
     * string came back.
     */
    private boolean trySaveImage() {
        boolean imageSaved = true;
        if (model.getDocumentAsImageAsBase64String() == null) {
            imageSaved = false;
        } else {
            final byte[] bytes = Base64.decode(model.getDocumentAsImageAsBase64String(), 0);
            // decodeByteArray returns null for bytes that are not an image; insertImage then
            // removes its row and returns null, so the save reports failure.
            final Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

            imageSaved = insertImage(getContext().getContentResolver(), bitmap,
                    documentTitleText, documentTitleText) != null;
        }
        return imageSaved;
    }

    /**
     * Writes a JPEG at quality 100 into the external MediaStore images collection, using the title
     * for both title and description. It returns the new row's URI string, or null on failure.
     */
    private static String insertImage(ContentResolver cr,
                                      Bitmap source,
                                      String title,
                                      String description) {

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, title);
        values.put(MediaStore.Images.Media.DESCRIPTION, description);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());

        Uri url = null;
        String stringUrl = null;    /* value to be returned */

        try {
            // The row is inserted first to obtain a URI to write into; every failure path below
            // deletes that row so no empty image entry is left behind.
            url = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

            if (source != null) {
                OutputStream imageOut = cr.openOutputStream(url);
                try {
                    source.compress(Bitmap.CompressFormat.JPEG, 100, imageOut);
                } finally {
                    // Closing in finally releases the stream even if compress throws; the catch
                    // below then deletes the row.
                    imageOut.close();
                }

            } else {
                cr.delete(url, null, null);
                url = null;
            }
        } catch (Exception e) {
            if (url != null) {
                cr.delete(url, null, null);
                url = null;
            }
        }

        if (url != null) {
            stringUrl = url.toString();
        }

        return stringUrl;
    }

    /**
     * The generic error dialog, with no title or message; nothing is shown if the fragment has no
     * activity.
     */
    private void displayDefaultErrorDialog()
    {
        final ErrorDialogFragment errorDialog = new ErrorDialogFragment();
        errorDialog.setMessage(null, null, false, false);
        BaseActivity activity = (BaseActivity)getActivity();
        if (activity == null) { return; }
        activity.showDialogFragment(errorDialog);
    }

    /**
     * Does nothing without a context. Otherwise it shows the submitting loading view on the host
     * activity, which must be a BaseNonLoginActivity. It then resolves credentials for the submit
     * URL and posts the Form bytes, with the model's monitoring flag, to PostResponse.
     */
    private void submit()
    {
        if (getContext() == null) return;
        ((BaseNonLoginActivity)getActivity()).displayLoadingView(LoadingViewType.SubmittingHsaDistribution);
        CredentialsHelper.requestWithCredentials(getContext(), FragmentHelper.forFragment(this), model.getSubmitUrl(), (session, cookieJar, hasError) -> {
            if (hasError)
            {
                displayDefaultErrorDialog();
            }
            else
            {
                WebServiceClient.post(
                        model.getSubmitUrl(),
                        submitForm.toByteArray(),
                        ConsumerLoginResult.class,
                        false,
                        model.shouldMonitorTransactionOnSubmit,
                        this._postResponseCallback,
                        cookieJar,
                        session);
            }
        });
    }

    /**
     * Picks the DTO class for the document GET. The Agreement check comes first, so the flag or a
     * URL containing "Agreement" wins even if "RepaymentDisclaimer" also appears. Any URL matching
     * neither is read as HSA transaction disclaimers.
     */
    private Class getDocumentDataClass() {
        if (documentUrl.contains("Agreement") || isExpectedReturnTypeAgreementDto) {
            return AgreementDto.class;
        } else if (documentUrl.contains("RepaymentDisclaimer")) {
            return RepaymentDisclaimerDto.class;
        } else {
            return HsaTransactionDisclaimersDto.class;
        }
    }

    /**
     * Handles only request code 2 with at least one result; an empty array (an interrupted
     * request) does nothing. A denial still leads to the dialog that allows submitting without the
     * image.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 2 && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (trySaveImage())
                    submit();
                else
                    displayYesNoDialogFragment();
            } else {
                displayYesNoDialogFragment();
            }
        }
    }


    /**
     * Explains why storage access is needed. It is shown through the fragment's child fragment
     * manager, so getParentFragment returns the AcceptDocumentFragment that requests the
     * permission.
     */
    public static class RequestPermissionRationaleDialog extends DialogFragment {

        @NonNull @Override public Dialog onCreateDialog(@Nullable final Bundle savedInstanceState) {
            // Not cancelable, so the user must choose: OK re-requests the permission, while Cancel
            // finishes the whole hosting activity.
            this.setCancelable(false);
            return new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.permissions_rationalestorage)
                    .setTitle(R.string.permissions_dialogtitle)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        dialog.dismiss();
                        final AcceptDocumentFragment fragment = (AcceptDocumentFragment)this.getParentFragment();
                        if (fragment != null) fragment.requestPermissions(AcceptDocumentFragment.WRITE_EXTERNAL_STORAGE_PERMISSION, 2);
                    })
                    .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                        dialog.dismiss();
                        final Activity activity = this.getActivity();
                        if (activity != null) activity.finish();
                    })
                    .create();
        }
    }
}
