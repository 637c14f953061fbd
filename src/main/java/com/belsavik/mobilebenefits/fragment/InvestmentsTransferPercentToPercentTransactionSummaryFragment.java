/*
 * Shows a read-only summary of a percent-to-percent transfer and submits it. Two RecyclerViews,
 * one for funds sold and one for funds bought, each get their own adapter in onCreateView.
 * bindScreen then styles both cards and fills each list from the screen's
 * "InvestmentsTransferFromFund" or "InvestmentsTransferToFund" lists. Only funds whose text field
 * holds a non-zero percent are listed. The next button posts the whole screen as form data to the
 * screen's first submit action.
 */
package com.belsavik.mobilebenefits.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.belsavik.mobilebenefits.activity.ScreenActivity;
import com.belsavik.mobilebenefits.LoadingViewType;
import com.belsavik.mobilebenefits.rki.R;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Action;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItem;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ScreenList;
import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceHelper;
import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceQuery;

import app.adapters.TransferPercentToPercentBuyAdapter;
import app.adapters.TransferPercentToPercentSellAdapter;
import util.FormFieldHelper;
import util.LinkTextFormatter;

import java.util.List;
import java.util.Objects;

public class InvestmentsTransferPercentToPercentTransactionSummaryFragment extends ScreenBaseFragment {
	/**
	 * Requires a submit action on the screen and throws if there is none; the form bytes come from
	 * the screen as bound, so they include the percents entered in earlier steps.
	 */
	private void handleNextButtonClick(View view) {
		Action submitAction = ResourceHelper.getFirstSubmitAction(screen);
		Objects.requireNonNull(submitAction);

		Uri targetUri = submitAction.getUri();
		byte[] postbackData = screen.getScreenAsFormByteArray();

		submitForm(postbackData, targetUri, LoadingViewType.Loading);
	}

	/**
	 * Lists only the funds being bought, clearing the adapter first so rebinding does not
	 * duplicate rows.
	 */
	private void refreshBuyRecyclerViewBasedOnScreen() {
		RecyclerView recyclerView = view.findViewById(R.id.recyclerview_investmentstransferpercenttopercenttransactionsummary_buy);

		TransferPercentToPercentBuyAdapter adapter = (TransferPercentToPercentBuyAdapter) recyclerView.getAdapter();
		if (adapter == null) {
			return;
		}

		adapter.clearItems();

		List<ScreenList> fundLists = ResourceQuery.getLists("InvestmentsTransferToFund", screen);
		for (ScreenList fundList : fundLists) {
			ListItem secondaryItem = FormFieldHelper.findListItem(fundList, "InvestmentsTransferToFundText");
			// Funds without a percent field are skipped rather than shown with a blank amount.
			if (secondaryItem == null) {
				continue;
			}

			int percent = FormFieldHelper.getIntegerValue(secondaryItem);

			// A zero percent means nothing is bought from this fund; for example funds holding 0,
			// 40 and 60 produce two rows, for 40 and 60.
			if (percent == 0) {
				continue;
			}

			// The fund name is read from the name of the first line, while the ticker and the
			// subtitle are read from the values of their first lines.
			String label = ResourceQuery.getFirstListItemFirstLineName("InvestmentsTransferToFundName", fundList);
			String primaryValue = ResourceQuery.getFirstListItemFirstLineValue("InvestmentsTransferToFundInputTicker", fundList);
			String subtitle = ResourceQuery.getFirstListItemFirstLineValue("InvestmentsTransferToFundSubtitle", fundList);

			TransferPercentToPercentBuyAdapter.TransferPercentToPercentBuyItem transferPercentToPercentBuyItem = new TransferPercentToPercentBuyAdapter.TransferPercentToPercentBuyItem(
					label,
					primaryValue,
					percent,
					subtitle
			);

			adapter.addItem(transferPercentToPercentBuyItem);
		}
	}

	/**
	 * Mirrors the buy list for funds being sold, using the "InvestmentsTransferFromFund" lists and
	 * the same skip rules.
	 */
	private void refreshSellRecyclerViewBasedOnScreen() {
		RecyclerView recyclerView = view.findViewById(R.id.recyclerview_investmentstransferpercenttopercenttransactionsummary_sell);

		TransferPercentToPercentSellAdapter adapter = (TransferPercentToPercentSellAdapter) recyclerView.getAdapter();
		// The adapter is installed in onCreateView; without it there is nothing to fill.
		if (adapter == null) { return; }

		adapter.clearItems();

		List<ScreenList> fundLists = ResourceQuery.getLists("InvestmentsTransferFromFund", screen);
		for (ScreenList fundList : fundLists) {
			ListItem secondaryItem = FormFieldHelper.findListItem(fundList, "InvestmentsTransferFromFundText");
			if (secondaryItem == null) { continue; }

			int percent = FormFieldHelper.getIntegerValue(secondaryItem);
			// Funds left at zero percent are not being sold and are omitted.
			if (percent == 0) { continue; }

			String label = ResourceQuery.getFirstListItemFirstLineName("InvestmentsTransferFromFundName", fundList);
			String primaryValue = ResourceQuery.getFirstListItemFirstLineValue("InvestmentsTransferFromFundInputTicker", fundList);
			String subtitle = ResourceQuery.getFirstListItemFirstLineValue("InvestmentsTransferFromFundSubtitle", fundList);

			TransferPercentToPercentSellAdapter.TransferPercentToPercentSellItem transferPercentToPercentSellItem = new TransferPercentToPercentSellAdapter.TransferPercentToPercentSellItem(
					label,
					primaryValue,
					percent,
					subtitle
			);

			adapter.addItem(transferPercentToPercentSellItem);
		}
	}

