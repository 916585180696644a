/*
 * Shows a full-screen, untitled dialog that lists LanguageManager.speechTranslateMap in a grid
 * through LangSelectAdapter, and reports confirmation through the optional dialogClick listener.
 * The caller must set dialogClick before Done is tapped; the close and Cancel buttons only
 * dismiss. onCreateDialog builds the views and scrolls toward the entry whose full value equals
 * MyApp.currentSpeechLang. onActivityCreated then stretches the window to the screen width.
 */
package com.torroren.honyaku.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.GridView
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.DialogFragment
import com.torroren.honyaku.MyApp
import com.torroren.honyaku.R
import com.torroren.honyaku.adapter.LangSelectAdapter
import com.torroren.honyaku.helper.LanguageManager
import com.torroren.honyaku.util.CLog

class LangSelectDialogFragment: DialogFragment() {
    /**
     * If left null, Done does nothing at all, not even closing the dialog, because the dismiss
     * sits inside the let block.
     */
    var dialogClick: OnDialogClickListener? = null

    private lateinit var viewAdapter: LangSelectAdapter

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(requireContext())
        dialog.window?.let { window ->
            window.requestFeature(Window.FEATURE_NO_TITLE)
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        }

        dialog.setContentView(R.layout.lang_select_alert)
        dialog.findViewById<ImageView>(R.id.closeBtn).setOnClickListener {
            dialog.dismiss()
        }
        dialog.findViewById<AppCompatButton>(R.id.bottomCancelBtn).setOnClickListener {
            dialog.dismiss()
        }
        // Done hands on to the listener, then closes the dialog.
        dialog.findViewById<AppCompatButton>(R.id.bottomDoneBtn).setOnClickListener {
            dialogClick?.let {
                // The listener runs while the dialog is still open, and an exception from it skips
                // the dismiss.
                it.onDoneClick()
                dialog.dismiss()
            }
        }

        var list = LanguageManager.speechTranslateMap
        viewAdapter = LangSelectAdapter(requireContext(), list)
        val gridView = dialog.findViewById<GridView>(R.id.word_recycler_view)
        val lp: ViewGroup.LayoutParams = gridView.layoutParams
        // An empty list keeps the layout's height; otherwise the height is 300dp, for example 600
        // px at density 2.0.
        if (list.size > 0)
            lp.height = convertDpToPixels(300.0f, requireContext())

        gridView.adapter = viewAdapter
        gridView.layoutParams = lp
        var idx = 0
        // Matching uses full here, unlike the edit dialog's light. With no match idx stays 0, and
        // with duplicates the last match wins.
        list.forEachIndexed { index, data ->
            if (MyApp.currentSpeechLang == data.full) {
                idx = index
            }
        }

        // 選択しているものが上にくるようにスクロール
        if (idx > 0)
            gridView.smoothScrollToPosition(idx)

        CLog("current lang: ${MyApp.currentSpeechLang} : $idx")
        return dialog
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The dialog exists by this later callback; either !! throws if dialog or window is null.
        dialog!!.window!!.run {
            val params = attributes
            params.width = ViewGroup.LayoutParams.MATCH_PARENT  // 画面の横幅に合わせる
            attributes = params
        }
    }

    /**
     * The result truncates toward zero, so fractional pixels are dropped.
     */
    fun convertDpToPixels(dp: Float, context: Context): Int {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics).toInt()
    }
}
