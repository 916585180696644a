/*
 * Turns the Firebase user stream into an authentication state.
 */
package com.torroren.honyaku.ui.login

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.map

class LoginViewModel: ViewModel() {
    /**
     * A non-null user maps to AUTHENTICATED and null to UNAUTHENTICATED; INVALID_AUTHENTICATION is
     * never produced here.
     */
    val authenticationState: LiveData<AuthenticationState> = FirebaseUserLiveData().map { user ->
        if (user != null) {
            AuthenticationState.AUTHENTICATED
        } else {
            AuthenticationState.UNAUTHENTICATED
        }
    }
}
