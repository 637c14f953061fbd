/*
 * Shows a read-only list of buy rows, each with a fund name, ticker symbol, formatted amount and
 * label. Callers fill the list with addItem and empty it with clear. RecyclerView then calls
 * onCreateViewHolder for a row view and onBindViewHolder to copy one BuySummaryItem into it. The
 * ColorManager given to the constructor is passed to every view holder, which hands each text view
 * to it after setting the text. Rows have no click handling, and there is only one view type.
 */
package app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.intents.ColorManager;
import util.AmountFormatter;

import com.belsavik.mobilebenefits.rki.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class OneTimeBuySummaryAdapter extends RecyclerView.Adapter<OneTimeBuySummaryAdapter.BuySummaryViewHolder> {
	
	//
	// listener
	//
	
	private final ColorManager listener;
	
	//
	// items
	//
	
	private final List<BuySummaryItem> items;
	
	//
	// constructor
	//
	
	public OneTimeBuySummaryAdapter(ColorManager listener) {
		this.listener = listener;
		// Rows appear in insertion order: the row at position n shows items.get(n).
		items = new ArrayList<>();
	}
	
	//
	// public methods
	//
	
	public void addItem(BuySummaryItem item) {
		items.add(item);
		// The new item is at the last index. With two rows shown, adding a third reports position
		// 2, which keeps RecyclerView's idea of the list in step with this one.
		notifyItemInserted(items.size() - 1);
	}
	
	public void clear() {
		items.clear();
		// Every row goes at once, so one whole-set change is reported instead of a removal per
		// position.
		notifyDataSetChanged();
	}
	
	//
	// view holder
	//
	
	static class BuySummaryViewHolder extends RecyclerView.ViewHolder {
		
		//
		// view objects
		//
		
		private final TextView fundNameView;
		private final TextView tickerView;
		private final TextView amountView;
		private final TextView amountLabelView;
		
		//
		// listener
		//
		
		private final ColorManager listener;
		
		//
		// constructor
		//
		
		private BuySummaryViewHolder(View itemView, ColorManager listener) {
			super(itemView);
			
			fundNameView = itemView.findViewById(R.id.textview_investmentsonetimetransferbuycustomtransactionsummarybuyitem_fundname);
			tickerView = itemView.findViewById(R.id.textview_investmentsonetimetransferbuycustomtransactionsummarybuyitem_tickersymbol);
			amountView = itemView.findViewById(R.id.textview_investmentsonetimetransferbuycustomtransactionsummarybuyitem_buydollaramount);
			amountLabelView = itemView.findViewById(R.id.textview_investmentsonetimetransferbuycustomtransactionsummarybuyitem_buydollaramountlabel);
			
			// The holder is a static nested class with no reference to the adapter, so it keeps
			// its own copy of the styler.
			this.listener = listener;
		}
		
		//
		// bind
		//
		
		private void bind(BuySummaryItem item) {
			//
			// fund name
			//
			
			fundNameView.setText(item.fundName);
			// The fund name gets the card-title styling, and the three other views get the body
			// colour.
			listener.styleCardTitle(fundNameView);
			
			//
			// ticker
			//
			
			tickerView.setText(item.tickerSymbol);
			listener.applyBodyColor(tickerView);
			
			//
			// buy amount
			//
			
			amountView.setText(AmountFormatter.formatCurrency(item.amount));
			// The amount is a BigDecimal, formatted through AmountFormatter rather than shown as
			// given.
			listener.applyBodyColor(amountView);
			
			//
			// buy amount label
			//
			
			amountLabelView.setText(item.amountLabel);
			listener.applyBodyColor(amountLabelView);
		}
	}
	
	//
	// override methods
	//
	
	@Override
	public BuySummaryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		
		// attachToRoot is false because RecyclerView attaches the row itself. The parent is still
		// passed so that the layout's params are resolved against it.
		View itemView = inflater.inflate(R.layout.item_investmentsonetimetransferbuycustomtransactionsummarybuy,
			parent, false);
		
		return new BuySummaryViewHolder(itemView, listener);
	}
	
	@Override
	public void onBindViewHolder(BuySummaryViewHolder holder, int position) {
		// Each bind rewrites all four text views, so a recycled holder keeps nothing from the row
		// it showed before.
		holder.bind(items.get(position));
	}
	
	@Override
	public int getItemCount() {
		return items.size();
	}

	/**
	 * Holds fixed data for one row. The view holder reads the private fields directly, which Java
	 * allows between nested classes of one outer class.
	 */
	public static class BuySummaryItem {
		
		//
		// data
		//
		
		private final String fundName;
		private final String tickerSymbol;
		private final BigDecimal amount;
		private final String amountLabel;
		
		//
		// constructor
		//
		
		public BuySummaryItem(String fundName, String tickerSymbol, BigDecimal amount, String amountLabel) {
			this.fundName = fundName;
			this.tickerSymbol = tickerSymbol;
			this.amount = amount;
			this.amountLabel = amountLabel;
		}
	}
}
