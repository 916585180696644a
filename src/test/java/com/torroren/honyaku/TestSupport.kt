package com.torroren.honyaku

import android.os.Looper
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.util.UUID

/** Runs what is queued on the main looper. */
fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

/** Idles the main looper until the condition holds, for work that also runs on other threads. */
fun waitUntil(what: String, timeoutMs: Long = 15000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        idleMain()
        if (condition()) return
        if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
        Thread.sleep(20)
    }
}

/** Each test works on its own user, since the Firestore and Storage replacements outlive a test. */
fun newUid(): String = "user-" + UUID.randomUUID().toString().substring(0, 8)

/**
 * Starts the app as a signed-in user and waits for Home and the user record it makes.
 */
fun startSignedIn(uid: String): ActivityController<MainActivity> {
    FirebaseAuth.getInstance().signInWithUid(uid)
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    waitUntil("the user record") { UserSetting.getIntData(UserSetting.point, -1) == UserSetting.defaultPoint }
    return controller
}
