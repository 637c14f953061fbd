/*
 * Shows the funds a user can buy by percent in a dollar-to-percent transfer, as rows built from
 * the fields of a Screen, and gates the Next button on the entered percents adding up to exactly
 * 100. onCreateView sets up the RecyclerView and bindScreen stores the screen, styles the views
 * and rebuilds the rows and the total. Row clicks are handed to the listener, and a chosen percent
 * comes back through setInputTextFieldValueUsingBuyPercent, which writes it into the screen's text
 * field and rebuilds the whole view. The stored screen is the shared state: its field values feed
 * the rows and the total, and the Next button passes it on.
 */
package com.belsavik.mobilebenefits.fragment;

import android.content.Intent;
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
import com.belsavik.mobilebenefits.activity.InvestmentsTransferDollarToPercentTransactionSummaryActivity;
import com.belsavik.mobilebenefits.activity.ScreenActivity;
import com.belsavik.mobilebenefits.rki.R;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItem;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ScreenList;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.TextFieldInput;
import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceQuery;

import app.adapters.PercentBuyAdapter;

import java.util.List;
import java.util.Objects;

import util.AmountFormatter;
import util.FormFieldHelper;
import util.LinkTextFormatter;

import app.intents.IntentFactory;

/**
 * Fund rows are shown in a RecyclerView with a PercentBuyAdapter, not in the base class's
 * ListView.
 */
public class InvestmentsTransferDollarToPercentBuyFragment extends ScreenBaseFragment {


  /**
   * Callbacks for the host. Row clicks carry all the fund and input data the percent entry needs,
   * so the host does not have to query the screen itself.
   */
  public interface InvestmentsTransferDollarToPercentBuyListener {

    void onInvestmentsTransferDollarToPercentBuyItemSelected(String fundName, String listItemContentWithId, String currentBalanceLabel, String currentBalance,
                                                             String tickerSymbolLabel, String tickerSymbolValue, String detailsButtonLabel,
                                                             String detailsButtonUri, String detailsButtonScreenTitle, String detailsButtonListItemContent,
                                                             String title, int totalPercent, int percentInitialValue, String percentHint, String percentHelperText,
                                                             double percentMinValue, double percentMaxValue, int percentMaxLength);

    void onInvestmentsTransferDollarToPercentBuyBlockedItemSelected(String uri, String title, String content);

    void onInvestmentsTransferDollarToPercentBuyResume();
  }

  /**
   * Must be set through setListener before the fragment resumes or any row is clicked, because
   * every use calls it without a null check.
   */
  private InvestmentsTransferDollarToPercentBuyListener mInvestmentsTransferDollarToPercentBuyListener;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    view = inflater.inflate(R.layout.fragment_investmentstransferdollartopercentbuy, container, false);

    {
      RecyclerView recyclerView = view.findViewById(R.id.recyclerview_investmentstransferdollartopercentbuy_availablefunds);
      DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(view.getContext(), DividerItemDecoration.VERTICAL);
      recyclerView.addItemDecoration(dividerItemDecoration);
      LinearLayoutManager linearLayoutManager = new LinearLayoutManager(view.getContext());
      recyclerView.setLayoutManager(linearLayoutManager);
      // The adapter is created once here. Later refreshes clear and refill this same instance
      // rather than replacing it.
      PercentBuyAdapter investmentsTransferFundAdapter = new PercentBuyAdapter(colorManager);
      recyclerView.setAdapter(investmentsTransferFundAdapter);
    }

    // Runs after the adapter is attached, so the refresh in bindScreen(Screen) finds an adapter to
    // fill.
    bindScreen();

