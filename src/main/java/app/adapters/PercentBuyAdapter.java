/*
 * Shows the funds to buy into by percent, where each row is either a regular item or a blocked
 * item. A regular item shows a balance, a formatted whole-number percent, a label and a row click
 * handler. A blocked item shows a balance and a button that opens a dialog with a message. Both
 * kinds share one List<Object>, reached only through addItem and addBlockedItem via a private
 * addItem(Object). getItemViewType turns an item's class into view type 1 or 2, and
 * onCreateViewHolder inflates the layout for that number. onBindViewHolder chooses bind by holder
 * class and casts the item, so those three must agree.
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

public class PercentBuyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	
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
	
	public PercentBuyAdapter(ColorManager listener) {
		this.listener = listener;
		// Holds PercentBuyItem and PercentBuyBlockedItem objects together, in row order.
		items = new ArrayList<>();
	}
	
	//
	// public methods
	//
	
	private void addItem(Object itemObject) {
		items.add(itemObject);
		// The new item is at the last index. With two rows shown, adding one reports position 2.
		notifyItemInserted(items.size() - 1);
	}
	
	public void addItem(PercentBuyItem item) {
		// The cast sends the call to the private Object overload. Without it, this method would
		// call itself until the stack overflows.
		addItem((Object)item);
	}
	
	public void clear() {
		items.clear();
		// Rows of both kinds go at once, so one whole-set change is reported.
		notifyDataSetChanged();
	}
	
	//
	// regular view holder
	//
	
	private static class PercentBuyViewHolder extends RecyclerView.ViewHolder {
		
		//
		// view objects
		//
		
		private final View itemView;
		private final TextView fundNameView;
		private final TextView balanceView;
		private final TextView percentView;
		private final TextView percentLabelView;
		
		//
		// listener
		//
		
		private final ColorManager listener;
		
		//
		// constructor
		//
		
		private PercentBuyViewHolder(View itemView, ColorManager listener) {
			super(itemView);
			
			// Kept so that bind can set the item's click handler on the whole row.
			this.itemView = itemView;
			fundNameView = itemView.findViewById(R.id.textview_investmentstransferpercenttopercentbuyitem_fundname);
			balanceView = itemView.findViewById(R.id.textview_investmentstransferpercenttopercentbuyitem_currentbalance);
			percentView = itemView.findViewById(R.id.textview_investmentstransferpercenttopercentbuyitem_buypercent);
			percentLabelView = itemView.findViewById(R.id.textview_investmentstransferpercenttopercentbuyitem_buypercentlabel);
			
			this.listener = listener;
		}
		
		//
		// bind
		//
		
		private void bind(PercentBuyItem item) {
			//
			// fund name
			//
			
			fundNameView.setText(item.fundName);
			listener.styleCardTitle(fundNameView);
			
			//
			// balance
			//
			
			balanceView.setText(item.currentBalance);
			// currentBalance arrives as a string and is shown unchanged.
			listener.applyBodyColor(balanceView);
			
			//
			// buy percent
			//
			
			percentView.setText(AmountFormatter.formatPercent(item.percent));
			// percent is an int, turned into display text by AmountFormatter.formatPercent.
			listener.applyBodyColor(percentView);
			
			//
			// percent label
			//
			
			percentLabelView.setText(item.percentLabel);
			// The row click handler is replaced on every bind after this, so a recycled holder
			// never runs an earlier row's handler.
			listener.applyBodyColor(percentLabelView);
			
			//
			// click listener
			//
			
			itemView.setOnClickListener(item.onClickListener);
		}
	}
	
	public static class PercentBuyItem {
		
		//
		// data
		//
		
		private final String fundName;
		private final String currentBalance;
		private final int percent;
		private final String percentLabel;
		/**
		 * Attached to the whole row view each time the item is bound.
		 */
		private final View.OnClickListener onClickListener;
		
		//
		// constructor
		//
		
		public PercentBuyItem(String fundName, String currentBalance, int percent, String percentLabel,
				View.OnClickListener onClickListener) {
			this.fundName = fundName;
			this.currentBalance = currentBalance;
			this.percent = percent;
			this.percentLabel = percentLabel;
			this.onClickListener = onClickListener;
		}
	}
	
	//
	// blocked view holder
	//
	
	public void addBlockedItem(PercentBuyBlockedItem item) {
		// A blocked item matches only the private addItem(Object), so no cast is needed here.
		addItem(item);
	}
	
	private static class PercentBuyBlockedViewHolder extends RecyclerView.ViewHolder {
		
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
		
		private PercentBuyBlockedViewHolder(View itemView, ColorManager listener) {
			super(itemView);
			
			this.itemView = itemView;
			fundNameView = itemView.findViewById(R.id.textview_investmentstransferpercenttopercentbuyblockeditem_fundname);
			balanceView = itemView.findViewById(R.id.textview_investmentstransferpercenttopercentbuyblockeditem_currentbalance);
			blockedButton = itemView.findViewById(R.id.button_investmentstransferpercenttopercentbuyblockeditem_blocked);
			
			this.listener = listener;
		}
		
		//
		// bind
		//
		
		private void bind(PercentBuyBlockedItem item) {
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
			// The lambda captures the item from this bind, so a recycled button shows the message
			// of its current row.
			blockedButton.setOnClickListener(view -> showBlockedPopup(item, view));
			
			//
			// click listener
			//
			
			itemView.setOnClickListener(item.onClickListener);
		}
		
		//
		// blocked popup
		//
		
		private void showBlockedPopup(PercentBuyBlockedItem item, View view) {
			// Built from the row view's context, with a fixed string-resource title and the item's
			// blockedMessage as the message.
			new AlertDialog.Builder(itemView.getContext())
				.setTitle(R.string.investmentstransferpercenttopercentbuyblockeditem_blockedpopuptitle)
				.setMessage(item.blockedMessage)
				.setPositiveButton(android.R.string.ok, PercentBuyBlockedViewHolder::onBlockedAcknowledged)
				.create().show();
		}
		
		/**
		 * Nothing to do on OK, because an AlertDialog button press already dismisses the dialog.
		 */
		private static void onBlockedAcknowledged(DialogInterface dialog, int which) {
			// do nothing
		}
	}
	
	public static class PercentBuyBlockedItem {
		
		//
		// data
		//
		
		private final String fundName;
		private final String currentBalance;
		/**
		 * Text shown in the dialog when the blocked button is tapped.
		 */
		private final String blockedMessage;
		private final View.OnClickListener onClickListener;
		
		//
		// constructor
		//
		
		public PercentBuyBlockedItem(String fundName, String currentBalance, String blockedMessage,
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
		// Type 1 pairs with PercentBuyItem in getItemViewType, and type 2 pairs with
		// PercentBuyBlockedItem.
		case 1:
			View itemView = inflater.inflate(R.layout.item_investmentstransferpercenttopercentbuy,
				parent, false);
			
			return new PercentBuyViewHolder(itemView, listener);
		case 2:
			View blockedItemView = inflater.inflate(R.layout.item_investmentstransferpercenttopercentbuyblocked,
				parent, false);
			
			return new PercentBuyBlockedViewHolder(blockedItemView, listener);
		default:
			// getItemViewType returns only 1 or 2 or throws, so other numbers come only from other
			// callers.
			throw new IllegalStateException("Unexpected viewType: " + viewType);
		}
	}
	
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		Object item = items.get(position);
		
		// The cast holds because the holder was made for the view type that getItemViewType chose
		// from this item's class. A holder of neither class is left unbound.
		if (holder instanceof PercentBuyViewHolder) {
			((PercentBuyViewHolder)holder).bind((PercentBuyItem)item);
		} else if (holder instanceof PercentBuyBlockedViewHolder) {
			((PercentBuyBlockedViewHolder)holder).bind((PercentBuyBlockedItem)item);
		}
	}
	
	@Override
	public int getItemViewType(int position) {
		Object item = items.get(position);
		
		// For example, [blocked item, buy item] yields type 2 at position 0 and type 1 at position
		// 1.
		if (item instanceof PercentBuyItem) {
			return 1;
		} else if (item instanceof PercentBuyBlockedItem) {
			return 2;
		} else {
			// The public adders accept only the two row classes, so this is not reached through
			// them.
			throw new IllegalStateException("Unexpected position: " + position);
		}
	}
	
	@Override
	public int getItemCount() {
		return items.size();
	}
}
