/*
 * Builds a claims list screen from server-sent Screen data and lets the user open an active claim,
 * skip the rest or finish. bindScreen looks up each text or item by key through ResourceQuery,
 * builds one ClaimAdapter row per list under the EOB key, and picks which of the skip and done
 * buttons to show. It also saves the popup texts in fields, which onBackPressed,
 * onOptionsItemSelected and showSkipPopup read later, so those handlers depend on bindScreen
 * having run. Confirming the back or home popup calls the superclass handler, and both the done
 * button and a confirmed skip call goHome.
 */
package com.belsavik.mobilebenefits.activity

import android.content.DialogInterface
import android.net.Uri
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import app.dialogs.BottomNavigationPopupData
import app.dialogs.ConfirmDialogFragment
import com.google.android.material.button.MaterialButton
import com.belsavik.mobilebenefits.ScreenType
import com.belsavik.mobilebenefits.adapter.ClaimAdapter
import com.belsavik.mobilebenefits.rki.R
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItem
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen
import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceQuery

/**
 * Lists the claims found by SmartScan and lets the user open, skip or finish them.
 */
class SmartScanMultipleClaimsActivity : ScreenActivity() {
    // Values used to cancel the operation.
    private var goBackPopupTitle: String? = null
    private var goBackPopupMessage: String? = null
    private var goBackPopupCancelLabel: String? = null
    private var goBackPopupGoBackLabel: String? = null

    // Values used for the skip button and its confirmation popup.
    private var skipButtonLabel: String? = null
    private var skipPopupTitle: String? = null
    private var skipPopupMessage: String? = null
    private var skipPopupCancelLabel: String? = null
    /**
     * Kept as the whole item, not just its label, because whether it is null decides below if the
     * skip button is shown.
     */
    private var skipDiscardItem: ListItem? = null
    private var skipPopupDiscardLabel: String? = null

    // Values used for the done button.
    private var doneButtonItem: ListItem? = null
    private var doneButtonLabel: String? = null

