// Stand-in for FirebaseUI Auth's sign-in result (sign-in flow): read from a result Intent's
// EXTRA_PROVIDER extra; null when there is no Intent or no such extra.
package com.firebase.ui.auth

import android.content.Intent

class IdpResponse private constructor(val providerType: String) {

    companion object {
        const val EXTRA_PROVIDER = "com.firebase.ui.auth.PROVIDER"

        @JvmStatic
        fun fromResultIntent(intent: Intent?): IdpResponse? =
            intent?.getStringExtra(EXTRA_PROVIDER)?.let { IdpResponse(it) }
    }
}
