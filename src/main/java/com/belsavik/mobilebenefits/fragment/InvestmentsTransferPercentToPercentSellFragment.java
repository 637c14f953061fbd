/*
 * Lets the user choose what percentage to sell from each current fund in an investments transfer,
 * building one row per "InvestmentsTransferFromFund" list of the bound screen. A fund with a
 * blocked item becomes a row that only reports a details request; any other fund with a text field
 * becomes a row showing its current percent. Tapping a row hands the fund's labels, details link
 * and field limits to the registered listener. The host later writes the chosen percent back
 * through setInputTextFieldValueUsingSellPercent, which updates the screen's field and rebuilds
 * the list and the next button. The listener must be set before the fragment resumes or any row is
 * tapped, because it is called without a null check.
 */
package com.belsavik.mobilebenefits.fragment;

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
import com.belsavik.mobilebenefits.activity.InvestmentsTransferPercentToPercentBuyActivity;
import com.belsavik.mobilebenefits.activity.ScreenActivity;
import com.belsavik.mobilebenefits.rki.R;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItem;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ScreenList;
import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceQuery;

import app.adapters.PercentSellAdapter;
import app.intents.IntentFactory;
import app.intents.AnalyticsTracker;
import util.AmountFormatter;
import util.FormFieldHelper;
import util.LinkTextFormatter;

import java.util.List;
import java.util.Objects;

public class InvestmentsTransferPercentToPercentSellFragment extends ScreenBaseFragment {
	/**
	 * Receives resume and row-selection callbacks; assigned only through setListener and read
	 * directly in onResume and in the row click handlers.
	 */
	private InvestmentsTransferPercentToPercentSellListener mInvestmentsTransferPercentToPercentSellListener;

	/**
	 * Callbacks the hosting component implements to show fund details or a percent entry for a
	 * chosen fund.
	 */
	public interface InvestmentsTransferPercentToPercentSellListener {
		public void onInvestmentsTransferPercentToPercentSellResume();

		public void onInvestmentsTransferPercentToPercentSellBlockedItemSelected(String uri, String title, String content);

		/**
		 * Arguments are positional, so callers and implementers must keep this exact order;
		 * percentInitialValue is the fund's current integer percent and the min, max and length
		 * values come from the fund's text field.
		 */
		public void onInvestmentsTransferPercentToPercentSellItemSelected(String fundName,
																		  String listItemContentWithId,
																		  String currentBalanceLabel,
																		  String currentBalance,
																		  String tickerSymbolLabel,
																		  String tickerSymbolValue,
																		  String detailsButtonLabel,
																		  String detailsButtonUri,
																		  String detailsButtonScreenTitle,
																		  String detailsButtonListItemContent,
																		  String title,
																		  int percentInitialValue,
																		  String percentHint,
																		  String percentHelperText,
																		  double percentMinValue,
																		  double percentMaxValue,
																		  int percentMaxLength);

	}

	/**
	 * Passes the whole screen, including percents already written into its text fields, to the buy
	 * step.
	 */
	private void handleNextButtonClick(View view) {
		// Navigate to next screen.
		startActivity(IntentFactory.createScreenObjectIntent(getContext(), screen, InvestmentsTransferPercentToPercentBuyActivity.class));
	}

