/*
 * Lists funds for a one-time buy in a RecyclerView. Each row shows the fund name, current balance,
 * a formatted buy amount with its label, and a click action. Callers fill the list with addItem
 * and empty it with clear, and RecyclerView builds holders from
 * item_investmentsonetimetransferbuycustom and binds them by position. The adapter hands its
 * ColorManager to every holder it creates.
 */
package app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belsavik.mobilebenefits.rki.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import util.AmountFormatter;
import app.intents.ColorManager;

public class OneTimeBuyAdapter extends RecyclerView.Adapter<OneTimeBuyAdapter.OneTimeBuyViewHolder> {

    private final ColorManager styler;

    public static class OneTimeBuyItem {
        private final String fundName, currentBalance, buyAmountLabel;
        /**
         * Kept as a number; it becomes display text only inside bind.
         */
        private final BigDecimal amount;
        private final View.OnClickListener onClick;

        public OneTimeBuyItem(String fundName, String currentBalance, BigDecimal amount, String buyAmountLabel, View.OnClickListener onClick) {
            this.fundName = fundName;
            this.currentBalance = currentBalance;
            this.amount = amount;
            this.buyAmountLabel = buyAmountLabel;
            this.onClick = onClick;
        }
    }

    /**
     * Insertion order is display order, and positions index this list directly.
     */
    private final List<OneTimeBuyItem> items;

    public OneTimeBuyAdapter(ColorManager styler) {
        this.styler = styler;

        items = new ArrayList<>();
    }

    /**
     * Clears every row at once, so the whole list is redrawn.
     */
    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(OneTimeBuyViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public OneTimeBuyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new OneTimeBuyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_investmentsonetimetransferbuycustom, parent, false), styler);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void addItem(OneTimeBuyItem entry) {
        items.add(entry);
        // Only the new last position is announced, so existing rows stay bound.
        notifyItemInserted(items.size() - 1);
    }

    /**
     * Static holder, so the styler is passed in because the adapter's field is out of reach.
     */
    static class OneTimeBuyViewHolder extends RecyclerView.ViewHolder {
        private final View rowView;
        private final TextView fundName;
        private final TextView currentBalance;
        private final TextView buyAmount;
        private final TextView buyAmountLabel;
        private final ColorManager styler;

        private OneTimeBuyViewHolder(View itemView, ColorManager styler) {
            super(itemView);
            rowView = itemView;
            fundName = itemView.findViewById(R.id.textview_investmentsonetimetransferbuycustomitem_fundname);
            currentBalance = itemView.findViewById(R.id.textview_investmentsonetimetransferbuycustomitem_currentbalance);
            buyAmount = itemView.findViewById(R.id.textview_investmentsonetimetransferbuycustomitem_buydollaramount);
            buyAmountLabel = itemView.findViewById(R.id.textview_investmentsonetimetransferbuycustomitem_buydollaramountlabel);
            this.styler = styler;
        }

        private void bind(OneTimeBuyItem entry) {
            fundName.setText(entry.fundName);
            styler.stylePrimaryText(fundName);
            currentBalance.setText(entry.currentBalance);
            styler.applySecondaryTextColor(currentBalance);
            // formatCurrency rebuilds the text from the BigDecimal on each bind, so the item
            // stores only the numeric value.
            buyAmount.setText(AmountFormatter.formatCurrency(entry.amount));
            styler.applySecondaryTextColor(buyAmount);
            // The label text comes from the caller and is shown as given.
            buyAmountLabel.setText(entry.buyAmountLabel);
            styler.applySecondaryTextColor(buyAmountLabel);
            // Reset on each bind so a recycled row carries only this item's action; null removes
            // any earlier one.
            rowView.setOnClickListener(entry.onClick);
        }
    }
}
