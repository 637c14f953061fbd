/*
 * Builds a summary screen for a SmartScan EOB from a server-described Screen. It has an optional
 * alert block, a RecyclerView of label/value rows with an optional edit button, and up to two
 * action buttons. bindScreen must run first: it copies every popup string into fields that the
 * back handlers, the toolbar handler and the dialog callbacks read later. Action buttons go
 * through fetchAndOpenUri, which gets credentials, posts to the action's uri and routes on the
 * link content that comes back. The edit button opens a VerticalButtonsDialog, whose positive and
 * neutral choices come back through the DialogListener overrides.
 */
package com.belsavik.mobilebenefits.activity

import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.belsavik.mobilebenefits.ScreenType
import com.belsavik.mobilebenefits.adapter.SummaryAdapter
import com.belsavik.mobilebenefits.rki.R
import com.belsavik.mobilebenefits.webservice.WebServiceClient
import com.belsavik.mobilebenefits.webservice.WebServiceResult
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Action
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ConsumerLoginResult
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItem
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ScreenList
import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceQuery
import app.dialogs.BottomNavigationPopupData
import app.dialogs.ConfirmDialogFragment
import app.dialogs.VerticalButtonsDialog
import app.intents.FragmentHelper
import utils.CredentialsHelper

/**
 * Only the positive and neutral dialog callbacks are overridden here, so the negative (cancel)
 * button needs no handling in this class.
 */
class SmartScanEobSummaryActivity : ScreenActivity(), VerticalButtonsDialog.DialogListener {

    /**
     * A non-null goBackPopupTitle turns on the confirmation popup for both the system back press
     * and the toolbar home item; the other three strings may be null.
     */
    private var goBackPopupTitle: String? = null
    private var goBackPopupMessage: String? = null
    private var goBackPopupCancelLabel: String? = null
    private var goBackPopupGoBackLabel: String? = null

    /**
     * These fill the bundle for the dialog that the edit button opens, and tell which button is
     * which.
     */
    private var leaveTitle: String? = null
    private var leaveMessage: String? = null
    private var leaveCancelLabel: String? = null
    /**
     * The whole list item is kept so that its uri and screenTitle can be read as well as its
     * label.
     */
    private var manualEditItem: ListItem? = null
    private var manualEditLabel: String? = null
    private var manualEditUri: String? = null
    private var manualEditScreenTitle: String? = null
    private var rescanItem: ListItem? = null
    private var rescanLabel: String? = null

