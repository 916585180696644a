/*
 * Hosts the bottom navigation and keeps local user settings in sync with the signed-in user's
 * Firestore document. The navigation bar starts hidden. A local broadcast receiver, registered in
 * onCreate and unregistered in onDestroy, shows the bar on login and hides it on logout. On login
 * it also attaches a snapshot listener that copies "lang" and "point" into UserSetting and posts
 * an update-point notification. The single userListener field holds that registration, which is
 * replaced on each login and removed when the activity is destroyed.
 */
package com.torroren.honyaku

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupWithNavController

import com.firebase.ui.auth.IdpResponse
import com.google.android.gms.ads.MobileAds
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.ktx.auth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.ktx.Firebase
import com.torroren.honyaku.helper.Alert
import com.torroren.honyaku.helper.LanguageManager
import com.torroren.honyaku.util.CLog
import com.torroren.honyaku.util.NotificationCenter

class MainActivity : AppCompatActivity() {
    private lateinit var auth: FirebaseAuth
    companion object {
        private const val RC_SIGN_IN = 123
    }
    val TAG: String = "MainActivity"
    /**
     * The listener on the signed-in user's document, replaced at each login.
     */
    private var userListener: ListenerRegistration? = null
    /**
     * A logout broadcast only hides the bar; the Firestore listener stays attached until the next
     * login replaces it or the activity is destroyed.
     */
    private val mMessageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            CLog("[main action]" + intent.action)
            if (intent.action == Alert.loginAccount) {
                val navView: BottomNavigationView = findViewById(R.id.nav_view)
                navView.visibility = View.VISIBLE
                // An empty stored uid (the default) means no local user record exists yet, so
                // makeUser runs first; both branches then listen on MyApp.uid.
                if (UserSetting.getData(UserSetting.uid,"").isEmpty()) {
                    UserSetting.makeUser(applicationContext, MyApp.uid)
                    userDataListener(MyApp.uid)
                } else {
                    userDataListener(MyApp.uid)
                }
            } else if (intent.action == Alert.logoutAccount) {
                val navView: BottomNavigationView = findViewById(R.id.nav_view)
                navView.visibility = View.INVISIBLE
            }
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Initialize Firebase Auth
        auth = Firebase.auth
        MobileAds.initialize(this)
        val navView: BottomNavigationView = findViewById(R.id.nav_view)
        // Stays invisible until a login broadcast arrives.
        navView.visibility = View.INVISIBLE
        val navController = findNavController(R.id.nav_host_fragment)
        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        val appBarConfiguration = AppBarConfiguration(
            setOf(
                R.id.navigation_home,
                R.id.navigation_dashboard,
                R.id.navigation_notifications
            )
        )
        navView.setupWithNavController(navController)
        setupObserve()
        setupLang()
    }
    fun setupObserve() {
        val filter = IntentFilter(Alert.loginAccount)
        filter.addAction(Alert.logoutAccount)
        // The receiver is registered on the application context, and onDestroy unregisters it
        // through the same context so the registration matches.
        applicationContext?.let {
            LocalBroadcastManager.getInstance(it).registerReceiver(mMessageReceiver, filter)
        }
    }
    fun userDataListener(uid: String) {
        CLog("start account listener: " + uid)
        val db = FirebaseFirestore.getInstance()
        // Removing the previous registration keeps at most one listener per activity; otherwise a
        // repeated login would leave an older listener still writing settings.
        userListener?.remove()
        userListener = db.collection("users").document(uid)
            .addSnapshotListener(object : EventListener<DocumentSnapshot> {
                override fun onEvent(
                    snapshot: DocumentSnapshot?,
                    e: FirebaseFirestoreException?
                ) {
                    // On a listener error the snapshot is ignored, so the stored settings keep
                    // their last values.
                    if (e != null) {
                        return
                    }
                    if (snapshot != null) {
                        // data account updated
                        snapshot.getString("lang")?.let {
                            CLog("current data lang: " + it.toString())
                            UserSetting.saveData(UserSetting.lang, it)
                        }
                        // Firestore returns whole numbers as Long, and saveIntData takes an Int; a
                        // missing field yields null, which skips both the save and the
                        // notification.
                        val point = snapshot.getLong("point")?.toInt()
                        point?.let {
                            CLog("current data point: " + it.toString())
                            UserSetting.saveIntData(UserSetting.point, it)
                            // The notification is sent after the save, so receivers that read
                            // UserSetting.point see the new value.
                            NotificationCenter(applicationContext, Alert.updatePoint)
                        }
                    }
                }
            })
    }
    override fun onDestroy() {
        super.onDestroy()
        applicationContext?.let {
            LocalBroadcastManager.getInstance(it).unregisterReceiver(mMessageReceiver)
        }
        // Stops snapshot callbacks, which would otherwise keep touching applicationContext and
        // UserSetting after the activity is gone.
        userListener?.remove()
    }
    fun setupLang() {
        LanguageManager.setup(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: android.content.Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RC_SIGN_IN) {
            IdpResponse.fromResultIntent(data)
            // A successful result only posts an update-point notification here; the user-document
            // listener starts only from the login broadcast.
            if (resultCode == RESULT_OK) {
                // Successfully signed in
                val user = FirebaseAuth.getInstance().currentUser
                applicationContext?.let {
                    NotificationCenter(it, Alert.updatePoint)
                }
                CLog("[success] logined " + user?.uid)
            } else {
                // Sign in failed
                CLog("[failure] logined")
            }
        }
    }
}