	/**
	 * Hides the disclaimer when the screen has no text for it; otherwise renders tappable links,
	 * which requires the host activity to be a ScreenActivity.
	 */
	private void setupCustodianDisclaimerText(Screen screen) {
		TextView textView = view.findViewById(R.id.textview_investmentstransferpercenttopercenttransactionsummary_custodiandisclaimer);

		String content = ResourceQuery.getFirstListItemFirstLineName("InvestmentsCustodianDisclaimerText", screen);

		if (TextUtils.isEmpty(content)) {
			textView.setVisibility(View.GONE);
		}
		else {
			ScreenActivity screenActivity = (ScreenActivity) requireActivity();
			textView.setText(LinkTextFormatter.format(content, screenActivity));
			textView.setMovementMethod(LinkMovementMethod.getInstance());
			textView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void bindScreen(Screen screen) {
		// A null screen leaves the previously bound screen in place.
		if (screen == null) { return; }

		this.screen = screen;

		// The screen is kept even before the view exists, so the bind from onCreateView can render
		// it.
		if (view == null) { return; }

		// The same local variables are reused to style the sell card and then the buy card.
		TextView textView = view.findViewById(R.id.textview_investmentstransferpercenttopercenttransactionsummary_selltitle);
		colorManager.styleCardTitle(textView);

		MaterialCardView cardView = view.findViewById(R.id.cardview_investmentstransferpercenttopercenttransactionsummary_sell);
		colorManager.styleCardView(cardView);

		textView = view.findViewById(R.id.textview_investmentstransferpercenttopercenttransactionsummary_buytitle);
		colorManager.styleCardTitle(textView);

		cardView = view.findViewById(R.id.cardview_investmentstransferpercenttopercenttransactionsummary_buy);
		colorManager.styleCardView(cardView);

		MaterialButton buttonView = view.findViewById(R.id.button_investmentstransferpercenttopercenttransactionsummary_next);
		colorManager.styleButton(buttonView);
		// Rebinding replaces the previous click listener rather than adding a second one.
		buttonView.setOnClickListener(v -> {
			handleNextButtonClick(v);
		});

		// Each list is rebuilt independently from the same screen, so their order here does not
		// matter.
		refreshSellRecyclerViewBasedOnScreen();

		refreshBuyRecyclerViewBasedOnScreen();

		setupCustodianDisclaimerText(screen);

		super.bindScreen(screen);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Both adapters must be attached before bindScreen, because each refresh returns early
		// when its adapter is missing.
		view = inflater.inflate(R.layout.fragment_investmentstransferpercenttopercenttransactionsummary, container, false);
		// Reused for both RecyclerViews; each one gets its own divider, layout manager and adapter
		// type.
		RecyclerView investmentsRecyclerView;

		investmentsRecyclerView = view.findViewById(R.id.recyclerview_investmentstransferpercenttopercenttransactionsummary_sell);
		investmentsRecyclerView.addItemDecoration(new DividerItemDecoration(view.getContext(), LinearLayoutManager.VERTICAL));
		investmentsRecyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
		TransferPercentToPercentSellAdapter transferPercentToPercentSellAdapter = new TransferPercentToPercentSellAdapter(colorManager);
		investmentsRecyclerView.setAdapter(transferPercentToPercentSellAdapter);

		investmentsRecyclerView = view.findViewById(R.id.recyclerview_investmentstransferpercenttopercenttransactionsummary_buy);
		investmentsRecyclerView.addItemDecoration(new DividerItemDecoration(view.getContext(), LinearLayoutManager.VERTICAL));
		investmentsRecyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
		TransferPercentToPercentBuyAdapter transferPercentToPercentBuyAdapter = new TransferPercentToPercentBuyAdapter(colorManager);
		investmentsRecyclerView.setAdapter(transferPercentToPercentBuyAdapter);

		bindScreen();

		return view;
	}

	/**
	 * Both lists use RecyclerView adapters, so no ListView or list adapter is provided to the base
	 * class.
	 */
	@Override
	public ListView getListView() { return null; }

	@Override
	BaseAdapter getNewBaseAdapter(List<ScreenList> screenLists) {
		return null;
	}
}
