/*
 * Gives static companion helpers for telling the user something: a modal dialog with one OK
 * button, a short toast and the system share sheet carrying the store link. The three string
 * constants are shared keys for callers. No helper keeps state between calls.
 */
package com.torroren.honyaku.helper

import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.torroren.honyaku.R
import com.torroren.honyaku.define.AppDefine
import com.torroren.honyaku.util.rstr
import com.torroren.honyaku.util.toast

class Alert{
    companion object {

        val updatePoint: String = "updatePoint"
        val loginAccount: String = "loginAccount"
        val logoutAccount: String = "logoutAccount"

        fun Normal(
            context: Context,
            title:String = "",
            message:String = ""
        ){
            val builder = AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK",{ _, _ ->
                })
            builder.show()
        }

        //シンプルな一瞬でなくなるメッセージ
        fun Moment(
            context: Context,
            text:String
        ){
            context.toast(text)
        }

        fun shareAction(fragment: Fragment){
            val shareText = rstr(R.string.shareText)
            val share_url = AppDefine.storeUrl
            // Joins the text and the link with one space, so "Try it" becomes "Try it " followed
            // by storeUrl.
            val text = "$shareText $share_url"
            val intent = Intent()
            intent.action = Intent.ACTION_SEND
            intent.putExtra(Intent.EXTRA_TEXT, text)
            intent.type = "text/plain"
            // A null chooser title lets the platform show its default heading.
            fragment.startActivity(Intent.createChooser(intent,null))
        }

    }
}