	/**
	 * Rebuilds the rows from the current screen, clearing first so repeated refreshes after each
	 * percent change do not duplicate rows.
	 */
	private void refreshRecyclerViewBasedOnScreen() {
		RecyclerView recyclerView = view.findViewById(R.id.recyclerview_investmentstransferpercenttopercentsell_currentfunds);
		PercentSellAdapter percentSellAdapter = (PercentSellAdapter) recyclerView.getAdapter();
		// The adapter is installed in onCreateView; without it there is nothing to fill.
		if (percentSellAdapter == null) {
			return;
		}

		percentSellAdapter.clear();

		// Each returned list describes one fund; its items are looked up by name below.
		List<ScreenList> fundLists = ResourceQuery.getLists("InvestmentsTransferFromFund", screen);
		for (ScreenList fundList : fundLists) {
			String targetFund = ResourceQuery.getFirstLineName(ResourceQuery.getFirstListItem("InvestmentsTransferFromFundName", fundList));

			ListItem itemForDetailsVoice = ResourceQuery.getFirstListItem("InvestmentsTransferFromFundDetails", fundList);
			// A fund without a details item throws here, which aborts the rest of the refresh,
			// including funds not yet processed.
			Objects.requireNonNull(itemForDetailsVoice);
			// Copied into locals so the click lambdas below can capture them.
			String targetMessageTextURI = itemForDetailsVoice.uri;
			String targetMessageTextScreenTitle = itemForDetailsVoice.screenTitle;
			String targetMessageTextContent = itemForDetailsVoice.content;
			String secondaryLabel = ResourceQuery.getFirstLineName(itemForDetailsVoice);

			ListItem subtitleItem = ResourceQuery.getFirstListItem("InvestmentsTransferFromFundSubtitle", fundList);
			String balanceLabel = ResourceQuery.getFirstLineName(subtitleItem);
			String formattedBalanceAmount = ResourceQuery.getFirstLineValue(subtitleItem);

			ListItem inputTitleItem = ResourceQuery.getFirstListItem("InvestmentsTransferFromFundInputTitle", fundList);
			String label = ResourceQuery.getFirstLineName(inputTitleItem);
			String nonFormattedSubtitle = ResourceQuery.getFirstLineValue(inputTitleItem);

			ListItem primaryItem = ResourceQuery.getFirstListItem("InvestmentsTransferFromFundInputBalance", fundList);
			String primaryLabel = ResourceQuery.getFirstLineName(primaryItem);
			String primaryValue = ResourceQuery.getFirstLineValue(primaryItem);

			ListItem secondaryItem = ResourceQuery.getFirstListItem("InvestmentsTransferFromFundInputTicker", fundList);
			String targetLabel = ResourceQuery.getFirstLineName(secondaryItem);
			String targetValue = ResourceQuery.getFirstLineValue(secondaryItem);

			// The presence of a blocked item alone decides the row type: blocked funds never get a
			// percent entry.
			ListItem blockedItem = ResourceQuery.getFirstListItem("InvestmentsTransferFromFundBlocked", fundList);
			if (blockedItem != null) {
				String blockedSubtitle = ResourceQuery.getFirstLineName(blockedItem);

				// A blocked row only forwards the details link, title and content, so the host can
				// explain the block.
				View.OnClickListener onClickListener = v -> {
					mInvestmentsTransferPercentToPercentSellListener.onInvestmentsTransferPercentToPercentSellBlockedItemSelected(targetMessageTextURI, targetMessageTextScreenTitle, targetMessageTextContent);
				};

				PercentSellAdapter.PercentSellBlockedItem percentSellBlockedItem = new PercentSellAdapter.PercentSellBlockedItem(
						targetFund,
						balanceLabel,
						blockedSubtitle,
						onClickListener
				);
				percentSellAdapter.addBlockedItem(percentSellBlockedItem);
			}
			else {
				// A fund that is neither blocked nor has a text field item gets no row at all.
				ListItem secondaryItemForToggleButtons = FormFieldHelper.findListItem(fundList, "InvestmentsTransferFromFundText");
				if (secondaryItemForToggleButtons != null) {
					String targetLabel2 = secondaryItemForToggleButtons.content;

					double minValue = secondaryItemForToggleButtons.input.textField.minValue;
					double maxValue = secondaryItemForToggleButtons.input.textField.maxValue;
					int characterLimit = secondaryItemForToggleButtons.input.textField.maxLength;

					String hint = secondaryItemForToggleButtons.input.textField.hint;

					// The field's current value, shown on the row and offered as the starting
					// value when editing; a fund with no percent entered would show zero.
					int targetPercent2 = FormFieldHelper.getIntegerValue(secondaryItemForToggleButtons);

					// Carries the field's hint, min, max and length so the host can validate the
					// entry before writing it back.
					View.OnClickListener onClickListener2 = v -> {
						mInvestmentsTransferPercentToPercentSellListener.onInvestmentsTransferPercentToPercentSellItemSelected(
								targetFund,
								targetLabel2,
								primaryLabel,
								primaryValue,
								targetLabel,
								targetValue,
								secondaryLabel,
								targetMessageTextURI,
								targetMessageTextScreenTitle,
								targetMessageTextContent,
								label,
								targetPercent2,
								hint,
								nonFormattedSubtitle,
								minValue,
								maxValue,
								characterLimit
						);
					};

					PercentSellAdapter.PercentSellItem percentSellItem = new PercentSellAdapter.PercentSellItem(
							targetFund,
							balanceLabel,
							targetPercent2,
							formattedBalanceAmount,
							onClickListener2
					);

					percentSellAdapter.addItem(percentSellItem);
				}
			}
		}
	}

	/**
	 * The next button is enabled only when at least one sell value is non-zero, so the buy step is
	 * never reached with nothing to sell.
	 */
	private void refreshViewBasedOnHasAnySellValues(boolean hasAnySellValues) {
		MaterialButton nextButton = view.findViewById(R.id.button_investmentstransferpercenttopercentsell_next);

		nextButton.setEnabled(hasAnySellValues);
	}

