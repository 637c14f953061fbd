/*
 * Builds a summary screen from headers, label-value rows and action buttons. The item's type code,
 * returned by getItemViewType, selects a layout and holder in onCreateViewHolder. Each holder's
 * bind then casts the item to its subclass, fills the view and styles it through the shared
 * ColorManager. The header and button holders treat the inflated root view itself as the TextView
 * or MaterialButton, so those layouts must have such a view at their root.
 */
package com.belsavik.mobilebenefits.adapter

import app.adapters.AdapterBase
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.belsavik.mobilebenefits.rki.R
import app.intents.ColorManager

class SummaryAdapter(
  private val colorManager: ColorManager,
  private var summaryItems: MutableList<SummaryItem>
) : AdapterBase<SummaryAdapter.SummaryItem>(summaryItems) {

  // VIEW TYPE

  override fun getItemViewType(position: Int): Int {
    // Codes here run HEADER 0, DEFAULT 1, BUTTON 2, so a list [header, row, button] yields 0, 1
    // and 2 for positions 0 to 2; they are independent of the codes in the carrier and claim
    // adapters.
    return summaryItems[position].type.code
  }

  // VIEW HOLDER

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<SummaryItem> {
    // Any code not in SummaryItemType throws IllegalStateException instead of returning a holder.
    return if (viewType == SummaryItemType.HEADER.code) {
      val view = LayoutInflater.from(parent.context).inflate(
        R.layout.item_smartscansummaryheader, parent, false
      )
      HeaderViewHolder(view)
    } else if (viewType == SummaryItemType.DEFAULT.code) {
      val view =
        LayoutInflater.from(parent.context).inflate(R.layout.item_smartscansummaryitem, parent, false)
      DataRowViewHolder(view)
    } else if (viewType == SummaryItemType.BUTTON.code) {
      val view = LayoutInflater.from(parent.context).inflate(
        R.layout.item_smartscansummarybutton, parent, false
      )
      ButtonViewHolder(view)
    } else throw IllegalStateException("Unknown summary item view type id")
  }

  // VIEW HOLDERS dealing w/ item view management

  inner class DataRowViewHolder(itemView: View) : BaseViewHolder<SummaryItem>(itemView) {

    override fun bind(item: SummaryItem) {
      val dataRowItem = item as SmartScanSummaryItemDefault
      itemView.apply {

        val labelView =
          findViewById<TextView>(R.id.textview_smartscansummaryitem_label)
        labelView.text = dataRowItem.label
        colorManager.applyBodyColor(labelView)

        val valueView =
          findViewById<TextView>(R.id.textview_smartscansummaryitem_value)
        // value is nullable, so a row may show a label with no value beside it.
        valueView.text = dataRowItem.value
        colorManager.applyBodyColor(valueView)

        val warningIconView =
          findViewById<ImageView>(R.id.imageview_smartscansummaryitem_icon)
        // GONE rather than INVISIBLE frees the icon's space when isWarning is false, and setting
        // visibility either way on every bind stops the icon from keeping a state left by an
        // earlier bind of the same view.
        warningIconView.visibility = if (dataRowItem.isWarning) View.VISIBLE else View.GONE
      }
    }
  }

  inner class HeaderViewHolder(itemView: View) : BaseViewHolder<SummaryItem>(itemView) {

    override fun bind(item: SummaryItem) {
      val header = item as SmartScanSummaryItemHeader
      itemView.apply {
        (this as TextView).text = header.label
        colorManager.styleCardTitle(this)
      }
    }
  }

  inner class ButtonViewHolder(itemView: View) : BaseViewHolder<SummaryItem>(itemView) {

    override fun bind(item: SummaryItem) {
      val button = item as SmartScanSummaryItemButton
      itemView.apply {
        (this as MaterialButton).text = button.label
        colorManager.styleButton(this)

        // The listener captures the item bound at this point, so rebinding swaps in the new item's
        // callback.
        this.setOnClickListener { (item as SmartScanSummaryItemButton).callback() }
      }
    }
  }

  // MODELS

  open class SummaryItem(val type: SummaryItemType)

  /**
   * isWarning is the only field that changes the row's layout, toggling the warning icon in
   * DataRowViewHolder.
   */
  data class SmartScanSummaryItemDefault(val label: String, val value: String?, val isWarning: Boolean) : SummaryItem(SummaryItemType.DEFAULT)

  data class SmartScanSummaryItemHeader(val label: String) : SummaryItem(SummaryItemType.HEADER)

  data class SmartScanSummaryItemButton(val label: String, val callback: () -> Unit) : SummaryItem(SummaryItemType.BUTTON)

  enum class SummaryItemType(val code: Int) {
    HEADER(0),
    DEFAULT(1),
    BUTTON(2)
  }
}
