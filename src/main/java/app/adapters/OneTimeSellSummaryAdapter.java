/*
 * Shows a read-only list of sell rows, each with a fund name, ticker symbol, formatted amount and
 * label. Callers fill the list with addItem and empty it with clear. RecyclerView then calls
 * onCreateViewHolder for a row view and onBindViewHolder to copy one SellSummaryItem into it. The
 * ColorManager from the constructor is passed to every view holder, which hands each text view to
 * it after setting the text. There is one view type and no click handling.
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

public class OneTimeSellSummaryAdapter extends RecyclerView.Adapter<OneTimeSellSummaryAdapter.SellSummaryViewHolder> {
	
	//
	// listener
	//
	
	private final ColorManager listener;
	
	//
	// items
	//
	
	private final List<SellSummaryItem> items;
	
	//
	// constructor
	//
	
	public OneTimeSellSummaryAdapter(ColorManager listener) {
		this.listener = listener;
		// Rows appear in insertion order: the row at position n shows items.get(n).
		items = new ArrayList<>();
	}
	
	//
	// public methods
	//
	
	public void addItem(SellSummaryItem item) {
		items.add(item);
		// The new item is at the last index. With one row shown, adding another reports position
		// 1.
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
	
	static class SellSummaryViewHolder extends RecyclerView.ViewHolder {
		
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
		
		private SellSummaryViewHolder(View itemView, ColorManager listener) {
			super(itemView);
			
			fundNameView = itemView.findViewById(R.id.textview_investmentsonetimetransfersellcustomtransactionsummarysellitem_fundname);
			tickerView = itemView.findViewById(R.id.textview_investmentsonetimetransfersellcustomtransactionsummarysellitem_tickersymbol);
			amountView = itemView.findViewById(R.id.textview_investmentsonetimetransfersellcustomtransactionsummarysellitem_selldollaramount);
			amountLabelView = itemView.findViewById(R.id.textview_investmentsonetimetransfersellcustomtransactionsummarysellitem_selldollaramountlabel);
			
			// The static nested holder cannot see the adapter's field, so the styler is stored
			// here.
			this.listener = listener;
		}
		
		//
		// bind
		//
		
		private void bind(SellSummaryItem item) {
			//
			// fund name
			//
			
			fundNameView.setText(item.fundName);
			// The fund name gets the card-title styling, and the ticker, amount and label get the
			// body colour.
			listener.styleCardTitle(fundNameView);
			
			//
			// ticker
			//
			
			tickerView.setText(item.tickerSymbol);
			listener.applyBodyColor(tickerView);
			
			//
			// sell amount
			//
			
			amountView.setText(AmountFormatter.formatCurrency(item.amount));
			// The amount is a BigDecimal, formatted through AmountFormatter before display.
			listener.applyBodyColor(amountView);
			
			//
			// sell amount label
			//
			
			amountLabelView.setText(item.amountLabel);
			listener.applyBodyColor(amountLabelView);
		}
	}
	
	//
	// override methods
	//
	
	@Override
	public SellSummaryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		
		// attachToRoot is false because RecyclerView attaches the row itself. The parent supplies
		// the context for layout params.
		View itemView = inflater.inflate(R.layout.item_investmentsonetimetransfersellcustomtransactionsummarysell,
			parent, false);
		
		return new SellSummaryViewHolder(itemView, listener);
	}
	
	@Override
	public void onBindViewHolder(SellSummaryViewHolder holder, int position) {
		// Each bind rewrites all four text views, so a recycled holder shows only this item's
		// values.
		holder.bind(items.get(position));
	}
	
	@Override
	public int getItemCount() {
		return items.size();
	}

	/**
	 * Holds fixed data for one row. The holder reads the private fields directly, as nested
	 * classes of one outer class may.
	 */
	public static class SellSummaryItem {
		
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
		
		public SellSummaryItem(String fundName, String tickerSymbol, BigDecimal amount, String amountLabel) {
			this.fundName = fundName;
			this.tickerSymbol = tickerSymbol;
			this.amount = amount;
			this.amountLabel = amountLabel;
		}
	}
}
