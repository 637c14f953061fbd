/*
 * Draws a fixed layout, not a list: onCreateView inflates it and runs bindScreen, and
 * bindScreen(Screen) fills the title, texts and buttons from items named by formName plus a
 * suffix. The chosen end date lives in suspendEndDate. bindScreen resets it from the screen, the
 * date picker replaces it on a valid pick, and the Next click writes it back into the screen's
 * date input before posting the whole screen. Items the layout needs are fetched through
 * Objects.requireNonNull, so a screen lacking one throws during the bind or on the click.
 */
package com.belsavik.mobilebenefits.fragment;

import android.app.DatePickerDialog;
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

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.button.MaterialButton;
import com.belsavik.mobilebenefits.LoadingViewType;
import com.belsavik.mobilebenefits.activity.BaseActivity;
import com.belsavik.mobilebenefits.activity.ScreenActivity;
import com.belsavik.mobilebenefits.rki.R;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Action;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.DatePickerInput;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ListItem;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ScreenList;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.SimpleDate;
import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceHelper;
import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceQuery;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import app.intents.AnalyticsTracker;
import util.CalendarUtils;
import util.LinkTextFormatter;

/**
 * Suspends auto-invest (buy or sell side) until an end date the user picks. The date follows the
 * auto-invest settings' rules: from tomorrow on, and at most the screen's maximum number of days
 * ahead; a refused pick keeps the date shown. Next posts the screen with the date as the form.
 * The subclass names the screen's form list.
 */
public abstract class InvestmentsAutoInvestSuspendBaseFragment extends ScreenBaseFragment {
    /** The form list's name, the start of its items' names. */
    private final String formName;

    /** The end date shown and posted; set from the screen on each bind. */
    private Calendar suspendEndDate;

    /**
     * formName is only a prefix: with a formName of F, the items read are FSuspendEndDate, FDesc,
     * FHelpExample, FMaxSuspensionPeriodValue and the two F-prefixed warnings, and the form list
     * itself is named F.
     */
    InvestmentsAutoInvestSuspendBaseFragment(String formName) {
        this.formName = formName;
    }

