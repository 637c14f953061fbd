/*
 * Shows a list of funds for a sell step, in which each entry is either a sellable FundItem or a
 * BlockedItem. Both kinds share one List<Object>. getItemViewType maps each entry's class to view
 * type 1 or 2, onCreateViewHolder inflates the matching layout and holder, and onBindViewHolder
 * casts the entry to the type that holder expects. The private addItem is reached only through
 * addFundItem and addBlockedItem, which limits the list to those two classes. Blocked rows carry a
 * button that opens a dialog with the item's message.
 */
package app.adapters;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.belsavik.mobilebenefits.rki.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import util.AmountFormatter;
import app.intents.ColorManager;

public class MixedItemsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final ColorManager styler;

    public static class FundItem {
        private final String fundName, currentBalance, sellAmountLabel;
        /**
         * Held as a BigDecimal and turned into text by AmountFormatter only when the row is bound.
         */
        private final BigDecimal amount;
        private final View.OnClickListener onClick;

        public FundItem(String fundName, String currentBalance, BigDecimal amount, String sellAmountLabel, View.OnClickListener onClick) {
            this.fundName = fundName;
            this.currentBalance = currentBalance;
            this.amount = amount;
            this.sellAmountLabel = sellAmountLabel;
            this.onClick = onClick;
        }
    }

    public static class BlockedItem {
        /**
         * message is shown only in the popup, not in the row itself.
         */
        private final String fundName, currentBalance, message;
        private final View.OnClickListener onClick;

        public BlockedItem(String fundName, String currentBalance, String message, View.OnClickListener onClick) {
            this.fundName = fundName;
            this.currentBalance = currentBalance;
            this.message = message;
            this.onClick = onClick;
        }
    }

    /**
     * Holds FundItem and BlockedItem objects in insertion order; each element's class decides the
     * view type of its row.
     */
    private final List<Object> items;

    public MixedItemsAdapter(ColorManager styler) {
        this.styler = styler;

        items = new ArrayList<>();
    }

    /**
     * Private so entries arrive only through the typed adders; it announces only the new last
     * position.
     */
    private void addItem(Object entry) {
        items.add(entry);
        notifyItemInserted(items.size() - 1);
    }

    /**
     * Drops both kinds of entry together and redraws the whole list.
     */
    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        View view;

        // viewType comes from getItemViewType, so these two cases must match the numbers returned
        // there.
        switch (viewType) {
            case 1:
                view = inflater.inflate(R.layout.item_investmentstransferdollartopercentsell, parent, false);
                return new FundViewHolder(view, styler);
            case 2:
                view = inflater.inflate(R.layout.item_investmentstransferdollartopercentsellblocked, parent, false);
                return new BlockedViewHolder(view, styler);
        }

        // Thrown for any view type other than 1 or 2.
        throw new IllegalStateException("Unexpected viewType: " + viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Object entry = items.get(position);

        // The holder class was chosen from the same entry's view type, so the cast matches. A
        // holder of any other class is left unbound.
        if (holder instanceof FundViewHolder)
            ((FundViewHolder) holder).bind((FundItem) entry);
        else if (holder instanceof BlockedViewHolder)
            ((BlockedViewHolder) holder).bind((BlockedItem) entry);
    }

    // View types: 1 = sellable fund, 2 = blocked fund
    @Override
    public int getItemViewType(int position) {
        Object entry = items.get(position);

        // A null entry, for example from addFundItem(null), fails both instanceof checks and
        // reaches the exception below.
        if (entry instanceof FundItem)
            return 1;
        else if (entry instanceof BlockedItem)
            return 2;
        throw new IllegalStateException("Unexpected position: " + position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void addFundItem(FundItem item) {
        addItem(item);
    }

    public void addBlockedItem(BlockedItem item) {
        addItem(item);
    }

    /**
     * Binds a sellable fund: its name, current balance, formatted sell amount and the label for
     * that amount.
     */
    private static class FundViewHolder extends RecyclerView.ViewHolder {
        private final View rowView;
        private final TextView fundName;
        private final TextView currentBalance;
        private final TextView sellAmount;
        private final TextView sellAmountLabel;
        private final ColorManager styler;

        private FundViewHolder(View itemView, ColorManager styler) {
            super(itemView);
            rowView = itemView;
            fundName = itemView.findViewById(R.id.textview_investmentstransferdollartopercentsellitem_fundname);
            currentBalance = itemView.findViewById(R.id.textview_investmentstransferdollartopercentsellitem_currentbalance);
            sellAmount = itemView.findViewById(R.id.textview_investmentstransferdollartopercentsellitem_selldollaramount);
            sellAmountLabel = itemView.findViewById(R.id.textview_investmentstransferdollartopercentsellitem_selldollaramountlabel);
            this.styler = styler;
        }

        private void bind(FundItem entry) {
            fundName.setText(entry.fundName);
            styler.stylePrimaryText(fundName);
            currentBalance.setText(entry.currentBalance);
            styler.applySecondaryTextColor(currentBalance);
            // The BigDecimal is passed to AmountFormatter.formatCurrency instead of being shown
            // raw.
            sellAmount.setText(AmountFormatter.formatCurrency(entry.amount));
            styler.applySecondaryTextColor(sellAmount);
            sellAmountLabel.setText(entry.sellAmountLabel);
            styler.applySecondaryTextColor(sellAmountLabel);
            rowView.setOnClickListener(entry.onClick);
        }
    }

    /**
     * Binds a fund that cannot be sold: its name, its balance and a button that opens an
     * explanation.
     */
    private static class BlockedViewHolder extends RecyclerView.ViewHolder {
        private final View rowView;
        private final TextView fundName;
        private final TextView currentBalance;
        private final MaterialButton button;
        private final ColorManager styler;

        private BlockedViewHolder(View itemView, ColorManager styler) {
            super(itemView);
            rowView = itemView;
            fundName = itemView.findViewById(R.id.textview_investmentstransferdollartopercentsellblockeditem_fundname);
            currentBalance = itemView.findViewById(R.id.textview_investmentstransferdollartopercentsellblockeditem_currentbalance);
            button = itemView.findViewById(R.id.button_investmentstransferdollartopercentsellblockeditem_blocked);
            this.styler = styler;
        }

        private void bind(BlockedItem entry) {
            fundName.setText(entry.fundName);
            styler.stylePrimaryText(fundName);
            currentBalance.setText(entry.currentBalance);
            styler.applySecondaryTextColor(currentBalance);
            styler.styleButton(button);
            // The lambda captures this bind's entry, so rebinding a recycled holder replaces the
            // listener with one for the new item.
            button.setOnClickListener((v) -> showBlockedPopup(entry, v));
            // The row and the button each get their own listener, and the row uses the caller's
            // onClick.
            rowView.setOnClickListener(entry.onClick);
        }

        private void showBlockedPopup(BlockedItem item, @SuppressWarnings("unused") View v) {
            // Built on the row's context and shows the item's message; pressing the positive
            // button dismisses the dialog, as it does on any AlertDialog.
            new AlertDialog.Builder(rowView.getContext())
                    .setTitle(R.string.investmentstransferdollartopercentsellblockeditem_blockedpopuptitle)
                    .setMessage(item.message)
                    .setPositiveButton(android.R.string.ok, BlockedViewHolder::onPopupOkClicked)
                    .create().show();
        }

        /**
         * Does nothing; the dialog closes by itself when OK is pressed.
         */
        private static void onPopupOkClicked(@SuppressWarnings("unused") DialogInterface di, @SuppressWarnings("unused") int which) {
        }
    }
}
