/*
 * Lists the sell side of a transaction summary, one row per fund with its name, ticker symbol, a
 * formatted sell amount and the label for that amount. Items are appended with addItem or all
 * removed with clear, and RecyclerView inflates
 * item_investmentstransferdollartopercenttransactionsummarysell for each holder and binds by
 * position. Rows have no click action, and each holder receives the adapter's ColorManager at
 * creation.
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

public class TransactionSummarySellAdapter extends RecyclerView.Adapter<TransactionSummarySellAdapter.TransactionSummarySellViewHolder> {

    private final ColorManager styler;

    public static class TransactionSummarySellItem {
        private final String fundName;
        private final String tickerSymbol;
        /**
         * Stored as a BigDecimal; it becomes text only inside bind, through
         * AmountFormatter.formatCurrency.
         */
        private final BigDecimal sellAmount;
        private final String sellAmountLabel;

        public TransactionSummarySellItem(String fundName, String tickerSymbol, BigDecimal sellAmount, String sellAmountLabel) {
            this.fundName = fundName;
            this.tickerSymbol = tickerSymbol;
            this.sellAmount = sellAmount;
            this.sellAmountLabel = sellAmountLabel;
        }
    }

    /**
     * Insertion order is display order, and positions from RecyclerView index this list directly.
     */
    private final List<TransactionSummarySellItem> items;

    public TransactionSummarySellAdapter(ColorManager styler) {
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
    public void onBindViewHolder(TransactionSummarySellViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public TransactionSummarySellViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TransactionSummarySellViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_investmentstransferdollartopercenttransactionsummarysell, parent, false), styler);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void addItem(TransactionSummarySellItem entry) {
        items.add(entry);
        // Announces only the appended last position, so existing rows keep their bindings.
        notifyItemInserted(items.size() - 1);
    }

    /**
     * Static, so the styler is passed to each holder through the constructor.
     */
    static class TransactionSummarySellViewHolder extends RecyclerView.ViewHolder {
        private final TextView fundName;
        private final TextView tickerSymbol;
        private final TextView sellAmount;
        private final TextView sellAmountLabel;
        private final ColorManager styler;

        private TransactionSummarySellViewHolder(View itemView, ColorManager styler) {
            super(itemView);
            // No root-view field is kept, because this row takes no click listener.
            fundName = itemView.findViewById(R.id.textview_investmentstransferdollartopercenttransactionsummarysellitem_fundname);
            tickerSymbol = itemView.findViewById(R.id.textview_investmentstransferdollartopercenttransactionsummarysellitem_tickersymbol);
            sellAmount = itemView.findViewById(R.id.textview_investmentstransferdollartopercenttransactionsummarysellitem_selldollaramount);
            sellAmountLabel = itemView.findViewById(R.id.textview_investmentstransferdollartopercenttransactionsummarysellitem_selldollaramountlabel);
            this.styler = styler;
        }

        private void bind(TransactionSummarySellItem entry) {
            fundName.setText(entry.fundName);
            // The fund name uses the body colour, matching the buy summary; the ticker, amount and
            // label use the secondary colour.
            styler.applyBodyColor(fundName);
            tickerSymbol.setText(entry.tickerSymbol);
            styler.applySecondaryTextColor(tickerSymbol);
            // The text is rebuilt from the BigDecimal on each bind, so a recycled holder always
            // shows the current item's amount.
            sellAmount.setText(AmountFormatter.formatCurrency(entry.sellAmount));
            styler.applySecondaryTextColor(sellAmount);
            // The label is caller-supplied and shown as given.
            sellAmountLabel.setText(entry.sellAmountLabel);
            styler.applySecondaryTextColor(sellAmountLabel);
        }
    }
}
