/*
 * Backs the buy side of a dollar-to-dollar transfer as a list mixing two row kinds: rows showing a
 * fund's current balance and the amount to buy, and blocked rows whose button opens a dialog with
 * the item's message. One Object list holds both kinds. getItemViewType maps each entry's class to
 * view type 1 or 2, onCreateViewHolder inflates the matching layout, and onBindViewHolder casts
 * the entry back for its holder. Rows are appended in display order with addBuyItem and
 * addBlockedItem, and clearItems empties the list before the next fill.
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

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class TransferDollarToDollarBuyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final ColorManager styler;
    /**
     * Contains only TransferDollarToDollarBuyItem and TransferDollarToDollarBlockedItem instances,
     * since the typed add methods are the only way to add to it.
     */
    private final List<Object> items;

    public TransferDollarToDollarBuyAdapter(ColorManager styler) {
        this.styler = styler;
        items = new ArrayList<>();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        // Kept in step with getItemViewType: 1 means a buy row and 2 means a blocked row.
        switch (viewType) {
            case 1: {
                View item = layoutInflater.inflate(R.layout.item_investmentstransferdollartodollarbuy, parent, false);
                return new TransferDollarToDollarBuyViewHolder(item, styler);
            }

            case 2: {
                View item = layoutInflater.inflate(R.layout.item_investmentstransferdollartodollarbuyblocked, parent, false);
                return new TransferDollarToDollarBlockedViewHolder(item, styler);
            }
        }
        throw new IllegalStateException("Unexpected viewType: " + viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Object item = items.get(position);
        // The holder's class comes from this position's view type, so the cast on the next line
        // matches the entry while list changes are always notified.
        if (holder instanceof TransferDollarToDollarBuyViewHolder) {
            ((TransferDollarToDollarBuyViewHolder) holder).bind((TransferDollarToDollarBuyItem) item);
        } else if (holder instanceof TransferDollarToDollarBlockedViewHolder) {
            ((TransferDollarToDollarBlockedViewHolder) holder).bind((TransferDollarToDollarBlockedItem) item);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        Object item = items.get(position);

        if (item instanceof TransferDollarToDollarBuyItem) {
            return 1;
        }

        if (item instanceof TransferDollarToDollarBlockedItem) {
            return 2;
        }

        // Only reachable if an entry of another class were in the list.
        throw new IllegalStateException("Unexpected position: " + position);
    }

    public void addBuyItem(TransferDollarToDollarBuyItem item) {
        addAndNotify(item);
    }

    public void addBlockedItem(TransferDollarToDollarBlockedItem item) {
        addAndNotify(item);
    }

    public void clearItems() {
        items.clear();
        // Everything is removed at once, so a full data-set change is signalled.
        notifyDataSetChanged();
    }

    private void addAndNotify(Object item) {
        items.add(item);
        // The new entry is at index size - 1, for example 1 after the second add, so only that row
        // is announced.
        notifyItemInserted(items.size() - 1);
    }

    /**
     * Data for a buy row. currentBalance arrives as text, but buyAmount stays a BigDecimal until
     * bind, so no rounding happens before AmountFormatter.formatCurrency turns it into text.
     */
    public static class TransferDollarToDollarBuyItem {
        private final String fundName;
        private final String currentBalance;
        private final BigDecimal buyAmount;
        private final String buyAmountLabel;
        private final View.OnClickListener clickListener;

        public TransferDollarToDollarBuyItem(String fundName, String currentBalance, BigDecimal buyAmount, String buyAmountLabel, View.OnClickListener clickListener) {
            this.fundName = fundName;
            this.currentBalance = currentBalance;
            this.buyAmount = buyAmount;
            this.buyAmountLabel = buyAmountLabel;
            this.clickListener = clickListener;
        }
    }

    /**
     * Data for a blocked row. title and subtitle fill the fund-name and balance views, and
     * popupMessage is the body of the dialog behind the row's button.
     */
    public static class TransferDollarToDollarBlockedItem {
        private final String title;
        private final String subtitle;
        private final String popupMessage;
        private final View.OnClickListener clickListener;

        public TransferDollarToDollarBlockedItem(String title, String subtitle, String popupMessage, View.OnClickListener clickListener) {
            this.title = title;
            this.subtitle = subtitle;
            this.popupMessage = popupMessage;
            this.clickListener = clickListener;
        }

    }

    /**
     * Holder for view type 2, reusing the layout's fund-name and current-balance views for the
     * item's title and subtitle.
     */
    private static class TransferDollarToDollarBlockedViewHolder extends RecyclerView.ViewHolder {
        private final View rootView;
        private final TextView fundName;
        private final TextView currentBalance;
        private final MaterialButton popupButton;
        private final ColorManager styler;

        private TransferDollarToDollarBlockedViewHolder(View rootView, ColorManager styler) {
            super(rootView);
            this.rootView = rootView;

            this.fundName = rootView.findViewById(R.id.textview_investmentstransferdollartodollarbuyblockeditem_fundname);
            this.currentBalance = rootView.findViewById(R.id.textview_investmentstransferdollartodollarbuyblockeditem_currentbalance);
            this.popupButton = rootView.findViewById(R.id.button_investmentstransferdollartodollarbuyblockeditem_blocked);
            this.styler = styler;
        }

        private void bind(TransferDollarToDollarBlockedItem item) {
            fundName.setText(item.title);
            styler.stylePrimaryText(fundName);

            currentBalance.setText(item.subtitle);
            styler.applySecondaryTextColor(currentBalance);

            styler.styleButton(popupButton);
            // The lambda captures the item of this bind, and a recycled holder gets a new one, so
            // the dialog matches the row on screen.
            popupButton.setOnClickListener(view -> showBlockedPopup(item, view));

            rootView.setOnClickListener(item.clickListener);
        }

        private void showBlockedPopup(TransferDollarToDollarBlockedItem item, View view) {
            // A new dialog is created on every press, with a fixed title resource, the item's
            // message and one OK button.
            new AlertDialog.Builder(rootView.getContext())
                    .setTitle(R.string.investmentstransferdollartodollarbuyblockeditem_blockedpopuptitle)
                    .setMessage(item.popupMessage)
                    .setPositiveButton(android.R.string.ok, (dialogInterface, i) -> onPopupOk(dialogInterface, i))
                    .create()
                    .show();
        }

        /**
         * AlertDialog closes itself on OK, so this handler has nothing to do.
         */
        private static void onPopupOk(DialogInterface dialogInterface, int i) {
            // Do nothing.
        }
    }

    /**
     * Holder for view type 1, showing the fund name, current balance, buy amount and the buy
     * amount's label.
     */
    private static class TransferDollarToDollarBuyViewHolder extends RecyclerView.ViewHolder {
        private final View rootView;
        private final TextView fundName;
        private final TextView currentBalance;
        private final TextView buyDollarAmount;
        private final TextView buyDollarAmountLabel;
        private final ColorManager styler;

        private TransferDollarToDollarBuyViewHolder(View rootView, ColorManager styler) {
            super(rootView);
            this.rootView = rootView;
            this.fundName = rootView.findViewById(R.id.textview_investmentstransferdollartodollarbuyitem_fundname);
            this.currentBalance = rootView.findViewById(R.id.textview_investmentstransferdollartodollarbuyitem_currentbalance);
            this.buyDollarAmount = rootView.findViewById(R.id.textview_investmentstransferdollartodollarbuyitem_buydollaramount);
            this.buyDollarAmountLabel = rootView.findViewById(R.id.textview_investmentstransferdollartodollarbuyitem_buydollaramountlabel);
            this.styler = styler;
        }

        private void bind(TransferDollarToDollarBuyItem item) {
            fundName.setText(item.fundName);
            styler.stylePrimaryText(fundName);

            currentBalance.setText(item.currentBalance);
            styler.applySecondaryTextColor(currentBalance);

            // Currency text is produced here from the BigDecimal amount rather than being stored
            // in the item.
            buyDollarAmount.setText(AmountFormatter.formatCurrency(item.buyAmount));
            styler.applySecondaryTextColor(buyDollarAmount);

            buyDollarAmountLabel.setText(item.buyAmountLabel);
            styler.applySecondaryTextColor(buyDollarAmountLabel);

            // Reapplied on every bind because holders are recycled; a null listener clears the
            // action left by the previous row.
            rootView.setOnClickListener(item.clickListener);
        }
    }
}
