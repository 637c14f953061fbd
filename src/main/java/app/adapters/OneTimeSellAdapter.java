/*
 * Shows the funds to sell from, where each row is either a regular item or a blocked item. A
 * regular item shows a balance, a formatted sell amount, a label and a row click handler. A
 * blocked item shows a balance and a button that opens a dialog with a message. Both kinds sit in
 * one List<Object>, filled only through addItem and addBlockedItem, which share a private
 * addItem(Object). getItemViewType maps each item's class to view type 1 or 2, and
 * onCreateViewHolder inflates the layout for that number. onBindViewHolder picks bind by holder
 * class and casts the item, so all three must keep the same pairing.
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

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class OneTimeSellAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	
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
	
	public OneTimeSellAdapter(ColorManager listener) {
		this.listener = listener;
		// Holds OneTimeSellItem and OneTimeSellBlockedItem objects side by side, in row order.
		items = new ArrayList<>();
	}
	
	//
	// public methods
	//
	
	private void addItem(Object itemObject) {
		items.add(itemObject);
		// The new item is at the last index. With three rows shown, adding one reports position 3.
		notifyItemInserted(items.size() - 1);
	}
	
	public void addItem(OneTimeSellItem item) {
		// The cast selects the private Object overload. Without it, this call would resolve to
		// itself and recurse until the stack overflows.
		addItem((Object)item);
	}
	
	public void clear() {
		items.clear();
		// All rows of both kinds are dropped, so one whole-set change is reported.
		notifyDataSetChanged();
	}
	
	//
	// regular view holder
	//
	
	private static class OneTimeSellViewHolder extends RecyclerView.ViewHolder {
		
		//
		// view objects
		//
		
		private final View itemView;
		private final TextView fundNameView;
		private final TextView balanceView;
		private final TextView sellAmountView;
		private final TextView sellAmountLabelView;
		
		//
		// listener
		//
		
		private final ColorManager listener;
		
		//
		// constructor
		//
		
		private OneTimeSellViewHolder(View itemView, ColorManager listener) {
			super(itemView);
			
			// Kept so that bind can attach the item's click handler to the whole row.
			this.itemView = itemView;
			fundNameView = itemView.findViewById(R.id.textview_investmentsonetimetransfersellcustomitem_fundname);
			balanceView = itemView.findViewById(R.id.textview_investmentsonetimetransfersellcustomitem_currentbalance);
			sellAmountView = itemView.findViewById(R.id.textview_investmentsonetimetransfersellcustomitem_selldollaramount);
			sellAmountLabelView = itemView.findViewById(R.id.textview_investmentsonetimetransfersellcustomitem_selldollaramountlabel);
			
			this.listener = listener;
		}
		
		//
		// bind
		//
		
		private void bind(OneTimeSellItem item) {
			//
			// fund name
			//
			
			fundNameView.setText(item.fundName);
			listener.styleCardTitle(fundNameView);
			
			//
			// balance
			//
			
			balanceView.setText(item.currentBalance);
			// currentBalance is already a string and is shown as given, while sellAmount below
			// goes through AmountFormatter.
			listener.applyBodyColor(balanceView);
			
			//
			// sell amount
			//
			
			sellAmountView.setText(AmountFormatter.formatCurrency(item.sellAmount));
			listener.applyBodyColor(sellAmountView);
			
			//
			// sell amount label
			//
			
			sellAmountLabelView.setText(item.sellAmountLabel);
			// After the label is styled, the row's click handler is replaced on every bind, so a
			// recycled holder never keeps an earlier row's handler.
			listener.applyBodyColor(sellAmountLabelView);
			
			//
			// click listener
			//
			
			itemView.setOnClickListener(item.onClickListener);
		}
		
		// end of OneTimeSellViewHolder
	}
	
	public static class OneTimeSellItem {
		
		//
		// data
		//
		
		private final String fundName;
		private final String currentBalance;
		private final BigDecimal sellAmount;
		private final String sellAmountLabel;
		/**
		 * Attached to the whole row view each time the item is bound.
		 */
		private final View.OnClickListener onClickListener;
		
		//
		// constructor
		//
		
		public OneTimeSellItem(String fundName, String currentBalance, BigDecimal sellAmount, String sellAmountLabel,
				View.OnClickListener onClickListener) {
			this.fundName = fundName;
			this.currentBalance = currentBalance;
			this.sellAmount = sellAmount;
			this.sellAmountLabel = sellAmountLabel;
			this.onClickListener = onClickListener;
		}
	}
	
	//
	// blocked view holder
	//
	
	public void addBlockedItem(OneTimeSellBlockedItem item) {
		// Only the private addItem(Object) accepts a blocked item, so this call reaches it without
		// a cast.
		addItem(item);
	}
	
	private static class OneTimeSellBlockedViewHolder extends RecyclerView.ViewHolder {
		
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
		
		private OneTimeSellBlockedViewHolder(View itemView, ColorManager listener) {
			super(itemView);
			
			this.itemView = itemView;
			fundNameView = itemView.findViewById(R.id.textview_investmentsonetimetransfersellcustomblockeditem_fundname);
			balanceView = itemView.findViewById(R.id.textview_investmentsonetimetransfersellcustomblockeditem_currentbalance);
			blockedButton = itemView.findViewById(R.id.button_investmentsonetimetransfersellcustomblockeditem_blocked);
			
			this.listener = listener;
		}
		
		//
		// bind
		//
		
		private void bind(OneTimeSellBlockedItem item) {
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
			// The lambda captures this bind's item, so after recycling the button shows the
			// message of the row bound now.
			blockedButton.setOnClickListener(view -> showBlockedPopup(item, view));
			
			//
			// click listener
			//
			
			itemView.setOnClickListener(item.onClickListener);
		}
		
		//
		// blocked popup
		//
		
		private void showBlockedPopup(OneTimeSellBlockedItem item, View view) {
			// The dialog uses the row view's context. Its title is a fixed string resource, and
			// its message is the item's own blockedMessage.
			new AlertDialog.Builder(itemView.getContext())
				.setTitle(R.string.investmentsonetimetransfersellcustomblockeditem_blockedpopuptitle)
				.setMessage(item.blockedMessage)
				.setPositiveButton(android.R.string.ok, OneTimeSellBlockedViewHolder::onBlockedAcknowledged)
				.create().show();
		}
		
		/**
		 * The OK callback has no work to do, because pressing an AlertDialog button already
		 * dismisses it.
		 */
		private static void onBlockedAcknowledged(DialogInterface dialog, int which) {
			// do nothing
		}
	}
	
	public static class OneTimeSellBlockedItem {
		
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
		
		public OneTimeSellBlockedItem(String fundName, String currentBalance, String blockedMessage,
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
		// Type 1 is what getItemViewType returns for OneTimeSellItem, and type 2 is what it
		// returns for OneTimeSellBlockedItem.
		case 1:
			View itemView = inflater.inflate(R.layout.item_investmentsonetimetransfersellcustom,
				parent, false);
			
			return new OneTimeSellViewHolder(itemView, listener);
		case 2:
			View blockedItemView = inflater.inflate(R.layout.item_investmentsonetimetransfersellcustomblocked,
				parent, false);
			
			return new OneTimeSellBlockedViewHolder(blockedItemView, listener);
		default:
			// getItemViewType only ever returns 1 or 2 or throws, so this branch is reached only
			// by some other caller's number.
			throw new IllegalStateException("Unexpected viewType: " + viewType);
		}
	}
	
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		Object item = items.get(position);
		
		// The cast holds because the holder was created for this position's view type, which
		// getItemViewType chose from the item's class. A holder of neither class is left unbound.
		if (holder instanceof OneTimeSellViewHolder) {
			((OneTimeSellViewHolder)holder).bind((OneTimeSellItem)item);
		} else if (holder instanceof OneTimeSellBlockedViewHolder) {
			((OneTimeSellBlockedViewHolder)holder).bind((OneTimeSellBlockedItem)item);
		}
	}
	
	@Override
	public int getItemViewType(int position) {
		Object item = items.get(position);
		
		// For example, the list [sell item, blocked item] gives type 1 at position 0 and type 2 at
		// position 1.
		if (item instanceof OneTimeSellItem) {
			return 1;
		} else if (item instanceof OneTimeSellBlockedItem) {
			return 2;
		} else {
			// Not reachable through the public adders, which accept only the two row classes.
			throw new IllegalStateException("Unexpected position: " + position);
		}
	}
	
	@Override
	public int getItemCount() {
		return items.size();
	}
}
