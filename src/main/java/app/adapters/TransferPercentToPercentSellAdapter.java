/*
 * Backs the sell side of a percent-to-percent transfer summary as a list with one row per item,
 * showing the fund name, ticker symbol and sell percentage with its label. addItem appends and
 * announces one row at a time, and clearItems drops every row before a refill. No click listener
 * is set on the rows, and the shared ColorManager restyles each row on every bind, so reused
 * holders look the same as new ones.
 */
package app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import util.AmountFormatter;
import app.intents.ColorManager;
import com.belsavik.mobilebenefits.rki.R;

import java.util.ArrayList;
import java.util.List;

public class TransferPercentToPercentSellAdapter extends RecyclerView.Adapter<TransferPercentToPercentSellAdapter.TransferPercentToPercentSellViewHolder> {
    private final ColorManager styler;
    /**
     * Rows in display order; each adapter position is an index into this list.
     */
    private final List<TransferPercentToPercentSellItem> items;

    public TransferPercentToPercentSellAdapter(ColorManager styler) {
        this.styler = styler;
        items = new ArrayList<>();
    }

    public void clearItems() {
        items.clear();
        // The whole list is emptied at once, so the RecyclerView is told that all data changed.
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(TransferPercentToPercentSellViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public TransferPercentToPercentSellViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

        View item = layoutInflater.inflate(R.layout.item_investmentstransferpercenttopercenttransactionsummarysell, parent, false);

        return new TransferPercentToPercentSellViewHolder(item, styler);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void addItem(TransferPercentToPercentSellItem item) {
        items.add(item);
        // The appended item's index is size - 1, for example 0 after the first add, so only that
        // row is announced.
        notifyItemInserted(items.size() - 1);
    }

    static class TransferPercentToPercentSellViewHolder extends RecyclerView.ViewHolder {
        private final TextView fundName;
        private final TextView tickerSymbol;
        private final TextView sellPercent;
        private final TextView sellPercentLabel;
        private final ColorManager styler;

        private TransferPercentToPercentSellViewHolder(View itemView, ColorManager styler) {
            super(itemView);

            this.fundName = itemView.findViewById(R.id.textview_investmentstransferpercenttopercenttransactionsummarysellitem_fundname);
            this.tickerSymbol = itemView.findViewById(R.id.textview_investmentstransferpercenttopercenttransactionsummarysellitem_tickersymbol);
            this.sellPercent = itemView.findViewById(R.id.textview_investmentstransferpercenttopercenttransactionsummarysellitem_sellpercent);
            this.sellPercentLabel = itemView.findViewById(R.id.textview_investmentstransferpercenttopercenttransactionsummarysellitem_sellpercentlabel);

            this.styler = styler;
        }

        private void bind(TransferPercentToPercentSellItem item) {
            fundName.setText(item.fundName);
            // The fund name gets card-title styling, and the ticker, percentage and label all get
            // the secondary text colour.
            styler.styleCardTitle(fundName);

            tickerSymbol.setText(item.tickerSymbol);
            styler.applySecondaryTextColor(tickerSymbol);

            // sellPercent stays an int in the item and is formatted by AmountFormatter only when
            // the row is bound.
            sellPercent.setText(AmountFormatter.formatPercent(item.sellPercent));
            styler.applySecondaryTextColor(sellPercent);

            sellPercentLabel.setText(item.sellPercentLabel);
            styler.applySecondaryTextColor(sellPercentLabel);
        }
    }

    /**
     * Row data for one fund being sold. The percentage is a whole number, and its label text is
     * shown unchanged.
     */
    public static class TransferPercentToPercentSellItem {
        private final String fundName;
        private final String tickerSymbol;
        private final int sellPercent;
        private final String sellPercentLabel;

        public TransferPercentToPercentSellItem(String fundName, String tickerSymbol, int sellPercent, String sellPercentLabel) {
            this.fundName = fundName;
            this.tickerSymbol = tickerSymbol;
            this.sellPercent = sellPercent;
            this.sellPercentLabel = sellPercentLabel;
        }
    }
}
