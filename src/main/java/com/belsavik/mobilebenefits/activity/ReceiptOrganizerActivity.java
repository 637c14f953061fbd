/*
 * Shows a server-supplied list of receipts in a two-column grid grouped under headers. The user
 * can view, remove, relabel or upload receipts. When the activity is started with
 * MediaStore.EXTRA_OUTPUT, it instead lets the user pick one receipt, writes its bytes to that
 * output and returns it. bindScreen reads the screen's lists into fields (allowed content types,
 * cloud storage flag, size limit, error messages, upload URI) that the upload path in
 * onActivityResult later relies on. Every network action first goes through
 * CredentialsHelper.requestWithCredentials, whose callback either shows an error on network
 * failure or calls WebServiceClient. Uploads, removals and label updates are answered by inner
 * RequestCallback subclasses that share the activity's progress indicator and error dialog.
 */
package com.belsavik.mobilebenefits.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.belsavik.mobilebenefits.rki.R;
import com.belsavik.mobilebenefits.webservice.RequestCallback;
import com.belsavik.mobilebenefits.webservice.WebServiceClient;
import com.belsavik.mobilebenefits.webservice.WebServiceResult;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ConsumerLoginResult;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Line;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItem;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ReceiptLabelDto;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;
import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceQuery;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

import app.adapters.ReceiptOrganizerAdapter;

import auth.Credentials;

import app.dialogs.ConfirmDialogFragment;
import app.dialogs.ErrorDialogFragment2;
import app.dialogs.ListDialogFragment;
import app.dialogs.ProgressDialogFragment;

import app.intents.AnalyticsTracker;
import app.intents.FileUtils;
import app.intents.FragmentHelper;
import app.intents.IntentFactory;

import app.json.JsonAdapterFactory;

import app.screenloader.ScreenLoader;

