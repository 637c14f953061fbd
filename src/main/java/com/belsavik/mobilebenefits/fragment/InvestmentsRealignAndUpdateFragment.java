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
import com.belsavik.mobilebenefits.LoadingViewType;
import com.belsavik.mobilebenefits.activity.ScreenActivity;
import com.belsavik.mobilebenefits.rki.R;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Action;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItem;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ScreenList;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.TextFieldInput;
import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceHelper;
import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceQuery;

import java.util.List;
import java.util.Objects;

import app.adapters.RealignAndUpdateAdapter;
import app.intents.AnalyticsTracker;
import util.AmountFormatter;
import util.FormFieldHelper;
import util.LinkTextFormatter;

/**
 * Realign and update future elections: the new percent each fund is to have, now and for later contributions. Each "InvestmentsRealignAndUpdateFund" list of the screen is a fund row (blocked, or with its new percent);
 * Next stays disabled until the new percents total exactly 100, and then posts the screen as
 * the form (there is no summary step).
 */
public class InvestmentsRealignAndUpdateFragment extends ScreenBaseFragment {

    private InvestmentsRealignAndUpdateListener mInvestmentsRealignAndUpdateListener;

    @Override
    BaseAdapter getNewBaseAdapter(List<ScreenList> screenLists) {
        return null;
    }

    @Override
    public ListView getListView() {
        return null;
    }

    /**
     * The host: item selection opens the percent entry with the fund's values in this order,
     * total being the sum of every fund's new percent and current this fund's.
     */
    public interface InvestmentsRealignAndUpdateListener {
        void onInvestmentsRealignAndUpdateBlockedItemSelected(String uri, String screenTitle, String content);

        void onInvestmentsRealignAndUpdateItemSelected(String fundName, String listItemContentWithId, String currentBalanceLabel, String currentBalance,
                                   String tickerSymbolLabel, String tickerSymbolValue, String detailsButtonLabel, String detailsButtonUri,
                                   String detailsButtonScreenTitle, String detailsButtonListItemContent, String title,
                                   int totalPercent, int currentPercent, String hint, String helperText, double minValue,
                                   double maxValue, int maxLength);

        void onInvestmentsRealignAndUpdateResume();
    }

