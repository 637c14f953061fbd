/*
 * Lists investment elections in a RecyclerView, one row per fund with its name, current election
 * and ticker symbol. Items are appended with addItem or removed together with clear. RecyclerView
 * creates holders from item_investmentsdashboardelections and binds items by position. The holder
 * class is static, so the adapter passes its ColorManager to each holder as it is created.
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

public class ElectionsAdapter extends RecyclerView.Adapter<ElectionsAdapter.ElectionsViewHolder> {

    private final ColorManager styler;

    public static class ElectionsItem {
        private final String fundName, currentElection, tickerSymbol;
        private final View.OnClickListener onClick;

        public ElectionsItem(String fundName, String currentElection, String tickerSymbol, View.OnClickListener onClick) {
            this.fundName = fundName;
            this.currentElection = currentElection;
            this.tickerSymbol = tickerSymbol;
            this.onClick = onClick;
        }
    }

    /**
     * Positions reported to RecyclerView index this list directly; insertion order is display
     * order.
     */
    private final List<ElectionsItem> items;

    public ElectionsAdapter(ColorManager styler) {
        this.styler = styler;

        items = new ArrayList<>();
    }

    /**
     * Removes every row, and notifyDataSetChanged redraws the whole list because the entire range
     * changed.
     */
    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(ElectionsViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public ElectionsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ElectionsViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_investmentsdashboardelections, parent, false), styler);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void addItem(ElectionsItem entry) {
        items.add(entry);
        // Announces only the appended last position.
        notifyItemInserted(items.size() - 1);
    }

    /**
     * Static, so the styler comes in through the constructor and is not read from the adapter.
     */
    static class ElectionsViewHolder extends RecyclerView.ViewHolder {
        private final View rowView;
        private final TextView fundName;
        private final TextView currentElection;
        private final TextView tickerSymbol;
        private final ColorManager styler;

        private ElectionsViewHolder(View itemView, ColorManager styler) {
            super(itemView);
            rowView = itemView;
            fundName = itemView.findViewById(R.id.textview_investmentsdashboardelectionsitem_fundname);
            currentElection = itemView.findViewById(R.id.textview_investmentsdashboardelectionsitem_currentelection);
            tickerSymbol = itemView.findViewById(R.id.textview_investmentsdashboardelectionsitem_tickersymbol);
            this.styler = styler;
        }

        private void bind(ElectionsItem entry) {
            fundName.setText(entry.fundName);
            // The fund name gets primary-text styling and the two detail lines get the secondary
            // colour.
            styler.stylePrimaryText(fundName);
            currentElection.setText(entry.currentElection);
            styler.applySecondaryTextColor(currentElection);
            tickerSymbol.setText(entry.tickerSymbol);
            styler.applySecondaryTextColor(tickerSymbol);
            // Set on every bind so a recycled row never keeps the previous item's action; null
            // removes it.
            rowView.setOnClickListener(entry.onClick);
        }
    }
}
