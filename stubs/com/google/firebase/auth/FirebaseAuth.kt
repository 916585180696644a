// Stand-in for Firebase Auth (sign-in service): one signed-in user or none, kept in this process,
// no network. Listeners are called on the main looper once when added and on every sign-in or
// sign-out. signInWithUid is the one call that signs a user in, for runs and tests.
package com.google.firebase.auth

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList

class FirebaseAuth private constructor() {

    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    private val listeners = CopyOnWriteArrayList<AuthStateListener>()

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    val uid: String?
        get() = currentUser?.uid

    fun signInWithUid(uid: String) {
        currentUser = FirebaseUser(uid)
        listeners.forEach { notifyListener(it) }
    }

    fun signOut() {
        currentUser = null
        listeners.forEach { notifyListener(it) }
    }

    fun addAuthStateListener(listener: AuthStateListener) {
        listeners.add(listener)
        notifyListener(listener)
    }

    fun removeAuthStateListener(listener: AuthStateListener) {
        listeners.remove(listener)
    }

    private fun notifyListener(listener: AuthStateListener) {
        Handler(Looper.getMainLooper()).post {
            if (listeners.contains(listener)) listener.onAuthStateChanged(this)
        }
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}