    public void setListener(InvestmentsRealignAndUpdateListener listener) {
        mInvestmentsRealignAndUpdateListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_investmentsrealignandupdate, container, false);
        RecyclerView funds = view.findViewById(R.id.recyclerview_investmentsrealignandupdate_funds);
        funds.addItemDecoration(new DividerItemDecoration(view.getContext(), DividerItemDecoration.VERTICAL));
        funds.setLayoutManager(new LinearLayoutManager(view.getContext()));
        funds.setAdapter(new RealignAndUpdateAdapter(colorManager));
        bindScreen();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        mInvestmentsRealignAndUpdateListener.onInvestmentsRealignAndUpdateResume();
    }

    @Override
    public void bindScreen(Screen screen) {
        if (screen == null) return;
        this.screen = screen;
        if (view == null) return;

        AnalyticsTracker.getInstance().trackScreen(screen.analyticsScreenName);

        TextView fundsTitle = view.findViewById(R.id.textview_investmentsrealignandupdate_fundstitle);
        ScreenList titleList = ResourceQuery.getFirstList("InvestmentsRealignAndUpdateForm", screen);
        fundsTitle.setText(titleList == null ? null : titleList.title);
        colorManager.styleCardTitle(fundsTitle);
        colorManager.styleCardView((MaterialCardView) view.findViewById(R.id.cardview_investmentsrealignandupdate_funds));
        ((TextView) view.findViewById(R.id.textview_investmentsrealignandupdate_instructions)).setText(
                ResourceQuery.getFirstListItemFirstLineName("InvestmentsRealignAndUpdateFormDesc", screen));

        MaterialButton nextButton = view.findViewById(R.id.button_investmentsrealignandupdate_next);
        colorManager.styleButton(nextButton);
        Action submitAction = ResourceHelper.getFirstSubmitAction(screen);
        nextButton.setText(submitAction == null ? null : submitAction.name);
        nextButton.setOnClickListener(this::handleNextButtonClick);

        refreshViewBasedOnScreen();
        setupCustodianDisclaimerText(screen);
        super.bindScreen(screen);
    }

    private void refreshViewBasedOnScreen() {
        refreshRecyclerViewBasedOnScreen();
        int totalPercent = FormFieldHelper.getTotalPercent(screen, "InvestmentsRealignAndUpdateFund", "InvestmentsRealignAndUpdateFundText");
        ((TextView) view.findViewById(R.id.textview_investmentsrealignandupdate_totalpercent)).setText(AmountFormatter.formatPercent(totalPercent));
        // Only an exact 100 lets the user on: 90 and 110 both keep Next disabled.
        ((MaterialButton) view.findViewById(R.id.button_investmentsrealignandupdate_next)).setEnabled(totalPercent == 100);
    }

    private void refreshRecyclerViewBasedOnScreen() {
        RecyclerView funds = view.findViewById(R.id.recyclerview_investmentsrealignandupdate_funds);
        RealignAndUpdateAdapter adapter = (RealignAndUpdateAdapter) funds.getAdapter();
        if (adapter == null) return;
        adapter.clearItems();
        for (ScreenList list : ResourceQuery.getLists("InvestmentsRealignAndUpdateFund", screen)) {
            String fundName = ResourceQuery.getFirstListItemFirstLineName("InvestmentsRealignAndUpdateFundName", list);
            ListItem details = Objects.requireNonNull(ResourceQuery.getFirstListItem("InvestmentsRealignAndUpdateFundDetails", list));
            ListItem subtitle = ResourceQuery.getFirstListItem("InvestmentsRealignAndUpdateFundSubtitle", list);
            ListItem inputTitle = ResourceQuery.getFirstListItem("InvestmentsRealignAndUpdateFundInputTitle", list);
            ListItem balance = ResourceQuery.getFirstListItem("InvestmentsRealignAndUpdateFundInputBalance", list);
            ListItem ticker = ResourceQuery.getFirstListItem("InvestmentsRealignAndUpdateFundInputTicker", list);
            ListItem blocked = ResourceQuery.getFirstListItem("InvestmentsRealignAndUpdateFundBlocked", list);
            // A blocked fund can't be realigned: its row only explains why and opens its details.
            if (blocked != null) {
                View.OnClickListener click = v -> mInvestmentsRealignAndUpdateListener.onInvestmentsRealignAndUpdateBlockedItemSelected(details.uri, details.screenTitle, details.content);
                adapter.addBlockedItem(new RealignAndUpdateAdapter.RealignAndUpdateBlockedItem(fundName, ResourceQuery.getFirstLineName(subtitle), ResourceQuery.getFirstLineName(blocked), click));
                continue;
            }
            ListItem percentItem = FormFieldHelper.findListItem(list, "InvestmentsRealignAndUpdateFundText");
            if (percentItem == null) continue;
            TextFieldInput field = percentItem.input.textField;
            int percent = FormFieldHelper.getIntegerValue(percentItem);
            View.OnClickListener click = v -> mInvestmentsRealignAndUpdateListener.onInvestmentsRealignAndUpdateItemSelected(fundName, percentItem.content,
                    ResourceQuery.getFirstLineName(balance), ResourceQuery.getFirstLineValue(balance),
                    ResourceQuery.getFirstLineName(ticker), ResourceQuery.getFirstLineValue(ticker),
                    ResourceQuery.getFirstLineName(details), details.uri, details.screenTitle, details.content,
                    ResourceQuery.getFirstLineName(inputTitle),
                    // Taken at the tap, so it counts the other funds' latest percents.
                    FormFieldHelper.getTotalPercent(screen, "InvestmentsRealignAndUpdateFund", "InvestmentsRealignAndUpdateFundText"), percent,
                    field.hint, ResourceQuery.getFirstLineValue(inputTitle), field.minValue, field.maxValue, field.maxLength);
            adapter.addRealignItem(new RealignAndUpdateAdapter.RealignAndUpdateItem(fundName, ResourceQuery.getFirstLineName(subtitle), percent, ResourceQuery.getFirstLineValue(subtitle), click));
        }
        boolean none = adapter.getItemCount() == 0;
        funds.setVisibility(none ? View.GONE : View.VISIBLE);
        view.findViewById(R.id.textview_investmentsrealignandupdate_fundsnone).setVisibility(none ? View.VISIBLE : View.GONE);
    }

    private void setupCustodianDisclaimerText(Screen screen) {
        TextView disclaimer = view.findViewById(R.id.textview_investmentsrealignandupdate_custodiandisclaimer);
        String text = ResourceQuery.getFirstListItemFirstLineName("InvestmentsCustodianDisclaimerText", screen);
        if (TextUtils.isEmpty(text)) {
            disclaimer.setVisibility(View.GONE);
        } else {
            disclaimer.setText(LinkTextFormatter.format(text, (ScreenActivity) requireActivity()));
            disclaimer.setMovementMethod(LinkMovementMethod.getInstance());
            disclaimer.setVisibility(View.VISIBLE);
        }
    }

    /** Posts the whole screen, the new percents with it, to the screen's submit action. */
    private void handleNextButtonClick(View view) {
        Uri uri = Objects.requireNonNull(ResourceHelper.getFirstSubmitAction(screen)).getUri();
        submitForm(screen.getScreenAsFormByteArray(), uri, LoadingViewType.Loading);
    }

    /** Writes the fund's new percent (0 clears the field) and redraws the rows, the total and Next. */
    public void setInputTextFieldValueUsingNewPercent(String listItemContentWithId, int percent) {
        ListItem item = Objects.requireNonNull(ResourceQuery.getFirstListItem(listItemContentWithId, screen));
        item.input.textField.setValue(percent == 0 ? null : AmountFormatter.formatAmount(percent));
        refreshViewBasedOnScreen();
    }
}
