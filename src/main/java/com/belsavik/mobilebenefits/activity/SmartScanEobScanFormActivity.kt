/*
 * Collects scanned or picked pages into a list and uploads them to the server as one PDF.
 * bindScreen reads every limit, label and allowed source from the screen's resources and creates
 * the adapter and button, so it has to run before any other callback touches the lateinit fields.
 * Picked files return through onActivityResult, where each is copied to a temp file, checked
 * against the single-file size limit and inserted ahead of the add-pages entry; updateControls
 * then keeps the Next button and the add-pages entry in step with the list. On submit, the page
 * count and merged size are checked. A lone PDF is sent as is; otherwise every page is redrawn
 * into a new PdfDocument, and uploadPdf posts the result with credentials and opens the screen the
 * server links to.
 */
package com.belsavik.mobilebenefits.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import app.dialogs.ErrorDialogFragment
import app.dialogs.ListDialogFragment
import app.dialogs.ListDialogFragment.ListDialogOption
import app.intents.ContentUtil
import app.intents.FragmentHelper
import app.intents.IntentFactory
import app.screenloader.ScreenLoader
import app.intents.FileUtils
import utils.CredentialsHelper
import utils.DocumentFileHelper
import com.google.android.material.button.MaterialButton
import com.belsavik.mobilebenefits.adapter.SmartScanPageAdapter
import com.belsavik.mobilebenefits.rki.R
import com.belsavik.mobilebenefits.webservice.WebServiceClient
import com.belsavik.mobilebenefits.webservice.WebServiceResult
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ConsumerLoginResult
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen
import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceHelper
import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceQuery
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream

class SmartScanEobScanFormActivity : ScreenActivity() {
    /**
     * Set by onActivityResult when a picked file is too large and turned into an error dialog by
     * onResume, which Android calls after the result has been delivered; onResume clears it again.
     */
    private var fileSizeExceeded = false
    private lateinit var scanFormMaximalFileSizeErrorMessage: String
    /**
     * Read from the screen resources; while true, both adding pages and submitting show the
     * scan-limit popup instead of going on.
     */
    private var consumerReachedScanLimit: Boolean = false
    private lateinit var processingMessage: String
    private val cameraPermissions = arrayOf(Manifest.permission.CAMERA)
    /**
     * Byte limit for one picked file, compared with File.length(); it falls back to 0 when the
     * resource is missing, so every non-empty file then exceeds it.
     */
    private var maximalFileSize: Int = 0
    /**
     * Highest number of page entries allowed, not counting the add-pages entry; updateControls
     * compares the list size with this plus one.
     */
    private var maxDocumentCount: Int = 0
    private lateinit var availableMimeTypes: List<String>
    private lateinit var availableSources: List<String>

    /**
     * Target page size in PDF points (inches from the resources times pointsPerInch), e.g. 8.5 x
     * 11 inches gives 612 x 792; used only to pick the image sample size.
     */
    private var documentWidthPx : Int = 0
    private var documentHeightPx : Int = 0
    private val pointsPerInch = 72

    private lateinit var adapter: SmartScanPageAdapter
    private lateinit var addPagesItem: SmartScanPageAdapter.SmartScanPageItem
    private lateinit var nextButton: MaterialButton

    /**
     * Byte limit for the PDF actually uploaded, whether a lone picked PDF or the merged temp file.
     */
    private var maximalMergedFileSize: Int = 0

    private lateinit var maximalMergedFileSizeExceededLabel: String
    private lateinit var maximalMergedFileSizeExceededMessage: String
    /**
     * Limit on the total page count from countPages, where each PDF adds its own internal page
     * count.
     */
    private var maxPageCount: Int = 0
    private lateinit var maxPageCountExceededPopupTitle: String
    private lateinit var maxPageCountExceededPopupMessage: String

