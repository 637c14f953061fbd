/*
 * Lists claims as rows that are either selectable or disabled, both drawn from one row layout.
 * getItemViewType returns the item's type code, onCreateViewHolder picks the holder for that code,
 * and bind casts the item back to its subclass to copy claim number, carrier, date and value into
 * the row's four TextViews. Only active rows get ColorManager styling and a click handler that
 * runs the item's callback; disabled rows are filled with text alone.
 */
package com.belsavik.mobilebenefits.adapter

import app.adapters.AdapterBase
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.belsavik.mobilebenefits.rki.R
import app.intents.ColorManager

class ClaimAdapter(
  private val colorManager: ColorManager,
  private var claimItems: MutableList<ClaimItem>
) : AdapterBase<ClaimAdapter.ClaimItem>(claimItems) {

  /**
   * For [active, disabled, active], position 1 returns DISABLED_ITEM's code 1, which
   * onCreateViewHolder turns into a DisabledClaimViewHolder.
   */
  override fun getItemViewType(position: Int): Int {
    return claimItems[position].type.code
  }

  // VIEW HOLDER

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<ClaimItem> {
    // Both types share item_smartscanmultipleclaimsitem, so the holder, not the layout, decides
    // whether styling and a click handler are applied; unknown codes throw.
    return if (viewType == SmartScanClaimType.ACTIVE_ITEM.code) {
      val view = LayoutInflater.from(parent.context).inflate(
        R.layout.item_smartscanmultipleclaimsitem, parent, false
      )
      ActiveClaimViewHolder(view)
    } else if (viewType == SmartScanClaimType.DISABLED_ITEM.code) {
      val view = LayoutInflater.from(parent.context).inflate(
        R.layout.item_smartscanmultipleclaimsitem, parent, false
      )
      DisabledClaimViewHolder(view)
    } else throw IllegalStateException("Unknown item type")
  }

  // VIEW HOLDERS dealing w/ item view management

  inner class ActiveClaimViewHolder(itemView: View) : BaseViewHolder<ClaimItem>(itemView) {

    override fun bind(item: ClaimItem) {
      // The cast holds only while the item's type code matches its class, which the data class
      // constructors ensure by passing a fixed type.
      val activeClaim = item as SmartScanMultipleItemActive
      itemView.apply {

        val claimView = findViewById<TextView>(R.id.textview_smartscanmultipleclaimsitem_number)
        claimView.text = activeClaim.claim
        // The claim number uses accent styling, while carrier, date and value take the body
        // colour.
        colorManager.styleAccentText(claimView)

        val carrierView = findViewById<TextView>(R.id.textview_smartscanmultipleclaimsitem_carrier)
        carrierView.text = activeClaim.carrier
        colorManager.applyBodyColor(carrierView)

        val dateView = findViewById<TextView>(R.id.textview_smartscanmultipleclaimsitem_date)
        dateView.text = activeClaim.date
        colorManager.applyBodyColor(dateView)

        val valueView = findViewById<TextView>(R.id.textview_smartscanmultipleclaimsitem_value)
        valueView.text = activeClaim.value
        colorManager.applyBodyColor(valueView)

        // The listener captures the item bound now, so each rebind replaces it with the new item's
        // callback.
        this.setOnClickListener { (item as SmartScanMultipleItemActive).callback() }
      }
    }
  }

  inner class DisabledClaimViewHolder(itemView: View) : BaseViewHolder<ClaimItem>(itemView) {

    override fun bind(item: ClaimItem) {
      // No listener or colour call is made here; all four fields are nullable and are passed to
      // the TextViews as they are.
      val disabledClaim = item as SmartScanMultipleItemDisabled
      itemView.apply {
        findViewById<TextView>(R.id.textview_smartscanmultipleclaimsitem_number).text =
          disabledClaim.claim
        findViewById<TextView>(R.id.textview_smartscanmultipleclaimsitem_carrier).text =
          disabledClaim.carrier
        findViewById<TextView>(R.id.textview_smartscanmultipleclaimsitem_date).text =
          disabledClaim.date
        findViewById<TextView>(R.id.textview_smartscanmultipleclaimsitem_value).text =
          disabledClaim.value
      }
    }
  }

  // MODELS

  open class ClaimItem(val type: SmartScanClaimType)

  /**
   * Every field except the callback may be null, so callers can build a row with missing claim
   * details.
   */
  data class SmartScanMultipleItemActive(
    val claim: String?,
    val date: String?,
    val carrier: String?,
    val value: String?,
    val callback: () -> Unit
  ) :
    ClaimItem(SmartScanClaimType.ACTIVE_ITEM)

  data class SmartScanMultipleItemDisabled(
    val claim: String?,
    val date: String?,
    val carrier: String?,
    val value: String?
  ) :
    ClaimItem(SmartScanClaimType.DISABLED_ITEM)

  enum class SmartScanClaimType(val code: Int) {
    ACTIVE_ITEM(0),
    DISABLED_ITEM(1)
  }
}
