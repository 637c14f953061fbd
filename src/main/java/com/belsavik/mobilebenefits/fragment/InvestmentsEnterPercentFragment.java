/*
 * Collects one fund's whole-number percent and hands it back to the host. A subclass builds its
 * arguments through withArguments, and the three abstract callbacks carry resume, details and save
 * back to that subclass. onCreate reads the fund's identity and the allowed range from the
 * arguments. onCreateView fills the labels, shows the percent still free when a total was given,
 * prefills the field and attaches a watcher that reruns parseAndValidatePercent on every edit,
 * showing or clearing the error and disabling or enabling Save with it. Save parses the field once
 * more and calls onSaveButtonClick with the item's content id only on a valid value.
 */
package com.belsavik.mobilebenefits.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.belsavik.mobilebenefits.rki.R;

import java.math.BigDecimal;
import java.text.ParseException;

import util.AmountFormatter;
import util.AmountHelper;
import util.FormFieldHelper;

import androidx.fragment.app.Fragment;
import app.intents.ColorManager;
import javax.inject.Inject;

/**
 * The entry for one fund's whole percent (realign, realign and update, and the percent steps of
 * the fund transfers). Save hands it back to the fund list through the subclass's listener.
 */
public abstract class InvestmentsEnterPercentFragment extends Fragment {
    /**
     * Bundle keys for the values withArguments stores; onCreate and onCreateView read them back
     * under these same constants, so both sides always agree on the names.
     */
    private static final String ArgumentKey_FundName = "ArgumentKey_FundName";
    private static final String ArgumentKey_ListItemContentWithId = "ArgumentKey_ListItemContentWithId";
    private static final String ArgumentKey_CurrentBalanceLabel = "ArgumentKey_CurrentBalanceLabel";
    private static final String ArgumentKey_CurrentBalance = "ArgumentKey_CurrentBalance";
    private static final String ArgumentKey_TickerSymbolLabel = "ArgumentKey_TickerSymbolLabel";
    private static final String ArgumentKey_TickerSymbolValue = "ArgumentKey_TickerSymbolValue";
    private static final String ArgumentKey_DetailsButtonLabel = "ArgumentKey_DetailsButtonLabel";
    private static final String ArgumentKey_DetailsButtonUri = "ArgumentKey_DetailsButtonUri";
    private static final String ArgumentKey_DetailsButtonScreenTitle = "ArgumentKey_DetailsButtonScreenTitle";
    private static final String ArgumentKey_DetailsButtonListItemContent = "ArgumentKey_DetailsButtonListItemContent";
    private static final String ArgumentKey_Title = "ArgumentKey_Title";
    private static final String ArgumentKey_TotalPercent = "ArgumentKey_TotalPercent";
    private static final String ArgumentKey_PercentInitialValue = "ArgumentKey_PercentInitialValue";
    private static final String ArgumentKey_PercentHint = "ArgumentKey_PercentHint";
    private static final String ArgumentKey_PercentHelperText = "ArgumentKey_PercentHelperText";
    private static final String ArgumentKey_PercentMinValue = "ArgumentKey_PercentMinValue";
    private static final String ArgumentKey_PercentMaxValue = "ArgumentKey_PercentMaxValue";
    private static final String ArgumentKey_PercentMaxLength = "ArgumentKey_PercentMaxLength";

    /**
     * onCreateView styles the details button, the percent field and Save with this, so it must be
     * set before the view is created.
     */
    @Inject
    protected ColorManager colorManager;

    private String mFundName;
    private String mListItemContentWithId;
    /**
     * The inclusive bounds parseAndValidatePercent checks against, converted from the doubles in
     * the arguments; they stay null until onCreate runs, so validation relies on onCreate coming
     * first.
     */
    private BigDecimal mPercentMinValue;
    private BigDecimal mPercentMaxValue;

    /** Tells the host the fund's name (the host shows it as the title). */
    protected abstract void onPercentResume(@NonNull String fundName);

    /** Asks the host to open the fund's details. */
    protected abstract void onDetailsButtonClick(String detailsButtonUri, String screenTitle, String listItemContent);

    /** Hands the valid percent back to the host. */
    protected abstract void onSaveButtonClick(String listItemContentWithId, int percent);

