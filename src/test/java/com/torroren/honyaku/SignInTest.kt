package com.torroren.honyaku

import android.os.Looper
import android.view.View
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @Before
    fun signOut() {
        FirebaseAuth.getInstance().signOut()
    }

    @Test
    fun signedOutStartShowsLaunchAndOpensSignIn() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        val navController = androidx.navigation.Navigation.findNavController(activity, R.id.nav_host_fragment)
        assertEquals(R.id.LaunchFragment, navController.currentDestination?.id)
        assertEquals(View.INVISIBLE, activity.findViewById<BottomNavigationView>(R.id.nav_view).visibility)
        assertEquals("com.firebase.ui.auth.SIGN_IN", shadowOf(activity).nextStartedActivityForResult.intent.action)
    }
}
