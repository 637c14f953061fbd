/*
 * Builds the list of carrier rows for SmartScan from the Screen's first list keyed
 * SmartScanEobCarriers and hands it to a CarrierAdapter. The order is fixed. An optional header
 * with the list's title comes first. Next comes one default row for each item whose content is the
 * carrier key, then one not-listed row for each item with the not-listed key. Default rows open
 * their item through startListItem. Not-listed rows show an AlertDialog whose two buttons come
 * from separate list items, one opening a new expense and one going home.
 */
package com.belsavik.mobilebenefits.activity

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.belsavik.mobilebenefits.activity.BaseActivity.NavigationLevel
import com.belsavik.mobilebenefits.adapter.CarrierAdapter
import com.belsavik.mobilebenefits.rki.R
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen
import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceQuery

class SmartScanEobCarriersActivity : ScreenActivity() {
    override fun bindScreen(
        screen: Screen?,
        restoringFromSavedInstanceStateBundle: Boolean
    ) {
        setContentView(R.layout.activity_smartscaneobcarriers)
        setToolbarTitle(screen?.title)
        navigateHome()
        trackScreenView(screen)

        // List binding
        val list = mutableListOf<CarrierAdapter.CarrierItem>()

        // Custom header
        if (screen != null) {
            // The header is added only for a non-null screen, so with a null screen the list
            // starts directly at the carrier rows.
            list.add(CarrierAdapter.CarrierItemHeader(ResourceQuery.getFirstList("SmartScanEobCarriers", screen).title))
        }

        // Regular rows
        list.addAll(
            ResourceQuery.getFirstList("SmartScanEobCarriers", screen).listItems
                .filter { it.content == "SmartScanEobCarriersCarrier" }
                .map { CarrierAdapter.CarrierItemDefault(ResourceQuery.getFirstLineName(it)) { startListItem(it, NavigationLevel.Other) } })

        // Custom dialog rows
        val carrierNotListedNewExpense = ResourceQuery.getFirstListItem("SmartScanEobCarriersCarrierNotListedNewExpense", screen)
        // Both dialog button items are looked up once, before the rows are built, and every
        // not-listed row's dialog shares them.
        val carrierNotListedExit = ResourceQuery.getFirstListItem("SmartScanEobCarriersCarrierNotListedExit", screen)
        list.addAll(
            ResourceQuery.getFirstList("SmartScanEobCarriers", screen).listItems
                .filter { it.content == "SmartScanEobCarriersCarrierNotListed" }
                .map {
                    CarrierAdapter.CarrierItemNoCarrier(
                        ResourceQuery.getFirstLineName(it)
                    ) {
                        // A new dialog is built on each tap. Neither button handler uses the
                        // dialog or the button index, so both arguments are ignored.
                        AlertDialog.Builder(this)
                            .setTitle(it.listItemMessage.title)
                            .setMessage(it.listItemMessage.text)
                            .setPositiveButton(ResourceQuery.getFirstLineName(carrierNotListedNewExpense)) { _: DialogInterface?, _: Int -> startListItem(carrierNotListedNewExpense, NavigationLevel.Other) }
                            .setNegativeButton(ResourceQuery.getFirstLineName(carrierNotListedExit)) { _: DialogInterface?, _: Int -> goHome() }
                            .show()
                    }
                }
                .toList()
        )

        // RecyclerView binding
        val listView = findViewById<RecyclerView>(R.id.recycler_smartscaneobcarriers)
        // The adapter receives the finished list once, along with colorManager; no rows are added
        // after this point.
        listView.adapter = CarrierAdapter(colorManager, list)
    }
}
