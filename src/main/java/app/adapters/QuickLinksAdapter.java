/*
 * Backs a list of quick-link rows, each showing an icon, a label and a click action taken from a
 * QuickLinksItem. Items are only appended, through addItem, which tells the RecyclerView about the
 * single new row. The view holder applies the shared ColorManager styling on every bind, so
 * recycled rows look the same as fresh ones.
 */
package app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.intents.ColorManager;
import com.belsavik.mobilebenefits.rki.R;

import java.util.ArrayList;
import java.util.List;

public class QuickLinksAdapter extends RecyclerView.Adapter<QuickLinksAdapter.QuickLinksViewHolder> {
    private final ColorManager styler;
    /**
     * Rows in display order; the adapter position is the index into this list.
     */
    private final List<QuickLinksItem> items;

    public QuickLinksAdapter(ColorManager styler) {
        this.styler = styler;
        items = new ArrayList<>();
    }

    @Override
    public void onBindViewHolder(QuickLinksViewHolder holder, int pos) {
        holder.bind(items.get(pos));
    }

    @Override
    public QuickLinksViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

        View item = layoutInflater.inflate(R.layout.item_quicklinks, parent, false);

        return new QuickLinksViewHolder(item, styler);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void addItem(QuickLinksItem item) {
        items.add(item);
        // The new item sits at the last index, for example index 3 after the fourth add, so only
        // that row is announced as inserted.
        notifyItemInserted(items.size() - 1);
    }

    static class QuickLinksViewHolder extends RecyclerView.ViewHolder {
        private final View rootView;
        private final ImageView icon;
        private final TextView label;
        private final ColorManager styler;

        private QuickLinksViewHolder(View rootView, ColorManager styler) {
            super(rootView);
            this.rootView = rootView;
            this.icon = rootView.findViewById(R.id.imageview_quicklinks);
            this.label = rootView.findViewById(R.id.textview_quicklinks);
            this.styler = styler;
        }

        private void bind(QuickLinksItem item) {
            icon.setImageResource(item.iconResId);
            icon.setContentDescription(item.contentDescription);
            styler.tintIcon(icon);

            label.setText(item.label);
            styler.stylePrimaryText(label);

            // Set on every bind because holders are recycled; a null listener clears the one left
            // over from the previous item.
            rootView.setOnClickListener(item.clickListener);
        }
    }

    /**
     * Row data. The icon is a drawable resource id, and the content description belongs to the
     * icon alone, not the label.
     */
    public static class QuickLinksItem {
        private final int iconResId;
        private final String contentDescription;
        private final String label;
        private final View.OnClickListener clickListener;

        public QuickLinksItem(int iconResId, String contentDescription, String label, View.OnClickListener clickListener) {
            this.iconResId = iconResId;
            this.contentDescription = contentDescription;
            this.label = label;
            this.clickListener = clickListener;
        }
    }
}
