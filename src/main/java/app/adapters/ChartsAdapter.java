/*
 * Feeds a RecyclerView with chart rows, each showing an icon, an optional title and subtitle, and
 * a click action. Callers build ChartItem values and append them with addItem, and RecyclerView
 * then creates a holder from item_charts and binds the item at that position. The adapter owns one
 * ColorManager, and every holder reads it because the holder is an inner class.
 */
package app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belsavik.mobilebenefits.rki.R;

import java.util.ArrayList;
import java.util.List;

import app.intents.ColorManager;

public class ChartsAdapter extends RecyclerView.Adapter<ChartsAdapter.ChartViewHolder> {

    private final ColorManager styler;

    public static class ChartItem {
        int iconRes;
        String contentDescription, title, subtitle;
        View.OnClickListener onClick;

        public ChartItem(int iconRes, String contentDescription, String title, String subtitle, View.OnClickListener onClick) {
            this.iconRes = iconRes;
            this.contentDescription = contentDescription;
            this.title = title;
            this.subtitle = subtitle;
            this.onClick = onClick;
        }
    }

    /**
     * Backing list in insertion order; the positions RecyclerView passes in index straight into
     * it.
     */
    private final List<ChartItem> items;

    public ChartsAdapter(ColorManager styler) {
        this.styler = styler;

        items = new ArrayList<>();
    }

    public void addItem(ChartItem item) {
        items.add(item);
        // Announces only the new last position, so rows already on screen are not rebound.
        notifyItemInserted(items.size() - 1);
    }

    @Override
    public ChartViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ChartViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_charts, parent, false));
    }

    @Override
    public void onBindViewHolder(ChartViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Non-static so that bind can use the adapter's styler field directly.
     */
    class ChartViewHolder extends RecyclerView.ViewHolder {
        private final ImageView icon;
        private final TextView title;
        private final TextView subtitle;
        private final View rowView;

        ChartViewHolder(View itemView) {
            super(itemView);
            rowView = itemView;
            icon = itemView.findViewById(R.id.imageview_chart_icon);
            title = itemView.findViewById(R.id.textview_chart_title);
            subtitle = itemView.findViewById(R.id.textview_chart_subtitle);
        }

        void bind(ChartItem entry) {
            icon.setImageResource(entry.iconRes);
            icon.setContentDescription(entry.contentDescription);
            styler.tintIcon(icon);

            // Holders are recycled and an earlier item may have hidden the title, so a non-null
            // title sets it back to VISIBLE; a null title collapses it with GONE so no stale text
            // is left showing.
            if (entry.title != null) {
                title.setText(entry.title);
                title.setVisibility(View.VISIBLE);
                styler.stylePrimaryText(title);
            } else {
                title.setVisibility(View.GONE);
            }

            // The subtitle follows the same rule as the title: null hides it, and anything else is
            // shown, even an empty string.
            if (entry.subtitle != null) {
                subtitle.setText(entry.subtitle);
                subtitle.setVisibility(View.VISIBLE);
                styler.applySecondaryTextColor(subtitle);
            } else {
                subtitle.setVisibility(View.GONE);
            }

            // Replaces whatever listener an earlier bind left on the recycled row; a null onClick
            // clears it.
            rowView.setOnClickListener(entry.onClick);
        }
    }
}