	private void refreshViewBasedOnScreen() {
		// The rows must be rebuilt before the button state is recomputed from the same screen.
		refreshRecyclerViewBasedOnScreen();

		// Enable the next button based on whether any sell values are entered.
		refreshViewBasedOnHasAnySellValues(FormFieldHelper.hasAnyNonZeroValue(screen));
	}

	/**
	 * Hides the disclaimer when the screen has no text for it; otherwise renders its links and
	 * makes them tappable.
	 */
	private void setupCustodianDisclaimerText(Screen screen) {
		TextView textView = view.findViewById(R.id.textview_investmentstransferpercenttopercentsell_custodiandisclaimer);

		String content = ResourceQuery.getFirstListItemFirstLineName("InvestmentsCustodianDisclaimerText", screen);

		if (TextUtils.isEmpty(content)) {
			textView.setVisibility(View.GONE);
		}
		else {
			// The cast assumes the host activity is a ScreenActivity and throws otherwise.
			ScreenActivity screenActivity = (ScreenActivity) requireActivity();
			textView.setText(LinkTextFormatter.format(content, screenActivity));
			// Without this movement method the formatted links would show but not respond to taps.
			textView.setMovementMethod(LinkMovementMethod.getInstance());
			textView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void bindScreen(Screen screen) {
		// A null screen leaves the previously bound screen in place.
		if (screen == null) { return; }

		this.screen = screen;

		// The screen is stored even before the view exists, so a later bind from onCreateView can
		// render it.
		if (view == null) { return; }

		AnalyticsTracker.getInstance().trackScreen(screen.analyticsScreenName);

		TextView textView = view.findViewById(R.id.textview_investmentstransferpercenttopercentsell_currentfundstitle);
		colorManager.styleCardTitle(textView);

		MaterialCardView cardView = view.findViewById(R.id.cardview_investmentstransferpercenttopercentsell_currentfunds);
		colorManager.styleCardView(cardView);

		MaterialButton buttonView = view.findViewById(R.id.button_investmentstransferpercenttopercentsell_next);
		colorManager.styleButton(buttonView);
		// Rebinding replaces the previous click listener rather than adding a second one.
		buttonView.setOnClickListener(v -> {
			handleNextButtonClick(v);
		});

		refreshViewBasedOnScreen();

		setupCustodianDisclaimerText(screen);

		super.bindScreen(screen);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The adapter must be attached before bindScreen runs, because the refresh returns early
		// when no adapter is present.
		view = inflater.inflate(R.layout.fragment_investmentstransferpercenttopercentsell, container, false);

		RecyclerView investmentsRecyclerView = view.findViewById(R.id.recyclerview_investmentstransferpercenttopercentsell_currentfunds);
		investmentsRecyclerView.addItemDecoration(new DividerItemDecoration(view.getContext(), LinearLayoutManager.VERTICAL));
		investmentsRecyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
		PercentSellAdapter percentSellAdapter = new PercentSellAdapter(colorManager);
		investmentsRecyclerView.setAdapter(percentSellAdapter);

		bindScreen();

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Lets the host refresh its state each time this screen returns to the foreground.
		mInvestmentsTransferPercentToPercentSellListener.onInvestmentsTransferPercentToPercentSellResume();
	}

	/**
	 * Rows are shown through the RecyclerView adapter, so no ListView or list adapter is provided
	 * to the base class.
	 */
	@Override
	public ListView getListView() { return null; }

	@Override
	BaseAdapter getNewBaseAdapter(List<ScreenList> screenLists) {
		return null;
	}

	/**
	 * targetFund is used as the item name to look up in the screen; the lookup throws if no such
	 * item exists.
	 */
	public void setInputTextFieldValueUsingSellPercent(String targetFund, int targetPercent) {
		ListItem item = ResourceQuery.getFirstListItem(targetFund, screen);
		Objects.requireNonNull(item);
		// Zero clears the field to null instead of storing a formatted zero; for example 25 stores
		// AmountFormatter.formatAmount(25), while 0 leaves the fund with no value.
		item.input.textField.setValue((targetPercent == 0 ? null : AmountFormatter.formatAmount(targetPercent)));

		// Refreshes the rows and re-checks whether any non-zero sell value remains, so clearing
		// the last fund disables the next button.
		refreshViewBasedOnScreen();
	}

	public void setListener(InvestmentsTransferPercentToPercentSellListener mInvestmentsTransferPercentToPercentSellListener) {
		this.mInvestmentsTransferPercentToPercentSellListener = mInvestmentsTransferPercentToPercentSellListener;
	}
}
