/*
 * Shows the funds to sell by percent, where each row is either a regular item or a blocked item. A
 * regular item shows a balance, a formatted whole-number sell percent, a label and a row click
 * handler. A blocked item shows a balance and a button that opens a dialog with a message. Items
 * of both kinds share one List<Object>, added only through addItem and addBlockedItem, which both
 * end in a private addItem(Object). getItemViewType maps an item's class to view type 1 or 2, and
 * onCreateViewHolder inflates the matching layout. onBindViewHolder picks bind by holder class and
 * casts the item, so the three keep one pairing between class, number and holder.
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

import app.intents.ColorManager;
import util.AmountFormatter;

import java.util.ArrayList;
import java.util.List;

public class PercentSellAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	
	//
	// listener
	//
	
	private final ColorManager listener;
	
	//
	// items
	//
	
	private final List<Object> items;
	
	//
	// constructor
	//
	
	public PercentSellAdapter(ColorManager listener) {
		this.listener = listener;
		// Holds PercentSellItem and PercentSellBlockedItem objects side by side, in row order.
		items = new ArrayList<>();
	}
	
	//
	// public methods
	//
	
	private void addItem(Object itemObject) {
		items.add(itemObject);
		// The new item is at the last index. With four rows shown, adding one reports position 4.
		notifyItemInserted(items.size() - 1);
	}
	
	public void addItem(PercentSellItem item) {
		// The cast picks the private Object overload. Without it, this call would resolve to
		// itself and recurse until the stack overflows.
		addItem((Object)item);
	}
	
	public void clear() {
		items.clear();
		// Rows of both kinds are dropped together, so one whole-set change is reported.
		notifyDataSetChanged();
	}
	
	//
	// regular view holder
	//
	
	private static class PercentSellViewHolder extends RecyclerView.ViewHolder {
		
		//
		// view objects
		//
		
		private final View itemView;
		private final TextView fundNameView;
		private final TextView balanceView;
		private final TextView sellPercentView;
		private final TextView sellPercentLabelView;
		
		//
		// listener
		//
		
		private final ColorManager listener;
		
		//
		// constructor
		//
		
		private PercentSellViewHolder(View itemView, ColorManager listener) {
			super(itemView);
			
			// Kept so that bind can put the item's click handler on the whole row.
			this.itemView = itemView;
			fundNameView = itemView.findViewById(R.id.textview_investmentstransferpercenttopercentsellitem_fundname);
			balanceView = itemView.findViewById(R.id.textview_investmentstransferpercenttopercentsellitem_currentbalance);
			sellPercentView = itemView.findViewById(R.id.textview_investmentstransferpercenttopercentsellitem_sellpercent);
			sellPercentLabelView = itemView.findViewById(R.id.textview_investmentstransferpercenttopercentsellitem_sellpercentlabel);
			
			this.listener = listener;
		}
		
		//
		// bind
		//
		
		private void bind(PercentSellItem item) {
			//
			// fund name
			//
			
			fundNameView.setText(item.fundName);
			listener.styleCardTitle(fundNameView);
			
			//
			// balance
			//
			
			balanceView.setText(item.currentBalance);
			// currentBalance is a ready string and is shown unchanged.
			listener.applyBodyColor(balanceView);
			
			//
			// sell percent
			//
			
			sellPercentView.setText(AmountFormatter.formatPercent(item.sellPercent));
			// sellPercent is an int, turned into display text by AmountFormatter.formatPercent.
			listener.applyBodyColor(sellPercentView);
			
			//
			// sell percent label
			//
			
			sellPercentLabelView.setText(item.sellPercentLabel);
			// After the label, the row click handler is replaced on every bind, so a recycled
			// holder never keeps an earlier row's handler.
			listener.applyBodyColor(sellPercentLabelView);
			
			//
			// click listener
			//
			
			itemView.setOnClickListener(item.onClickListener);
		}
	}
	
	public static class PercentSellItem {
		
		//
		// data
		//
		
		private final String fundName;
		private final String currentBalance;
		private final int sellPercent;
		private final String sellPercentLabel;
		/**
		 * Attached to the whole row view each time the item is bound.
		 */
		private final View.OnClickListener onClickListener;
		
		//
		// constructor
		//
		
		public PercentSellItem(String fundName, String currentBalance, int sellPercent, String sellPercentLabel,
				View.OnClickListener onClickListener) {
			this.fundName = fundName;
			this.currentBalance = currentBalance;
			this.sellPercent = sellPercent;
			this.sellPercentLabel = sellPercentLabel;
			this.onClickListener = onClickListener;
		}
	}
	
	//
	// blocked view holder
	//
	
	public void addBlockedItem(PercentSellBlockedItem item) {
		// A blocked item matches only the private addItem(Object), so the call needs no cast.
		addItem(item);
	}
	
	private static class PercentSellBlockedViewHolder extends RecyclerView.ViewHolder {
		
		//
		// view objects
		//
		
		private final View itemView;
		private final TextView fundNameView;
		private final TextView balanceView;
		/**
		 * Tapping it opens the dialog built in showBlockedPopup.
		 */
		private final MaterialButton blockedButton;
		
		//
		// listener
		//
		
		private final ColorManager listener;
		
		//
		// constructor
		//
		
		private PercentSellBlockedViewHolder(View itemView, ColorManager listener) {
			super(itemView);
			
			this.itemView = itemView;
			fundNameView = itemView.findViewById(R.id.textview_investmentstransferpercenttopercentsellblockeditem_fundname);
			balanceView = itemView.findViewById(R.id.textview_investmentstransferpercenttopercentsellblockeditem_currentbalance);
			blockedButton = itemView.findViewById(R.id.button_investmentstransferpercenttopercentsellblockeditem_blocked);
			
			this.listener = listener;
		}
		
		//
		// bind
		//
		
		private void bind(PercentSellBlockedItem item) {
			//
			// fund name
			//
			
			fundNameView.setText(item.fundName);
			listener.styleCardTitle(fundNameView);
			
			//
			// balance
			//
			
			balanceView.setText(item.currentBalance);
			listener.applyBodyColor(balanceView);
			
			//
			// button
			//
			
			listener.styleButton(blockedButton);
			// The lambda captures this bind's item, so a recycled button always shows its current
			// row's message.
			blockedButton.setOnClickListener(view -> showBlockedPopup(item, view));
			
			//
			// click listener
			//
			
			itemView.setOnClickListener(item.onClickListener);
		}
		
		//
		// blocked popup
		//
		
		private void showBlockedPopup(PercentSellBlockedItem item, View view) {
			// Uses the row view's context, a fixed string-resource title and the item's
			// blockedMessage as the message.
			new AlertDialog.Builder(itemView.getContext())
				.setTitle(R.string.investmentstransferpercenttopercentsellblockeditem_blockedpopuptitle)
				.setMessage(item.blockedMessage)
				.setPositiveButton(android.R.string.ok, PercentSellBlockedViewHolder::onBlockedAcknowledged)
				.create().show();
		}
		
		/**
		 * Nothing to do on OK, because pressing an AlertDialog button already dismisses the
		 * dialog.
		 */
		private static void onBlockedAcknowledged(DialogInterface dialog, int which) {
			// do nothing
		}
	}
	
	public static class PercentSellBlockedItem {
		
		//
		// data
		//
		
		private final String fundName;
		private final String currentBalance;
		/**
		 * Text shown as the dialog message when the blocked button is tapped.
		 */
		private final String blockedMessage;
		private final View.OnClickListener onClickListener;
		
		//
		// constructor
		//
		
		public PercentSellBlockedItem(String fundName, String currentBalance, String blockedMessage,
				View.OnClickListener onClickListener) {
			this.fundName = fundName;
			this.currentBalance = currentBalance;
			this.blockedMessage = blockedMessage;
			this.onClickListener = onClickListener;
		}
	}
	
	//
	// override methods
	//
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		
		switch (viewType) {
		// Type 1 pairs with PercentSellItem in getItemViewType, and type 2 pairs with
		// PercentSellBlockedItem.
		case 1:
			View itemView = inflater.inflate(R.layout.item_investmentstransferpercenttopercentsell,
				parent, false);
			
			return new PercentSellViewHolder(itemView, listener);
		case 2:
			View blockedItemView = inflater.inflate(R.layout.item_investmentstransferpercenttopercentsellblocked,
				parent, false);
			
			return new PercentSellBlockedViewHolder(blockedItemView, listener);
		default:
			// getItemViewType yields only 1 or 2 or throws, so other numbers can come only from
			// other callers.
			throw new IllegalStateException("Unexpected viewType: " + viewType);
		}
	}
	
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		Object item = items.get(position);
		
		// The cast holds because this holder was created for the type that getItemViewType chose
		// from the item's class. A holder of neither class is left unbound.
		if (holder instanceof PercentSellViewHolder) {
			((PercentSellViewHolder)holder).bind((PercentSellItem)item);
		} else if (holder instanceof PercentSellBlockedViewHolder) {
			((PercentSellBlockedViewHolder)holder).bind((PercentSellBlockedItem)item);
		}
	}
	
	@Override
	public int getItemViewType(int position) {
		Object item = items.get(position);
		
		// For example, [sell item, sell item, blocked item] yields types 1, 1 and 2 at positions
		// 0, 1 and 2.
		if (item instanceof PercentSellItem) {
			return 1;
		} else if (item instanceof PercentSellBlockedItem) {
			return 2;
		} else {
			// Not reached through the public adders, which accept only the two row classes.
			throw new IllegalStateException("Unexpected position: " + position);
		}
	}
	
	@Override
	public int getItemCount() {
		return items.size();
	}
}
