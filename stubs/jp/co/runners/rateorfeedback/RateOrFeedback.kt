// Replacement for the RateOrFeedback UI library (review prompt): showIfNeeds asks whether the user
// likes the app, once the app was installed longer ago than the set term and last asked longer ago
// than the set interval (kept in SharedPreferences). "Yes" leads to a review request that opens the
// Play Store URL; "no" leads to a feedback request that runs the given action.
package jp.co.runners.rateorfeedback

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

class RateOrFeedback(private val fragment: Fragment) {
    private var playStoreUrl = ""
    private var reviewRequestId = 0
    private var intervalSeconds = 0L
    private var notShowTermSeconds = 0L
    private var askMessage = ""
    private var askPositiveTitle = ""
    private var askNegativeTitle = ""
    private var reviewMessage = ""
    private var reviewPositiveTitle = ""
    private var reviewNegativeTitle = ""
    private var feedbackMessage = ""
    private var feedbackPositiveTitle = ""
    private var feedbackNegativeTitle = ""
    private var feedbackOnPositive: () -> Unit = {}

    fun setPlayStoreUrl(url: String) = apply { playStoreUrl = url }
    fun setReviewRequestId(id: Int) = apply { reviewRequestId = id }
    fun setIntervalFromPreviousShowing(seconds: Long) = apply { intervalSeconds = seconds }
    fun setNotShowTermSecondsFromInstall(seconds: Long) = apply { notShowTermSeconds = seconds }
    fun setAskLikeAppDialogMessage(message: String) = apply { askMessage = message }
    fun setAskLikeAppDialogPositiveTitle(title: String) = apply { askPositiveTitle = title }
    fun setAskLikeAppDialogNegativeTitle(title: String) = apply { askNegativeTitle = title }
    fun setRequestReviewDialogMessage(message: String) = apply { reviewMessage = message }
    fun setRequestReviewDialogPositiveTitle(title: String) = apply { reviewPositiveTitle = title }
    fun setRequestReviewDialogNegativeTitle(title: String) = apply { reviewNegativeTitle = title }
    fun setRequestFeedbackDialogMessage(message: String) = apply { feedbackMessage = message }
    fun setRequestFeedbackDialogOnPositive(action: () -> Unit) = apply { feedbackOnPositive = action }
    fun setRequestFeedbackDialogPositiveTitle(title: String) = apply { feedbackPositiveTitle = title }
    fun setRequestFeedbackDialogNegativeTitle(title: String) = apply { feedbackNegativeTitle = title }

    fun showIfNeeds() {
        val activity = fragment.activity ?: return
        val now = System.currentTimeMillis()
        val installedAt = try {
            activity.packageManager.getPackageInfo(activity.packageName, 0).firstInstallTime
        } catch (e: PackageManager.NameNotFoundException) {
            return
        }
        val prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val lastShownAt = prefs.getLong(KEY_LAST_SHOWN, 0L)
        if (now - installedAt <= notShowTermSeconds * 1000) return
        if (now - lastShownAt <= intervalSeconds * 1000) return
        prefs.edit().putLong(KEY_LAST_SHOWN, now).apply()
        showAskDialog(activity)
    }

    private fun showAskDialog(activity: Activity) {
        AlertDialog.Builder(activity)
            .setMessage(askMessage)
            .setPositiveButton(askPositiveTitle) { _, _ -> showReviewDialog(activity) }
            .setNegativeButton(askNegativeTitle) { _, _ -> showFeedbackDialog(activity) }
            .show()
    }

    private fun showReviewDialog(activity: Activity) {
        AlertDialog.Builder(activity)
            .setMessage(reviewMessage)
            .setPositiveButton(reviewPositiveTitle) { _, _ ->
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(playStoreUrl)))
            }
            .setNegativeButton(reviewNegativeTitle, null)
            .show()
    }

    private fun showFeedbackDialog(activity: Activity) {
        AlertDialog.Builder(activity)
            .setMessage(feedbackMessage)
            .setPositiveButton(feedbackPositiveTitle) { _, _ -> feedbackOnPositive() }
            .setNegativeButton(feedbackNegativeTitle, null)
            .show()
    }

    private companion object {
        const val PREFS_NAME = "RateOrFeedback"
        const val KEY_LAST_SHOWN = "lastShownAt"
    }
}