    /**
     * Returns the largest power of two for which both decoded dimensions stay at or above the
     * request. Example: a 3000 x 4000 image with a 612 x 792 request halves to 1500 x 2000; the
     * loop passes for 1 and 2 and stops at 4, since 2000 / 4 = 500 < 792, so the image decodes at
     * 750 x 1000.
     */
    private fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        val height = options.outHeight
        val width = options.outWidth
        var inSampleSize = 1
        if (height > reqHeight || width > reqWidth) {
            val halfHeight = height / 2
            val halfWidth = width / 2
            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2
            }
        }
        return inSampleSize
    }

    /**
     * Decodes an image file at a reduced size that still covers the document page in its
     * orientation; the caller owns the returned bitmap and has to recycle it.
     */
    private fun decodeScaledBitmap(path: String) : Bitmap {
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        // With inJustDecodeBounds set, this pass fills only outWidth and outHeight and decodes no
        // pixels.
        BitmapFactory.decodeFile(path, options)

        // determine orientation
        val reqWidth : Int
        val reqHeight : Int

        // A landscape image is matched against the swapped page size, so its long side is compared
        // with the page height.
        if (options.outWidth > options.outHeight) {
            reqWidth = documentHeightPx
            reqHeight = documentWidthPx
        } else {
            reqWidth = documentWidthPx
            reqHeight = documentHeightPx
        }

        // The second pass decodes the pixels at the chosen sample size.
        options.inJustDecodeBounds = false
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight)
        val originalBitmap= BitmapFactory.decodeFile(path, options)


        // The decoded bitmap is written out as PNG at quality 100, which is lossless, and read
        // back as a new bitmap; the first bitmap is recycled here and only the copy is returned.
        val stream = ByteArrayOutputStream()
        originalBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
        val resultBitmap =  BitmapFactory.decodeStream(ByteArrayInputStream(stream.toByteArray()))
        stream.flush()
        stream.close()

        originalBitmap.recycle()

        return resultBitmap
    }

    /**
     * OK sends the request again under CAMERA_PERMISSIONS_REQUEST_CODE, so the answer comes back
     * to onRequestPermissionsResult; Cancel only closes the dialog.
     */
    private fun showCameraPermissionRationale() {
        AlertDialog.Builder(this)
            .setTitle(R.string.permissions_dialogtitle)
            .setMessage(R.string.permissions_rationalecamera)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                requestPermissions(cameraPermissions, CAMERA_PERMISSIONS_REQUEST_CODE)
            }
            .setNegativeButton(android.R.string.cancel) { dialog, _ ->
                dialog.cancel()
            }
            .show()
    }

    /**
     * Skips the add-pages entry. A PDF adds the page count that PdfRenderer reads from the file at
     * the stored path, and any other type adds one. Example: two photos and a three-page PDF give
     * 5.
     */
    private fun countPages(list: List<SmartScanPageAdapter.SmartScanPageItem>) : Int  {
        return list.filterIsInstance<SmartScanPageAdapter.SmartScanPageItemDefault>()
            .sumOf { page ->
                val pageCount : Int
                if (page.mimeType == "application/pdf") {
                    val fileDescriptor =
                        ParcelFileDescriptor.open(File(page.uri), ParcelFileDescriptor.MODE_READ_ONLY)
                    val pdfRenderer = PdfRenderer(fileDescriptor)

                    pageCount = pdfRenderer.pageCount
                    pdfRenderer.close();
                    fileDescriptor.close()
                } else {
                    pageCount = 1
                }

                return@sumOf pageCount;
            }
    }

    /**
     * The handler from the loading view is passed on to uploadFile so the view can follow the
     * upload's progress.
     */
    private fun uploadPdf(uri: String, file: File) {
        val progressChangedHandler = displayLoadingViewWithTimeoutMessage(processingMessage, getString(R.string.smartscaneobscanformactivity_additionalprocessingmessage))

        CredentialsHelper.requestWithCredentials(this, FragmentHelper.forActivity(this), uri) { client, result, isLoginFailure ->

            if (isLoginFailure) {
                // On a login failure an empty error result goes to the shared failure handling and
                // no upload starts.
                handleObjectFromUnsuccessfulRequest(WebServiceResult<ConsumerLoginResult>().markError())
                return@requestWithCredentials
            }

            // The reply is parsed as ConsumerLoginResult. On success any message is shown as a
            // toast and the linked screen is opened; otherwise the failure is shown and the screen
            // is bound again.
            WebServiceClient.uploadFile(uri, file, file.name, "application/pdf", ConsumerLoginResult::class.java, true, { response ->
                val result2 = response.data
                if (result2.isSuccessful) {
                    val message = result2.message
                    if (message != null && message.isNotEmpty()) {
                        showToastMessage(result2.message)
                    }
                    val link = result2.link
                    startScreen(
                        Uri.parse(link.uri),
                        link.screenTitle,
                        ContentUtil.getForm(link.content),
                        NavigationLevel.Other
                    )
                } else {
                    showSubmitFailureAndRebind()
                }

                // Runs after both outcomes, so the logging-in flag is cleared whether or not the
                // upload succeeded.
                IntentFactory.clearIsLoggingIn(this)
            }, progressChangedHandler, result, client)
        }
    }

    /**
     * Builds the source choices from availableSources and shows them in a list dialog, or runs the
     * only one directly.
     */
    private fun showUploadOptions(actionSourceUri: Uri) {
        val fragment = ListDialogFragment()
        val options = ArrayList<ListDialogOption>()

        val cameraOptionText = getString(R.string.singlechoicelistdialog_uploadcamera)
        val galleryOptionText = getString(R.string.singlechoicelistdialog_uploadphotos)
        val openFileOptionText = getString(R.string.all_receiptorganizertitle)
        val storageAccessFrameworkOptionText = getString(R.string.singlechoicelistdialog_uploadstorageaccessframework)

        // The actions are kept as lambdas so the same code can serve as a dialog option or be
        // called directly when only one option exists.
        val cameraOptionAction = { startCameraCapture() }
        val galleryOptionAction = { startActivityForResult(getCameraRollIntentUsingTempFile(), CAMERAROLL_REQUEST_CODE) }
        val openFileOptionAction = { startActivityForResult(getReceiptOrganizerIntentUsingTempFile(actionSourceUri), RECEIPT_ORGANIZER_REQUEST_CODE) }
        // The content picker is limited to the MIME types read from the screen resources.
        val storageAccessFrameworkOptionAction = {
            val mimetypes = availableMimeTypes;
            startActivityForResult(IntentFactory.createGetContentIntent(mimetypes.toTypedArray()), ACCESS_FRAMEWORK_REQUEST_CODE)
        }

        val cameraOption = ListDialogOption(cameraOptionText) { _, _ -> cameraOptionAction() }
        val galleryOption = ListDialogOption(galleryOptionText) { _, _ -> galleryOptionAction() }
        val openFileOption = ListDialogOption(openFileOptionText) { _, _ -> openFileOptionAction() }
        val storageAccessFrameworkOption = ListDialogOption(storageAccessFrameworkOptionText) { _, _ -> storageAccessFrameworkOptionAction() }

        // The gallery is offered only when CloudStorage is not configured, so with both configured
        // only the storage picker appears.
        if (availableSources.contains(UPLOAD_SOURCE_CAMERA_ROLL) && !availableSources.contains(UPLOAD_SOURCE_CLOUD_STORAGE)) {
            options.add(galleryOption)
        }
        if (availableSources.contains(UPLOAD_SOURCE_CLOUD_STORAGE)) {
            options.add(storageAccessFrameworkOption)
        }
        if (availableSources.contains(UPLOAD_SOURCE_CAMERA)) {
            options.add(cameraOption)
        }

        if (availableSources.contains(UPLOAD_SOURCE_RECEIPT_ORGANIZER)) {
            options.add(openFileOption)
        }

        // With several options the user picks. A sole option starts directly, and no option ends
        // in IllegalStateException.
        if (options.size > 1) {
            fragment.configure(getString(R.string.singlechoicelistdialog_eobuploadtitle), options, true)
            showDialogFragment(fragment)
        } else if (options.contains(cameraOption)) {
            cameraOptionAction()
        } else if (options.contains(galleryOption)) {
            galleryOptionAction()
        } else if (options.contains(storageAccessFrameworkOption)) {
            storageAccessFrameworkOptionAction()
        } else if (options.contains(openFileOption)) {
            openFileOptionAction()
        } else {
            throw IllegalStateException("Camera not allowed")
        }
    }

    /**
     * The cast means this may only be called for a page entry, never the add-pages entry. PDFs
     * open in the PDF viewer intent, and other files open in a file view with their stored MIME
     * type.
     */
    private fun openPage(item: SmartScanPageAdapter.SmartScanPageItem) {
        val intent = item as SmartScanPageAdapter.SmartScanPageItemDefault
        if (intent.mimeType == "application/pdf") {
            startActivity(IntentFactory.createPdfIntent(this, File(intent.uri).path, intent.fileName))
        } else {
            startActivity(IntentFactory.createFileViewIntent(this, File(intent.uri), intent.mimeType, false))
        }
    }

    /**
     * Checks run in this order: scan limit, page count, then file size. Each failed check shows a
     * dialog and stops without uploading.
     */
    private fun submitDocument(submitActionUri: String, screen: Screen?) {

        if (consumerReachedScanLimit) {
            showScanLimitPopup(screen)
            return
        }


        // Counting comes before any rendering, so an oversized set is turned away before a PDF is
        // built; e.g. with maxPageCount 10, twelve pages end here.
        val pageCount = countPages(adapter.items)

        if (pageCount > maxPageCount) {
            val dialog = ErrorDialogFragment()
            dialog.setMessage(maxPageCountExceededPopupTitle, maxPageCountExceededPopupMessage, false, false)
            showDialogFragment(dialog)
            return
        }

        // Assumes the first entry is a page. onActivityResult and onRestoreInstanceState both
        // place pages ahead of the add-pages entry.
        val item = adapter.items[0] as SmartScanPageAdapter.SmartScanPageItemDefault

        // A single PDF with no other page is uploaded as is, without re-rendering. Only its size
        // is checked.
        if (item.mimeType == "application/pdf" && adapter.items.count { it is SmartScanPageAdapter.SmartScanPageItemDefault } == 1) {
            val file = File(item.uri)

            if (file.length() > maximalMergedFileSize) {
                val dialog = ErrorDialogFragment()
                dialog.setMessage(maximalMergedFileSizeExceededLabel, maximalMergedFileSizeExceededMessage, false, false)
                showDialogFragment(dialog)
            } else {
                uploadPdf(submitActionUri, file)
            }
        } else {

            // Every page entry is redrawn into one new document, PDFs page by page and images as
            // one page each.
            val pdfDocument = PdfDocument()
            val pages = adapter.items.filterIsInstance<SmartScanPageAdapter.SmartScanPageItemDefault>()

            for (index in pages.indices) {
                val page = pages[index]
                // The number comes from the entry's position, so every page taken from one PDF
                // entry gets the same number.
                val pageNumber = index + 1

                val file = File(page.uri)

                if (page.mimeType == "application/pdf") {
                    val fileDescriptor =
                        ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
                    val pdfRenderer = PdfRenderer(fileDescriptor)

                    val rendererPageCount = pdfRenderer.pageCount
                    // Each PDF page is rendered into a bitmap with one pixel per point of the
                    // page's size, and the new page takes the same size.
                    for (rendererIndex in 0 until rendererPageCount) {
                        val rendererPage = pdfRenderer.openPage(rendererIndex)

                        val rendererBitmap = Bitmap.createBitmap(
                            rendererPage.width,
                            rendererPage.height,
                            Bitmap.Config.ARGB_8888
                        )

                        // With a null clip and a null transform, the page is scaled to fill the
                        // whole bitmap.
                        rendererPage.render(
                            rendererBitmap,
                            null,
                            null,
                            PdfRenderer.Page.RENDER_MODE_FOR_PRINT
                        )
                        rendererPage.close()

                        val pageInfo =
                            PdfDocument.PageInfo.Builder(rendererBitmap.width, rendererBitmap.height, pageNumber)
                                .create()

                        val testPage = pdfDocument.startPage(pageInfo)

                        val testPageCanvas = testPage.canvas

                        // Painting the page white before the bitmap is drawn means any area the
                        // bitmap leaves transparent comes out white.
                        val paint = Paint()
                        paint.color = Color.WHITE

                        testPageCanvas.drawPaint(paint)

                        testPageCanvas.drawBitmap(rendererBitmap, 0.0F, 0.0F, null)

                        pdfDocument.finishPage(testPage)

                        // Each bitmap is released as soon as it has been drawn, so only one
                        // rendered page is held in memory at a time.
                        rendererBitmap.recycle()
                    }

                    pdfRenderer.close()

                } else {
                    // Images go through decodeScaledBitmap, and the page takes the bitmap's own
                    // size; the 750 x 1000 photo above gives a 750 x 1000 point page.
                    val bitmap = decodeScaledBitmap(file.path)

                    val pageInfo =
                        PdfDocument.PageInfo.Builder(bitmap.width, bitmap.height, pageNumber)
                            .create()

                    val testPage = pdfDocument.startPage(pageInfo)

                    val testPageCanvas = testPage.canvas

                    val paint = Paint()
                    paint.color = Color.WHITE

                    testPageCanvas.drawPaint(paint)

                    testPageCanvas.drawBitmap(bitmap, 0.0f, 0.0f, null)
                    pdfDocument.finishPage(testPage)

                    bitmap.recycle()
                }
            }

            // The merged document is written to a new temp file so that its real size can be
            // checked before upload. An oversized file is deleted, and any other is uploaded.
            val tempFile = FileUtils.createTempFile(this, ".pdf")

            pdfDocument.writeTo(FileOutputStream(tempFile))
            pdfDocument.close()

            if (tempFile.length() > maximalMergedFileSize) {
                val dialog = ErrorDialogFragment()
                dialog.setMessage(maximalMergedFileSizeExceededLabel, maximalMergedFileSizeExceededMessage, false, false)
                showDialogFragment(dialog)

                tempFile.delete()

            } else {
                uploadPdf(submitActionUri, tempFile)
            }
        }

    }

    private fun showScanLimitPopup(screen: Screen?) {

        // If the screen has no popup resource, the method returns and the user sees nothing.
        val list = ResourceQuery.getFirstListItem("SmartScanEobScanFormScanLimitReachedPopup",screen) ?: return

        val dialog = ErrorDialogFragment()
        dialog.setMessage(list.listItemMessage.title, list.listItemMessage.text, false, false)
        showDialogFragment(dialog)
    }

    /**
     * Starts the camera when permission is already granted. Otherwise it shows the rationale or
     * asks the system, and onRequestPermissionsResult calls this method again after a grant.
     */
    private fun startCameraCapture() {
        if (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                showCameraPermissionRationale()
            } else {
                requestPermissions(cameraPermissions, CAMERA_PERMISSIONS_REQUEST_CODE)
            }
        } else {
            startActivityForResult(getNativeCameraIntentUsingTempFile(), CAMERA_REQUEST_CODE)
        }
    }

    /**
     * Next is enabled when the list holds more than one entry. The add-pages entry stays only
     * while the list is below the limit. Example: with maxDocumentCount 3 the limit is 4, so three
     * pages plus the entry remove it, and removing a page brings it back.
     */
    private fun updateControls() {
        nextButton.isEnabled = adapter.items.size > 1

        val hasAddItem = adapter.items.contains(addPagesItem)
        val maxDocuments = maxDocumentCount + 1 // adding a page item
        val itemCount = adapter.items.size

        if (itemCount >= maxDocuments) {
            if (hasAddItem) {
                adapter.removeItem(addPagesItem)
            }
        } else {
            if (!hasAddItem) {
                adapter.addItem(addPagesItem)
            }
        }
    }

    /**
     * Reads the configuration from the screen and builds the list, its listener and the Next
     * button; the other callbacks rely on the fields it sets.
     */
    override fun bindScreen(screen: Screen?, restoringFromSavedInstanceStateBundle: Boolean) {

        setContentView(R.layout.activity_smartscaneobscanform)
        setToolbarTitle(screen?.title)
        navigateHome()
        restoreScreen(screen)
        trackScreenView(screen)

        // The logging-in flag is cleared only on a fresh bind, not when state is being restored.
        if (!restoringFromSavedInstanceStateBundle) {
            IntentFactory.clearIsLoggingIn(this)
        }

        val listTitle = ResourceQuery.getFirstList("SmartScanEobScanForm", screen).title ?: ""

        val availableMimeTypesItem = ResourceQuery.getFirstListItem("SmartScanEobScanFormAllowedDocumentContentTypes", screen)
        availableMimeTypes = availableMimeTypesItem?.lines?.map { l -> l.name } ?: emptyList()

        val availableSourcesItem = ResourceQuery.getFirstListItem("SmartScanEobScanFormAllowedDocumentSources", screen)
        availableSources = availableSourcesItem?.lines?.map { l -> l.name } ?: emptyList()

        // Numbers are parsed with toInt, so a value that is not a number throws
        // NumberFormatException; a missing value becomes 0.
        maximalFileSize = ResourceQuery.getFirstLineName(ResourceQuery.getFirstListItem("SmartScanEobScanFormMaximalFileSize", screen))?.toInt() ?: 0
        scanFormMaximalFileSizeErrorMessage = ResourceQuery.getFirstLineName(ResourceQuery.getFirstListItem("SmartScanEobScanFormMaximalFileSizeErrorMessage", screen)) ?: ""
        maxDocumentCount = ResourceQuery.getFirstLineName(ResourceQuery.getFirstListItem("SmartScanEobScanFormMaxDocumentCount", screen))?.toInt() ?: 0

        maximalMergedFileSize = ResourceQuery.getFirstListItemFirstLineName("SmartScanEobScanFormMaximalMergedFileSize", screen)?.toInt() ?: 0
        maximalMergedFileSizeExceededLabel = ResourceQuery.getFirstListItemFirstLineName("SmartScanEobScanFormMaximalMergedFileSizeExceededLabel", screen) ?: ""
        maximalMergedFileSizeExceededMessage = ResourceQuery.getFirstListItemFirstLineName("SmartScanEobScanFormMaximalMergedFileSizeExceededMessage", screen) ?: ""

        maxPageCount = ResourceQuery.getFirstListItemFirstLineName("SmartScanEobScanFormMaxPageCount", screen)?.toInt() ?: 0
        maxPageCountExceededPopupTitle = ResourceQuery.getFirstListItemFirstLineName("SmartScanEobScanFormMaxPageCountExceededPopupTitle", screen) ?: ""
        maxPageCountExceededPopupMessage = ResourceQuery.getFirstListItemFirstLineName("SmartScanEobScanFormMaxPageCountExceededPopupMessage", screen) ?: ""

        val addPagesLabel = ResourceQuery.getFirstLineName(ResourceQuery.getFirstListItem("SmartScanEobScanFormAddPagesLabel", screen)) ?: ""

        // toBoolean yields true only for "true" in any letter case, and a missing value means no
        // limit reached.
        consumerReachedScanLimit = ResourceQuery.getFirstLineName(ResourceQuery.getFirstListItem("SmartScanEobScanFormConsumerReachedScanLimit", screen))?.toBoolean() ?: false

        val documentWidth = ResourceQuery.getFirstLineName(ResourceQuery.getFirstListItem("SmartScanEobScanFormDocumentWidth", screen))?.toFloat() ?: 0.0F
        val documentHeight = ResourceQuery.getFirstLineName(ResourceQuery.getFirstListItem("SmartScanEobScanFormDocumentHeight", screen))?.toFloat() ?: 0.0F

        // Inches times 72 points per inch, e.g. 8.5 gives 612.
        documentWidthPx = (documentWidth * pointsPerInch).toInt()
        documentHeightPx = (documentHeight * pointsPerInch).toInt()

        // A screen without a submit action cannot be shown, so binding throws.
        val submit = ResourceHelper.getFirstSubmitAction(screen) ?: throw IllegalArgumentException("No submit action in screen")
        processingMessage = submit.processingMessage ?: ""
        val nextButtonText = submit.name
        val submitActionUri = submit.uri

        val header = findViewById<TextView>(R.id.textview_smartscaneobscanform_header)
        header.text = listTitle
        colorManager.styleCardTitle(header)

        nextButton = findViewById<MaterialButton>(R.id.button_smartscaneobscanform_next)
        nextButton.text = nextButtonText
        nextButton.setOnClickListener {
            submitDocument(submitActionUri, screen)
        }
        colorManager.styleButton(nextButton)

        addPagesItem = SmartScanPageAdapter.SmartScanPageItemAddPage(addPagesLabel)
        // The list starts with only the add-pages entry, so Next starts disabled.
        adapter = SmartScanPageAdapter(colorManager, mutableListOf(addPagesItem))

        adapter.listener = object : SmartScanPageAdapter.SmartScanPageListener {
            override fun onAddPagesClicked() {
                if (consumerReachedScanLimit) {
                    showScanLimitPopup(screen)
                } else {
                    // The loaded settings supply the receipt organizer address passed on to the
                    // upload options.
                    ScreenLoader.load(this@SmartScanEobScanFormActivity) { uri ->
                        showUploadOptions(uri.settings.receiptOrganizerUri)
                    }
                }
            }

            override fun onItemRemoved(position: Int) {
                // Removal is followed by updateControls, which may bring the add-pages entry back.
                adapter.removeItemAt(position)
                updateControls()
            }

            override fun onItemSelected(position: Int) {
                val item = adapter.items[position]
                openPage(item)
            }
        }

        val recyclerView = findViewById<RecyclerView>(R.id.recycler_smartscaneobscanform_items)
        recyclerView.adapter = adapter
        recyclerView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))

        updateControls()
    }

    /**
     * Non-OK results go to the base class. Each OK result becomes a page entry that points at a
     * local copy of the file.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode != Activity.RESULT_OK) {
            return super.onActivityResult(requestCode, resultCode, data)
        }

        var item: SmartScanPageAdapter.SmartScanPageItemDefault

        when (requestCode) {
            // native camera and camera roll results share this request code
            CAMERA_REQUEST_CODE -> {

                // The capture intents wrote to a shared temp file, which is copied into a new temp
                // file that the page entry then refers to.
                val destinationFile = FileUtils.createTempFile(this)
                val sourceFile = app.intents.FileUtils.getInstance(this).getTempFile()

                sourceFile.copyTo(destinationFile, true)

                // An oversized file never reaches the list; the flag makes onResume show the
                // error.
                if (destinationFile.length() > maximalFileSize) {
                    fileSizeExceeded = true
                    return
                }

                // Camera and gallery results both get this fixed label and the image/jpeg type.
                item = SmartScanPageAdapter.SmartScanPageItemDefault(
                    "Mobile Receipt",
                    "image/jpeg",
                    destinationFile.toString()
                )
            }
            RECEIPT_ORGANIZER_REQUEST_CODE-> {
                if (data == null) {
                    throw IllegalStateException("No Data in result")
                }

                val destinationFile = FileUtils.createTempFile(this)
                val sourceFile = app.intents.FileUtils.getInstance(this).getTempFile()

                sourceFile.copyTo(destinationFile, true)

                if (destinationFile.length() > maximalFileSize) {
                    fileSizeExceeded = true
                    return
                }

                // The receipt organizer returns the name and content type as extras, and they are
                // stored unchanged.
                val label = data.getStringExtra("FileName")
                val contentType = data.getStringExtra("ContentType")

                item = SmartScanPageAdapter.SmartScanPageItemDefault(
                    label,
                    contentType,
                    destinationFile.toString()
                )
            }
            ACCESS_FRAMEWORK_REQUEST_CODE -> {
                val uri: Uri? = data?.data
                if (uri == null) {
                    throw IllegalStateException("No Uri in result")
                }

                // The picked content is copied through DocumentFileHelper; a null result counts as
                // length 0 in the size check.
                val destinationFile = DocumentFileHelper.INSTANCE.copyToFile(this, uri, FileUtils.createTempFile(this))

                if ((destinationFile?.length() ?: 0L) > maximalFileSize) {
                    fileSizeExceeded = true
                    return
                }

                val fileName = DocumentFileHelper.INSTANCE.getFileName(this, uri)
                val mimeType = DocumentFileHelper.INSTANCE.getContentType(this, uri)

                item = SmartScanPageAdapter.SmartScanPageItemDefault(
                    fileName,
                    mimeType,
                    destinationFile.toString()
                )

            }
            else -> {
                throw IllegalStateException("Unknown request code")
            }
        }

        // Inserting at itemCount - 1 puts the page just before the last entry, which is the
        // add-pages entry while it is present.
        adapter.insertItem(item, adapter.itemCount - 1)

        updateControls()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Only the first result is read, since only the camera permission is requested; a denial
        // shows the rationale again.
        if (requestCode == CAMERA_PERMISSIONS_REQUEST_CODE && grantResults.isNotEmpty()) {

            val permissionResult = grantResults[0]

            if (permissionResult == PackageManager.PERMISSION_GRANTED) {
                startCameraCapture()
            } else {
                showCameraPermissionRationale()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Only page entries are saved as parcelables; the add-pages entry is built again by
        // bindScreen.
        val pages = ArrayList(adapter.items.filterIsInstance<SmartScanPageAdapter.SmartScanPageItemDefault>())
        outState.putParcelableArrayList(BUNDLE_KEY_ITEMS, pages)
        super.onSaveInstanceState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)

        if (savedInstanceState.containsKey(BUNDLE_KEY_ITEMS)) {
            val pages =
                savedInstanceState.getParcelableArrayList<SmartScanPageAdapter.SmartScanPageItemDefault>(
                    BUNDLE_KEY_ITEMS
                )
            // Saved pages go in at position 0, ahead of the add-pages entry that bindScreen has
            // already created, and updateControls then applies the limits.
            adapter.addItems(pages!!, 0)
            updateControls()
        }
    }

    override fun onResume() {
        super.onResume()

        if (fileSizeExceeded) {

            val dialog = ErrorDialogFragment()
            dialog.setMessage(getString(R.string.all_titleerror), scanFormMaximalFileSizeErrorMessage, false, false)
            showDialogFragment(dialog)

            fileSizeExceeded = false
        }
    }

    companion object {
        /**
         * Key under which onSaveInstanceState stores the page entries and onRestoreInstanceState
         * reads them back.
         */
        const val BUNDLE_KEY_ITEMS = "adapter_items"

        /**
         * These must match the names listed in the SmartScanEobScanFormAllowedDocumentSources
         * resource for showUploadOptions to offer each source.
         */
        const val UPLOAD_SOURCE_CAMERA = "Camera"
        const val UPLOAD_SOURCE_CAMERA_ROLL = "Gallery"
        const val UPLOAD_SOURCE_CLOUD_STORAGE = "CloudStorage"
        const val UPLOAD_SOURCE_RECEIPT_ORGANIZER = "ReceiptOrganizer"

        const val CAMERAROLL_REQUEST_CODE = 125
        const val CAMERA_REQUEST_CODE = 125
        const val ACCESS_FRAMEWORK_REQUEST_CODE = 147
        /**
         * Kept apart from the activity request codes; only onRequestPermissionsResult checks it.
         */
        const val CAMERA_PERMISSIONS_REQUEST_CODE = 142
        const val RECEIPT_ORGANIZER_REQUEST_CODE = 145
    }
};
