/*
 * Asks the user to confirm a SmartScan result, offering either to try again or to start an expense
 * form instead. bindScreen fills the title, message and button labels from the Screen's list
 * items. It then asks CredentialsHelper for credentials for the thumbnail URI, and the callback
 * hands them to loadThumbnail. loadThumbnail either clears the image or fetches that same URI
 * through Glide with built headers and a ThumbnailTransformation. The try-again button only goes
 * back, while the secondary button opens the expense form from the create-expense item's uri and
 * screenTitle.
 */
package com.belsavik.mobilebenefits.activity

import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.model.GlideUrl
import com.google.android.material.button.MaterialButton
import com.belsavik.mobilebenefits.ScreenType
import com.belsavik.mobilebenefits.activity.BaseActivity.NavigationLevel
import com.belsavik.mobilebenefits.rki.R
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItem
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen
import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceQuery
import graphics.ThumbnailTransformation
import app.intents.FragmentHelper
import utils.CredentialsHelper
import util.ThumbnailSource
import com.belsavik.mobilebenefits.webservice.WebServiceClient

class SmartScanAreYouSureThisIsAnEobActivity : ScreenActivity() {
    override fun bindScreen(
        screen: Screen?,
        restoringFromSavedInstanceStateBundle: Boolean
    ) {
        setContentView(R.layout.activity_smartscanareyousurethisisaneob)
        setToolbarTitle(screen?.title)
        navigateHome()
        trackScreenView(screen)

        // Binding
        val header: TextView = findViewById(R.id.textview_smartscanareyousurethisisaneob_header)
        val text: TextView = findViewById(R.id.textview_smartscanareyousurethisisaneob_text)
        val image: AppCompatImageView = findViewById(R.id.imageview_smartscanareyousurethisisaneob_image)
        val primaryButton: MaterialButton = findViewById(R.id.button_smartscanareyousurethisisaneob_primary)
        val secondaryButton: MaterialButton = findViewById(R.id.button_smartscanareyousurethisisaneob_secondary)

        // Data binding
        header.text = ResourceQuery.getFirstListItemFirstLineName("SmartScanAreYouSureThisIsAnEobTitle", screen)
        colorManager.styleCardTitle(header)

        text.text = ResourceQuery.getFirstListItemFirstLineName("SmartScanAreYouSureThisIsAnEobMessage", screen)
        colorManager.styleCardTitle(text)

        // The thumbnail request needs the session's Authorization value and the service host to
        // build its headers, so loading waits for this callback.
        CredentialsHelper.requestWithCredentials(
            image.context,
            FragmentHelper.forActivity(this),
            ResourceQuery.getFirstListItemFirstLineName("SmartScanAreYouSureThisIsAnEobThumbnailUri", screen)
        ) { credentials, remoteHost, failed ->
            loadThumbnail(image, screen, credentials?.authorization, remoteHost, failed)
        }

        primaryButton.text = ResourceQuery.getFirstListItemFirstLineName("SmartScanAreYouSureThisIsAnEobTryAgainButtonLabel", screen)
        primaryButton.setOnClickListener { onTryAgainClick(it) }
        colorManager.styleButton(primaryButton)

        // This item stays nullable here, with no requireNotNull, so onCreateExpenseClick reads its
        // uri and screenTitle through safe calls.
        val createExpenseListItem = ResourceQuery.getFirstListItem("SmartScanAreYouSureThisIsAnEobCreateExpense", screen)
        secondaryButton.text = ResourceQuery.getFirstLineName(createExpenseListItem)
        secondaryButton.setOnClickListener { onCreateExpenseClick(createExpenseListItem, it) }
        colorManager.styleSecondaryButton(secondaryButton)
    }

    private fun onTryAgainClick(view: View) {
        // Delegates to back navigation, so the result is the same as pressing the system back
        // button.
        onBackPressed()
    }

    private fun onCreateExpenseClick(createExpenseListItem: ListItem?, view: View) {
        startScreen(
            Uri.parse(createExpenseListItem?.uri), createExpenseListItem?.screenTitle,
            ScreenType.ExpenseForm, NavigationLevel.Other
        )
    }

    /**
     * The arguments are positional. The callback supplies the authorization value as apiDomain,
     * the remote host as urlPart and the failure flag as selectedExpenseMode.
     */
    private fun loadThumbnail(
        image: AppCompatImageView,
        screen: Screen?,
        apiDomain: String?,
        urlPart: String?,
        selectedExpenseMode: Boolean
    ) {
        if (selectedExpenseMode) {
            // When the flag is true, no request is made; clear cancels any pending Glide load for
            // this view and leaves the view empty.
            Glide.with(image.context).clear(image)
        } else {
            // The headers are built from the authorization value and host passed in, while the URL
            // itself is read again from the screen's list item, not from the callback.
            val thumbnailSource = ThumbnailSource.createHeadersBuilder(image.context, apiDomain, urlPart)
            val transformation = ThumbnailTransformation(image.context)
            // DiskCacheStrategy.ALL stores both the downloaded data and the transformed result on
            // disk, so showing the screen again can skip both the download and the transformation.
            Glide
                .with(image.context)
                .load(
                    GlideUrl(
                        ResourceQuery.getFirstListItemFirstLineName(
                            "SmartScanAreYouSureThisIsAnEobThumbnailUri",
                            screen
                        ), thumbnailSource.build()
                    ))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .transform(transformation)
                .into(image)
        }
    }
}
