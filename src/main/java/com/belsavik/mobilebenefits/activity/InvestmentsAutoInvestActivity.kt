/*
 * Fills the auto-invest screen's layout from list items of the server-provided Screen, found by
 * content key through ResourceQuery, and wires two buttons that open further screens. bindScreen
 * runs the whole flow in order: inflate the layout, set the title and home navigation, find the
 * views, copy the texts, style the views through colorManager, then attach click handlers. Each
 * handler captures the list item its button was built from. It parses that item's uri and passes
 * it to startScreen with a fixed ScreenType and NavigationLevel.Other.
 */
package com.belsavik.mobilebenefits.activity

import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.google.android.material.button.MaterialButton
import com.belsavik.mobilebenefits.ScreenType
import com.belsavik.mobilebenefits.activity.BaseActivity.NavigationLevel
import com.belsavik.mobilebenefits.rki.R
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItem
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen
import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceQuery

class InvestmentsAutoInvestActivity : ScreenActivity() {
    override fun bindScreen(
        screen: Screen?,
        restoringFromSavedInstanceStateBundle: Boolean
    ) {
        setContentView(R.layout.activity_investmentsautoinvest)
        setToolbarTitle(screen?.title)
        navigateHome()

        // Binding
        val header: TextView = findViewById(R.id.textview_investmentsautoinvest_header)
        val subtitle: TextView = findViewById(R.id.textview_investmentsautoinvest_subtitle)
        val text: TextView = findViewById(R.id.textview_investmentsautoinvest_screentext)
        val learnMore: MaterialButton = findViewById(R.id.button_investmentsautoinvest_learnmore)
        val settings: MaterialButton = findViewById(R.id.button_investmentsautoinvest_submit)
        val picture: AppCompatImageView = findViewById(R.id.imageview_investmentsautoinvest_picture)

        // Data binding
        header.text = ResourceQuery.getFirstLineName(ResourceQuery.getFirstListItem("InvestmentsAutoInvestHeaderText", screen))
        subtitle.text = ResourceQuery.getFirstLineName(ResourceQuery.getFirstListItem("InvestmentsAutoInvestPrimaryText", screen))
        text.text = ResourceQuery.getFirstLineName(ResourceQuery.getFirstListItem("InvestmentsAutoInvestAdditionalText", screen))

        // requireNotNull throws IllegalArgumentException when the lookup returns null, so a screen
        // without this item fails during binding instead of showing a button with no target.
        val learnMoreListItem = requireNotNull(ResourceQuery.getFirstListItem("InvestmentsAutoInvestMoreInfoLink", screen))
        colorManager.styleSecondaryButton(learnMore)
        // Unlike every other text on this screen, this label comes from the first line's value,
        // not its name.
        learnMore.text = ResourceQuery.getFirstLineValue(learnMoreListItem)
        learnMore.setOnClickListener { onLearnMoreClick(learnMoreListItem, it) }

        // The same non-null rule applies here; the click handler later reads both uri and
        // screenTitle from this item.
        val buttonListItem = requireNotNull(ResourceQuery.getFirstListItem("InvestmentsAutoInvestSettingsLink", screen))
        colorManager.styleButton(settings)
        settings.text = ResourceQuery.getFirstLineName(buttonListItem)
        settings.setOnClickListener { onSettingsClick(buttonListItem, it) }

        colorManager.styleAsGreenColor(picture)
    }

    private fun onLearnMoreClick(learnMoreListItem: ListItem, view: View) {
        // Passes null as the screen title, while onSettingsClick passes the item's screenTitle.
        startScreen(
            Uri.parse(learnMoreListItem.uri), null, ScreenType.InvestmentsAutoInvestLearnMore,
            NavigationLevel.Other
        )
    }

    private fun onSettingsClick(buttonListItem: ListItem, view: View) {
        startScreen(
            Uri.parse(buttonListItem.uri), buttonListItem.screenTitle,
            ScreenType.InvestmentsAutoInvestSettings, NavigationLevel.Other
        )
    }
}
