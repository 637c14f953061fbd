/*
 * Collects a buy dollar amount for a fund transfer, validates it as the user types, and hands a
 * valid amount to a listener. newInstance packs every display string and amount into the arguments
 * Bundle, with BigDecimals stored as canonical strings. onCreate unpacks them into fields, and
 * onCreateView binds them to views and wires the text watcher and buttons. The watcher and the
 * save click both run parseAndValidateBuyDollarAmount. An error disables save, and a valid edit
 * re-enables it. setListener must be called before onResume and before any button tap, because the
 * listener field is dereferenced without a null check.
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
import dagger.hilt.android.AndroidEntryPoint;
import app.intents.ColorManager;
import javax.inject.Inject;

@AndroidEntryPoint(Fragment.class)
public class InvestmentsTransferDollarToDollarBuyEnterDollarAmountFragment extends Hilt_InvestmentsTransferDollarToDollarBuyEnterDollarAmountFragment {
    /**
     * Each key is written in newInstance and read back in onCreate, so both sides must use the
     * same constant.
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
    /**
     * Keys ending in Canonical hold BigDecimal values converted with
     * AmountHelper.toCanonicalString and restored with AmountHelper.fromCanonicalString.
     */
    private static final String ArgumentKey_RemainingDollarAmountCanonical = "ArgumentKey_RemainingDollarAmountCanonical";
    private static final String ArgumentKey_BuyDollarAmountInitialValueCanonical = "ArgumentKey_BuyDollarAmountInitialValueCanonical";
    private static final String ArgumentKey_BuyDollarAmountHint = "ArgumentKey_BuyDollarAmountHint";
    private static final String ArgumentKey_BuyDollarAmountHelperText = "ArgumentKey_BuyDollarAmountHelperText";
    private static final String ArgumentKey_BuyDollarAmountMinValueCanonical = "ArgumentKey_BuyDollarAmountMinValueCanonical";
    /**
     * Stored as an int, so reading it with getInt yields 0 when the key is absent.
     */
    private static final String ArgumentKey_BuyDollarAmountMaxLength = "ArgumentKey_BuyDollarAmountMaxLength";

    /**
     * Injected by Hilt when the fragment attaches, so it is ready before onCreateView styles the
     * buttons and input layout.
     */
    @Inject
    protected ColorManager colorManager;

    /**
     * Set only through setListener and not kept in the arguments Bundle, so after the framework
     * recreates the fragment it stays null until set again.
     */
    private InvestmentsTransferDollarToDollarBuyEnterDollarAmountListener mInvestmentsTransferDollarToDollarBuyEnterDollarAmountListener;
    // Params from arguments

    private String mFundName;
    /**
     * Echoed back unchanged to the listener with the saved amount, which lets the receiver tell
     * which item the amount belongs to.
     */
    private String mListItemContentWithId;
    private String mCurrentBalanceLabel;
    private String mCurrentBalance;
    private String mTickerSymbolLabel;
    private String mTickerSymbolValue;
    private String mDetailsButtonLabel;
    /**
     * The details URI, screen title and list item content may all be null, and they are forwarded
     * to the listener as they are.
     */
    private String mDetailsButtonUri;
    private String mDetailsButtonScreenTitle;
    private String mDetailsButtonListItemContent;
    private String mTitle;
    /**
     * newInstance accepts a null remaining amount and passes it through AmountHelper in both
     * directions before it is formatted for display.
     */
    private BigDecimal mRemainingDollarAmount;
    /**
     * Written into the input field only when AmountHelper.hasValue accepts it.
     */
    private BigDecimal mBuyDollarAmountInitialValue;
    private String mBuyDollarAmountHint;
    private String mBuyDollarAmountHelperText;
    /**
     * The lower bound checked by parseAndValidateBuyDollarAmount, and the same bound for every
     * edit and every save.
     */
    private BigDecimal mBuyDollarAmountMinValue;
    /**
     * Used as the LengthFilter limit; a value of 0 would block all typing.
     */
    private int mBuyDollarAmountMaxLength;

    /**
     * Android recreates fragments through a public no-argument constructor, so all parameters
     * travel through newInstance and the arguments Bundle instead.
     */
    public InvestmentsTransferDollarToDollarBuyEnterDollarAmountFragment() {}

    /**
     * Turns raw field text into a BigDecimal without range or scale checks, which are left to the
     * caller. A ParseException from AmountFormatter.parseDecimal propagates to the caller.
     */
    @NonNull
    private static BigDecimal convertBuyDollarAmountEditTextNumberDecimalToBigDecimal(@NonNull String buyDollarAmountEditTextNumberDecimal) throws ParseException {
        // Empty text counts as zero rather than a parse failure. With a minimum of 1.00, an empty
        // field still fails, but at the minimum check.
        if (TextUtils.isEmpty(buyDollarAmountEditTextNumberDecimal)) {
            return BigDecimal.ZERO;
        }

        String buyDollarAmountNumberDecimal = buyDollarAmountEditTextNumberDecimal;

        // Parse the number decimal
        //   Note: Exception will be thrown if unable to parse the string
        return AmountFormatter.parseDecimal(buyDollarAmountNumberDecimal);
    }

    /**
     * Reads the field again instead of reusing the watcher's last result, so the amount sent to
     * the listener always matches the text on screen. A failure shows the error and disables save;
     * success passes the parsed amount on.
     */
    private void handleSaveButtonClick(@NonNull View view) {
        // The ID must match the EditText wired up in onCreateView, and getText is assumed
        // non-null.
        Editable buyDollarAmountEditable = ((TextInputEditText) requireView().findViewById(R.id.textinputedittext_investmentstransferdollartodollarbuyenterdollaramount_buydollaramount)).getText();
        //noinspection ConstantConditions
        String buyDollarAmountEditTextNumberDecimal = buyDollarAmountEditable.toString();

        ParseAndValidateBuyDollarAmountResult buyDollarAmountParseAndValidateResult = parseAndValidateBuyDollarAmount(buyDollarAmountEditTextNumberDecimal);

        if (buyDollarAmountParseAndValidateResult.hasError()) {
            updateViewToShowBuyDollarAmountError(buyDollarAmountParseAndValidateResult.Error);
        } else {
            // Reached only when the result carries no error, so BuyDollarAmount is set here.
            mInvestmentsTransferDollarToDollarBuyEnterDollarAmountListener.onInvestmentsTransferDollarToDollarBuyEnterDollarAmountSaveButtonClick(mListItemContentWithId, buyDollarAmountParseAndValidateResult.BuyDollarAmount);
        }
    }

    /**
     * String values go into the Bundle as they are, BigDecimals as canonical strings, and the max
     * length as an int. The arguments must be set before the fragment is attached so onCreate can
     * read them.
     */
    @NonNull
    public static InvestmentsTransferDollarToDollarBuyEnterDollarAmountFragment newInstance(@NonNull String fundName,
                                                                                            @NonNull String listItemContentWithId,
                                                                                            @NonNull String currentBalanceLabel,
                                                                                            @NonNull String currentBalance,
                                                                                            @NonNull String tickerSymbolLabel,
                                                                                            @NonNull String tickerSymbolValue,
                                                                                            @Nullable String detailsButtonLabel,
                                                                                            @Nullable String detailsButtonUri,
                                                                                            @Nullable String detailsButtonScreenTitle,
                                                                                            @Nullable String detailsButtonListItemContent,
                                                                                            @NonNull String title,
                                                                                            @Nullable BigDecimal remainingDollarAmount,
                                                                                            @NonNull BigDecimal buyDollarAmountInitialValue,
                                                                                            @Nullable String buyDollarAmountHint,
                                                                                            @Nullable String buyDollarAmountHelperText,
                                                                                            @NonNull BigDecimal buyDollarAmountMinValue,
                                                                                            int buyDollarAmountMaxLength) {
        InvestmentsTransferDollarToDollarBuyEnterDollarAmountFragment fragment = new InvestmentsTransferDollarToDollarBuyEnterDollarAmountFragment();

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
        // remainingDollarAmount is the only nullable amount, so AmountHelper.toCanonicalString
        // receives null here when no remaining amount is given.
        arguments.putString(ArgumentKey_RemainingDollarAmountCanonical, AmountHelper.toCanonicalString(remainingDollarAmount));
        arguments.putString(ArgumentKey_BuyDollarAmountInitialValueCanonical, AmountHelper.toCanonicalString(buyDollarAmountInitialValue));
        arguments.putString(ArgumentKey_BuyDollarAmountHint, buyDollarAmountHint);
        arguments.putString(ArgumentKey_BuyDollarAmountHelperText, buyDollarAmountHelperText);
        arguments.putString(ArgumentKey_BuyDollarAmountMinValueCanonical, AmountHelper.toCanonicalString(buyDollarAmountMinValue));
        arguments.putInt(ArgumentKey_BuyDollarAmountMaxLength, buyDollarAmountMaxLength);
        fragment.setArguments(arguments);

        return fragment;
    }

    /**
     * Runs three checks in order, parse, then scale, then minimum, and returns on the first
     * failure. Every failure uses the same generic message. For example, a value of scale 3 such
     * as 12.345 fails the scale check. A value of 12.30 has scale 2 and moves on to the minimum
     * check, where it fails if AmountHelper.isLessThan reports it below mBuyDollarAmountMinValue.
     */
    private ParseAndValidateBuyDollarAmountResult parseAndValidateBuyDollarAmount(@NonNull String buyDollarAmountEditTextNumberDecimal) {
        // Parse the number decimal
        BigDecimal buyDollarAmount;
        try {
            buyDollarAmount = convertBuyDollarAmountEditTextNumberDecimalToBigDecimal(buyDollarAmountEditTextNumberDecimal);
        } catch (ParseException e) {
            // Generic error
            return new ParseAndValidateBuyDollarAmountResult(getString(R.string.investmentstransferdollartodollarbuyenterdollaramount_buydollaramounterrorgeneric));
        }

        // Handle no cents (whole dollars) and up to 2 decimal cents
        if (buyDollarAmount.scale() > 2) {
            // Generic error
            return new ParseAndValidateBuyDollarAmountResult(getString(R.string.investmentstransferdollartodollarbuyenterdollaramount_buydollaramounterrorgeneric));
        }

        // Ensure at least min value
        if (AmountHelper.isLessThan(buyDollarAmount, mBuyDollarAmountMinValue)) {
            // Generic error
            return new ParseAndValidateBuyDollarAmountResult(getString(R.string.investmentstransferdollartodollarbuyenterdollaramount_buydollaramounterrorgeneric));
        }

        // This constructor leaves Error null, so hasError() is false.
        return new ParseAndValidateBuyDollarAmountResult(buyDollarAmount);
    }

    /**
     * Clears the field error and re-enables save; the watcher calls it after every valid edit.
     */
    private void updateViewToHideBuyDollarAmountError() {
        TextInputLayout buyDollarAmountTextInputLayout = requireView().findViewById(R.id.textinputlayout_investmentstransferdollartodollarbuyenterdollaramount_buydollaramount);
        FormFieldHelper.hideError(buyDollarAmountTextInputLayout);

        MaterialButton saveButton = requireView().findViewById(R.id.button_investmentstransferdollartodollarbuyenterdollaramount_save);
        saveButton.setEnabled(true);
    }

    /**
     * Shows the message and disables save, which stays disabled until an edit makes the text valid
     * again.
     */
    private void updateViewToShowBuyDollarAmountError(@NonNull String errorMessage) {
        TextInputLayout buyDollarAmountTextInputLayout = requireView().findViewById(R.id.textinputlayout_investmentstransferdollartodollarbuyenterdollaramount_buydollaramount);
        FormFieldHelper.showError(buyDollarAmountTextInputLayout, errorMessage);

        MaterialButton saveButton = requireView().findViewById(R.id.button_investmentstransferdollartodollarbuyenterdollaramount_save);
        saveButton.setEnabled(false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments every field keeps its Java default: null for the strings and amounts,
        // and 0 for the max length.
        if (getArguments() != null) {
            // Load arguments
            mFundName = getArguments().getString(ArgumentKey_FundName);
            mListItemContentWithId = getArguments().getString(ArgumentKey_ListItemContentWithId);
            mCurrentBalanceLabel = getArguments().getString(ArgumentKey_CurrentBalanceLabel);
            mCurrentBalance = getArguments().getString(ArgumentKey_CurrentBalance);
            mTickerSymbolLabel = getArguments().getString(ArgumentKey_TickerSymbolLabel);
            mTickerSymbolValue = getArguments().getString(ArgumentKey_TickerSymbolValue);
            mDetailsButtonLabel = getArguments().getString(ArgumentKey_DetailsButtonLabel);
            mDetailsButtonUri = getArguments().getString(ArgumentKey_DetailsButtonUri);
            mDetailsButtonScreenTitle = getArguments().getString(ArgumentKey_DetailsButtonScreenTitle);
            mDetailsButtonListItemContent = getArguments().getString(ArgumentKey_DetailsButtonListItemContent);
            mTitle = getArguments().getString(ArgumentKey_Title);
            // Each Canonical string is converted back to the BigDecimal that newInstance stored.
            mRemainingDollarAmount = AmountHelper.fromCanonicalString(getArguments().getString(ArgumentKey_RemainingDollarAmountCanonical));
            mBuyDollarAmountInitialValue = AmountHelper.fromCanonicalString(getArguments().getString(ArgumentKey_BuyDollarAmountInitialValueCanonical));
            mBuyDollarAmountHint = getArguments().getString(ArgumentKey_BuyDollarAmountHint);
            mBuyDollarAmountHelperText = getArguments().getString(ArgumentKey_BuyDollarAmountHelperText);
            mBuyDollarAmountMinValue = AmountHelper.fromCanonicalString(getArguments().getString(ArgumentKey_BuyDollarAmountMinValueCanonical));
            mBuyDollarAmountMaxLength = getArguments().getInt(ArgumentKey_BuyDollarAmountMaxLength);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_investmentstransferdollartodollarbuyenterdollaramount, container, false);

        // Update bindings
        ((TextView) view.findViewById(R.id.textview_investmentstransferdollartodollarbuyenterdollaramount_currentbalancelabel)).setText(mCurrentBalanceLabel);
        ((TextView) view.findViewById(R.id.textview_investmentstransferdollartodollarbuyenterdollaramount_currentbalance)).setText(mCurrentBalance);
        ((TextView) view.findViewById(R.id.textview_investmentstransferdollartodollarbuyenterdollaramount_tickersymbollabel)).setText(mTickerSymbolLabel);
        ((TextView) view.findViewById(R.id.textview_investmentstransferdollartodollarbuyenterdollaramount_tickersymbolvalue)).setText(mTickerSymbolValue);

        MaterialButton detailsButton = view.findViewById(R.id.button_investmentstransferdollartodollarbuyenterdollaramount_details);
        detailsButton.setText(mDetailsButtonLabel);
        colorManager.styleSecondaryButton(detailsButton);
        // The click forwards the details URI, title and content to the listener, which decides
        // what screen to open.
        detailsButton.setOnClickListener(v -> mInvestmentsTransferDollarToDollarBuyEnterDollarAmountListener.onInvestmentsTransferDollarToDollarBuyEnterDollarAmountDetailsButtonClick(mDetailsButtonUri, mDetailsButtonScreenTitle, mDetailsButtonListItemContent));

        ((TextView) view.findViewById(R.id.textview_investmentstransferdollartodollarbuyenterdollaramount_title)).setText(mTitle);
        ((TextView) view.findViewById(R.id.textview_investmentstransferdollartodollarbuyenterdollaramount_remainingdollaramount)).setText(getString(R.string.investmentstransferdollartodollarbuyenterdollaramount_remainingformat, AmountFormatter.formatCurrency(mRemainingDollarAmount)));

        TextInputLayout buyDollarAmountLayout = view.findViewById(R.id.textinputlayout_investmentstransferdollartodollarbuyenterdollaramount_buydollaramount);
        // Error display is switched on up front; the watcher and save handler later show and hide
        // messages through FormFieldHelper.
        buyDollarAmountLayout.setErrorEnabled(true);
        colorManager.styleTextInputLayout(buyDollarAmountLayout);
        buyDollarAmountLayout.setHint(mBuyDollarAmountHint);
        buyDollarAmountLayout.setHelperText(mBuyDollarAmountHelperText);
        TextInputEditText buyDollarAmountEditText = view.findViewById(R.id.textinputedittext_investmentstransferdollartodollarbuyenterdollaramount_buydollaramount);
        // The initial text is set before the length filter and watcher are added. It is therefore
        // neither truncated nor validated, and save starts enabled whatever the value.
        if (AmountHelper.hasValue(mBuyDollarAmountInitialValue)) {
            buyDollarAmountEditText.setText(AmountFormatter.toInputString(mBuyDollarAmountInitialValue));
        }
        // Caps the character count, separators included, so a limit of 7 allows "1234.56" but
        // blocks an eighth character.
        buyDollarAmountEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(mBuyDollarAmountMaxLength) });
        // Validates after every edit, including deletions, and toggles the error display and save
        // button to match.
        buyDollarAmountEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                String buyDollarAmountEditTextNumberDecimal = s.toString();

                // Emptying the field parses as zero and is then judged against the minimum.
                ParseAndValidateBuyDollarAmountResult buyDollarAmountParseAndValidateResult = parseAndValidateBuyDollarAmount(buyDollarAmountEditTextNumberDecimal);

                if (buyDollarAmountParseAndValidateResult.hasError()) {
                    updateViewToShowBuyDollarAmountError(buyDollarAmountParseAndValidateResult.Error);
                } else {
                    updateViewToHideBuyDollarAmountError();
                }
            }
        });

        MaterialButton saveButton = view.findViewById(R.id.button_investmentstransferdollartodollarbuyenterdollaramount_save);
        colorManager.styleButton(saveButton);
        // Saving runs the full validation again, independently of the watcher's last result.
        saveButton.setOnClickListener(v -> handleSaveButtonClick(v));

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reports the fund name each time the fragment resumes, including on return from another
        // screen, so the listener must already be set.
        mInvestmentsTransferDollarToDollarBuyEnterDollarAmountListener.onInvestmentsTransferDollarToDollarBuyEnterDollarAmountResume(mFundName);
    }

    /**
     * Plain assignment that replaces any earlier listener; null is not rejected.
     */
    public void setListener(InvestmentsTransferDollarToDollarBuyEnterDollarAmountListener investmentsTransferDollarToDollarBuyEnterDollarAmountListener) {
        mInvestmentsTransferDollarToDollarBuyEnterDollarAmountListener = investmentsTransferDollarToDollarBuyEnterDollarAmountListener;
    }

    /**
     * Holds either an error message or a parsed amount. Each constructor sets one field and leaves
     * the other null.
     */
    private static class ParseAndValidateBuyDollarAmountResult {
        // Wrapper for parsing and validating results

        String Error;
        BigDecimal BuyDollarAmount;

        ParseAndValidateBuyDollarAmountResult(@NonNull BigDecimal buyDollarAmount) {
            BuyDollarAmount = buyDollarAmount;
        }

        ParseAndValidateBuyDollarAmountResult(@NonNull String error) {
            Error = error;
        }

        /**
         * Only a non-empty Error counts as a failure, so a success result has Error null and
         * BuyDollarAmount set.
         */
        boolean hasError() {
            return !TextUtils.isEmpty(Error);
        }
    }

    /**
     * Implemented by the host to receive the resume signal, details taps and saved amounts; the
     * fragment itself performs no navigation or saving.
     */
    public interface InvestmentsTransferDollarToDollarBuyEnterDollarAmountListener {
        void onInvestmentsTransferDollarToDollarBuyEnterDollarAmountResume(@NonNull String fundName);
        void onInvestmentsTransferDollarToDollarBuyEnterDollarAmountDetailsButtonClick(String uri, String title, String content);
        void onInvestmentsTransferDollarToDollarBuyEnterDollarAmountSaveButtonClick(String listItemContentWithId, BigDecimal buyDollarAmount);
    }
}
