/*
 * A DialogFragment that shows the payment_dialog layout full screen with no title and a
 * transparent background, and that the user cannot dismiss.
 */
package com.torroren.honyaku.helper

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Window
import android.view.WindowManager
import androidx.fragment.app.DialogFragment
import com.torroren.honyaku.R

class PaymentProgressDialog : DialogFragment() {
    /**
     * Holds the dialog built in onCreateDialog; it stays null until the fragment creates its
     * dialog.
     */
    var mDialog: Dialog? = null
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(requireContext())
        val window: Window? = dialog.window
        if (window != null) {
            // Window features must be requested before setContentView adds content, so this block
            // runs first.
            window.requestFeature(Window.FEATURE_NO_TITLE)
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        dialog.setContentView(R.layout.payment_dialog)
        this.mDialog = dialog
        // Back presses and outside taps do nothing; the dialog closes only when code dismisses it.
        setCancelable(false);
        return dialog
    }

}