    /**
     * Gives the fragment its arguments, for the subclasses' newInstance. A null totalPercent (the
     * sell side has no total) hides the remaining percent.
     */
    @NonNull
    protected static <T extends InvestmentsEnterPercentFragment> T withArguments(@NonNull T fragment, @NonNull String fundName,
            @NonNull String listItemContentWithId, @Nullable String currentBalanceLabel, @Nullable String currentBalance,
            @Nullable String tickerSymbolLabel, @Nullable String tickerSymbolValue, @Nullable String detailsButtonLabel,
            @Nullable String detailsButtonUri, @Nullable String detailsButtonScreenTitle, @Nullable String detailsButtonListItemContent,
            @Nullable String title, @Nullable Integer totalPercent, int percentInitialValue, @Nullable String percentHint,
            @Nullable String percentHelperText, double percentMinValue, double percentMaxValue, int percentMaxLength) {
        // Every string is stored even when null, so the reads in onCreateView get null back and
        // those views show no text.
        Bundle arguments = new Bundle();
        arguments.putString(ArgumentKey_FundName, fundName);
        arguments.putString(ArgumentKey_ListItemContentWithId, listItemContentWithId);
        arguments.putString(ArgumentKey_CurrentBalanceLabel, currentBalanceLabel);
        arguments.putString(ArgumentKey_CurrentBalance, currentBalance);
        arguments.putString(ArgumentKey_TickerSymbolLabel, tickerSymbolLabel);
        arguments.putString(ArgumentKey_TickerSymbolValue, tickerSymbolValue);
        arguments.putString(ArgumentKey_DetailsButtonLabel, detailsButtonLabel);
        arguments.putString(ArgumentKey_DetailsButtonUri, detailsButtonUri);
        arguments.putString(ArgumentKey_DetailsButtonScreenTitle, detailsButtonScreenTitle);
        arguments.putString(ArgumentKey_DetailsButtonListItemContent, detailsButtonListItemContent);
        arguments.putString(ArgumentKey_Title, title);
        // A null total leaves the key out instead of storing 0, so onCreateView can tell "no
        // total" apart from a total of 0 by containsKey alone.
        if (totalPercent != null) {
            arguments.putInt(ArgumentKey_TotalPercent, totalPercent);
        }
        arguments.putInt(ArgumentKey_PercentInitialValue, percentInitialValue);
        arguments.putString(ArgumentKey_PercentHint, percentHint);
        arguments.putString(ArgumentKey_PercentHelperText, percentHelperText);
        // The bounds travel as doubles and become BigDecimal in onCreate.
        arguments.putDouble(ArgumentKey_PercentMinValue, percentMinValue);
        arguments.putDouble(ArgumentKey_PercentMaxValue, percentMaxValue);
        arguments.putInt(ArgumentKey_PercentMaxLength, percentMaxLength);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * A whole number from the field's minimum to its maximum; anything else gets the one generic
     * message. An empty field is 0 (the fund takes no part). It does not refuse a share past what
     * remains: the fund list lets the user on only when the shares total exactly 100 (on the sell
     * side each fund's percent stands alone).
     */
    private ParseAndValidatePercentResult parseAndValidatePercent(@NonNull String text) {
        // Every rejection, whether unparseable text, a fraction or a value out of range, returns
        // this same message.
        String generic = getString(R.string.investmentsenterpercent_percenterrorgeneric);
        BigDecimal percent;
        try {
            // Empty text becomes zero without reaching the parser, so clearing the field passes
            // whenever the minimum is 0 or below.
            percent = TextUtils.isEmpty(text) ? BigDecimal.ZERO : AmountFormatter.parseDecimal(text);
        } catch (ParseException e) {
            return new ParseAndValidatePercentResult(generic);
        }
        // A scale above zero refuses fractional input: if the parser yields 12.5 its scale is 1
        // and the generic message comes back. Only less-than and greater-than are tested, so the
        // bounds themselves pass; with a range of 0 to 100, 100 passes and 101 fails.
        if (percent.scale() > 0 || AmountHelper.isLessThan(percent, mPercentMinValue) || AmountHelper.isGreaterThan(percent, mPercentMaxValue)) {
            return new ParseAndValidatePercentResult(generic);
        }
        // The value is whole by now, so intValue drops no fraction.
        return new ParseAndValidatePercentResult(percent.intValue());
    }

    /** Validated again on click: the prefilled value is set before the watcher is added. */
    private void handleSaveButtonClick(@NonNull View view) {
        // Reads the field from the view rather than relying on the watcher, so the text is current
        // even if no edit ever fired; a null Editable counts as empty and therefore as 0.
        Editable editable = ((TextInputEditText) requireView().findViewById(R.id.textinputedittext_investmentsenterpercent_percent)).getText();
        ParseAndValidatePercentResult result = parseAndValidatePercent(editable == null ? "" : editable.toString());
        if (result.hasError()) {
            updateViewToShowPercentError(result.Error);
        } else {
            onSaveButtonClick(mListItemContentWithId, result.Percent);
        }
    }

    /**
     * The watcher calls this and updateViewToShowPercentError on each edit, keeping the error text
     * and Save's enabled state in step: Save stays clickable only while the last edit validated.
     */
    private void updateViewToHidePercentError() {
        FormFieldHelper.hideError(requireView().findViewById(R.id.textinputlayout_investmentsenterpercent_percent));
        ((MaterialButton) requireView().findViewById(R.id.button_investmentsenterpercent_save)).setEnabled(true);
    }

    private void updateViewToShowPercentError(@NonNull String errorMessage) {
        FormFieldHelper.showError(requireView().findViewById(R.id.textinputlayout_investmentsenterpercent_percent), errorMessage);
        ((MaterialButton) requireView().findViewById(R.id.button_investmentsenterpercent_save)).setEnabled(false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = requireArguments();
        // The fund name is passed to onPercentResume on every resume, and the content id goes back
        // with the percent on Save.
        mFundName = arguments.getString(ArgumentKey_FundName);
        mListItemContentWithId = arguments.getString(ArgumentKey_ListItemContentWithId);
        mPercentMinValue = AmountHelper.toBigDecimal(arguments.getDouble(ArgumentKey_PercentMinValue));
        mPercentMaxValue = AmountHelper.toBigDecimal(arguments.getDouble(ArgumentKey_PercentMaxValue));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_investmentsenterpercent, container, false);
        Bundle arguments = requireArguments();

        ((TextView) view.findViewById(R.id.textview_investmentsenterpercent_currentbalancelabel)).setText(arguments.getString(ArgumentKey_CurrentBalanceLabel));
        ((TextView) view.findViewById(R.id.textview_investmentsenterpercent_currentbalance)).setText(arguments.getString(ArgumentKey_CurrentBalance));
        ((TextView) view.findViewById(R.id.textview_investmentsenterpercent_tickersymbollabel)).setText(arguments.getString(ArgumentKey_TickerSymbolLabel));
        ((TextView) view.findViewById(R.id.textview_investmentsenterpercent_tickersymbolvalue)).setText(arguments.getString(ArgumentKey_TickerSymbolValue));
        ((TextView) view.findViewById(R.id.textview_investmentsenterpercent_title)).setText(arguments.getString(ArgumentKey_Title));
        TextView remainingView = view.findViewById(R.id.textview_investmentsenterpercent_remainingpercent);
        if (arguments.containsKey(ArgumentKey_TotalPercent)) {
            // What this fund may take while the funds still total 100: the other funds' share is the
            // total without this fund's current percent.
            int remainingPercent = 100 - (arguments.getInt(ArgumentKey_TotalPercent) - arguments.getInt(ArgumentKey_PercentInitialValue));
            // With a total of 80, of which this fund holds 30, the others hold 50 and 50 is shown;
            // with a total of 0 and an initial 0, 100 is shown.
            remainingView.setText(getString(R.string.investmentsenterpercent_remainingformat, AmountFormatter.formatPercent(remainingPercent)));
        } else {
            // On the sell side no total is passed, so the line is removed from the layout instead
            // of being left blank.
            remainingView.setVisibility(View.GONE);
        }

        MaterialButton detailsButton = view.findViewById(R.id.button_investmentsenterpercent_details);
        detailsButton.setText(arguments.getString(ArgumentKey_DetailsButtonLabel));
        colorManager.styleSecondaryButton(detailsButton);
        // The details values are read from the arguments at click time and passed straight through
        // to the subclass.
        detailsButton.setOnClickListener(v -> onDetailsButtonClick(arguments.getString(ArgumentKey_DetailsButtonUri),
                arguments.getString(ArgumentKey_DetailsButtonScreenTitle), arguments.getString(ArgumentKey_DetailsButtonListItemContent)));

        TextInputLayout percentLayout = view.findViewById(R.id.textinputlayout_investmentsenterpercent_percent);
        percentLayout.setErrorEnabled(true);
        colorManager.styleTextInputLayout(percentLayout);
        percentLayout.setHint(arguments.getString(ArgumentKey_PercentHint));
        percentLayout.setHelperText(arguments.getString(ArgumentKey_PercentHelperText));

        TextInputEditText percentEditText = view.findViewById(R.id.textinputedittext_investmentsenterpercent_percent);
        int initialValue = arguments.getInt(ArgumentKey_PercentInitialValue);
        // An initial 0 leaves the field empty instead of showing 0; an empty field still parses as
        // 0, so Save returns the same value.
        if (initialValue != 0) {
            percentEditText.setText(AmountFormatter.formatAmount(initialValue));
        }
        // The length filter caps how many characters can be typed, which bounds the input before
        // any parsing; setFilters replaces any filters the layout had set.
        percentEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(arguments.getInt(ArgumentKey_PercentMaxLength)) });
        percentEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on each change, including deleting down to empty, which validates as 0.
                ParseAndValidatePercentResult result = parseAndValidatePercent(s.toString());
                if (result.hasError()) {
                    updateViewToShowPercentError(result.Error);
                } else {
                    updateViewToHidePercentError();
                }
            }
        });

        MaterialButton saveButton = view.findViewById(R.id.button_investmentsenterpercent_save);
        colorManager.styleButton(saveButton);
        saveButton.setOnClickListener(this::handleSaveButtonClick);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Called on every resume, not only the first, so the host sets the fund name again when
        // the user returns to this screen.
        onPercentResume(mFundName);
    }

    /** Either an error message or the percent, never both; hasError tests for a non-empty message. */
    private static class ParseAndValidatePercentResult {
        String Error;
        int Percent;

        ParseAndValidatePercentResult(int percent) {
            Percent = percent;
        }

        ParseAndValidatePercentResult(@NonNull String error) {
            Error = error;
        }

        boolean hasError() {
            return !TextUtils.isEmpty(Error);
        }
    }
}
