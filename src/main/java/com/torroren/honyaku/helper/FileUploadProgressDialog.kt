/*
 * Shows a non-cancelable, full-screen, title-less progress layout on a transparent background,
 * with a status label that callers can change. onCreateDialog keeps the built Dialog in mDialog so
 * that setStatusText can reach the label later.
 */
package com.torroren.honyaku.helper

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.torroren.honyaku.R

class FileUploadProgressDialog : DialogFragment() {

    var mDialog: Dialog? = null

    override fun onCreateDialog(
        savedInstanceState: Bundle?
    ): Dialog {
        val mDialog = Dialog(requireContext()).apply {
            window?.let {
                // requestFeature has to run before setContentView, or the window throws.
                it.requestFeature(Window.FEATURE_NO_TITLE)
                it.setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
                )
                it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }
            setContentView(R.layout.file_upload_dialog_progress)
        }
        this.mDialog = mDialog
        // Back presses and outside touches no longer dismiss it, so it stays until code dismisses
        // it.
        this.isCancelable = false
        return mDialog
    }

    fun setStatusText(text: String) {
        // Before onCreateDialog runs, mDialog is null and the text is silently dropped.
        mDialog?.findViewById<TextView>(R.id.statusLabel)?.text = text
    }
}
