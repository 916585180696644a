/*
 * Builds a settings-style screen whose buttons open web pages, start PointActivity, share the app,
 * edit the language and sign the user out. onCreateView inflates the layout, wires each button and
 * keeps the root in mainView. It then calls setupPoint, which shows the stored point count and
 * registers mMessageReceiver with LocalBroadcastManager. While the view exists, an
 * Alert.updatePoint broadcast makes the receiver reread the count from UserSetting into the same
 * label, and onDestroyView unregisters it.
 */
package com.torroren.honyaku.ui.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.fragment.findNavController
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase
import com.torroren.honyaku.PointActivity
import com.torroren.honyaku.R
import com.torroren.honyaku.UserSetting
import com.torroren.honyaku.define.AppDefine
import com.torroren.honyaku.dialog.LangEditDialogFragment
import com.torroren.honyaku.helper.Alert
import com.torroren.honyaku.util.NotificationCenter
import com.torroren.honyaku.util.OpenUrl

class NotificationsFragment : Fragment() {


    private var mainView: View? = null

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {

        val root = inflater.inflate(R.layout.fragment_notifications, container, false)
        // Must be stored before setupPoint runs, because setupPoint and the receiver find the
        // point label through mainView, not through root.
        mainView = root

        root.findViewById<AppCompatButton>(R.id.buttonHelp).setOnClickListener {
            // context is null when the fragment is not attached, and then the tap does nothing.
            context?.let {
                OpenUrl(it, AppDefine.contactUrl)
            }
        }

        root.findViewById<AppCompatButton>(R.id.buttonPoint).setOnClickListener {
            val intent = Intent(context, PointActivity::class.java)
            startActivity(intent)
        }

        root.findViewById<AppCompatButton>(R.id.buttonFriend).setOnClickListener {
            Alert.shareAction(this)
        }

        root.findViewById<AppCompatButton>(R.id.buttonLang).setOnClickListener {
            val dialog = LangEditDialogFragment()
            dialog.show(parentFragmentManager, "lang-edit")
        }

        root.findViewById<AppCompatButton>(R.id.buttonCancel).setOnClickListener {
            context?.let {
                OpenUrl(it, "https://support.google.com/googleplay/answer/7018481")
            }

        }
        root.findViewById<AppCompatButton>(R.id.buttonQA).setOnClickListener {
            context?.let {
                OpenUrl(it, AppDefine.qAUrl)
            }
        }
        root.findViewById<AppCompatButton>(R.id.buttonTerm).setOnClickListener {
            context?.let {
                OpenUrl(it, AppDefine.termUrl)
            }

        }
        // Signs out of Firebase first, then navigates to the launch fragment, then posts
        // Alert.logoutAccount through NotificationCenter only if a context is still available.
        root.findViewById<AppCompatButton>(R.id.buttonLogout).setOnClickListener {
            Firebase.auth.signOut()
            findNavController().navigate(R.id.action_NotificationFragment_to_LaunchFragment)
            context?.let {
                NotificationCenter(it, Alert.logoutAccount)
            }

        }
        setupPoint()

        return root
    }

    fun setupPoint() {

        mainView?.findViewById<TextView>(R.id.pointLabel)?.let {
            // Shows 0 when no point value has been stored.
            val point = UserSetting.getIntData(UserSetting.point, 0)
            it.text = point.toString()
        }

        // Matches only Alert.updatePoint, the same action that onReceive checks again before
        // updating the label.
        val intentFilter = IntentFilter(Alert.updatePoint)
        context?.let {
            LocalBroadcastManager.getInstance(it)
                    .registerReceiver(mMessageReceiver, intentFilter)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // setupPoint registers again when the view is next created.
        context?.let {
            LocalBroadcastManager.getInstance(it).unregisterReceiver(mMessageReceiver)
        }
    }

    /**
     * Created as a property when the fragment is constructed, so it already exists when
     * onCreateView calls setupPoint. onDestroyView unregisters this same instance.
     */
    private val mMessageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == Alert.updatePoint) {
                mainView?.findViewById<TextView>(R.id.pointLabel)?.let {
                    it.text = UserSetting.getIntData(UserSetting.point, 0).toString()
                }
            }
        }
    }
}
