/*
 * Shows a list of carrier choices with section headers, each row built from a CarrierItem
 * subclass. getItemViewType reads the item's type code, and onCreateViewHolder maps that code to a
 * layout and holder. Each holder's bind casts the item back to its matching subclass, fills the
 * label and, for selectable rows, attaches the item's callback as the click handler. The list is
 * handed to AdapterBase through the constructor, and the codes in CarrierItemType are what keep
 * these three steps in agreement.
 */
package com.belsavik.mobilebenefits.adapter

import app.adapters.AdapterBase
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.belsavik.mobilebenefits.rki.R
import app.intents.ColorManager

class CarrierAdapter(
        private val colorManager: ColorManager,
        private var carrierItems: MutableList<CarrierItem>
) : AdapterBase<CarrierAdapter.CarrierItem>(carrierItems) {

    /**
     * The position must lie inside carrierItems; for a list of [header, default], position 1
     * yields DEFAULT's code 0.
     */
    override fun getItemViewType(position: Int): Int {
        return carrierItems[position].type.code
    }

    // VIEW HOLDER

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<CarrierItem> {
        // DEFAULT and NO_CARRIER inflate the same row layout and differ only in which holder, and
        // so which cast, is used; any other code throws IllegalStateException.
        return if (viewType == CarrierItemType.DEFAULT.code) {
            val view = LayoutInflater.from(parent.context).inflate(
                R.layout.item_smartscancarrier, parent, false
            )
            CarrierDefaultViewHolder(view)
        } else if (viewType == CarrierItemType.NO_CARRIER.code) {
            val view = LayoutInflater.from(parent.context).inflate(
                R.layout.item_smartscancarrier, parent, false
            )
            CarrierNoCarrierViewHolder(view)
        } else if (viewType == CarrierItemType.HEADER.code) {
            val view = LayoutInflater.from(parent.context).inflate(
                R.layout.item_smartscancarrierheader, parent, false
            )
            CarrierHeaderViewHolder(view)
        } else throw IllegalStateException("Unknown carrier item view type id")
    }

    // VIEW HOLDERS dealing w/ item view management

    inner class CarrierDefaultViewHolder(itemView: View) : BaseViewHolder<CarrierItem>(itemView) {

        override fun bind(item: CarrierItem) {
            // Throws ClassCastException if an item carries the DEFAULT code without being a
            // CarrierItemDefault, for example a bare CarrierItem built with that type.
            val default = item as CarrierItemDefault

            itemView.apply {

                val labelView = findViewById<TextView>(R.id.textview_smartscancarrier_name)
                labelView.text = default.name

                // The listener is set again on each bind, so the row invokes the callback of the
                // item it was last bound to.
                this.setOnClickListener { (item as CarrierItemDefault).callback() }
            }
        }
    }

    inner class CarrierNoCarrierViewHolder(itemView: View) : BaseViewHolder<CarrierItem>(itemView) {

        override fun bind(item: CarrierItem) {
            val noCarrier = item as CarrierItemNoCarrier

            itemView.apply {

                val labelView = findViewById<TextView>(R.id.textview_smartscancarrier_name)
                labelView.text = noCarrier.label

                this.setOnClickListener { (item as CarrierItemNoCarrier).callback() }
            }
        }
    }

    inner class CarrierHeaderViewHolder(itemView: View) : BaseViewHolder<CarrierItem>(itemView) {

        override fun bind(item: CarrierItem) {
            val header = item as CarrierItemHeader

            itemView.apply {

                val labelView = findViewById<TextView>(R.id.textview_smartscancarrierheader_title)
                labelView.text = header.label
                // The header alone gets ColorManager styling; the default and no-carrier rows keep
                // the layout's own look.
                colorManager.styleCardTitle(labelView)
            }
        }
    }

    // MODELS

    open class CarrierItem(val type: CarrierItemType)

    /**
     * Each subclass fixes its own type code, which is what lets the casts in the holders succeed.
     */
    data class CarrierItemDefault(val name: String, val callback: () -> Unit) :
        CarrierItem(CarrierItemType.DEFAULT)

    data class CarrierItemNoCarrier(val label: String, val callback: () -> Unit) :
        CarrierItem(CarrierItemType.NO_CARRIER)

    data class CarrierItemHeader(val label: String) : CarrierItem(CarrierItemType.HEADER)

    enum class CarrierItemType(val code: Int) {
        DEFAULT(0),
        NO_CARRIER(1),
        HEADER(2)
    }
}
