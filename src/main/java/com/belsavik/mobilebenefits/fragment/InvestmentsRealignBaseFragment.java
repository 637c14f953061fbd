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

import app.intents.AnalyticsTracker;
import util.AmountFormatter;
import util.FormFieldHelper;
import util.LinkTextFormatter;

/**
 * Realign, with or without updating future elections: the new percent of the holdings each fund
 * is to have. Each "&lt;prefix&gt;Fund" list of the screen is a fund row (blocked, or with its new
 * percent); Next stays disabled until the new percents total exactly 100, and then posts the
 * screen as the form (there is no summary step). The subclass names the screen's prefix and
 * supplies its own adapter's rows and its host's calls.
 *
 * @param <A> the subclass's adapter of fund rows
 */
public abstract class InvestmentsRealignBaseFragment<A extends RecyclerView.Adapter<?>> extends ScreenBaseFragment {

    /** "InvestmentsRealign" or "InvestmentsRealignAndUpdate": the start of the screen's list and item names. */
    private final String prefix;

    private A adapter;

    InvestmentsRealignBaseFragment(String prefix) {
        this.prefix = prefix;
    }

    /** The host's call for a fund row's tap, with the fund's values in the listeners' order. */
    interface ItemSelection {
        void onItemSelected(String fundName, String listItemContentWithId, String currentBalanceLabel, String currentBalance,
                            String tickerSymbolLabel, String tickerSymbolValue, String detailsButtonLabel, String detailsButtonUri,
                            String detailsButtonScreenTitle, String detailsButtonListItemContent, String title,
                            int totalPercent, int currentPercent, String hint, String helperText, double minValue,
                            double maxValue, int maxLength);
    }

    abstract A newAdapter();

    abstract void clearRows(A adapter);

    /** Adds a blocked fund's row, whose tap opens the fund's details. */
    abstract void addBlockedRow(A adapter, String fundName, String subtitle, String blocked, ListItem details);

    abstract void addRealignRow(A adapter, String fundName, String subtitle, int percent, String percentLabel, View.OnClickListener click);

    /** The host's ItemSelected method, read at the tap. */
    abstract ItemSelection itemSelection();

    @Override
    BaseAdapter getNewBaseAdapter(List<ScreenList> screenLists) {
        return null;
    }

    @Override
    public ListView getListView() {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_investmentsrealign, container, false);
        RecyclerView funds = view.findViewById(R.id.recyclerview_investmentsrealign_funds);
        funds.addItemDecoration(new DividerItemDecoration(view.getContext(), DividerItemDecoration.VERTICAL));
        funds.setLayoutManager(new LinearLayoutManager(view.getContext()));
        adapter = newAdapter();
        funds.setAdapter(adapter);
        bindScreen();
        return view;
    }

    @Override
    public void bindScreen(Screen screen) {
        if (screen == null) return;
        this.screen = screen;
        if (view == null) return;

        AnalyticsTracker.getInstance().trackScreen(screen.analyticsScreenName);

        TextView fundsTitle = view.findViewById(R.id.textview_investmentsrealign_fundstitle);
        ScreenList titleList = ResourceQuery.getFirstList(prefix + "Form", screen);
        fundsTitle.setText(titleList == null ? null : titleList.title);
        colorManager.styleCardTitle(fundsTitle);
        colorManager.styleCardView((MaterialCardView) view.findViewById(R.id.cardview_investmentsrealign_funds));
        ((TextView) view.findViewById(R.id.textview_investmentsrealign_instructions)).setText(
                ResourceQuery.getFirstListItemFirstLineName(prefix + "FormDesc", screen));

        MaterialButton nextButton = view.findViewById(R.id.button_investmentsrealign_next);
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
        int totalPercent = FormFieldHelper.getTotalPercent(screen, prefix + "Fund", prefix + "FundText");
        ((TextView) view.findViewById(R.id.textview_investmentsrealign_totalpercent)).setText(AmountFormatter.formatPercent(totalPercent));
        // Only an exact 100 lets the user on: 90 and 110 both keep Next disabled.
        ((MaterialButton) view.findViewById(R.id.button_investmentsrealign_next)).setEnabled(totalPercent == 100);
    }

    private void refreshRecyclerViewBasedOnScreen() {
        RecyclerView funds = view.findViewById(R.id.recyclerview_investmentsrealign_funds);
        if (adapter == null) return;
        clearRows(adapter);
        for (ScreenList list : ResourceQuery.getLists(prefix + "Fund", screen)) {
            String fundName = ResourceQuery.getFirstListItemFirstLineName(prefix + "FundName", list);
            ListItem details = Objects.requireNonNull(ResourceQuery.getFirstListItem(prefix + "FundDetails", list));
            ListItem subtitle = ResourceQuery.getFirstListItem(prefix + "FundSubtitle", list);
            ListItem inputTitle = ResourceQuery.getFirstListItem(prefix + "FundInputTitle", list);
            ListItem balance = ResourceQuery.getFirstListItem(prefix + "FundInputBalance", list);
            ListItem ticker = ResourceQuery.getFirstListItem(prefix + "FundInputTicker", list);
            ListItem blocked = ResourceQuery.getFirstListItem(prefix + "FundBlocked", list);
            // A blocked fund can't be realigned: its row only explains why and opens its details.
            if (blocked != null) {
                addBlockedRow(adapter, fundName, ResourceQuery.getFirstLineName(subtitle), ResourceQuery.getFirstLineName(blocked), details);
                continue;
            }
            ListItem percentItem = FormFieldHelper.findListItem(list, prefix + "FundText");
            if (percentItem == null) continue;
            TextFieldInput field = percentItem.input.textField;
            int percent = FormFieldHelper.getIntegerValue(percentItem);
            View.OnClickListener click = v -> itemSelection().onItemSelected(fundName, percentItem.content,
                    ResourceQuery.getFirstLineName(balance), ResourceQuery.getFirstLineValue(balance),
                    ResourceQuery.getFirstLineName(ticker), ResourceQuery.getFirstLineValue(ticker),
                    ResourceQuery.getFirstLineName(details), details.uri, details.screenTitle, details.content,
                    ResourceQuery.getFirstLineName(inputTitle),
                    // Taken at the tap, so it counts the other funds' latest percents.
                    FormFieldHelper.getTotalPercent(screen, prefix + "Fund", prefix + "FundText"), percent,
                    field.hint, ResourceQuery.getFirstLineValue(inputTitle), field.minValue, field.maxValue, field.maxLength);
            addRealignRow(adapter, fundName, ResourceQuery.getFirstLineName(subtitle), percent, ResourceQuery.getFirstLineValue(subtitle), click);
        }
        boolean none = adapter.getItemCount() == 0;
        funds.setVisibility(none ? View.GONE : View.VISIBLE);
        view.findViewById(R.id.textview_investmentsrealign_fundsnone).setVisibility(none ? View.VISIBLE : View.GONE);
    }

    private void setupCustodianDisclaimerText(Screen screen) {
        TextView disclaimer = view.findViewById(R.id.textview_investmentsrealign_custodiandisclaimer);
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
