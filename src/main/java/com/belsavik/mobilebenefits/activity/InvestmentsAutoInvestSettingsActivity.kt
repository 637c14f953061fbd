/*
 * Builds an auto-invest settings form from a server-described Screen: a switch, a cash-balance
 * field, an optional suspension block, links, and a submit that posts the edited Screen back.
 * bindScreen reads every label, limit and warning from list items looked up by key and wires the
 * listeners. It also uses the suspended checkbox to decide whether the suspension block and its
 * date picker appear. The submit button and the keyboard Done action both call submitForm.
 * submitForm checks the amount against the threshold and increment, writes the switch, amount and
 * suspension date into that same Screen object, and posts it as form bytes. The suspendedCalendar
 * field is shared by the date picker and submitForm, and CashBalanceWatcher keeps the field text
 * as a dollar sign followed by digits.
 */
package com.belsavik.mobilebenefits.activity

import android.app.DatePickerDialog
import android.net.Uri
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.belsavik.mobilebenefits.LoadingViewType
import com.belsavik.mobilebenefits.ScreenType
import com.belsavik.mobilebenefits.rki.R
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.SimpleDate
import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceHelper
import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceQuery
import util.LinkTextFormatter
import util.CalendarUtils
import util.setEditorAction
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class InvestmentsAutoInvestSettingsActivity : ScreenActivity() {

    /**
     * Holds the chosen suspension end date. It is assigned only in the suspended branch of
     * bindScreen, so reading it on a screen that arrived unsuspended would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var suspendedCalendar: Calendar

    override fun bindScreen(screen: Screen?, restoringFromSavedInstanceStateBundle: Boolean) {
        setContentView(R.layout.activity_investmentsautoinvestsettings)
        setToolbarTitle(screen?.title)
        navigateHome()
        restoreScreen(screen)

        // Each requireNotNull throws IllegalArgumentException when the keyed item or its text is
        // absent, so binding fails instead of running without limits; toInt also throws if the
        // text is not a whole number.
        val minValue = requireNotNull(ResourceQuery.getFirstLineName(ResourceQuery.getFirstListItem("InvestmentsAutoInvestSettingsThreshold", screen))?.toInt())
        val warningMinimumNotMet = requireNotNull(ResourceQuery.getFirstLineName(ResourceQuery.getFirstListItem("InvestmentsAutoInvestSettingsWarningMustBeGreater", screen)))
        // The increment comes from the cash-balance field's own text-field settings, not from a
        // separate list item.
        val increment = requireNotNull(ResourceQuery.getFirstListItem("InvestmentsAutoInvestSettingsCashBalance", screen)?.input?.textField?.increment?.toInt())
        val warningIncrementNotMet = requireNotNull(ResourceQuery.getFirstLineName(ResourceQuery.getFirstListItem("InvestmentsAutoInvestSettingsWarningMustBeIncrement", screen)))
        val enableAutoInvestCheckBox = requireNotNull(ResourceQuery.getFirstListItem("InvestmentsAutoInvestSettingsEnableAutoInvestCheckbox", screen))
        val cashBalance = requireNotNull(ResourceQuery.getFirstListItem("InvestmentsAutoInvestSettingsCashBalance", screen))
        // A default of 0 is treated below as no amount and leaves the field empty.
        val cashBalanceDefaultInt = cashBalance.input.textField.defaultValue.toInt()
        val moreInfo = requireNotNull(ResourceQuery.getFirstListItem("InvestmentsAutoInvestMoreInfoLink", screen))

        val enableSuspendSwitch = findViewById<SwitchCompat>(R.id.switch_investmentsautoinvest_enablesuspend)
        val cashInputLayout = findViewById<TextInputLayout>(R.id.textinputlayout_investmentsautoinvest_cashBalance)
        val cashInput = findViewById<TextInputEditText>(R.id.textinput_investmentsautoinvest_cashBalance)
        val settingsTextView = findViewById<TextView>(R.id.textview_investmentsautoinvest_screentext)
        val learnMoreButton = findViewById<MaterialButton>(R.id.button_investmentsautoinvest_learnmore)
        val submitButton = findViewById<MaterialButton>(R.id.button_investmentsautoinvest_submit)
        val suspendedLayout = findViewById<LinearLayout>(R.id.layout_investmentsautoinvest_suspended)
        val suspendedTextView = findViewById<TextView>(R.id.textview_investmentsautoinvest_suspendedtext)
        val editLinkButton = findViewById<MaterialButton>(R.id.button_investmentsautoinvest_editbutton)
        val viewDivider = findViewById<View>(R.id.view_investmentsautoinvest_divider1)
        val disclaimer = findViewById<TextView>(R.id.textview_investmentsautoinvest_custodiandisclaimer)

        setCashScreenEnabled(enableAutoInvestCheckBox.input.checkbox.isChecked, cashInputLayout, settingsTextView)
        // The switch is set before its listener is attached, so this initial assignment does not
        // fire the listener.
        enableSuspendSwitch.isChecked = enableAutoInvestCheckBox.input.checkbox.isChecked
        enableSuspendSwitch.text = enableAutoInvestCheckBox.input.title
        TextInputStyler.styleSwitch(enableSuspendSwitch)
        // toggling auto-invest hides the suspension block
        enableSuspendSwitch.setOnCheckedChangeListener { _, isChecked ->
            setCashScreenEnabled(isChecked, cashInputLayout, settingsTextView)
            // Any toggle, on or off, hides the suspension block. submitForm derives the suspended
            // flag from this visibility, so touching the switch ends the suspension on the next
            // submit.
            suspendedLayout.visibility = View.GONE
            viewDivider.visibility = View.GONE
        }

        cashInputLayout.hint = ResourceQuery.getFirstLineName(cashBalance)
        // The second line of the cash-balance item supplies the helper text, so that item needs at
        // least two lines.
        cashInputLayout.helperText = cashBalance.lines[1].name
        cashInputLayout.isErrorEnabled = true
        TextInputStyler.styleInputLayout(cashInputLayout)

        // Example: a default of 500 shows "$500", the same shape CashBalanceWatcher produces.
        val cashBalanceValue = if (cashBalanceDefaultInt != 0) String.format("$%d", cashBalanceDefaultInt) else ""
        cashInput.setText(cashBalanceValue)
        // The limit counts the leading dollar sign, leaving room for nine digits.
        cashInput.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(10)) //{ limit cash balance input to 10 characters }
        cashInput.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                cashInput.setSelection(cashInput.length()) //{ move cursor to the end }
            }
        }

        // The watcher is attached after the default text is set, so only later edits pass through
        // it.
        cashInput.addTextChangedListener(CashBalanceWatcher(cashInput))
        // Done hides the keyboard and submits with the same arguments as the button; the suspended
        // flag is read at the moment of submission.
        setEditorAction(cashInput, EditorInfo.IME_ACTION_DONE) {
            hideKeyboard()
            submitForm(screen, enableSuspendSwitch, cashInputLayout, cashInput, minValue, warningMinimumNotMet, increment, warningIncrementNotMet, suspendedLayout.visibility == View.VISIBLE)
        }

        settingsTextView.text = ResourceQuery.getFirstLineName(ResourceQuery.getFirstListItem("InvestmentsAutoInvestSettingsText", screen))

        learnMoreButton.text = ResourceQuery.getFirstLineValue(moreInfo)
        TextInputStyler.styleButton(learnMoreButton)
        // Opens the more-info item's URI as a learn-more screen.
        learnMoreButton.setOnClickListener { startScreen(Uri.parse(moreInfo.uri), null, ScreenType.InvestmentsAutoInvestLearnMore, NavigationLevel.Other) }

        // Only the label is taken here; submitForm looks the action up again for its URI.
        val submitAction = ResourceHelper.getFirstSubmitAction(screen)
        submitButton.text = submitAction?.name
        TextInputStyler.stylePrimaryButton(submitButton)
        submitButton.setOnClickListener {
            submitForm(
                screen, enableSuspendSwitch, cashInputLayout, cashInput, minValue,
                warningMinimumNotMet, increment, warningIncrementNotMet, suspendedLayout.visibility == View.VISIBLE
            )
        }

        // Custodian disclaimer
        val custodianDisclaimerText = ResourceQuery.getFirstListItem("InvestmentsCustodianDisclaimerText", screen)
        // The disclaimer shows only when the item exists and its first line is non-empty.
        // LinkMovementMethod makes the links built by LinkTextFormatter respond to taps.
        if (custodianDisclaimerText != null) {
            val disclaimer1Text = ResourceQuery.getFirstLineName(custodianDisclaimerText)
            if (disclaimer1Text.isNotEmpty()) {
                val htmlText = LinkTextFormatter.format(disclaimer1Text, this)
                disclaimer.text = htmlText
                disclaimer.movementMethod = LinkMovementMethod.getInstance()
                disclaimer.visibility = View.VISIBLE
            }
        }

        val suspendedCheckbox = ResourceQuery.getFirstListItem("InvestmentsAutoInvestSettingsIsSuspendedCheckbox", screen)
        // A missing item or checkbox counts as not suspended.
        val isSuspended = suspendedCheckbox?.input?.checkbox?.isChecked ?: false
        if (isSuspended) {
            val suspendedText = ResourceQuery.getFirstListItem("InvestmentsAutoInvestSettingsSuspendedUntil", screen)
            val editLinkText = ResourceQuery.getFirstListItem("InvestmentsAutoInvestSettingsEditSuspendEndDateLink", screen)
            val suspendEndDate = ResourceQuery.getFirstListItem("InvestmentsAutoInvestSettingsSuspendEndDate", screen)

            val suspendedTextValue = requireNotNull(ResourceQuery.getFirstLineName(suspendedText))
            val editLinkTextValue = requireNotNull(ResourceQuery.getFirstLineName(editLinkText))
            // Every suspended-only value is required, so a suspended screen lacking any of them
            // throws here.
            suspendedCalendar = requireNotNull(suspendEndDate?.input?.datePicker?.simpleDate?.calendar)
            val warningSuspendEndDateInPast = requireNotNull(ResourceQuery.getFirstLineName(
                ResourceQuery.getFirstListItem("InvestmentsAutoInvestSettingsWarningSuspendEndDateMustBeInFuture", screen)
            ))
            val warningSuspendEndDateTooFarInFuture = requireNotNull(ResourceQuery.getFirstLineName(
                ResourceQuery.getFirstListItem("InvestmentsAutoInvestSettingsWarningSuspendEndDateMustBeNotLonger", screen)
            ))
            val maxSuspensionPeriodValue = requireNotNull(ResourceQuery.getFirstLineName(
                ResourceQuery.getFirstListItem("InvestmentsAutoInvestSettingsMaxSuspensionPeriodValue", screen)
            )?.toInt()) //days

            // A US pattern without leading zeros: month 3, day 5 shows as 3/5 followed by the
            // four-digit year.
            val dateFormat = SimpleDateFormat("M/d/yyyy", Locale.US)
            // If the switch was on, clearing it fires its listener, which disables the cash field
            // and hides the suspension block. The steps at the end of this method then re-disable
            // the field and show the block again, so they must stay after this assignment.
            enableSuspendSwitch.isChecked = false
            suspendedTextView.text = String.format("%s%s", suspendedTextValue, dateFormat.format(suspendedCalendar.timeInMillis))
            editLinkButton.text = editLinkTextValue
            TextInputStyler.styleButton(editLinkButton)

            // Computed once when the screen binds, while the maximum date is recomputed on every
            // click.
            val minDate = CalendarUtils.addDays(Calendar.getInstance(), 1) //{ set minimum date to tomorrow }
            editLinkButton.setOnClickListener {
                val onDateSetListener = DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
                    val calendar = Calendar.getInstance()
                    // set changes only the date fields, so the current time of day is kept for the
                    // comparisons below.
                    calendar.set(year, month, dayOfMonth)
                    // The picker's bounds already restrict selection; these checks repeat them and
                    // show warning dialogs.
                    if (calendar.timeInMillis < minDate.timeInMillis) {
                        AlertDialog.Builder(this)
                            .setTitle(R.string.all_titleerror)
                            .setMessage(warningSuspendEndDateInPast)
                            .setPositiveButton(android.R.string.ok) { _, _ -> }
                            .show()
                    } else {
                        //{ Compare the chosen date with today. }
                        val endDate = Calendar.getInstance()
                        // The day count from the chosen date to now is compared with the screen's
                        // maximum. The warning text gets that maximum through String.format, so a
                        // maximum of 90 fills its number placeholder with 90.
                        val elapsedDays = CalendarUtils.daysBetween(calendar, endDate)
                        if (elapsedDays > maxSuspensionPeriodValue) {
                            AlertDialog.Builder(this)
                                .setTitle(R.string.all_titleerror)
                                .setMessage(String.format(warningSuspendEndDateTooFarInFuture, maxSuspensionPeriodValue))
                                .setPositiveButton(android.R.string.ok) { _, _ -> }
                                .show()
                        } else {
                            // Only an accepted date updates the shared calendar and the label; a
                            // rejected date leaves both unchanged.
                            suspendedCalendar.set(year, month, dayOfMonth)
                            suspendedTextView.text = String.format("%s%s", suspendedTextValue, dateFormat.format(suspendedCalendar.timeInMillis))
                        }
                    }
                }
                // Opens on the current suspension end date; Calendar.MONTH is zero-based, as
                // DatePickerDialog expects.
                val datePickerDialog = DatePickerDialog(
                    this, onDateSetListener,
                    suspendedCalendar.get(Calendar.YEAR),
                    suspendedCalendar.get(Calendar.MONTH),
                    suspendedCalendar.get(Calendar.DAY_OF_MONTH)
                )
                datePickerDialog.datePicker.minDate = minDate.timeInMillis
                val maxDate = CalendarUtils.addDays(Calendar.getInstance(), maxSuspensionPeriodValue) //{ set maximum date to maxSuspensionPeriodValue }
                datePickerDialog.datePicker.maxDate = maxDate.timeInMillis
                datePickerDialog.show()
            }
            // A suspended screen starts with the cash field disabled even when the server checkbox
            // was on.
            setCashScreenEnabled(false, cashInputLayout, settingsTextView)
        }
        // These run last so that they override the GONE set by the switch listener when the
        // suspended branch cleared the switch.
        suspendedLayout.visibility = if (isSuspended) View.VISIBLE else View.GONE
        viewDivider.visibility = if (isSuspended) View.VISIBLE else View.GONE
    }

    /**
     * Enables or disables the cash field and the settings text together.
     */
    private fun setCashScreenEnabled(action: Boolean, cashInputLayout: TextInputLayout, settingsTextView: TextView) {
        cashInputLayout.isEnabled = action
        settingsTextView.isEnabled = action
    }

    /**
     * Validates the amount only when auto-invest is on. On success it writes the form state into
     * the Screen and posts it; on failure it sets an error on the field and posts nothing.
     */
    private fun submitForm(screen: Screen?, enableAutoInvestCheckBox: SwitchCompat, cashInputLayout: TextInputLayout, cashInput: TextInputEditText, threshhold: Int, warningMustBeGreater: String, increment: Int, warningMustBeIncrement: String, isSuspended: Boolean) {
        // Dollar signs are stripped, and empty or non-numeric text parses as 0, which fails the
        // threshold check when auto-invest is on. For example, "$275" becomes 275.
        val cashBalance = cashInput.text.toString().replace("$", "").toIntOrNull() ?: 0
        // With threshold 100 and increment 50, 275 passes this check but leaves remainder 25 and
        // gets the increment warning, while 250 passes both.
        if (enableAutoInvestCheckBox.isChecked && cashBalance < threshhold) {
            cashInputLayout.error = warningMustBeGreater
        } else if (enableAutoInvestCheckBox.isChecked && cashBalance % increment != 0) {
            cashInputLayout.error = warningMustBeIncrement
        } else {
            // A null screen means nothing is posted and no message is shown.
            if (screen != null) {
                ResourceQuery.getFirstListItem("InvestmentsAutoInvestSettingsEnableAutoInvestCheckbox", screen)?.input?.checkbox?.isChecked = enableAutoInvestCheckBox.isChecked
                // Turning auto-invest off submits "0" whatever amount was typed.
                ResourceQuery.getFirstListItem("InvestmentsAutoInvestSettingsCashBalance", screen)?.input?.textField?.setValue(if (enableAutoInvestCheckBox.isChecked) cashBalance.toString() else "0")

                val timePicker = ResourceQuery.getFirstListItem("InvestmentsAutoInvestSettingsSuspendEndDate", screen)?.input?.datePicker
                if (timePicker != null) {
                    // suspendedCalendar is read only when isSuspended is true. That requires the
                    // block to be visible, which happens only after the calendar was assigned in
                    // bindScreen.
                    timePicker.simpleDate = if (isSuspended) SimpleDate.create(suspendedCalendar) else null
                }

                ResourceQuery.getFirstListItem("InvestmentsAutoInvestSettingsIsSuspendedCheckbox", screen)?.input?.checkbox?.isChecked = isSuspended
                if (!isSuspended)
                    // When not suspended, the date picker's default date is cleared as well as its
                    // selected date.
                    ResourceQuery.getFirstListItem("InvestmentsAutoInvestSettingsSuspendEndDate", screen)?.input?.datePicker?.defaultXmlDate = null

                val submitAction = ResourceHelper.getFirstSubmitAction(screen)
                // The edited Screen itself is serialized, so every assignment above is carried in
                // the post.
                val screenAsByteArray = screen.screenAsFormByteArray
                postForm(screenAsByteArray, Uri.parse(submitAction?.uri), LoadingViewType.SubmittingForm)
            }
        }
    }

    /**
     * Rewrites each edit of the cash field into a dollar sign followed by digits.
     */
    internal class CashBalanceWatcher(private val cashInput: TextInputEditText) : TextWatcher {
        /**
         * Holds the last text this watcher wrote. Text equal to it is skipped, so the watcher's
         * own setText is not reformatted again.
         */
        private var current = ""

        override fun afterTextChanged(s: Editable) {
            if (s.toString() != current) {
                // The watcher detaches during its own setText so that edit does not re-enter
                // afterTextChanged; it reattaches at the end.
                cashInput.removeTextChangedListener(this)
                // Example: pasted "1,250" cleans to "1250" and becomes "$1250", and typing "x"
                // after "$12" gives "12x", which is reduced back to "$12".
                val cleanString = s.toString().replace("[$,]".toRegex(), "")
                val formatted: String
                if (cleanString.isNotEmpty()) {
                    formatted = String.format("%s$%s", if (cleanString.startsWith("-")) "-" else "", cleanString.replaceAfterLast("-", "").replace("[^\\d]".toRegex(), ""))
                    current = formatted
                    cashInput.setText(formatted)
                    // Keeps the cursor at the end after each reformat.
                    cashInput.setSelection(cashInput.length())
                } else {
                    // Text holding only dollar signs or commas empties the field. For example,
                    // deleting the digit from "$5" leaves "$", which is cleared.
                    current = ""
                    cashInput.setText(current)
                }
                cashInput.addTextChangedListener(this)
            }
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
    }
}
