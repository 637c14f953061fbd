/*
 * Backs a fund-realignment list that mixes two row kinds: rows showing a fund's current and new
 * percentage, and blocked rows whose button opens a dialog with the item's message. Both kinds
 * share one Object list. getItemViewType maps each entry's class to view type 1 or 2,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder casts the entry back to
 * the class its holder expects. Callers append rows in display order with addRealignItem and
 * addBlockedItem, and empty the list with clearItems before refilling it.
 */
package app.adapters;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import util.AmountFormatter;
import app.intents.ColorManager;
import com.google.android.material.button.MaterialButton;
import com.belsavik.mobilebenefits.rki.R;

import java.util.ArrayList;
import java.util.List;

public class RealignAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final ColorManager styler;
    /**
     * Holds only RealignItem and BlockedItem instances, because the typed add methods are its only
     * way in; any other class would make getItemViewType throw.
     */
    private final List<Object> items;

    public RealignAdapter(ColorManager styler) {
        this.styler = styler;
        items = new ArrayList<>();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        // These numbers must match getItemViewType: 1 for RealignItem and 2 for BlockedItem.
        switch (viewType) {
            case 1: {
                View item = layoutInflater.inflate(R.layout.item_investmentsrealign, parent, false);
                return new RealignViewHolder(item, styler);
            }

            case 2: {
                View item = layoutInflater.inflate(R.layout.item_investmentsrealignblocked, parent, false);
                return new BlockedViewHolder(item, styler);
            }
        }
        throw new IllegalStateException("Unexpected viewType: " + viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Object item = items.get(position);
        // The holder's class was picked from this same position's view type, so the cast matches
        // the entry as long as the list and its notifications stay in step.
        if (holder instanceof RealignViewHolder) {
            ((RealignViewHolder) holder).bind((RealignItem) item);
        } else if (holder instanceof BlockedViewHolder) {
            ((BlockedViewHolder) holder).bind((BlockedItem) item);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        Object item = items.get(position);

        if (item instanceof RealignItem) {
            return 1;
        }

        if (item instanceof BlockedItem) {
            return 2;
        }

        // Reached only if an entry of another class were in the list.
        throw new IllegalStateException("Unexpected position: " + position);
    }

    public void addRealignItem(RealignItem item) {
        addAndNotify(item);
    }

    public void addBlockedItem(BlockedItem item) {
        addAndNotify(item);
    }

    public void clearItems() {
        items.clear();
        // Every row goes at once, so a full data-set change is signalled instead of per-row
        // removals.
        notifyDataSetChanged();
    }

    private void addAndNotify(Object item) {
        items.add(item);
        // The new entry is at index size - 1, for example 2 after the third add, so only that row
        // is announced.
        notifyItemInserted(items.size() - 1);
    }

    /**
     * Data for a view-type-1 row. The current percent arrives as ready-made text, while the new
     * percent is a whole number that is formatted only at bind time.
     */
    public static class RealignItem {
        private final String fundName;
        private final String currentPercent;
        private final int newPercent;
        private final String newPercentLabel;
        private final View.OnClickListener clickListener;

        public RealignItem(String fundName, String currentPercent, int newPercent, String newPercentLabel, View.OnClickListener clickListener) {
            this.fundName = fundName;
            this.currentPercent = currentPercent;
            this.newPercent = newPercent;
            this.newPercentLabel = newPercentLabel;
            this.clickListener = clickListener;
        }
    }

    /**
     * Data for a blocked row. Title and subtitle fill the two text lines, and popupMessage becomes
     * the body of the dialog opened by the row's button.
     */
    public static class BlockedItem {
        private final String title;
        private final String subtitle;
        private final String popupMessage;
        private final View.OnClickListener clickListener;

        public BlockedItem(String title, String subtitle, String popupMessage, View.OnClickListener clickListener) {
            this.title = title;
            this.subtitle = subtitle;
            this.popupMessage = popupMessage;
            this.clickListener = clickListener;
        }

    }

    /**
     * Holder for view type 2. Its layout's fund-name and current-percent views show the item's
     * title and subtitle.
     */
    private static class BlockedViewHolder extends RecyclerView.ViewHolder {
        private final View rootView;
        private final TextView fundName;
        private final TextView currentPercent;
        private final MaterialButton popupButton;
        private final ColorManager styler;

        private BlockedViewHolder(View rootView, ColorManager styler) {
            super(rootView);
            this.rootView = rootView;

            this.fundName = rootView.findViewById(R.id.textview_investmentsrealignblockeditem_fundname);
            this.currentPercent = rootView.findViewById(R.id.textview_investmentsrealignblockeditem_currentpercent);
            this.popupButton = rootView.findViewById(R.id.button_investmentsrealignblockeditem_blocked);
            this.styler = styler;
        }

        private void bind(BlockedItem item) {
            fundName.setText(item.title);
            styler.stylePrimaryText(fundName);

            currentPercent.setText(item.subtitle);
            styler.applySecondaryTextColor(currentPercent);

            styler.styleButton(popupButton);
            // The lambda captures this bind's item, and rebinding a recycled holder replaces it,
            // so the dialog always shows the message of the row currently displayed.
            popupButton.setOnClickListener(view -> showBlockedPopup(item, view));

            rootView.setOnClickListener(item.clickListener);
        }

        private void showBlockedPopup(BlockedItem item, View view) {
            // A new dialog is built on each press, with a fixed title resource, the item's message
            // and a single OK button.
            new AlertDialog.Builder(rootView.getContext())
                    .setTitle(R.string.investmentsrealignblockeditem_blockedpopuptitle)
                    .setMessage(item.popupMessage)
                    .setPositiveButton(android.R.string.ok, (dialogInterface, i) -> onPopupOk(dialogInterface, i))
                    .create()
                    .show();
        }

        /**
         * Nothing to do here, because AlertDialog closes itself when OK is pressed.
         */
        private static void onPopupOk(DialogInterface dialogInterface, int i) {
            // Do nothing.
        }
    }

    /**
     * Holder for view type 1, showing the fund name, current percent, new percent and the label
     * for the new percent.
     */
    private static class RealignViewHolder extends RecyclerView.ViewHolder {
        private final View rootView;
        private final TextView fundName;
        private final TextView currentPercent;
        private final TextView newPercent;
        private final TextView newPercentLabel;
        private final ColorManager styler;

        private RealignViewHolder(View rootView, ColorManager styler) {
            super(rootView);
            this.rootView = rootView;
            this.fundName = rootView.findViewById(R.id.textview_investmentsrealignitem_fundname);
            this.currentPercent = rootView.findViewById(R.id.textview_investmentsrealignitem_currentpercent);
            this.newPercent = rootView.findViewById(R.id.textview_investmentsrealignitem_newpercent);
            this.newPercentLabel = rootView.findViewById(R.id.textview_investmentsrealignitem_newpercentlabel);
            this.styler = styler;
        }

        private void bind(RealignItem item) {
            fundName.setText(item.fundName);
            styler.stylePrimaryText(fundName);

            currentPercent.setText(item.currentPercent);
            styler.applySecondaryTextColor(currentPercent);

            // newPercent is kept as an int in the item and turned into text by AmountFormatter
            // only here.
            newPercent.setText(AmountFormatter.formatPercent(item.newPercent));
            styler.applySecondaryTextColor(newPercent);

            newPercentLabel.setText(item.newPercentLabel);
            styler.applySecondaryTextColor(newPercentLabel);

            // Set on every bind because holders are recycled; a null listener clears the previous
            // row's action.
            rootView.setOnClickListener(item.clickListener);
        }
    }
}
