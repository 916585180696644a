/*
 * Tests the settings tab of MainActivity: the point label tracking the user document, the intent
 * each button sends, and the language dialog's grid. Each test starts signed out, then
 * openSettings signs in a fresh uid through startSignedIn and selects the navigation_notifications
 * tab. click taps a button, drains the looper and returns the next recorded started intent.
 * langDialog finds the dialog by its "lang-edit" tag in the navigation host's child fragment
 * manager, and returns null once the dialog is dismissed. rows and checked read only the grid rows
 * that have been laid out.
 */
package com.torroren.honyaku

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.DialogFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.torroren.honyaku.define.AppDefine
import com.torroren.honyaku.entity.LangEntity
import com.torroren.honyaku.helper.LanguageManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * Firestore and Auth here outlive each test, so every test uses its own uid from newUid.
     */
    private val firestore = FirebaseFirestore.getInstance()

    @Before
    fun signOut() {
        FirebaseAuth.getInstance().signOut()
        idleMain()
    }

    private fun openSettings(uid: String): MainActivity {
        val activity = startSignedIn(uid).get()
        // The settings screen sits behind the navigation_notifications item of the bottom bar.
        activity.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_notifications
        idleMain()
        return activity
    }

    private fun click(activity: MainActivity, id: Int): Intent {
        activity.findViewById<AppCompatButton>(id).performClick()
        idleMain()
        // Robolectric hands each recorded intent out once, so every click gets the intent that
        // this tap started.
        return shadowOf(activity).nextStartedActivity
    }

    /** The dialog lives in the navigation host's own fragment manager, as the Settings fragment shows it there. */
    private fun langDialog(activity: MainActivity) = activity.supportFragmentManager
        .findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager
        .findFragmentByTag("lang-edit") as DialogFragment?

    /** The rows the grid has laid out: those that fit its 300dp. */
    private fun rows(grid: GridView) = (0 until grid.childCount).map { grid.getChildAt(it) }

    /**
     * Names of the laid-out rows whose checkMark is VISIBLE.
     */
    private fun checked(grid: GridView) = rows(grid)
        .filter { it.findViewById<ImageView>(R.id.checkMark).visibility == View.VISIBLE }
        .map { it.findViewById<TextView>(R.id.langName).text.toString() }

    @Test
    fun settingsShowPointsAndOpenEachAction() {
        val uid = newUid()
        val activity = openSettings(uid)
        val pointLabel = activity.findViewById<TextView>(R.id.pointLabel)
        // A new user starts with 60 points.
        assertEquals("60", pointLabel.text.toString())
        firestore.document("users/$uid").update("point", 75L)
        idleMain()
        assertEquals("75", pointLabel.text.toString())
        // Another tab takes the screen's view away, and with it the point updates.
        activity.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_home
        idleMain()
        firestore.document("users/$uid").update("point", 80L)
        idleMain()
        assertEquals("75", pointLabel.text.toString())
        // Returning to settings recreates the screen, so the buttons below come from the new view.
        activity.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_notifications
        idleMain()

        // Each of these buttons opens its URL with ACTION_VIEW.
        mapOf(
            R.id.buttonHelp to AppDefine.contactUrl,
            R.id.buttonCancel to "https://support.google.com/googleplay/answer/7018481",
            R.id.buttonQA to AppDefine.qAUrl,
            R.id.buttonTerm to AppDefine.termUrl
        ).forEach { (id, url) ->
            val intent = click(activity, id)
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(Uri.parse(url), intent.data)
        }
        // The point button starts PointActivity explicitly.
        assertEquals(PointActivity::class.java.name, click(activity, R.id.buttonPoint).component?.className)

        // The friend button wraps a plain-text ACTION_SEND in a chooser, and the text is
        // shareText, a space, then the store URL.
        val chooser = click(activity, R.id.buttonFriend)
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // getParcelableExtra without a class argument is deprecated on newer API levels but still
        // returns the inner intent.
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        assertEquals(activity.getString(R.string.shareText) + " " + AppDefine.storeUrl, send.getStringExtra(Intent.EXTRA_TEXT))

        activity.findViewById<AppCompatButton>(R.id.buttonLang).performClick()
        idleMain()
        // The language button shows the dialog straight away, with no further step.
        assertTrue(langDialog(activity)!!.dialog!!.isShowing)
    }

    @Test
    fun aLanguageTapSavesItAndMovesTheCheck() {
        val uid = newUid()
        val activity = openSettings(uid)
        activity.findViewById<AppCompatButton>(R.id.buttonLang).performClick()
        idleMain()
        val dialog = langDialog(activity)!!.dialog!!
        val grid = dialog.findViewById<GridView>(R.id.word_recycler_view)

        // The adapter holds every language of the assets; the grid shows those that fit.
        val names = LanguageManager.translateMap.map { it.full }
        // The adapter has exactly one entry for each non-blank line of translate_list.csv.
        assertEquals(activity.assets.open("translate_list.csv").reader().readLines().count { it.isNotBlank() }, grid.adapter.count)
        // The adapter keeps the order of LanguageManager.translateMap.
        assertEquals(names, (0 until grid.adapter.count).map { (grid.adapter.getItem(it) as LangEntity).full })
        // The laid-out rows are the first entries of that order.
        assertEquals(names.take(grid.childCount), rows(grid).map { it.findViewById<TextView>(R.id.langName).text.toString() })
        // A new user's language is English, so only English is checked.
        assertEquals(listOf("English"), checked(grid))

        // Tapping "Japanese" must store "ja" in local prefs, in MyApp.currentLang and in the user
        // document, show the registered toast, and move the check to the tapped row.
        rows(grid).first { it.findViewById<TextView>(R.id.langName).text == "Japanese" }.performClick()
        idleMain()
        assertEquals("ja", UserSetting.getData(UserSetting.lang, ""))
        assertEquals("ja", MyApp.currentLang)
        assertEquals("ja", firestore.document("users/$uid").get().result.data!!["lang"])
        assertEquals(activity.getString(R.string.registered), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("Japanese"), checked(grid))

        // The top close button removes the dialog fragment, so langDialog returns null.
        dialog.findViewById<ImageView>(R.id.closeBtn).performClick()
        idleMain()
        assertNull(langDialog(activity))

        activity.findViewById<AppCompatButton>(R.id.buttonLang).performClick()
        idleMain()
        val reopened = langDialog(activity)!!.dialog!!
        // Reopening builds a new dialog whose check still reflects the saved language.
        assertEquals(listOf("Japanese"), checked(reopened.findViewById(R.id.word_recycler_view)))
        // The bottom close button also removes the dialog.
        reopened.findViewById<TextView>(R.id.bottomCloseBtn).performClick()
        idleMain()
        assertNull(langDialog(activity))
    }
}
