package com.torroren.honyaku.ui.login

/**
 * An enum which represents different authentication states the app could be in
 */
enum class AuthenticationState {


    AUTHENTICATED,      // The user has authenticated successfully

    UNAUTHENTICATED,// The user needs to authenticate

    /**
     * LoginViewModel never emits this value; only the other two states come from it.
     */
    INVALID_AUTHENTICATION  // Authentication failed

}