    return view;
  }

  @Override
  public ListView getListView() {
    // There is no ListView, so this returns null.
    return null;
  }

  @Override
  BaseAdapter getNewBaseAdapter(List<ScreenList> lists) {
    // Rows come from PercentBuyAdapter, so no BaseAdapter is built for the screen lists.
    return null;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Tells the host on every resume, including the return from another activity.
    mInvestmentsTransferDollarToPercentBuyListener.onInvestmentsTransferDollarToPercentBuyResume();
  }

  public void setListener(InvestmentsTransferDollarToPercentBuyListener investmentsTransferDollarToPercentBuyListener) {
    mInvestmentsTransferDollarToPercentBuyListener = investmentsTransferDollarToPercentBuyListener;
  }

  @Override
  public void bindScreen(Screen screen) {
    // A null screen is ignored and the previously stored screen is kept.
    if (screen == null) {
      return;
    }
    // The screen is stored before the view check, so a call made before the layout is inflated
    // still keeps the data for a later bind.
    this.screen = screen;

    if (view == null) {
      return;
    }

    TextView view_investmentstransferdollartopercentbuy_availablefundstitle = view.findViewById(R.id.textview_investmentstransferdollartopercentbuy_availablefundstitle);
    colorManager.styleCardTitle(view_investmentstransferdollartopercentbuy_availablefundstitle);

    MaterialCardView materialCardView = view.findViewById(R.id.cardview_investmentstransferdollartopercentbuy_availablefunds);
    colorManager.styleCardView(materialCardView);

    MaterialButton button_investmentstransferdollartopercentbuy_next = view.findViewById(R.id.button_investmentstransferdollartopercentbuy_next);
    colorManager.styleButton(button_investmentstransferdollartopercentbuy_next);
    // The button is enabled or disabled later by refreshViewBasedOnTotalPercent; this only wires
    // the click.
    button_investmentstransferdollartopercentbuy_next.setOnClickListener(view -> handleNextButtonClick(view));

    refreshViewBasedOnScreen();

    setupCustodianDisclaimerText(screen);

    super.bindScreen(screen);
  }

  /**
   * Hides the disclaimer when the screen gives no text (null or empty). Otherwise it shows the
   * text as clickable links.
   */
  private void setupCustodianDisclaimerText(Screen screen) {
    TextView view_investmentstransferdollartopercentbuy_custodiandisclaimer = view.findViewById(R.id.textview_investmentstransferdollartopercentbuy_custodiandisclaimer);
    String text = ResourceQuery.getFirstListItemFirstLineName("InvestmentsCustodianDisclaimerText", screen);
    if (TextUtils.isEmpty(text)) {
      view_investmentstransferdollartopercentbuy_custodiandisclaimer.setVisibility(View.GONE);
      return;
    }
    // The cast requires the host activity to be a ScreenActivity; any other host throws
    // ClassCastException here.
    CharSequence charSequence = LinkTextFormatter.format(text, (ScreenActivity) requireActivity());
    view_investmentstransferdollartopercentbuy_custodiandisclaimer.setText(charSequence);
    // Without LinkMovementMethod the formatted links would show but not respond to taps.
    view_investmentstransferdollartopercentbuy_custodiandisclaimer.setMovementMethod(LinkMovementMethod.getInstance());
    view_investmentstransferdollartopercentbuy_custodiandisclaimer.setVisibility(View.VISIBLE);
  }

  /**
   * The rows are rebuilt before the total is recomputed, so both reflect the same screen values.
   */
  private void refreshViewBasedOnScreen() {
    refreshRecyclerViewBasedOnScreen();
    int totalPercent = FormFieldHelper.getTotalPercent(screen, "InvestmentsTransferToFund", "InvestmentsTransferToFundText");
    refreshViewBasedOnTotalPercent(totalPercent);
  }

  private void refreshViewBasedOnTotalPercent(int totalPercent) {
    {
      TextView textView = view.findViewById(R.id.textview_investmentstransferdollartopercentbuy_totalpercent);
      textView.setText(AmountFormatter.formatPercent(totalPercent));
    }

    {
      MaterialButton materialButton = view.findViewById(R.id.button_investmentstransferdollartopercentbuy_next);
      // Next is enabled only at exactly 100. For example, 60 and 30 give 90 and leave it disabled,
      // while 60 and 40 enable it; a total above 100 also disables it.
      materialButton.setEnabled(totalPercent == 100);
    }
  }

  private void refreshRecyclerViewBasedOnScreen() {

    RecyclerView recyclerView = view.findViewById(R.id.recyclerview_investmentstransferdollartopercentbuy_availablefunds);
    PercentBuyAdapter adapter = (PercentBuyAdapter) recyclerView.getAdapter();

    // The adapter is null only before onCreateView attaches one, and then there is nothing to
    // fill.
    if (adapter == null) {
      return;
    }

    // Clearing first keeps repeated refreshes, such as one after each percent change, from adding
    // the rows a second time.
    adapter.clear();

    List<ScreenList> lists = ResourceQuery.getLists("InvestmentsTransferToFund", screen);

    for (ScreenList list : lists) {

      // Hidden lists produce no row, so they also give no row for the empty-state check below.
      if (FormFieldHelper.isListHidden(list, screen)) {
        continue;
      }

      String nameText = ResourceQuery.getFirstLineName(ResourceQuery.getFirstListItem("InvestmentsTransferToFundName", list));
      ListItem listItem_details = ResourceQuery.getFirstListItem("InvestmentsTransferToFundDetails", list);
      // Each visible fund list must carry a details item; a list without one throws
      // NullPointerException and stops the rebuild.
      Objects.requireNonNull(listItem_details);
      String detailsUri = listItem_details.uri;
      String detailsScreenTitle = listItem_details.screenTitle;
      String detailsPageToken = listItem_details.content;
      String detailsText = ResourceQuery.getFirstLineName(listItem_details);
      ListItem listItem_subtitle = ResourceQuery.getFirstListItem("InvestmentsTransferToFundSubtitle", list);
      String subtitleNameText = ResourceQuery.getFirstLineName(listItem_subtitle);
      String subtitleValueText = ResourceQuery.getFirstLineValue(listItem_subtitle);

      ListItem listItem_inputTitle = ResourceQuery.getFirstListItem("InvestmentsTransferToFundInputTitle", list);
      String inputTitleNameText = ResourceQuery.getFirstLineName(listItem_inputTitle);
      String inputTitleValueText = ResourceQuery.getFirstLineValue(listItem_inputTitle);

      ListItem listItem_inputBalance = ResourceQuery.getFirstListItem("InvestmentsTransferToFundInputBalance", list);
      String inputBalanceNameText = ResourceQuery.getFirstLineName(listItem_inputBalance);
      String inputBalanceValueText = ResourceQuery.getFirstLineValue(listItem_inputBalance);

      ListItem listItem_inputTicker = ResourceQuery.getFirstListItem("InvestmentsTransferToFundInputTicker", list);
      String inputTickerNameText = ResourceQuery.getFirstLineName(listItem_inputTicker);
      String inputTickerValueText = ResourceQuery.getFirstLineValue(listItem_inputTicker);

      ListItem listItem_blockedText = ResourceQuery.getFirstListItem("InvestmentsTransferToFundBlocked", list);
      // A blocked marker takes precedence: the fund gets a non-editable row whose click opens the
      // details target instead of percent entry.
      if (listItem_blockedText != null) {
        String blockedText = ResourceQuery.getFirstLineName(listItem_blockedText);
        View.OnClickListener onClickListener = view -> mInvestmentsTransferDollarToPercentBuyListener.onInvestmentsTransferDollarToPercentBuyBlockedItemSelected(detailsUri, detailsScreenTitle, detailsPageToken);
        adapter.addBlockedItem(new PercentBuyAdapter.PercentBuyBlockedItem(nameText, subtitleNameText, blockedText, onClickListener));
      } else {
        // A fund that is neither blocked nor has a text input field gets no row at all.
        ListItem listItem_text = FormFieldHelper.findListItem(list, "InvestmentsTransferToFundText");
        if (listItem_text != null) {
          String inputTitleName = inputTitleNameText;
          // This content string is the key that setInputTextFieldValueUsingBuyPercent later uses
          // to find this same field in the screen.
          String idItemId = listItem_text.content;
          TextFieldInput textField = listItem_text.input.textField;
          double minValue = textField.minValue;
          double maxValue = textField.maxValue;
          int maxLength = textField.maxLength;
          String hintText = textField.hint;
          // The field's current integer value is the percent already entered. It is shown in the
          // row and sent as the initial value for editing.
          int itemIndex = FormFieldHelper.getIntegerValue(listItem_text);
          // Every value except the total percent is captured when the list is built. If the screen
          // changes, the list must be rebuilt for a click to see the new values.
          View.OnClickListener onClickListener = view -> {
            // The total percent is taken from the screen at click time
            int totalPercent = FormFieldHelper.getTotalPercent(screen, "InvestmentsTransferToFund", "InvestmentsTransferToFundText");
            // The input title's value line is passed in the percentHelperText slot, and the
            // details content goes into detailsButtonListItemContent.
            mInvestmentsTransferDollarToPercentBuyListener.onInvestmentsTransferDollarToPercentBuyItemSelected(nameText, idItemId, inputBalanceNameText, inputBalanceValueText, inputTickerNameText, inputTickerValueText, detailsText, detailsUri, detailsScreenTitle, detailsPageToken, inputTitleName, totalPercent, itemIndex, hintText, inputTitleValueText, minValue, maxValue, maxLength);
          };
          // Only here does a fund become an editable row; its displayed percent is the value read
          // from the screen at build time.
          adapter.addItem(new PercentBuyAdapter.PercentBuyItem(nameText, subtitleNameText, itemIndex, subtitleValueText, onClickListener));
        }
      }
    }

    ViewGroup viewGroup = view.findViewById(R.id.recyclerview_investmentstransferdollartopercentbuy_availablefunds);
    TextView view_investmentstransferdollartopercentbuy_availablefundsnone = view.findViewById(R.id.textview_investmentstransferdollartopercentbuy_availablefundsnone);

    // The "no funds" text replaces the list whenever the adapter reports no rows after the
    // rebuild.
    if (adapter.getItemCount() == 0) {
      viewGroup.setVisibility(View.GONE);
      view_investmentstransferdollartopercentbuy_availablefundsnone.setVisibility(View.VISIBLE);
    } else {
      viewGroup.setVisibility(View.VISIBLE);
      view_investmentstransferdollartopercentbuy_availablefundsnone.setVisibility(View.GONE);
    }
  }

  private void handleNextButtonClick(View view) {
    // The whole screen, now holding the entered percents in its text fields, is handed to the
    // summary activity.
    Intent intent = IntentFactory.createScreenObjectIntent(getContext(), screen, InvestmentsTransferDollarToPercentTransactionSummaryActivity.class);
    startActivity(intent);
  }

  /**
   * Writes a percent into the screen field whose content id was captured when the rows were built,
   * then redraws the rows and the total.
   */
  public void setInputTextFieldValueUsingBuyPercent(String idItemId, int percent) {
    ListItem listItem = ResourceQuery.getFirstListItem(idItemId, screen);
    // An id that no longer matches any item in the current screen throws NullPointerException
    // here.
    Objects.requireNonNull(listItem);
    if (percent == 0) {
      // A percent of 0 clears the field instead of storing a zero amount.
      listItem.input.textField.setValue(null);
    } else {
      // For example, 25 is stored as the formatted amount of 25, which the next total calculation
      // reads back.
      listItem.input.textField.setValue(AmountFormatter.formatAmount(percent));
    }

    // Rebuilding updates the row's percent, the total text and the Next button state together.
    refreshViewBasedOnScreen();
  }

}
