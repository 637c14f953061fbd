/*
 * Lists the buy side of a transaction summary, one row per fund with its name, ticker symbol, buy
 * percentage and the label for that percentage. Items are added with addItem or all dropped with
 * clear, and RecyclerView inflates item_investmentstransferdollartopercenttransactionsummarybuy
 * for each holder and binds the item at that position. Rows have no click action, so holders keep
 * no reference to their root view.
 */
package app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belsavik.mobilebenefits.rki.R;

import java.util.ArrayList;
import java.util.List;

import util.AmountFormatter;
import app.intents.ColorManager;

public class TransactionSummaryBuyAdapter extends RecyclerView.Adapter<TransactionSummaryBuyAdapter.TransactionSummaryBuyViewHolder> {

    private final ColorManager styler;

    public static class TransactionSummaryBuyItem {
        private final String fundName;
        private final String tickerSymbol;
        /**
         * A whole-number percentage, turned into text by AmountFormatter.formatPercent at bind
         * time.
         */
        private final int buyPercent;
        private final String buyPercentLabel;

        public TransactionSummaryBuyItem(String fundName, String tickerSymbol, int buyPercent, String buyPercentLabel) {
            this.fundName = fundName;
            this.tickerSymbol = tickerSymbol;
            this.buyPercent = buyPercent;
            this.buyPercentLabel = buyPercentLabel;
        }
    }

    /**
     * Insertion order is display order, and positions index this list directly.
     */
    private final List<TransactionSummaryBuyItem> items;

    public TransactionSummaryBuyAdapter(ColorManager styler) {
        this.styler = styler;

        items = new ArrayList<>();
    }

    /**
     * Removes every row and redraws the whole list in one step.
     */
    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(TransactionSummaryBuyViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public TransactionSummaryBuyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TransactionSummaryBuyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_investmentstransferdollartopercenttransactionsummarybuy, parent, false), styler);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void addItem(TransactionSummaryBuyItem entry) {
        items.add(entry);
        // Only the appended last position is announced, so existing rows are not rebound.
        notifyItemInserted(items.size() - 1);
    }

    /**
     * Static, so each holder gets the adapter's styler through its constructor.
     */
    static class TransactionSummaryBuyViewHolder extends RecyclerView.ViewHolder {
        private final TextView fundName;
        private final TextView tickerSymbol;
        private final TextView buyPercent;
        private final TextView buyPercentLabel;
        private final ColorManager styler;

        private TransactionSummaryBuyViewHolder(View itemView, ColorManager styler) {
            super(itemView);
            fundName = itemView.findViewById(R.id.textview_investmentstransferdollartopercenttransactionsummarybuyitem_fundname);
            tickerSymbol = itemView.findViewById(R.id.textview_investmentstransferdollartopercenttransactionsummarybuyitem_tickersymbol);
            buyPercent = itemView.findViewById(R.id.textview_investmentstransferdollartopercenttransactionsummarybuyitem_buypercent);
            buyPercentLabel = itemView.findViewById(R.id.textview_investmentstransferdollartopercenttransactionsummarybuyitem_buypercentlabel);
            this.styler = styler;
        }

        private void bind(TransactionSummaryBuyItem entry) {
            fundName.setText(entry.fundName);
            // The fund name uses the body colour rather than the primary-text styling used in the
            // dashboard lists; the other three fields use the secondary colour.
            styler.applyBodyColor(fundName);
            tickerSymbol.setText(entry.tickerSymbol);
            styler.applySecondaryTextColor(tickerSymbol);
            // formatPercent receives the int directly, so the item holds no preformatted text for
            // the percentage.
            buyPercent.setText(AmountFormatter.formatPercent(entry.buyPercent));
            styler.applySecondaryTextColor(buyPercent);
            // The label is caller-supplied text, shown as given.
            buyPercentLabel.setText(entry.buyPercentLabel);
            styler.applySecondaryTextColor(buyPercentLabel);
        }
    }
}
