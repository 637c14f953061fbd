/*
 * Backs the buy side of a percent-to-percent transfer summary as a list with one row per item,
 * showing the fund name, ticker symbol and buy percentage with its label. Items are appended
 * through addItem, each announced as a single insertion, and clearItems empties the list before a
 * refill. Rows are only displayed: no click listener is set on them, and ColorManager styling is
 * reapplied on every bind so recycled rows match new ones.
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

public class TransferPercentToPercentBuyAdapter extends RecyclerView.Adapter<TransferPercentToPercentBuyAdapter.TransferPercentToPercentBuyViewHolder> {
    private final ColorManager styler;
    /**
     * Rows in display order; the adapter position indexes straight into this list.
     */
    private final List<TransferPercentToPercentBuyItem> items;

    public TransferPercentToPercentBuyAdapter(ColorManager styler) {
        this.styler = styler;
        items = new ArrayList<>();
    }

    public void clearItems() {
        items.clear();
        // All rows disappear together, so a full data-set change is reported instead of removal
        // ranges.
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(TransferPercentToPercentBuyViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public TransferPercentToPercentBuyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

        View item = layoutInflater.inflate(R.layout.item_investmentstransferpercenttopercenttransactionsummarybuy, parent, false);

        return new TransferPercentToPercentBuyViewHolder(item, styler);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void addItem(TransferPercentToPercentBuyItem item) {
        items.add(item);
        // The new item is at index size - 1, for example 4 after the fifth add, so only that row
        // is inserted.
        notifyItemInserted(items.size() - 1);
    }

    static class TransferPercentToPercentBuyViewHolder extends RecyclerView.ViewHolder {
        private final TextView fundName;
        private final TextView tickerSymbol;
        private final TextView buyPercent;
        private final TextView buyPercentLabel;
        private final ColorManager styler;

        private TransferPercentToPercentBuyViewHolder(View itemView, ColorManager styler) {
            super(itemView);

            this.fundName = itemView.findViewById(R.id.textview_investmentstransferpercenttopercenttransactionsummarybuyitem_fundname);
            this.tickerSymbol = itemView.findViewById(R.id.textview_investmentstransferpercenttopercenttransactionsummarybuyitem_tickersymbol);
            this.buyPercent = itemView.findViewById(R.id.textview_investmentstransferpercenttopercenttransactionsummarybuyitem_buypercent);
            this.buyPercentLabel = itemView.findViewById(R.id.textview_investmentstransferpercenttopercenttransactionsummarybuyitem_buypercentlabel);

            this.styler = styler;
        }

        private void bind(TransferPercentToPercentBuyItem item) {
            fundName.setText(item.fundName);
            // The fund name uses card-title styling, while the other three fields share the
            // secondary text colour.
            styler.styleCardTitle(fundName);

            tickerSymbol.setText(item.tickerSymbol);
            styler.applySecondaryTextColor(tickerSymbol);

            // buyPercent is held as an int and becomes text through AmountFormatter only here.
            buyPercent.setText(AmountFormatter.formatPercent(item.buyPercent));
            styler.applySecondaryTextColor(buyPercent);

            buyPercentLabel.setText(item.buyPercentLabel);
            styler.applySecondaryTextColor(buyPercentLabel);
        }
    }

    /**
     * Row data for one fund. The percentage is a whole number, and its label is shown as given.
     */
    public static class TransferPercentToPercentBuyItem {
        private final String fundName;
        private final String tickerSymbol;
        private final int buyPercent;
        private final String buyPercentLabel;

        public TransferPercentToPercentBuyItem(String fundName, String tickerSymbol, int buyPercent, String buyPercentLabel) {
            this.fundName = fundName;
            this.tickerSymbol = tickerSymbol;
            this.buyPercent = buyPercent;
            this.buyPercentLabel = buyPercentLabel;
        }
    }
}
