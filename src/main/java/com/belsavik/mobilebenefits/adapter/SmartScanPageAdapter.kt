/*
 * Feeds a RecyclerView list of scanned pages that ends with an optional "add pages" row. Each item
 * carries an ItemType; getItemViewType returns its value, and onCreateViewHolder uses it to choose
 * the layout and view holder. Each holder casts the item to the matching subclass, so an item's
 * type and class must agree. Row, remove and add clicks go to an optional listener; row and remove
 * clicks report the position that indexOf finds in items.
 */
package com.belsavik.mobilebenefits.adapter

import android.os.Parcel
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import app.adapters.AdapterBase
import app.intents.ColorManager
import com.bumptech.glide.Glide
import com.belsavik.mobilebenefits.rki.R

class SmartScanPageAdapter(
    private val colorManager: ColorManager,
    val items: List<SmartScanPageItem>
) : AdapterBase<SmartScanPageAdapter.SmartScanPageItem>(items) {
    /**
     * While null, every click is ignored.
     */
    var listener: SmartScanPageListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<SmartScanPageItem> {
        val layoutInflater = LayoutInflater.from(parent.context)

        return if (viewType == ItemType.DEFAULT_ITEM.value) {
            val view = layoutInflater.inflate(R.layout.item_smartscanpage, parent, false)
            DefaultItemViewHolder(view)
        } else if (viewType == ItemType.ADD_PAGES_ITEM.value) {
            val view = layoutInflater.inflate(R.layout.item_smartscanadd, parent, false)
            AddItemViewHolder(view)
        } else {
            // Any view type other than 0 or 1 fails here.
            throw IllegalStateException("Unknown item type")
        }
    }

    override fun getItemViewType(position: Int): Int {
        // The type fixed by each item's subclass decides which holder binds it.
        return items[position].type.value
    }

    enum class ItemType(val value: Int) {
        DEFAULT_ITEM(0),
        ADD_PAGES_ITEM(1)
    }

    open class SmartScanPageItem(val type: ItemType)

    data class SmartScanPageItemDefault(
        val fileName: String?,
        val mimeType: String?,
        val uri: String
    ) : SmartScanPageItem(ItemType.DEFAULT_ITEM), Parcelable {
        /**
         * Fields are read in the same order writeToParcel writes them: fileName, mimeType, uri.
         */
        constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readString(),
            parcel.readString().toString()
        )

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(fileName)
            parcel.writeString(mimeType)
            parcel.writeString(uri)
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * The companion must be named CREATOR for Android to rebuild the item from a Parcel.
         */
        companion object CREATOR : Parcelable.Creator<SmartScanPageItemDefault> {
            override fun createFromParcel(parcel: Parcel): SmartScanPageItemDefault {
                return SmartScanPageItemDefault(parcel)
            }

            override fun newArray(size: Int): Array<SmartScanPageItemDefault?> {
                return arrayOfNulls(size)
            }
        }
    }

    data class SmartScanPageItemAddPage(
        val title: String
    ) : SmartScanPageItem(ItemType.ADD_PAGES_ITEM) {
    }

    inner class DefaultItemViewHolder(itemView: View) : BaseViewHolder<SmartScanPageItem>(itemView) {
        override fun bind(item: SmartScanPageItem) {
            val adapter = this@SmartScanPageAdapter
            val itemDefault = item as SmartScanPageItemDefault

            val imageLeft = itemView.findViewById<AppCompatImageView>(R.id.imageview_smartscanpage_preview)
            // Only an exact "application/pdf" gets the tinted PDF icon; any other type, null
            // included, has its uri loaded by Glide, which shows a tenth-size thumbnail first.
            if (itemDefault.mimeType == "application/pdf") {
                imageLeft.setImageResource(R.drawable.all_pdfdocument)
                adapter.colorManager.tintIcon(imageLeft)
            } else {
                Glide.with(itemView.context)
                    .load(itemDefault.uri)
                    .thumbnail(0.1f)
                    .into(imageLeft)
            }

            val textView = itemView.findViewById<TextView>(R.id.textview_smartscanpage_line1)
            textView.text = itemDefault.fileName
            adapter.colorManager.stylePrimaryText(textView)

            val removeButton = itemView.findViewById<AppCompatImageView>(R.id.imageview_smartscanpage_remove)
            removeButton.setOnClickListener { onRemoveButtonClicked(adapter, item, it) }
            adapter.colorManager.tintIcon(removeButton)

            itemView.setOnClickListener { onItemRowClicked(adapter, item, it) }
        }

        private fun onItemRowClicked(adapter: SmartScanPageAdapter, item: SmartScanPageItem, view: View) {
            // indexOf uses data class equality, so if pages at 2 and 5 have equal name, type and
            // uri, clicking 5 reports 2; an item missing from the list gives -1.
            val index = adapter.items.indexOf(item)
            adapter.listener?.onItemSelected(index)
        }

        private fun onRemoveButtonClicked(adapter: SmartScanPageAdapter, item: SmartScanPageItem, view: View) {
            val index = adapter.items.indexOf(item)
            adapter.listener?.onItemRemoved(index)
        }
    }

    inner class AddItemViewHolder(itemView: View) : BaseViewHolder<SmartScanPageItem>(itemView) {
        override fun bind(item: SmartScanPageItem) {
            val adapter = this@SmartScanPageAdapter
            val itemAddPages = item as SmartScanPageItemAddPage

            val icon = itemView.findViewById<AppCompatImageView>(R.id.imageview_smartscanadd_icon)
            icon.setImageResource(R.drawable.all_adddocument)
            adapter.colorManager.tintIcon(icon)

            val text = itemView.findViewById<TextView>(R.id.textview_smartscanadd_text)
            text.text = itemAddPages.title
            adapter.colorManager.styleAccentText(text)

            itemView.setOnClickListener { onAddItemClicked(adapter, it) }
        }

        private fun onAddItemClicked(adapter: SmartScanPageAdapter, view: View) {
            adapter.listener?.onAddPagesClicked()
        }
    }

    /**
     * Positions passed here are indexes into the adapter's items list.
     */
    interface SmartScanPageListener {
        fun onItemSelected(position: Int)
        fun onItemRemoved(position: Int)
        fun onAddPagesClicked()
    }
}
