package app.intents

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import com.belsavik.mobilebenefits.MobileBenefits
import com.belsavik.mobilebenefits.rki.R
import migration.PreferencesMigrator
import utils.boolean
import utils.calendar
import utils.daysSince
import utils.int
import utils.string
import utils.year
import java.util.Calendar

internal class RateTheAppManager(context: Context) {
    companion object {
        private lateinit var instance: RateTheAppManager

        @JvmStatic
        fun getOrCreate(context: Context): RateTheAppManager {
            // Only the first context opens the preferences; later calls return that same instance.
            if (!::instance.isInitialized) {
                instance = RateTheAppManager(context)
            }

            return instance
        }

        /**
         * Migrates the legacy RateTheApp preferences to the new "encrypted" preferences file.
         */
        @JvmStatic
        fun migrateLegacyPreferences(context: Context) {
            val sharedPreferences = context.getSharedPreferences("RateTheAppManager", Context.MODE_PRIVATE)
            val encryptedPreferences = getOrCreate(context).preferences

            // The copy must finish before the legacy file is deleted below.
            PreferencesMigrator.copySafe(sharedPreferences, encryptedPreferences)

            // Once the legacy preferences are migrated, delete the legacy preferences file.
            context.deleteSharedPreferences("RateTheAppManager")
        }
    }

    private val preferences: SharedPreferences

    init {
        preferences = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
            .let { masterKeyAlias ->
                EncryptedSharedPreferences.create(
                    "Encrypted_RateTheAppPreferences",
                    masterKeyAlias,
                    context,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                )
            }
    }

    var isEnabled: Boolean by preferences.boolean("IsEnabled")

    /** App version on which the user chose to rate the app. */
    private var ratedVersion: String by preferences.string("RateTheAppRatedVersionKey")

    /** App version seen at the last version check. */
    private var currentVersion: String by preferences.string("RateTheAppCurrentVersionKey")

    /** Number of times the rate prompt has been shown in the current year. */
    private var countByYear: Int by preferences.int("RateTheAppCountByYearKey")

    /** Number of successful user actions since the counter was last reset. */
    private var successfulCounter: Int by preferences.int("RateTheAppCounterSuccessfulKey")

    private var lastShowDate: Calendar by preferences.calendar("RateTheAppLastShowDateKey")

    /**
     * Set by [recordSuccessfulAction] and consumed by [showRatePopup], which then evaluates
     * whether the popup should be shown.
     *
     * @see recordSuccessfulAction
     * @see showRatePopup
     */
    private var pendingShow = false

    fun checkVersionChange() {

        // It is possible that the last show date preference has not yet been created
        // if it has not yet been written to by setting a value. In this case we set it
        // to the current time so that we give at least 30 days from
        // the first time the user has the app (for the purposes of this feature)
        if (preferences.getString("RateTheAppLastShowDateKey", null) == null) {
            lastShowDate = Calendar.getInstance()
        }

        // reset counter by year at the beginning of the year
        if (Calendar.getInstance().year != lastShowDate.year) {
            countByYear = 0
        }
        // A new version name restarts the 30-day wait and the action count, so each version gets
        // its own grace period.
        if (currentVersion != MobileBenefits.getVersionName()) {
            currentVersion = MobileBenefits.getVersionName()
            lastShowDate = Calendar.getInstance()
            successfulCounter = 0
        }
    }

    fun recordSuccessfulAction() {
        // While disabled, actions neither count nor arm the prompt.
        if (isEnabled) {
            successfulCounter = successfulCounter + 1
            pendingShow = true
        }
    }

    fun showRatePopup(context: Context, packageUri: Uri?) {
        if (!pendingShow) {
            return
        }

        // Cleared before the other checks, so each armed action leads to at most one evaluation,
        // even when a check below returns early.
        pendingShow = false

        if (!isEnabled) {
            return
        }

        if (packageUri == null) {
            return
        }

        // At most 3 prompts per calendar year.
        if (countByYear >= 3) {
            return
        }

        if (ratedVersion == MobileBenefits.getVersionName()) {
            return
        }

        if (successfulCounter < 5) {
            // With fewer than 5 successful actions, the prompt waits 30 days since the last show
            // or version change; from 5 actions on, the day check is skipped. For example, 2
            // actions and 12 days gives no prompt, while 5 actions after 1 day does.
            if (Calendar.getInstance().daysSince(lastShowDate) < 30) {
                return
            }
        }

        // Recorded before the dialog appears, so a shown prompt counts toward the yearly limit and
        // restarts the 30-day wait whichever button is pressed.
        lastShowDate = Calendar.getInstance()
        countByYear = countByYear + 1
        AnalyticsTracker.getInstance().trackScreen("RateTheAppPopup")

        AlertDialog.Builder(context)
            .setTitle(R.string.ratetheapp_title)
            .setMessage(
                String.format(context.getString(R.string.ratetheapp_message), context.getString(R.string.ApplicationLabel))
            )
            .setPositiveButton(R.string.ratetheapp_buttonpositive) { _, _ ->
                successfulCounter = 0
                AnalyticsTracker.getInstance().trackEvent("RateTheAppRateNow")
                // Blocks further prompts until the version name changes.
                ratedVersion = MobileBenefits.getVersionName()
                context.startActivity(IntentFactory.createViewIntent(packageUri))
            }
            .setNegativeButton(R.string.ratetheapp_buttonnegative) { _, _ ->
                successfulCounter = 0
                AnalyticsTracker.getInstance().trackEvent("RateTheAppMaybeLater")
            }
            .setCancelable(false)
            .show()
    }
}
