/*
 * RecyclerView adapter for a mixed list of sellable fund rows and blocked fund rows. Callers
 * append rows with addSellItem or addBlockedItem, and both go through addItem. getItemViewType
 * maps each item's class to view type 1 or 2, onCreateViewHolder inflates the layout for that
 * type, and onBindViewHolder passes the item to the matching holder's bind. All holders share the
 * ColorManager given to the constructor for text and button styling. A blocked row's button opens
 * an alert that shows the item's own message.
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

public class DollarSellAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final ColorManager handler;
    /**
     * Holds only SellItem and BlockedItem objects, in display order. Any other object makes
     * getItemViewType throw IllegalStateException when that position is laid out.
     */
    private final List<Object> items;

    private static class BlockedViewHolder extends RecyclerView.ViewHolder {
        private final TextView currentBalance;
        private final MaterialButton blockedButton;
        private final ColorManager handler;
        private final TextView fundName;
        private final View view;

        /**
         * Runs each time a recycled holder is reused, so the text, styling and both click
         * listeners are replaced on every bind. That keeps a reused row from acting on the item it
         * showed before. The button opens the blocked dialog, while a tap anywhere else on the row
         * runs the item's own listener.
         */
        private void bind(BlockedItem blockedItem) {
            this.fundName.setText(blockedItem.fundName);
            this.handler.styleCardTitle(this.fundName);
            this.currentBalance.setText(blockedItem.currentBalance);
            this.handler.applyBodyColor(this.currentBalance);
            this.handler.styleButton(this.blockedButton);
            this.blockedButton.setOnClickListener(view -> onBlockedClick(blockedItem, view));
            this.view.setOnClickListener(blockedItem.listener);
        }

        /**
         * Builds the alert from the row view's context. The title is a fixed string resource and
         * the message comes from the item, so each blocked fund can explain its own reason.
         */
        private void onBlockedClick(BlockedItem blockedItem, View view) {
            new AlertDialog.Builder(this.view.getContext()).setTitle(R.string.investmentstransferdollartodollarsellblockeditem_blockedpopuptitle).setMessage(blockedItem.message).setPositiveButton(android.R.string.ok, (dialogInterface, i8) -> onDialogClick(dialogInterface, i8)).create().show();
        }

        /**
         * Does nothing; the dialog closes through AlertDialog's default dismissal when a button is
         * pressed.
         */
        private static void onDialogClick(DialogInterface dialogInterface, int i8) {
        }

        private BlockedViewHolder(View view, ColorManager colorManager) {
            super(view);
            this.view = view;
            this.fundName = view.findViewById(R.id.textview_investmentstransferdollartodollarsellblockeditem_fundname);
            this.currentBalance = view.findViewById(R.id.textview_investmentstransferdollartodollarsellblockeditem_currentbalance);
            this.blockedButton = view.findViewById(R.id.button_investmentstransferdollartodollarsellblockeditem_blocked);
            this.handler = colorManager;
        }
    }

    /**
     * Constructor arguments are, in order: fund name, current balance text, blocked message and
     * row click listener. Balance and message are already formatted strings and are shown as
     * given.
     */
    public static class BlockedItem {
        private final String currentBalance;
        private final String fundName;
        private final View.OnClickListener listener;
        private final String message;

        public BlockedItem(String str, String str2, String str3, View.OnClickListener onClickListener) {
            this.fundName = str;
            this.currentBalance = str2;
            this.message = str3;
            this.listener = onClickListener;
        }
    }

    private static class SellViewHolder extends RecyclerView.ViewHolder {
        private final TextView currentBalance;
        private final ColorManager handler;
        private final TextView fundName;
        private final TextView sellAmount;
        private final TextView sellAmountLabel;
        private final View view;

        /**
         * The balance arrives as a ready-made string, but the sell amount is a BigDecimal that
         * AmountFormatter.formatCurrency formats at bind time. The label is shown next to that
         * amount.
         */
        private void bind(SellItem sellItem) {
            this.fundName.setText(sellItem.fundName);
            this.handler.styleCardTitle(this.fundName);
            this.currentBalance.setText(sellItem.currentBalance);
            this.handler.applyBodyColor(this.currentBalance);
            this.sellAmount.setText(AmountFormatter.formatCurrency(sellItem.amount));
            this.handler.applyBodyColor(this.sellAmount);
            this.sellAmountLabel.setText(sellItem.amountLabel);
            this.handler.applyBodyColor(this.sellAmountLabel);
            this.view.setOnClickListener(sellItem.listener);
        }

        private SellViewHolder(View view, ColorManager colorManager) {
            super(view);
            this.view = view;
            this.fundName = view.findViewById(R.id.textview_investmentstransferdollartodollarsellitem_fundname);
            this.currentBalance = view.findViewById(R.id.textview_investmentstransferdollartodollarsellitem_currentbalance);
            this.sellAmount = view.findViewById(R.id.textview_investmentstransferdollartodollarsellitem_selldollaramount);
            this.sellAmountLabel = view.findViewById(R.id.textview_investmentstransferdollartodollarsellitem_selldollaramountlabel);
            this.handler = colorManager;
        }
    }

    /**
     * Constructor arguments are, in order: fund name, balance text, sell amount, amount label and
     * row click listener.
     */
    public static class SellItem {
        private final BigDecimal amount;
        private final String amountLabel;
        private final String currentBalance;
        private final String fundName;
        private final View.OnClickListener listener;

        public SellItem(String str, String str2, BigDecimal bigDecimal, String str3, View.OnClickListener onClickListener) {
            this.fundName = str;
            this.currentBalance = str2;
            this.amount = bigDecimal;
            this.amountLabel = str3;
            this.listener = onClickListener;
        }
    }

    public DollarSellAdapter(ColorManager colorManager) {
        this.handler = colorManager;
        this.items = new ArrayList<>();
    }

    /**
     * Appends to the end and reports only that one insertion. For example, with 3 items the new
     * one lands at index 3, which is size() - 1 after the add, so only that position is bound.
     */
    private void addItem(Object obj) {
        this.items.add(obj);
        notifyItemInserted(this.items.size() - 1);
    }

    public void addSellItem(SellItem sellItem) {
        addItem(sellItem);
    }

    /**
     * Every position is removed at once, so the whole data set is reported as changed instead of
     * item by item.
     */
    public void clear() {
        this.items.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public int getItemViewType(int i8) {
        // The returned 1 and 2 must stay in step with the branches in onCreateViewHolder, which
        // uses them to choose a layout and holder.
        Object obj = this.items.get(i8);
        if (obj instanceof SellItem) {
            return 1;
        }
        if (obj instanceof BlockedItem) {
            return 2;
        }
        throw new IllegalStateException("Unexpected position: " + i8);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i8) {
        Object obj = this.items.get(i8);
        // The casts hold because the view type chosen from the item's class also fixed the holder
        // class. A holder of any other class is left unbound.
        if (viewHolder instanceof SellViewHolder) {
            ((SellViewHolder) viewHolder).bind((SellItem) obj);
        } else if (viewHolder instanceof BlockedViewHolder) {
            ((BlockedViewHolder) viewHolder).bind((BlockedItem) obj);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i8) {
        LayoutInflater from = LayoutInflater.from(viewGroup.getContext());
        if (i8 == 1) {
            // attachToRoot is false because RecyclerView attaches the row itself; the parent is
            // passed only so the layout params resolve.
            return new SellViewHolder(from.inflate(R.layout.item_investmentstransferdollartodollarsell, viewGroup, false), this.handler);
        }
        if (i8 == 2) {
            return new BlockedViewHolder(from.inflate(R.layout.item_investmentstransferdollartodollarsellblocked, viewGroup, false), this.handler);
        }
        throw new IllegalStateException("Unexpected viewType: " + i8);
    }

    public void addBlockedItem(BlockedItem blockedItem) {
        addItem(blockedItem);
    }
}
