/*
 * Shows a portfolio in a RecyclerView, one row per fund with its name, current balance and ticker
 * symbol, plus a click action. Rows are appended with addItem or all removed with clear, and
 * RecyclerView inflates item_investmentsdashboardportfolio for each holder and binds items by
 * position. Each holder gets the adapter's ColorManager through its constructor.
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

import app.intents.ColorManager;

public class PortfolioAdapter extends RecyclerView.Adapter<PortfolioAdapter.PortfolioViewHolder> {

    private final ColorManager styler;

    public static class PortfolioItem {
        private final String fundName, currentBalance, tickerSymbol;
        private final View.OnClickListener onClick;

        public PortfolioItem(String fundName, String currentBalance, String tickerSymbol, View.OnClickListener onClick) {
            this.fundName = fundName;
            this.currentBalance = currentBalance;
            this.tickerSymbol = tickerSymbol;
            this.onClick = onClick;
        }
    }

    /**
     * Insertion order is display order, and RecyclerView positions index straight into this list.
     */
    private final List<PortfolioItem> items;

    public PortfolioAdapter(ColorManager styler) {
        this.styler = styler;

        items = new ArrayList<>();
    }

    /**
     * Empties the list and redraws everything, since every position is invalid afterwards.
     */
    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(PortfolioViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public PortfolioViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PortfolioViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_investmentsdashboardportfolio, parent, false), styler);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void addItem(PortfolioItem entry) {
        items.add(entry);
        // Only the appended last position is announced.
        notifyItemInserted(items.size() - 1);
    }

    /**
     * Static, so the styler has to be handed in and cannot be read from the adapter.
     */
    static class PortfolioViewHolder extends RecyclerView.ViewHolder {
        private final View rowView;
        private final TextView fundName;
        private final TextView currentBalance;
        private final TextView tickerSymbol;
        private final ColorManager styler;

        private PortfolioViewHolder(View itemView, ColorManager styler) {
            super(itemView);
            rowView = itemView;
            fundName = itemView.findViewById(R.id.textview_investmentsdashboardportfolioitem_fundname);
            currentBalance = itemView.findViewById(R.id.textview_investmentsdashboardportfolioitem_currentbalance);
            tickerSymbol = itemView.findViewById(R.id.textview_investmentsdashboardportfolioitem_tickersymbol);
            this.styler = styler;
        }

        private void bind(PortfolioItem entry) {
            fundName.setText(entry.fundName);
            // The fund name uses primary-text styling; the balance and ticker use the secondary
            // colour.
            styler.stylePrimaryText(fundName);
            currentBalance.setText(entry.currentBalance);
            styler.applySecondaryTextColor(currentBalance);
            tickerSymbol.setText(entry.tickerSymbol);
            styler.applySecondaryTextColor(tickerSymbol);
            // Overwrites the listener from any previous bind of this recycled row; a null onClick
            // clears it.
            rowView.setOnClickListener(entry.onClick);
        }
    }
}
