/*
 * Publishes the current Firebase user as LiveData, listening for auth changes only while it has
 * active observers.
 */
package com.torroren.honyaku.ui.login

import androidx.lifecycle.LiveData
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser

class FirebaseUserLiveData: LiveData<FirebaseUser>() {
    private val firebaseAuth = FirebaseAuth.getInstance()
    private val authStateListener = FirebaseAuth.AuthStateListener { auth ->
        value = auth.currentUser
    }

    /**
     * Firebase calls a newly added listener once, so each activation republishes the current user.
     */
    override fun onActive() {
        firebaseAuth.addAuthStateListener(authStateListener)
    }

    override fun onInactive() {
        firebaseAuth.removeAuthStateListener(authStateListener)
    }

}
