// Stand-in for FirebaseUI Auth (sign-in flow): builds an Intent for the sign-in flow with action
// ACTION_SIGN_IN, carrying what was set as extras. Nothing here signs anyone in.
package com.firebase.ui.auth

import android.content.Intent

class AuthUI private constructor() {

    fun createSignInIntentBuilder(): SignInIntentBuilder = SignInIntentBuilder()

    class SignInIntentBuilder internal constructor() {
        private var providers: List<IdpConfig> = emptyList()
        private var smartLockEnabled = true
        private var logo = 0
        private var tosUrl: String? = null
        private var privacyPolicyUrl: String? = null

        fun setAvailableProviders(providers: List<IdpConfig>): SignInIntentBuilder {
            this.providers = providers.toList()
            return this
        }

        fun setIsSmartLockEnabled(enabled: Boolean): SignInIntentBuilder {
            smartLockEnabled = enabled
            return this
        }

        fun setLogo(logo: Int): SignInIntentBuilder {
            this.logo = logo
            return this
        }

        fun setTosAndPrivacyPolicyUrls(tosUrl: String, privacyPolicyUrl: String): SignInIntentBuilder {
            this.tosUrl = tosUrl
            this.privacyPolicyUrl = privacyPolicyUrl
            return this
        }

        // Gives an Intent with only an action and plain extras, where FirebaseUI's builder gives
        // one that starts its own sign-in activity.
        fun build(): Intent = Intent(ACTION_SIGN_IN)
            .putStringArrayListExtra(EXTRA_PROVIDERS, ArrayList(providers.map { it.providerId }))
            .putExtra(EXTRA_SMART_LOCK_ENABLED, smartLockEnabled)
            .putExtra(EXTRA_LOGO, logo)
            .putExtra(EXTRA_TOS_URL, tosUrl)
            .putExtra(EXTRA_PRIVACY_POLICY_URL, privacyPolicyUrl)
    }

    class IdpConfig private constructor(val providerId: String) {
        /**
         * The ids here are "email" and "google"; FirebaseUI uses Firebase's "password" and
         * "google.com".
         */
        class EmailBuilder {
            fun build(): IdpConfig = IdpConfig("email")
        }

        class PhoneBuilder {
            fun build(): IdpConfig = IdpConfig("phone")
        }

        class GoogleBuilder {
            fun build(): IdpConfig = IdpConfig("google")
        }
    }

    companion object {
        const val ACTION_SIGN_IN = "com.firebase.ui.auth.SIGN_IN"
        const val EXTRA_PROVIDERS = "providers"
        const val EXTRA_SMART_LOCK_ENABLED = "smartLockEnabled"
        const val EXTRA_LOGO = "logo"
        const val EXTRA_TOS_URL = "tosUrl"
        const val EXTRA_PRIVACY_POLICY_URL = "privacyPolicyUrl"

        private val instance = AuthUI()

        @JvmStatic
        fun getInstance(): AuthUI = instance
    }
}