    override fun bindScreen(screen: Screen?, restoringFromSavedInstanceStateBundle: Boolean) {
        setContentView(R.layout.activity_smartscaneobsummary)
        setToolbarTitle(screen?.title)
        trackScreenView(screen)

        // The home-navigation popup is used only when its title resolves; the message and labels
        // are passed through even if null.
        val bottomNavTitle = ResourceQuery.getFirstLineName(ResourceQuery.getFirstListItem("SmartScanEobSummaryBottomNavigationPopupTitle", screen))
        val bottomNavMessage = ResourceQuery.getFirstLineName(ResourceQuery.getFirstListItem("SmartScanEobSummaryBottomNavigationPopupMessage", screen))
        val bottomNavCancelLabel = ResourceQuery.getFirstLineName(ResourceQuery.getFirstListItem("SmartScanEobSummaryBottomNavigationPopupCancelButtonLabel", screen))
        val bottomNavExitLabel = ResourceQuery.getFirstLineName(ResourceQuery.getFirstListItem("SmartScanEobSummaryBottomNavigationPopupExitButtonLabel", screen))
        if (bottomNavTitle != null) {
            navigateHome(BottomNavigationPopupData(bottomNavTitle, bottomNavMessage, bottomNavCancelLabel, bottomNavExitLabel))
        } else {
            navigateHome()
        }

        goBackPopupTitle = ResourceQuery.getFirstLineName(ResourceQuery.getFirstListItem("SmartScanEobSummaryGoBackPopupTitle", screen))
        goBackPopupMessage = ResourceQuery.getFirstLineName(ResourceQuery.getFirstListItem("SmartScanEobSummaryGoBackPopupMessage", screen))
        goBackPopupCancelLabel = ResourceQuery.getFirstLineName(ResourceQuery.getFirstListItem("SmartScanEobSummaryGoBackPopupCancelButtonLabel", screen))
        goBackPopupGoBackLabel = ResourceQuery.getFirstLineName(ResourceQuery.getFirstListItem("SmartScanEobSummaryGoBackPopupGoBackButtonLabel", screen))

        leaveTitle = ResourceQuery.getFirstLineName(ResourceQuery.getFirstListItem("SmartScanEobSummaryLeaveSmartScanPopupTitle", screen))
        leaveMessage = ResourceQuery.getFirstLineName(ResourceQuery.getFirstListItem("SmartScanEobSummaryLeaveSmartScanPopupMessage", screen))
        leaveCancelLabel = ResourceQuery.getFirstLineName(ResourceQuery.getFirstListItem("SmartScanEobSummaryLeaveSmartScanPopupCancelButtonLabel", screen))
        manualEditItem = ResourceQuery.getFirstListItem("SmartScanEobSummaryLeaveSmartScanPopupManuallyEdit", screen)
        manualEditLabel = ResourceQuery.getFirstLineName(manualEditItem)
        manualEditUri = manualEditItem?.uri
        manualEditScreenTitle = manualEditItem?.screenTitle
        rescanItem = ResourceQuery.getFirstListItem("SmartScanEobSummaryLeaveSmartScanPopupRescan", screen)
        rescanLabel = ResourceQuery.getFirstLineName(rescanItem)

        // The alert section stays visible only when the screen has an alert list; otherwise the
        // whole FrameLayout is hidden.
        val alertSection = findViewById<FrameLayout>(R.id.layout_smartscaneobsummary_alert)
        val alertList = ResourceQuery.getFirstList("SmartScanEobSummaryAlertSection", screen)
        if (alertList != null) {
            val alertMessage = ResourceQuery.getFirstLineName(ResourceQuery.getFirstListItem("SmartScanEobSummaryAlertMessage", screen))
            findViewById<TextView>(R.id.textview_smartscaneobsummary_alerttext).setText(alertMessage)

            val alertTryAgain = ResourceQuery.getFirstLineName(ResourceQuery.getFirstListItem("SmartScanEobSummaryAlertTryAgain", screen))
            val button = findViewById<MaterialButton>(R.id.button_smartscaneobsummary_alertbutton)
            colorManager.styleSecondaryButton(button)
            if (alertTryAgain != null) {
                button.text = alertTryAgain
                // Try again goes through the overridden onBackPressed, so the go-back confirmation
                // still applies when it is set up.
                button.setOnClickListener { onAlertButtonClick(it) }
            } else {
                button.visibility = View.GONE
            }
        } else {
            alertSection.visibility = View.GONE
        }

        // Each data row takes its label from the first line and its value from the second. It is
        // flagged when the second line's image tag is exactly "alert", so every list item needs at
        // least two lines. For example, lines ("Deductible", "$50" tagged "alert") give a flagged
        // row Deductible / $50.
        val dataList: ScreenList = ResourceQuery.getFirstList("SmartScanEobSummaryDataSection", screen)
        val dataItems = mutableListOf<SummaryAdapter.SummaryItem>()
        // The adapter gets its items in order: the header, then the data rows, then the optional
        // edit button last.
        dataItems.add(SummaryAdapter.SmartScanSummaryItemHeader(dataList.title))
        val dataRowItems = dataList.listItems.map { SummaryAdapter.SmartScanSummaryItemDefault(ResourceQuery.getFirstLineName(it), it.lines[1].name, it.lines[1].valueImageTag == "alert") }
        dataItems.addAll(dataRowItems.toList())

        val editButtonLabel = ResourceQuery.getFirstLineName(ResourceQuery.getFirstListItem("SmartScanEobSummaryEditButton", screen))
        if (editButtonLabel != null) {
            // The button's handler builds the dialog when it is clicked, so it reads whatever the
            // leave and rescan fields hold at that moment.
            dataItems.add(SummaryAdapter.SmartScanSummaryItemButton(editButtonLabel) {
                val bundle = Bundle().apply {
                    putString("TITLE", leaveTitle)
                    putString("MESSAGE", leaveMessage)
                    putString("POSITIVE_BUTTON_TEXT", manualEditLabel)
                    putString("NEUTRAL_BUTTON_TEXT", rescanLabel)
                    putString("NEGATIVE_BUTTON_TEXT", leaveCancelLabel)
                }
                val dialog = VerticalButtonsDialog().apply {
                    arguments = bundle
                    colorManager = this@SmartScanEobSummaryActivity.colorManager
                }
                dialog.show(supportFragmentManager, "VERTICAL_BUTTONS_DIALOG_TAG")
            })
        }

        val recycler = findViewById<RecyclerView>(R.id.recycler_smartscaneobsummary_sumarydata)
        recycler.adapter = SummaryAdapter(colorManager, dataItems)
        recycler.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))

        val primaryButton = findViewById<MaterialButton>(R.id.button_smartscaneobsummary_primary)
        val secondaryButton = findViewById<MaterialButton>(R.id.button_smartscaneobsummary_secondary)
        // Actions without a uri are dropped before the indexes are taken. With actions [A without
        // uri, B, C], B becomes primary and C secondary.
        val actions = screen?.actions?.filter { it.uri != null }
        val primaryAction = actions?.getOrNull(0)
        if (primaryAction != null) {
            primaryButton.text = primaryAction.name
            primaryButton.setOnClickListener { onPrimaryActionClick(primaryAction, it) }
            primaryButton.visibility = View.VISIBLE
            colorManager.styleButton(primaryButton)
        }
        val secondaryAction = actions?.getOrNull(1)
        if (secondaryAction != null) {
            secondaryButton.text = secondaryAction.name
            secondaryButton.setOnClickListener { onSecondaryActionClick(secondaryAction, it) }
            secondaryButton.visibility = View.VISIBLE
            colorManager.styleSecondaryButton(secondaryButton)
        }

        // This runs after the action buttons are set up. If a next item exists, it replaces the
        // primary action's text and listener, so the next item wins over actions[0].
        val nextActionListItem = ResourceQuery.getFirstListItem("SmartScanEobSummaryNextButton", screen)
        if (nextActionListItem != null) {
            primaryButton.text = ResourceQuery.getFirstLineName(nextActionListItem)
            primaryButton.setOnClickListener { onNextActionClick(nextActionListItem, it) }
            primaryButton.visibility = View.VISIBLE
            colorManager.styleButton(primaryButton)
        }
    }

    private fun onAlertButtonClick(view: View) {
        onBackPressed()
    }

    private fun onPrimaryActionClick(primaryAction: Action, view: View) {
        fetchAndOpenUri(primaryAction.uri)
    }

    /**
     * With skipLink true, any result other than SmartScanMultipleClaims ends in goHome and never
     * opens the returned link.
     */
    private fun onSecondaryActionClick(secondaryAction: Action, view: View) {
        fetchAndOpenUri(secondaryAction.uri, true)
    }

    private fun onNextActionClick(nextActionListItem: ListItem, view: View) {
        startListItem(nextActionListItem, BaseActivity.NavigationLevel.Other)
    }

    // Authenticates, requests the uri and then follows the returned link or goes home.
    private fun fetchAndOpenUri(uri: String, skipLink: Boolean = false) {
        // The request is posted only after credentials come back, and the tag and credentials from
        // that step are passed on to the post. On failure, an empty result marked as an error goes
        // to the shared error handler.
        CredentialsHelper.requestWithCredentials(this, FragmentHelper.forActivity(this), uri, { credentials, tag, error ->
            if (!error) {
                // The post sends no body. If the response or its data is null, nothing happens and
                // the user stays on this screen.
                WebServiceClient.post(uri, null, ConsumerLoginResult::class.java, false, false, { r ->
                    if (r?.data != null) {
                        // The branches are checked in order. SmartScanMultipleClaims always goes
                        // back, even with skipLink. A link other than "Accounts" is followed only
                        // when skipLink is false. Everything else shows any message and goes home.
                        // For example, skipLink true with link "ClaimDetail" falls through to
                        // goHome.
                        when {
                            r.data!!.link.content == "SmartScanMultipleClaims" -> {
                                if (!TextUtils.isEmpty(r.data!!.message)) {
                                    showToast(r.data!!)
                                }
                                // This calls the overridden onBackPressed, so the go-back
                                // confirmation can appear before the screen closes.
                                onBackPressed()
                            }
                            r.data!!.link.content != "Accounts" && !skipLink -> {
                                startLinkActivity(r.data!!.link)
                            }
                            else -> {
                                if (!TextUtils.isEmpty(r.data!!.message)) {
                                    showToast(r.data!!)
                                }
                                goHome()
                            }
                        }
                    }
                }, tag, credentials)
            } else {
                handleObjectFromUnsuccessfulRequest(WebServiceResult<ConsumerLoginResult>().markError())
            }
        })
    }

    /**
     * The neutral button carries the rescan label. Finishing this activity is the whole response
     * to it.
     */
    override fun onNeutralClick(dialog: DialogFragment) {
        finish()
    }

    /**
     * The positive button carries the manual-edit label. It opens the item's uri as an ExpenseForm
     * screen, using the item's screen title.
     */
    override fun onPositiveClick(dialog: DialogFragment) {
        startScreen(Uri.parse(manualEditUri), manualEditScreenTitle, ScreenType.ExpenseForm, BaseActivity.NavigationLevel.Other)
    }

    /**
     * When the popup is set up, the default back behavior is deferred to the callback given to
     * ConfirmDialogFragment.setup. Which button fires that callback is decided inside
     * ConfirmDialogFragment.
     */
    override fun onBackPressed() {

        if (goBackPopupTitle != null) {
            showDialogFragment(ConfirmDialogFragment().apply {
                setup(goBackPopupTitle, goBackPopupMessage, { dlg, action ->
                    super.onBackPressed()
                }, goBackPopupGoBackLabel, goBackPopupCancelLabel)
            })
        } else {
            super.onBackPressed()
        }
    }

    /**
     * The toolbar up arrow is gated the same way as the back press. It returns true at once to
     * mark the item handled while the popup is showing, and the result of the deferred super call
     * inside the callback is discarded.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when {
            item.itemId == android.R.id.home -> {
                if (goBackPopupTitle != null) {
                    showDialogFragment(ConfirmDialogFragment().apply {
                        setup(goBackPopupTitle, goBackPopupMessage, { dlg, action ->
                            super.onOptionsItemSelected(item)
                        }, goBackPopupGoBackLabel, goBackPopupCancelLabel)
                    })
                    true
                } else {
                    super.onOptionsItemSelected(item)
                }
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
