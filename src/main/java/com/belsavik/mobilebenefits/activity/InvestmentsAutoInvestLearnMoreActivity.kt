/*
 * Shows the auto-invest learn-more text: the first line name of the matching list item is run
 * through LinkTextFormatter, with this activity as context, before it goes into the TextView.
 */
package com.belsavik.mobilebenefits.activity

import android.text.method.LinkMovementMethod
import android.widget.TextView
import com.belsavik.mobilebenefits.rki.R
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen
import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceQuery
import util.LinkTextFormatter

class InvestmentsAutoInvestLearnMoreActivity : ScreenActivity() {
    override fun bindScreen(
        screen: Screen?,
        restoringFromSavedInstanceStateBundle: Boolean
    ) {
        setContentView(R.layout.activity_investmentsautoinvestlearnmore)
        setToolbarTitle(screen?.title)
        navigateHome()

        // Binding
        val text: TextView = findViewById(R.id.textview_investmentsautoinvest_screentext)

        // Data binding
        text.text = LinkTextFormatter.format(ResourceQuery.getFirstLineName(ResourceQuery.getFirstListItem("InvestmentsAutoInvestMoreInfoText", screen)),
            this)
        // Without LinkMovementMethod, the link spans in the formatted text would be drawn but
        // would not react to taps.
        text.movementMethod = LinkMovementMethod.getInstance()
    }
}