    /**
     * No adapter and no list view: every view this screen uses comes from the fixed layout
     * inflated in onCreateView.
     */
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
        // view must be assigned before bindScreen runs, because bindScreen(Screen) stops early
        // while view is still null.
        view = inflater.inflate(R.layout.fragment_investmentsautoinvestsuspend, container, false);
        bindScreen();
        return view;
    }

    @Override
    public void bindScreen(Screen screen) {
        // A null screen keeps the one already held; the screen is stored before the view check, so
        // one bound before onCreateView is not dropped, only left undrawn.
        if (screen == null) return;
        this.screen = screen;
        if (view == null) return;

        AnalyticsTracker.getInstance().trackScreen(screen.analyticsScreenName);

        // A missing form list clears the title rather than failing; the description and example
        // are the first line names of the items named formName plus Desc and formName plus
        // HelpExample.
        ScreenList form = ResourceQuery.getFirstList(formName, screen);
        ((TextView) view.findViewById(R.id.textview_investmentsautoinvestsuspend_title)).setText(form == null ? null : form.title);
        ((TextView) view.findViewById(R.id.textview_investmentsautoinvestsuspend_instructions)).setText(ResourceQuery.getFirstListItemFirstLineName(formName + "Desc", screen));
        ((TextView) view.findViewById(R.id.textview_investmentsautoinvestsuspend_example)).setText(ResourceQuery.getFirstListItemFirstLineName(formName + "HelpExample", screen));

        // The screen must carry the date input; without a date of its own the suspension ends tomorrow.
        ListItem endDateItem = Objects.requireNonNull(ResourceQuery.getFirstListItem(formName + "SuspendEndDate", screen));
        SimpleDate date = endDateItem.getListItemInputDatePicker().getSimpleDate();
        // Runs on every bind, so a date picked but not yet posted is replaced by the screen's date
        // whenever the screen is bound again.
        suspendEndDate = date != null ? date.getCalendar() : CalendarUtils.addDays(Calendar.getInstance(), 1);
        showSuspendEndDate();

        MaterialButton editButton = view.findViewById(R.id.button_investmentsautoinvestsuspend_editenddate);
        colorManager.styleSecondaryButton(editButton);
        editButton.setText(ResourceQuery.getFirstLineValue(endDateItem));
        editButton.setOnClickListener(v -> showDatePicker());

        MaterialButton learnMoreButton = view.findViewById(R.id.button_investmentsautoinvestsuspend_learnmore);
        colorManager.styleSecondaryButton(learnMoreButton);
        // This item's name is fixed, not built from formName, so every subclass's screen must
        // carry it or the bind throws.
        ListItem learnMoreListItem = Objects.requireNonNull(ResourceQuery.getFirstListItem("InvestmentsOneTimeTransferAutoInvestHowItWorksLink", screen));
        learnMoreButton.setText(ResourceQuery.getFirstLineValue(learnMoreListItem));
        learnMoreButton.setOnClickListener(v -> {
            // getActivity is null once the fragment is detached, and the click then does nothing;
            // the cast needs a ScreenActivity host.
            ScreenActivity activity = (ScreenActivity) getActivity();
            if (activity != null) {
                activity.startListItem(learnMoreListItem, BaseActivity.NavigationLevel.Other);
            }
        });

        MaterialButton nextButton = view.findViewById(R.id.button_investmentsautoinvestsuspend_next);
        colorManager.styleButton(nextButton);
        // The submit action is read here only for the button label; handleNextButtonClick looks it
        // up again for its Uri at click time.
        Action nextAction = Objects.requireNonNull(ResourceHelper.getFirstSubmitAction(screen));
        nextButton.setText(nextAction.name);
        nextButton.setOnClickListener(this::handleNextButtonClick);

        setupCustodianDisclaimerText(screen);
        // The superclass's bind runs last, after this screen's own views are set.
        super.bindScreen(screen);
    }

    /** The date item's label (its first line name) and the date, "M/d/yyyy". */
    private void showSuspendEndDate() {
        String label = ResourceQuery.getFirstListItemFirstLineName(formName + "SuspendEndDate", screen);
        // Month and day without leading zeros and a four-digit year, in US form; the label is
        // joined with no separator, so any spacing has to be part of the label text.
        String text = new SimpleDateFormat("M/d/yyyy", Locale.US).format(suspendEndDate.getTime());
        ((TextView) view.findViewById(R.id.textview_investmentsautoinvestsuspend_enddate)).setText(label == null ? text : label + text);
    }

    private void showDatePicker() {
        // The limit is read each time the picker opens, from the item's first line name with
        // surrounding spaces trimmed; a missing item, or text that is not a whole number, throws
        // here.
        int maxDays = Integer.parseInt(Objects.requireNonNull(ResourceQuery.getFirstListItemFirstLineName(formName + "MaxSuspensionPeriodValue", screen)).trim());
        Calendar tomorrow = CalendarUtils.addDays(Calendar.getInstance(), 1);
        // The picker opens on the date now held, which is tomorrow when the screen gave none.
        DatePickerDialog dialog = new DatePickerDialog(requireContext(), (picker, year, month, dayOfMonth) -> {
            Calendar chosen = Calendar.getInstance();
            chosen.set(year, month, dayOfMonth);
            // Both carry the time of day of their making, so only an earlier day is before tomorrow.
            if (chosen.before(tomorrow)) {
                showDateError(ResourceQuery.getFirstListItemFirstLineName(formName + "WarningSuspendEndDateMustBeInFuture", screen));
            } else if (CalendarUtils.daysBetween(chosen, Calendar.getInstance()) > maxDays) {
                showDateError(String.format(Locale.US, Objects.requireNonNull(ResourceQuery.getFirstListItemFirstLineName(formName + "WarningSuspendEndDateMustBeNotLonger", screen)), maxDays));
            } else {
                // An accepted pick keeps the current time of day, since chosen was made from
                // Calendar.getInstance.
                suspendEndDate = chosen;
                showSuspendEndDate();
            }
        }, suspendEndDate.get(Calendar.YEAR), suspendEndDate.get(Calendar.MONTH), suspendEndDate.get(Calendar.DAY_OF_MONTH));
        // The picker's own bounds repeat the checks above.
        dialog.getDatePicker().setMinDate(tomorrow.getTimeInMillis());
        // With a limit of 90, for example, the last selectable day is 90 days from now, the same
        // bound the listener checks.
        dialog.getDatePicker().setMaxDate(CalendarUtils.addDays(Calendar.getInstance(), maxDays).getTimeInMillis());
        dialog.show();
    }

    private void showDateError(String message) {
        // Only informs: the dialog has a single OK button and leaves suspendEndDate as it was.
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.all_titleerror)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /** Writes the end date into the screen's date input, then posts the screen to the submit action. */
    private void handleNextButtonClick(View v) {
        DatePickerInput datePicker = Objects.requireNonNull(ResourceQuery.getFirstListItem(formName + "SuspendEndDate", screen)).getListItemInputDatePicker();
        // The date goes into the screen object itself, so the form bytes built next carry it.
        datePicker.setSimpleDate(SimpleDate.create(suspendEndDate));
        Uri uri = Objects.requireNonNull(ResourceHelper.getFirstSubmitAction(screen)).getUri();
        submitForm(screen.getScreenAsFormByteArray(), uri, LoadingViewType.Loading);
    }

    private void setupCustodianDisclaimerText(Screen screen) {
        TextView disclaimer = view.findViewById(R.id.textview_investmentsautoinvestsuspend_custodiandisclaimer);
        String text = ResourceQuery.getFirstListItemFirstLineName("InvestmentsCustodianDisclaimerText", screen);
        // Null or empty text hides the disclaimer; otherwise its links are formatted against the
        // host activity, which must be a ScreenActivity.
        if (TextUtils.isEmpty(text)) {
            disclaimer.setVisibility(View.GONE);
        } else {
            disclaimer.setText(LinkTextFormatter.format(text, (ScreenActivity) requireActivity()));
            disclaimer.setMovementMethod(LinkMovementMethod.getInstance());
            disclaimer.setVisibility(View.VISIBLE);
        }
    }
}