import utils.BarcodeUtils;
import utils.DocumentFileHelper;
import utils.CredentialsHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ReceiptOrganizerActivity extends ScreenActivity {

    /**
     * Passed to displayFileOrFail when opening a downloaded receipt; its result reaches the
     * default branch of onActivityResult and goes to the superclass.
     */
    private static final int REQUEST_VIEW_RECEIPT = 123;
    /**
     * Used by both the camera (launchCamera) and the camera roll, so both results are read back
     * through getCapturedImage with the same file name and JPEG type.
     */
    private static final int REQUEST_UPLOAD_CAMERA_ROLL = 125;
    private static final int REQUEST_UPLOAD_DOCUMENT_PICKER = 146;
    /**
     * MIME types from the ReceiptOrganizerAllowedDocumentContentTypes item, passed to the document
     * picker intent; empty when the screen has no such item.
     */
    private final List<String> allowedContentTypes = new ArrayList<>();
    /**
     * Upload target from the ReceiptOrganizerAdd item of the details list; while it is null the
     * add button is never shown. Kept across instance state.
     */
    private String addReceiptUri;
    /**
     * Overlay shown during receipt downloads and label updates; assigned only at the end of
     * bindScreen.
     */
    private FrameLayout progressIndicator;
    /**
     * True only when the allowed sources item has a line equal to CloudStorage, ignoring case; it
     * replaces the camera roll option with the document picker.
     */
    private boolean cloudStorageAllowed = false;
    /**
     * Compared with File.length(), so the limit is in bytes; parsed from the
     * ReceiptOrganizerMaximalFileSize item and kept across instance state.
     */
    private int maximalFileSize;
    /**
     * Both messages come from the details list and are shown in plain alert dialogs by
     * onActivityResult before any upload starts.
     */
    private String fileSizeErrorMessage;
    private String fileUploadErrorMessage;

    /**
     * These three handlers do nothing, so their dialogs just close.
     */
    private static void onFileMissingConfirmed(DialogInterface dialog, int id) {
    }

    private static void onFileTooLargeConfirmed(DialogInterface dialog, int id) {
    }

    private static void onLabelCancelled(DialogInterface dialog, int id) {
    }

    private static void onProgressClicked(View view) {
        // Consume touch events of the background while progress is shown.
    }

    /**
     * Precondition: the launching intent carries an EXTRA_OUTPUT Uri with a path, or
     * requireNonNull throws. The raw bytes go to that file, and the caller gets RESULT_OK with an
     * intent built from the item and its ContentType line. Then the activity closes.
     */
    private void writeDownloadToOutput(ListItem item, byte[] data) {
        Uri outputUri = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);

        Objects.requireNonNull(outputUri);

        String outputPath = outputUri.getPath();

        Objects.requireNonNull(outputPath);

        FileUtils.writeBytes(new File(outputPath), data);

        Intent output = IntentFactory.createSelectedListItemIntent(item, "ContentType");

        setResult(RESULT_OK, output);

        finish();
    }

    private void onReceiptClicked(ListItem listItem) {
        Uri uri = IntentFactory.getDataUri(this);

        // Picker mode (IntentFactory.createReceiptOrganizerIntent) names the file to return the receipt in.
        if (!getIntent().hasExtra(MediaStore.EXTRA_OUTPUT)) {
            showReceiptActionsDialog(listItem);
        } else if (BarcodeUtils.isRemote(uri) && !isFinishing()) {
            CredentialsHelper.requestWithCredentials(this, FragmentHelper.forActivity(this), listItem.uri, (credentials, refreshedAccessToken, e) -> {
                viewReceiptFile(listItem, credentials, refreshedAccessToken, e);
            });
        }
    }

    private void onReceiptItemClicked(ListItem listItem) {
        onReceiptClicked(listItem);
    }

    private void populateReceiptItems(List<ListItem> receiptListItems, ReceiptOrganizerAdapter adapter, ScreenLoader screenLoader) {
        String oldHeaderText = null;

        for (ListItem listItem : receiptListItems) {
            // The header text is the valueImageTag of the item's first line, so every item needs
            // at least one line.
            String headerText = listItem.lines.get(0).valueImageTag;

            // A header is added only when the text changes, so items must arrive grouped: tags A,
            // A, B give header A, two documents, header B, one document. On the first item
            // oldHeaderText is null, so equals is false and a header always starts the list.
            if (!headerText.equals(oldHeaderText)) {
                ReceiptOrganizerAdapter.HeaderItem headerItem = new ReceiptOrganizerAdapter.HeaderItem(headerText);
                adapter.addItem(headerItem);
            }

            // A receipt counts as used whenever a Used line exists, whatever its value.
            boolean isUsed = ResourceQuery.getFirstLineByName(listItem, "Used") != null;

            Line labelLine = ResourceQuery.getFirstLineByName(listItem, "Label");
            // A label is shown only when the settings enable labels and a Label line exists;
            // otherwise it is the empty string.
            String label = screenLoader.getSettings().hasReceiptOrganizerLabels && labelLine != null ? labelLine.value : "";
            // Every receipt item must carry a ContentType line, since .value is read without a
            // null check.
            String contentType = ResourceQuery.getFirstLineByName(listItem, "ContentType").value;
            // The click action captures this listItem, so each tile opens its own receipt.
            ReceiptOrganizerAdapter.DocumentItem documentItem = new ReceiptOrganizerAdapter.DocumentItem(listItem.getUri(), () -> onReceiptItemClicked(listItem), isUsed, label, contentType);

            adapter.addItem(documentItem);

            oldHeaderText = headerText;
        }
    }

    // Events.

    private void onAddButtonClicked(View view) {
        showAddReceiptOptions();
    }

    private void onReceiptDownloaded(ListItem listItem, WebServiceResult<byte[]> receiptResult) {
        // Hides the overlay before handing the bytes to writeDownloadToOutput, which ends the
        // activity.
        progressIndicator.setVisibility(View.GONE);

        byte[] receipt = receiptResult.data;

        writeDownloadToOutput(listItem, receipt);
    }

    /*
      WebServiceHelper.
     */
    private void viewReceiptFile(ListItem listItem, Credentials credentials, String refreshedAccessToken, boolean networkError) {
        // Picker-mode download: on a network error from the credentials step only the generic
        // error shows. Otherwise listItem.uri is fetched as raw bytes with the refreshed token and
        // credentials, and onReceiptDownloaded writes them out.
        if (networkError) {
            showErrorDialog(getString(R.string.all_genericerrormessage));
        } else {
            progressIndicator.setVisibility(View.VISIBLE);

            WebServiceClient.get(listItem.uri, byte[].class, false, receiptResult -> {
                onReceiptDownloaded(listItem, receiptResult);
            }, refreshedAccessToken, credentials);
        }
    }

    /*
      WebServiceHelper.
     */
    private void uploadReceiptFile(File uploadFile, String filename, String contentType, Credentials credentials, String refreshedAccessToken, boolean networkError) {
        if (networkError) {
            showErrorDialog(getString(R.string.all_genericerrormessage));
        } else {
            // The file is sent to addReceiptUri with its name and content type;
            // UploadReceiptCallback handles the reply.
            WebServiceClient.uploadFile(addReceiptUri, uploadFile, filename, contentType, ConsumerLoginResult.class, true, new UploadReceiptCallback<>(this), null, refreshedAccessToken, credentials);
        }
    }

    private void onUploadCameraSelected(DialogInterface dialog, int id) {
        launchCamera();
    }

    private void launchDocumentPicker(DialogInterface dialogInterface, int id) {
        // The picker is limited to the server's allowed MIME types; with none configured an empty
        // array is passed.
        Intent intent = IntentFactory.createGetContentIntent(allowedContentTypes.toArray(new String[0]));

        startActivityForResult(intent, REQUEST_UPLOAD_DOCUMENT_PICKER);
    }

    private void launchCameraRoll(DialogInterface dialogInterface, int id) {
        startActivityForResult(getCameraRollIntentUsingTempFile(), REQUEST_UPLOAD_CAMERA_ROLL);
    }

    /**
     * The camera is always offered. The document picker is added when cloud storage is allowed;
     * otherwise the camera roll is added when the settings enable it. So there are at most two
     * options.
     */
    private void showUploadOptions(ScreenLoader screenLoader) {
        List<ListDialogFragment.ListDialogOption> options = new ArrayList<>();
        DialogInterface.OnClickListener onUploadCameraClickListener = (dialogInterface, id) -> onUploadCameraSelected(dialogInterface, id);

        options.add(new ListDialogFragment.ListDialogOption(getString(R.string.singlechoicelistdialog_uploadcamera), onUploadCameraClickListener));

        if (cloudStorageAllowed) {
            DialogInterface.OnClickListener onDocumentPickerClickListener = (dialogInterface, id) -> launchDocumentPicker(dialogInterface, id);

            options.add(new ListDialogFragment.ListDialogOption(getString(R.string.singlechoicelistdialog_uploadstorageaccessframework), onDocumentPickerClickListener));
        } else if (screenLoader.getSettings().isCameraRollEnabled) {
            DialogInterface.OnClickListener onUploadCameraRollClickListener = (dialogInterface, id) -> launchCameraRoll(dialogInterface, id);

            options.add(new ListDialogFragment.ListDialogOption(getString(R.string.singlechoicelistdialog_uploadphotos), onUploadCameraRollClickListener));
        }

        // With only the camera option the list dialog is skipped and the camera opens at once.
        if (options.size() > 1) {
            ListDialogFragment listDialogFragment = new ListDialogFragment();

            listDialogFragment.configure(getString(R.string.singlechoicelistdialog_receiptuploadtitle), options, true);

            showDialogFragment(listDialogFragment);
        } else {
            launchCamera();
        }
    }

    /*
      WebServiceClient helper.
     */
    private void sendRemoveReceiptRequest(String removeReceiptUri, RemoveReceiptCallback callback, Credentials credentials, String refreshedAccessToken, boolean networkError) {
        // Same pattern as the other request helpers: a network error shows the generic error,
        // otherwise the DELETE-style remove call goes out with RemoveReceiptCallback.
        if (networkError) {
            showErrorDialog(getString(R.string.all_genericerrormessage));
        } else {
            WebServiceClient.remove(removeReceiptUri, ConsumerLoginResult.class, true, callback, refreshedAccessToken, credentials);
        }
    }

    /*
      WebServiceHelper.
     */
    private void downloadAndOpenReceipt(ListItem listItem, Credentials credentials, String refreshedAccessToken, boolean networkError) {
        if (networkError) {
            showErrorDialog(getString(R.string.all_genericerrormessage));
        } else {
            progressIndicator.setVisibility(View.VISIBLE);

            // The content type and temp file are fixed before the request, so the callback writes
            // to and opens exactly this file.
            final String contentType = ResourceQuery.getFirstLineByName(listItem, "ContentType").value;
            final File file = FileUtils.getInstance(this).getTempFile();

            WebServiceClient.get(listItem.uri, byte[].class, false, receiptResult -> {
                saveAndOpenReceipt(file, contentType, listItem, receiptResult);
            }, refreshedAccessToken, credentials);
        }
    }

    /**
     * View mode: credentials for the receipt URI come first, then downloadAndOpenReceipt saves the
     * receipt to a temp file and displays it.
     */
    private void onViewReceiptSelected(ListItem listItem, DialogInterface dialogInterface, int i) {
        CredentialsHelper.requestWithCredentials(this, FragmentHelper.forActivity(this), listItem.uri, (credentials, refreshedAccessToken, e) -> {
            downloadAndOpenReceipt(listItem, credentials, refreshedAccessToken, e);
        });
    }

    private void onRemoveReceiptConfirmed(ListItem listItem, DialogInterface dialog, int id) {
        // Removal goes to the item's own RemoveReceiptUri line, not to its main URI.
        String removeReceiptUri = ResourceQuery.getFirstLineByName(listItem, "RemoveReceiptUri").value;

        removeReceipt(removeReceiptUri);
    }

    /**
     * Removal asks for a Yes/No confirmation; only Yes continues to onRemoveReceiptConfirmed.
     */
    private void onRemoveReceiptSelected(ListItem listItem, DialogInterface dialogInterface, int i) {
        DialogInterface.OnClickListener actionOnConfirm = (dialog, id) -> onRemoveReceiptConfirmed(listItem, dialog, id);

        ConfirmDialogFragment fragment = new ConfirmDialogFragment();

        fragment.setup(getString(R.string.receiptorganizer_removereceiptdialogtitle), getString(R.string.receiptorganizer_removereceiptdialogmessage), actionOnConfirm, getString(R.string.all_dialogyes), getString(R.string.all_dialogno));

        showDialogFragment(fragment);
    }

    /*
      WebServiceClient helper.
     */
    private void sendLabelUpdate(String updateLabelUri, TextInputEditText editText, Credentials credentials, String refreshedAccessToken, boolean networkError) {
        if (networkError) {
            // Unlike the other helpers, a network error here hides the overlay and passes an
            // error-marked empty result to handleObjectFromUnsuccessfulRequest instead of showing
            // the generic dialog.
            progressIndicator.setVisibility(View.GONE);
            handleObjectFromUnsuccessfulRequest(new WebServiceResult<ConsumerLoginResult>().markError());
        } else {
            // The label is sent as JSON built by Moshi with JsonAdapterFactory registered;
            // getBytes uses the platform default charset, which is UTF-8 on Android.
            JsonAdapter<ReceiptLabelDto> jsonAdapter = new Moshi.Builder().add(new JsonAdapterFactory()).build().adapter(ReceiptLabelDto.class);

            String json = jsonAdapter.toJson(new ReceiptLabelDto(editText.getText().toString()));
            byte[] bytes = json.getBytes();

            WebServiceClient.post(updateLabelUri, bytes, ConsumerLoginResult.class, true, false, new UpdateLabelCallback<>(this), refreshedAccessToken, credentials);
        }
    }

    private void onLabelConfirmed(ListItem listItem, TextInputEditText editText, DialogInterface dialog, int id) {
        // The overlay goes up before the credentials request. It is hidden again by
        // sendLabelUpdate on a network error, or by UpdateLabelCallback when the server rejects
        // the update.
        progressIndicator.setVisibility(View.VISIBLE);

        String updateLabelUri = ResourceQuery.getFirstLineByName(listItem, "UpdateLabelUri").value;

        CredentialsHelper.requestWithCredentials(this, FragmentHelper.forActivity(this), updateLabelUri, (credentials, refreshedAccessToken, e) -> {
            sendLabelUpdate(updateLabelUri, editText, credentials, refreshedAccessToken, e);
        });
    }

    private void showLabelEditDialog(ScreenLoader screenLoader, String label, String titleText, ListItem listItem, DialogInterface dialogInterface, int i) {
        // The maximum label length comes from the screen settings and caps typing through a
        // LengthFilter.
        int maxLength = screenLoader.getSettings().receiptOrganizerLabelMaxLength;

        final View view = View.inflate(this, R.layout.view_receiptorganizerlabel, null);
        final TextInputLayout inputLayout = view.findViewById(R.id.textinputlayout_receiptorganizerlabel);

        colorManager.styleTextInputLayout(inputLayout);

        final TextInputEditText editText = view.findViewById(R.id.textinputedittext_receiptorganizerlabel);

        // The current label is set before the filter is installed, so only later edits are capped;
        // existing text is not cut.
        editText.setText(label);
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});

        // OK reads the edit text when pressed and sends it; Cancel only closes the dialog.
        new AlertDialog.Builder(this).setTitle(titleText).setView(view).setPositiveButton(android.R.string.ok, (dialog, id) -> onLabelConfirmed(listItem, editText, dialog, id)).setNegativeButton(android.R.string.cancel, (dialog, id) -> onLabelCancelled(dialog, id)).show();
    }

    private void showReceiptOptions(ListItem listItem, ScreenLoader screenLoader) {
        DialogInterface.OnClickListener onViewReceiptClickListener = (dialogInterface, id) -> onViewReceiptSelected(listItem, dialogInterface, id);
        DialogInterface.OnClickListener onRemoveClickListener = (dialogInterface, id) -> onRemoveReceiptSelected(listItem, dialogInterface, id);

        final List<ListDialogFragment.ListDialogOption> options = new ArrayList<>();

        options.add(new ListDialogFragment.ListDialogOption(getString(R.string.singlechoicelistdialog_actionview), onViewReceiptClickListener));
        options.add(new ListDialogFragment.ListDialogOption(getString(R.string.singlechoicelistdialog_actionremove), onRemoveClickListener));

        // With labels enabled a third action is added. Its text reads add when the label is
        // missing or empty and edit otherwise, and the same text titles the edit dialog.
        if (screenLoader.getSettings().hasReceiptOrganizerLabels) {
            Line line = ResourceQuery.getFirstLineByName(listItem, "Label");
            String label = line != null ? line.value : "";
            final String titleText;

            if (TextUtils.isEmpty(label)) {
                titleText = getString(R.string.receiptorganizer_addlabeltext);
            } else {
                titleText = getString(R.string.receiptorganizer_editlabeltext);
            }

            DialogInterface.OnClickListener onEditLabelClickListener = (dialogInterface, id) -> showLabelEditDialog(screenLoader, label, titleText, listItem, dialogInterface, id);

            options.add(new ListDialogFragment.ListDialogOption(titleText, onEditLabelClickListener));
        }

        ListDialogFragment fragment = new ListDialogFragment();

        fragment.configure(getString(R.string.singlechoicelistdialog_receipttitle), options, true);

        showDialogFragment(fragment);
    }

    private void saveAndOpenReceipt(File file, String contentType, ListItem listItem, WebServiceResult<byte[]> downloadResult) {
        // Overlay off, bytes written to the pre-chosen temp file, then displayFileOrFail opens it
        // with the item's screen title and REQUEST_VIEW_RECEIPT.
        progressIndicator.setVisibility(View.GONE);

        byte[] receipt = downloadResult.data;

        FileUtils.writeBytes(file, receipt);

        displayFileOrFail(file, contentType, listItem.screenTitle, REQUEST_VIEW_RECEIPT);
    }

    private void showAddReceiptOptions() {
        // The upload options depend on ScreenLoader settings, so the dialog is built in the load
        // callback.
        ScreenLoader.load(this, screenLoader -> showUploadOptions(screenLoader));
    }

    private void launchCamera() {
        // The camera shares REQUEST_UPLOAD_CAMERA_ROLL with the camera roll, so onActivityResult
        // treats both alike.
        startActivityForResult(getCameraIntentUsingTempFile(), REQUEST_UPLOAD_CAMERA_ROLL);
    }

    /*
      WebServiceHelper.
     */
    private void removeReceipt(String removeReceiptUri) {
        // A progress dialog covers the removal from before the credentials request;
        // RemoveReceiptCallback dismisses it on success.
        showDialogFragment(ProgressDialogFragment.newInstance(getString(R.string.loading_removingreceipt)));

        RemoveReceiptCallback callback = new RemoveReceiptCallback<>(this);

        CredentialsHelper.requestWithCredentials(this, FragmentHelper.forActivity(this), removeReceiptUri, (credentials, refreshedAccessToken, e) -> {
            sendRemoveReceiptRequest(removeReceiptUri, callback, credentials, refreshedAccessToken, e);
        });
    }

    private void showErrorDialog(String errorMessage) {
        ErrorDialogFragment2 fragment = new ErrorDialogFragment2();

        // No click handler is passed, so the dialog only closes.
        fragment.setup(R.string.all_titleerror, errorMessage, null);

        commitDialog(fragment);
    }

    @Override
    public void bindScreen(Screen screen, boolean restoringFromSavedInstanceStateBundle) {
        setContentView(R.layout.activity_receiptorganizer);
        setToolbarTitle(getString(R.string.all_receiptorganizertitle));
        navigateHome();

        // With a null screen only the layout, title and home navigation are set; the list, add
        // button and overlay are not wired.
        if (screen == null) {
            return;
        }

        restoreScreen(screen);

        ReceiptOrganizerAdapter adapter = new ReceiptOrganizerAdapter(colorManager);
        AnalyticsTracker.getInstance().trackScreen(screen.analyticsScreenName);
        // The first list holds the receipts and must exist.
        List<ListItem> receiptListItems = screen.lists.get(0).listItems;
        ListItem allowedContentTypesListItem = ResourceQuery.getFirstListItem("ReceiptOrganizerAllowedDocumentContentTypes", screen);

        if (allowedContentTypesListItem != null) {
            for (Line line : allowedContentTypesListItem.lines) {
                allowedContentTypes.add(line.value);
            }
        }

        ListItem allowedSourcesListItem = ResourceQuery.getFirstListItem("ReceiptOrganizerAllowedDocumentSources", screen);

        if (allowedSourcesListItem != null) {
            // Reset only when a sources item exists; without one the flag keeps its previous
            // value, false at first.
            cloudStorageAllowed = false;

            for (Line line : allowedSourcesListItem.lines) {
                if ("CloudStorage".equalsIgnoreCase(line.value)) {
                    cloudStorageAllowed = true;

                    break;
                }
            }
        }

        // Once the details list exists, the three items below are required: requireNonNull throws
        // when one is missing, and parseInt throws NumberFormatException on a non-numeric size.
        if (ResourceQuery.getFirstList("ReceiptOrganizerDetails", screen) != null) {
            String maximalFileSizeString = ResourceQuery.getFirstLineValue(ResourceQuery.getFirstListItem("ReceiptOrganizerMaximalFileSize", screen));

            Objects.requireNonNull(maximalFileSizeString);

            maximalFileSize = Integer.parseInt(maximalFileSizeString);

            String fileSizeErrorMessageString = ResourceQuery.getFirstLineValue(ResourceQuery.getFirstListItem("ReceiptOrganizerFileSizeErrorMessage", screen));

            Objects.requireNonNull(fileSizeErrorMessageString);

            fileSizeErrorMessage = fileSizeErrorMessageString;

            String fileUploadErrorMessageString = ResourceQuery.getFirstLineValue(ResourceQuery.getFirstListItem("ReceiptOrganizerFileUploadGenericErrorMessage", screen));

            Objects.requireNonNull(fileUploadErrorMessageString);

            fileUploadErrorMessage = fileUploadErrorMessageString;
        }

        if (receiptListItems.isEmpty()) {
            findViewById(R.id.textview_receiptorganizer_noreceiptsavailable).setVisibility(View.VISIBLE);
        } else {
            // Items are added in the ScreenLoader callback because label display depends on its
            // settings.
            ScreenLoader.load(this, screenLoader -> populateReceiptItems(receiptListItems, adapter, screenLoader));
        }

        if (ResourceQuery.getFirstList("ReceiptOrganizerDetails", screen) != null) {
            // Assumes the details list is the second list of the screen.
            List<ListItem> detailsListItems = screen.lists.get(1).listItems;
            ListItem addReceiptListItem = ResourceQuery.getFirstListItemByContent("ReceiptOrganizerAdd", detailsListItems);

            if (addReceiptListItem != null) {
                addReceiptUri = addReceiptListItem.uri;
            }
        }

        GridLayoutManager layoutManager = new GridLayoutManager(this, 2);

        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Headers take the full span count of 2 and receipts one span each, so receipts
                // sit two per row under a full-width header.
                return adapter.isHeaderAt(position) ? layoutManager.getSpanCount() : 1;
            }
        });

        RecyclerView recyclerView = findViewById(R.id.recyclerview_receiptorganizer);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        FloatingActionButton addReceiptButton = findViewById(R.id.floatingactionbutton_receiptorganizer_add);

        addReceiptButton.setOnClickListener(this::onAddButtonClicked);

        colorManager.styleButton(addReceiptButton);

        // The add button is shown only when an upload URI was found.
        if (addReceiptUri != null) {
            addReceiptButton.show();
        }

        progressIndicator = findViewById(R.id.framelayout_receiptorganizer_progressindicator);

        // The overlay's click listener does nothing but swallows taps meant for the grid below.
        progressIndicator.setOnClickListener((view) -> onProgressClicked(view));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled; cancelled or failed results of any request code,
        // REQUEST_VIEW_RECEIPT included, are dropped without reaching the superclass.
        if (resultCode == RESULT_OK) {
            File file;
            String filename;
            String contentType;

            switch (requestCode) {
                case REQUEST_UPLOAD_CAMERA_ROLL:
                    file = getCapturedImage();
                    filename = "Mobile Receipt.jpg";
                    contentType = "image/jpeg";

                    break;
                case REQUEST_UPLOAD_DOCUMENT_PICKER:
                    // The picker result must carry a data Uri, or requireNonNull throws.
                    Uri uri = data.getData();

                    Objects.requireNonNull(uri);

                    DocumentFileHelper contentUriHelper = DocumentFileHelper.INSTANCE;

                    // The picked content is resolved to a File with its display name and MIME type
                    // for the upload.
                    file = contentUriHelper.getFileFromUri(this, uri);
                    filename = contentUriHelper.getFileName(this, uri);
                    contentType = contentUriHelper.getContentType(this, uri);

                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);

                    return;
            }

            // A null file shows the upload error and a file over the limit shows the size error,
            // and neither uploads. Otherwise a progress dialog appears, and the upload runs once
            // credentials for addReceiptUri arrive.
            if (file == null) {
                new AlertDialog.Builder(this).setMessage(fileUploadErrorMessage).setPositiveButton(android.R.string.ok, (dialog, id) -> onFileMissingConfirmed(dialog, id)).show();
            } else if (file.length() > maximalFileSize) {
                new AlertDialog.Builder(this).setMessage(fileSizeErrorMessage).setPositiveButton(android.R.string.ok, (dialog, id) -> onFileTooLargeConfirmed(dialog, id)).show();
            } else {
                String title = getString(R.string.loading_uploadingreceipt);

                commitDialog(ProgressDialogFragment.newInstance(title));

                CredentialsHelper.requestWithCredentials(this, FragmentHelper.forActivity(this), addReceiptUri, (credentials, refreshedAccessToken, e) -> {
                    uploadReceiptFile(file, filename, contentType, credentials, refreshedAccessToken, e);
                });
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Each value is restored only if its key was saved, so fields set earlier are not cleared
        // by absent keys.
        if (savedInstanceState.containsKey("ADD_RECEIPT_URI")) {
            addReceiptUri = savedInstanceState.getString("ADD_RECEIPT_URI");
        }

        if (savedInstanceState.containsKey("FILE_SIZE_ERROR_MESSAGE")) {
            fileSizeErrorMessage = savedInstanceState.getString("FILE_SIZE_ERROR_MESSAGE");
        }

        if (savedInstanceState.containsKey("FILE_UPLOAD_GENERIC_ERROR_MESSAGE")) {
            fileUploadErrorMessage = savedInstanceState.getString("FILE_UPLOAD_GENERIC_ERROR_MESSAGE");
        }

        if (savedInstanceState.containsKey("MAXIMAL_FILE_SIZE")) {
            maximalFileSize = savedInstanceState.getInt("MAXIMAL_FILE_SIZE");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // cloudStorageAllowed and allowedContentTypes are not saved here; only these four values
        // are.
        savedInstanceState.putString("ADD_RECEIPT_URI", addReceiptUri);
        savedInstanceState.putString("FILE_SIZE_ERROR_MESSAGE", fileSizeErrorMessage);
        savedInstanceState.putString("FILE_UPLOAD_GENERIC_ERROR_MESSAGE", fileUploadErrorMessage);
        savedInstanceState.putInt("MAXIMAL_FILE_SIZE", maximalFileSize);
    }

    @Override
    public void showReceiptActionsDialog(ListItem receiptListItem) {
        // The actions dialog depends on ScreenLoader settings, so it is built in the load
        // callback.
        ScreenLoader.load(this, screenLoader -> showReceiptOptions(receiptListItem, screenLoader));
    }

    /**
     * The three callbacks are inner classes so they can reach progressIndicator, showErrorDialog
     * and getString of this activity.
     */
    private class UpdateLabelCallback<T, A extends ScreenActivity> extends RequestCallback<T, A> {

        UpdateLabelCallback(A activity) {
            super(activity);
        }

        @Override
        public void handleGetDataIsSuccessful(WebServiceResult<T> result, A activity) {
            dismissDialog();
            reloadScreen();

            // The success toast shows the server's message from loginResult.
            String message = result.loginResult.getMessage();

            activity.showToastMessage(message);
        }

        @Override
        public void handleGetDataIsUnsuccessful(WebServiceResult<T> result, A activity) {
            String errorMessage = result.loginResult.getMessage();

            // The overlay shown in onLabelConfirmed is hidden before the server's error message is
            // shown.
            progressIndicator.setVisibility(View.GONE);
            showErrorDialog(errorMessage);
        }
    }

    private class RemoveReceiptCallback<T, A extends ScreenActivity> extends RequestCallback<T, A> {

        RemoveReceiptCallback(A activity) {
            super(activity);
        }

        @Override
        public void handleGetDataIsSuccessful(WebServiceResult<T> result, A activity) {
            dismissDialog();
            reloadScreen();
            // A removal success shows a fixed string rather than a server message.
            activity.showToastMessage(getString(R.string.receiptorganizer_removesuccessfulmessage));
        }

        @Override
        public void handleGetDataIsUnsuccessful(WebServiceResult<T> result, A activity) {
            String errorMessage = result.loginResult.getMessage();

            showErrorDialog(errorMessage);
        }
    }

    private class UploadReceiptCallback<T, A extends ScreenActivity> extends RequestCallback<T, A> {

        UploadReceiptCallback(A activity) {
            super(activity);
        }

        @Override
        public void handleGetDataIsSuccessful(WebServiceResult<T> result, A activity) {
            dismissDialog();
            // On upload success clearAll runs on the FileUtils instance before the screen is
            // reloaded.
            FileUtils.getInstance(activity).clearAll();
            reloadScreen();
            activity.showToastMessage(getString(R.string.receiptorganizer_uploadsuccessfulmessage));
        }

        @Override
        public void handleGetDataIsUnsuccessful(WebServiceResult<T> result, A activity) {
            // Upload failures show the server's message from loginResult.
            String errorMessage = result.loginResult.getMessage();

            showErrorDialog(errorMessage);
        }
    }
}