    override fun bindScreen(screen: Screen?, restoringFromSavedInstanceStateBundle: Boolean) {
        // Must run before the findViewById calls below, which look up views in this layout.
        setContentView(R.layout.activity_smartscanmultipleclaims)
        setToolbarTitle(screen?.title)
        trackScreenView(screen)

        val data = ArrayList<ClaimAdapter.ClaimItem>()

        val titleLabel = findViewById<TextView>(R.id.textview_smartscanmultipleclaims_headertitle)
        titleLabel.text = ResourceQuery.getFirstLineName(ResourceQuery.getFirstListItem("SmartScanMultipleClaimsStageTitle", screen))
        colorManager.stylePrimaryText(titleLabel)

        val stageLabel = findViewById<TextView>(R.id.textview_smartscanmultipleclaims_headerdescription)
        stageLabel.text = ResourceQuery.getFirstLineName(ResourceQuery.getFirstListItem("SmartScanMultipleClaimsStageDesc", screen))
        colorManager.stylePrimaryText(stageLabel)

        // Prepare cancel operation data.
        goBackPopupTitle = ResourceQuery.getFirstLineName(ResourceQuery.getFirstListItem("SmartScanMultipleClaimsGoBackPopupTitle", screen))
        goBackPopupMessage = ResourceQuery.getFirstLineName(ResourceQuery.getFirstListItem("SmartScanMultipleClaimsGoBackPopupMessage", screen))
        goBackPopupCancelLabel = ResourceQuery.getFirstLineName(ResourceQuery.getFirstListItem("SmartScanMultipleClaimsGoBackPopupCancelButtonLabel", screen))
        goBackPopupGoBackLabel = ResourceQuery.getFirstLineName(ResourceQuery.getFirstListItem("SmartScanMultipleClaimsGoBackPopupGoBackButtonLabel", screen))

        // Prepare to display the skip button and skip operation data.
        skipButtonLabel = ResourceQuery.getFirstLineName(ResourceQuery.getFirstListItem("SmartScanMultipleClaimsSkipButtonLabel", screen))
        skipPopupTitle = ResourceQuery.getFirstLineName(ResourceQuery.getFirstListItem("SmartScanMultipleClaimsSkipButtonPopupTitle", screen))
        skipPopupMessage = ResourceQuery.getFirstLineName(ResourceQuery.getFirstListItem("SmartScanMultipleClaimsSkipButtonPopupMessage", screen))
        skipPopupCancelLabel = ResourceQuery.getFirstLineName(ResourceQuery.getFirstListItem("SmartScanMultipleClaimsSkipButtonPopupCancelButtonLabel", screen))
        skipDiscardItem = ResourceQuery.getFirstListItem("SmartScanMultipleClaimsSkipButtonPopupDiscard", screen)
        skipPopupDiscardLabel = ResourceQuery.getFirstLineName(skipDiscardItem)

        // Prepare to display the done button and data.
        doneButtonItem = ResourceQuery.getFirstListItem("SmartScanMultipleClaimsDoneButton", screen)
        doneButtonLabel = ResourceQuery.getFirstLineName(doneButtonItem)

        // Prepare the bottom navigation popup data, if one is configured.
        val bottomNavigationPopupTitle = ResourceQuery.getFirstLineName(ResourceQuery.getFirstListItem("SmartScanMultipleClaimsBottomNavigationPopupTitle", screen))
        val bottomNavigationPopupMessage = ResourceQuery.getFirstLineName(ResourceQuery.getFirstListItem("SmartScanMultipleClaimsBottomNavigationPopupMessage", screen))
        val bottomNavigationPopupCancelButtonLabel = ResourceQuery.getFirstLineName(ResourceQuery.getFirstListItem("SmartScanMultipleClaimsBottomNavigationPopupCancelButtonLabel", screen))
        val bottomNavigationPopupGoBackButtonLabel = ResourceQuery.getFirstLineName(ResourceQuery.getFirstListItem("SmartScanMultipleClaimsBottomNavigationPopupExitButtonLabel", screen))
        // Only the title decides whether popup data is passed; the message and button labels go in
        // as they are, even when null.
        if (bottomNavigationPopupTitle != null) {
            val popupData = BottomNavigationPopupData(bottomNavigationPopupTitle, bottomNavigationPopupMessage, bottomNavigationPopupCancelButtonLabel, bottomNavigationPopupGoBackButtonLabel)
            navigateHome(popupData)
        } else {
            navigateHome()
        }

        // Add the EOB items to the recycler.
        val eobLists = ResourceQuery.getLists("SmartScanMultipleClaimsEob", screen)
        for (eobList in eobLists) {
            val claimNumberName = ResourceQuery.getFirstListItemFirstLineName("SmartScanMultipleClaimsEobClaimNumberLine", eobList)
            val claimNumberValue = ResourceQuery.getFirstListItemFirstLineValue("SmartScanMultipleClaimsEobClaimNumberLine", eobList)
            val serviceStartDateName = ResourceQuery.getFirstListItemFirstLineName("SmartScanMultipleClaimsEobServiceStartDateLine", eobList)
            val serviceStartDateValue = ResourceQuery.getFirstListItemFirstLineValue("SmartScanMultipleClaimsEobServiceStartDateLine", eobList)
            // The flag is read from the line's name, not its value, and String.toBoolean is true
            // only for "true" in any case: "TRUE" gives a disabled row, while "yes", other text or
            // a missing line gives an active one.
            val isDisabled = ResourceQuery.getFirstListItemFirstLineName("SmartScanMultipleClaimsEobIsDisabled", eobList)?.toBoolean() ?: false

            // Disabled rows get no click action; only active rows carry the lambda that opens the
            // claim.
            val row = if (isDisabled) {
                ClaimAdapter.SmartScanMultipleItemDisabled(
                    claimNumberName,
                    serviceStartDateName,
                    claimNumberValue,
                    serviceStartDateValue
                )
            } else {
                ClaimAdapter.SmartScanMultipleItemActive(
                    claimNumberName,
                    serviceStartDateName,
                    claimNumberValue,
                    serviceStartDateValue
                ) {
                    // The lambda captures this loop's eobList, so each row opens its own claim's
                    // uri and title as an EOB summary screen.
                    val uri = Uri.parse(eobList.uri)
                    startScreen(uri, eobList.title, ScreenType.SmartScanEobSummary, NavigationLevel.Other)
                }
            }

            data.add(row)
        }

        // Add the recycler adapter.
        (findViewById<RecyclerView>(R.id.recycler_smartscanmultipleclaims_data)).apply {
            // The adapter is built after the loop, so it receives every row at once.
            adapter = ClaimAdapter(colorManager, data)
            addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
        }

        // Set up the skip and done buttons. If neither is configured, hide both buttons.
        val skipButton = findViewById<MaterialButton>(R.id.button_smartscanmultipleclaims_skip)
        val doneButton = findViewById<MaterialButton>(R.id.button_smartscanmultipleclaims_done)
        // Branch order gives skip priority: if both items are configured, only skip is shown, done
        // stays hidden and the header image is left as the layout sets it.
        if (skipDiscardItem == null && doneButtonItem == null) {
            doneButton.visibility = View.GONE
            skipButton.visibility = View.GONE
        } else if (skipDiscardItem != null) {
            skipButton.visibility = View.VISIBLE
            skipButton.text = skipButtonLabel
            skipButton.setOnClickListener { onSkipButtonClicked(it) }
            colorManager.styleSecondaryButton(skipButton)

            doneButton.visibility = View.GONE
        } else if (doneButtonItem != null) {
            // The header image is made visible only in the done-only case.
            findViewById<ImageView>(R.id.imageview_smartscanmultipleclaims_headerimage).visibility = View.VISIBLE

            doneButton.visibility = View.VISIBLE
            doneButton.text = doneButtonLabel
            doneButton.setOnClickListener { onDoneButtonClicked(it) }
            colorManager.styleButton(doneButton)

            skipButton.visibility = View.GONE
        }
    }

