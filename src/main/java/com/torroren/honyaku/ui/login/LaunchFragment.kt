/*
 * Entry screen that signs the user in with FirebaseUI and moves on once they are authenticated.
 * When the view is created it launches the sign-in flow if no user is signed in, and the button
 * launches it again. Navigation is driven by the auth state from LoginViewModel: on AUTHENTICATED
 * it records the uid in MyApp, navigates to the main fragment and posts a login notification.
 */
package com.torroren.honyaku.ui.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import com.firebase.ui.auth.AuthUI
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase
import com.torroren.honyaku.MyApp
import com.torroren.honyaku.R
import com.torroren.honyaku.define.AppDefine
import com.torroren.honyaku.helper.Alert
import com.torroren.honyaku.util.CLog
import com.torroren.honyaku.util.NotificationCenter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class LaunchFragment : Fragment() {

    private val viewModel by viewModels<LoginViewModel>()



    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val root= inflater.inflate(R.layout.fragment_launch, container, false)

        // Create and start sign in flow
        if (Firebase.auth.currentUser == null) {

            // A user who is already signed in skips the sign-in screen; the observer below sees
            // AUTHENTICATED and navigates.
            setupLogin()
        }


        // Click listener to login btn
        root.findViewById<AppCompatButton>(R.id.loginBtn).setOnClickListener {
            setupLogin()
        }


        // Observing with viewLifecycleOwner stops updates when the view is destroyed, so
        // navigation is not attempted from a dead view.
        viewModel.authenticationState.observe(viewLifecycleOwner, Observer { authenticationState ->



            CLog(authenticationState.toString())
            // Only AUTHENTICATED acts; other states leave the user on this screen with the login
            // button.
            when (authenticationState) {
                AuthenticationState.AUTHENTICATED -> {
                    // Stored before navigating so the uid is already set when the main fragment
                    // starts.
                    MyApp.uid = FirebaseAuth.getInstance().uid.toString()
                    findNavController().navigate(R.id.action_LaunchFragment_to_MainFragment)
                    // context?.let posts the notification only while the fragment is attached.
                    context?.let { NotificationCenter(it, Alert.loginAccount) }
                }
                else -> {
                }

            }
        })

        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


    }

    private fun NavigationRoot() {
        CoroutineScope(Dispatchers.Main).launch {
            delay(100)
        }


    }

    override fun onStart() {
        super.onStart()

    }

    /**
     * Offers email, phone and Google sign-in with Smart Lock off; the result comes back under
     * request code 123.
     */
    fun setupLogin() {
        val providers = arrayListOf(
                AuthUI.IdpConfig.EmailBuilder().build(),
                AuthUI.IdpConfig.PhoneBuilder().build(),
                AuthUI.IdpConfig.GoogleBuilder().build()
                )

// Create and launch sign-in intent
        startActivityForResult(
                AuthUI.getInstance()
                        .createSignInIntentBuilder()
                        .setAvailableProviders(providers)
                        .setIsSmartLockEnabled(false)
                        .setLogo(R.drawable.android_honyaku512) // Set logo drawable
                        .setTosAndPrivacyPolicyUrls(AppDefine.termUrl, AppDefine.policyUrl)       // Set termsOfService and privacy
                        .build(),
                123) // sign-in request code
    }


}
