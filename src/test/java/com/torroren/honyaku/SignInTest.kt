/*
 * Tests MainActivity's sign-in flow. Signed out, it shows LaunchFragment with the bar hidden and
 * starts the sign-in intent. On sign-in it creates the user record with 60 points and "en", then
 * keeps prefs and the point label in step with the user document. It also covers the asset
 * language lists, skipping creation when a local uid exists, logout, and a destroyed screen
 * ignoring a logout notice. Each test starts signed out. destination reads the navigation
 * controller's current destination, and userDocument reads the user document or null.
 */
package com.torroren.honyaku

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.navigation.Navigation
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.torroren.honyaku.entity.LangEntity
import com.torroren.honyaku.helper.Alert
import com.torroren.honyaku.helper.LanguageManager
import com.torroren.honyaku.util.NotificationCenter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private val firestore = FirebaseFirestore.getInstance()

    @Before
    fun signOut() {
        FirebaseAuth.getInstance().signOut()
        idleMain()
    }

    /**
     * Returns null when no destination is set.
     */
    private fun destination(activity: MainActivity) =
        Navigation.findNavController(activity, R.id.nav_host_fragment).currentDestination?.id

    /**
     * Returns null when no user document exists.
     */
    private fun userDocument(uid: String) = firestore.document("users/$uid").get().result.data

    @Test
    fun signedOutStartShowsLaunchAndOpensSignIn() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleMain()

        // While signed out, the start destination is the launch screen and the bottom bar is
        // INVISIBLE.
        assertEquals(R.id.LaunchFragment, destination(activity))
        assertEquals(View.INVISIBLE, activity.findViewById<BottomNavigationView>(R.id.nav_view).visibility)
        // Opening signed out starts the FirebaseUI sign-in intent right away.
        assertEquals("com.firebase.ui.auth.SIGN_IN", shadowOf(activity).nextStartedActivityForResult.intent.action)
        activity.findViewById<AppCompatButton>(R.id.loginBtn).performClick()
        // Robolectric hands each recorded intent out once, so this second check proves the login
        // button started a new sign-in.
        assertEquals("com.firebase.ui.auth.SIGN_IN", shadowOf(activity).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun signInCreatesTheUserAndFollowsItsDocument() {
        val uid = newUid()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleMain()

        // Signs in after the screen is already running, so the screen must react to the auth
        // change itself.
        FirebaseAuth.getInstance().signInWithUid(uid)
        // Waits for the point value to reach local prefs, which shows the user record was created.
        waitUntil("the user record") { UserSetting.getIntData(UserSetting.point, -1) == 60 }

        assertEquals(R.id.navigation_home, destination(activity))
        assertEquals(View.VISIBLE, activity.findViewById<BottomNavigationView>(R.id.nav_view).visibility)
        val user = userDocument(uid)!!
        // The new document holds the uid, 60 points and "en", and the uid and language are
        // mirrored into prefs.
        assertEquals(uid, user["uid"])
        assertEquals(60L, user["point"])
        assertEquals("en", user["lang"])
        assertEquals(uid, UserSetting.getData(UserSetting.uid, ""))
        assertEquals("en", UserSetting.getData(UserSetting.lang, ""))
        assertEquals("60", activity.findViewById<TextView>(R.id.pointLabel).text.toString())
        // The language lists come from the assets, sorted by name.
        assertEquals(LangEntity("Chinese (Simplified)", "zh-CN"), LanguageManager.translateMap.first())
        assertEquals(LanguageManager.translateMap.map { it.full }.sorted(), LanguageManager.translateMap.map { it.full })
        // In speechTranslateMap, each entry holds the code and then the name, and the sort is on
        // light, the field that holds the name there.
        assertEquals(LangEntity("cmn-Hans-CN", "Chinese (Simplified)"), LanguageManager.speechTranslateMap.first())
        assertEquals(LanguageManager.speechTranslateMap.map { it.light }.sorted(), LanguageManager.speechTranslateMap.map { it.light })

        // The backend changes the record: prefs and the point label follow.
        firestore.document("users/$uid").update("point", 42L)
        firestore.document("users/$uid").update("lang", "ja")
        idleMain()
        assertEquals(42, UserSetting.getIntData(UserSetting.point, 0))
        assertEquals("ja", UserSetting.getData(UserSetting.lang, ""))
        assertEquals("42", activity.findViewById<TextView>(R.id.pointLabel).text.toString())
    }

    @Test
    fun aNewUserRecordGoesUnderItsOwnUid() {
        val earlier = newUid()
        // An earlier user with 5 points is also set as MyApp.uid, so creating a new record must
        // not touch it.
        firestore.document("users/$earlier").set(mapOf("uid" to earlier, "point" to 5L))
        MyApp.uid = earlier
        val uid = newUid()

        UserSetting.makeUser(RuntimeEnvironment.getApplication(), uid)
        idleMain()

        // The new uid gets its own document with 60 points, the earlier document keeps 5, and
        // MyApp.uid moves to the new uid.
        assertEquals(60L, userDocument(uid)!!["point"])
        assertEquals(5L, userDocument(earlier)!!["point"])
        assertEquals(uid, MyApp.uid)
    }

    @Test
    fun aLocalRecordSkipsTheUserCreation() {
        val uid = newUid()
        // A uid already saved locally makes sign-in skip creating the user document, so none
        // exists afterwards.
        UserSetting.saveData(UserSetting.uid, uid)
        FirebaseAuth.getInstance().signInWithUid(uid)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleMain()

        assertEquals(R.id.navigation_home, destination(activity))
        assertEquals(View.VISIBLE, activity.findViewById<BottomNavigationView>(R.id.nav_view).visibility)
        assertNull(userDocument(uid))
    }

    @Test
    fun logoutReturnsToLaunchWithTheBarHidden() {
        val activity = startSignedIn(newUid()).get()
        activity.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_notifications
        idleMain()

        // The logout button signs out of Firebase, goes back to the launch screen and hides the
        // bar.
        activity.findViewById<AppCompatButton>(R.id.buttonLogout).performClick()
        idleMain()

        assertNull(FirebaseAuth.getInstance().currentUser)
        assertEquals(R.id.LaunchFragment, destination(activity))
        assertEquals(View.INVISIBLE, activity.findViewById<BottomNavigationView>(R.id.nav_view).visibility)
    }

    @Test
    fun aClosedMainScreenNoLongerListens() {
        val controller = startSignedIn(newUid())
        // The screen is taken through pause, stop and destroy before the logout notice is created.
        controller.pause().stop().destroy()

        // A NotificationCenter is created with Alert.logoutAccount for the application context.
        NotificationCenter(RuntimeEnvironment.getApplication(), Alert.logoutAccount)
        idleMain()

        // The bar stays VISIBLE, so nothing on the destroyed screen acted on the logout notice.
        assertEquals(View.VISIBLE, controller.get().findViewById<BottomNavigationView>(R.id.nav_view).visibility)
    }
}