    override fun onBackPressed() {
        // Copied into a local val so it can be smart-cast to non-null; the home path below passes
        // the mutable field directly.
        val title = goBackPopupTitle
        if (title != null) {
            val confirmDialogData = ConfirmDialogFragment()
            // On confirm, onGoBackPopupConfirmed calls super.onBackPressed rather than this
            // override, so the popup is not shown a second time.
            confirmDialogData.setup(title, goBackPopupMessage, { di, which -> onGoBackPopupConfirmed(di, which) }, goBackPopupGoBackLabel, goBackPopupCancelLabel)
            showDialogFragment(confirmDialogData)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Returns true when the popup is shown, which consumes the home press; any other item goes to
     * the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var result = true
        if (item.itemId == android.R.id.home) {
            if (goBackPopupTitle != null) {
                val confirmDialogData = ConfirmDialogFragment()
                confirmDialogData.setup(goBackPopupTitle, goBackPopupMessage, { di, which -> onHomePopupConfirmed(item, di, which) }, goBackPopupGoBackLabel, goBackPopupCancelLabel)
                showDialogFragment(confirmDialogData)
            } else {
                result = super.onOptionsItemSelected(item)
            }
        } else {
            result = super.onOptionsItemSelected(item)
        }

        return result
    }

    /**
     * Calls the superclass handler, not this override, so confirming performs the normal home
     * action instead of reopening the popup.
     */
    private fun onHomePopupConfirmed(item: MenuItem, di: DialogInterface, which: Int) {
        super.onOptionsItemSelected(item)
    }

    private fun onGoBackPopupConfirmed(di: DialogInterface, which: Int) {
        super.onBackPressed()
    }

    /**
     * Done and a confirmed skip end the same way, by going home.
     */
    private fun onDoneButtonClicked(view: View) {
        goHome()
    }

    private fun onSkipButtonClicked(view: View) {
        showSkipPopup()
    }

    /**
     * Is only reached from the skip button, which is wired only when the discard item exists; the
     * title, message and labels may still be null.
     */
    private fun showSkipPopup() {
        val confirmDialogData = ConfirmDialogFragment()
        confirmDialogData.setup(skipPopupTitle, skipPopupMessage, { di, which -> onSkipPopupConfirmed(di, which) }, skipPopupDiscardLabel, skipPopupCancelLabel)
        showDialogFragment(confirmDialogData)
    }

    private fun onSkipPopupConfirmed(di: DialogInterface, which: Int) {
        goHome()
    }
}
