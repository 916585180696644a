/*
 * Shows an item's text, or its translation once trans holds one, auto-sized over a tinted, partly
 * transparent background. The caller sets entity, trans and callback, and drawLabel picks which
 * text to show. Registering a click listener also hands the entity's text and trans to callback.
 */
package com.torroren.honyaku.helper

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View
import androidx.core.widget.TextViewCompat
import com.torroren.honyaku.R
import com.torroren.honyaku.entity.ItemEntity
import com.torroren.honyaku.util.bgc

class FontTextView : androidx.appcompat.widget.AppCompatTextView {

    var entity: ItemEntity? = null
    var trans: String = ""
    var callback: ((String, String) -> Void?)? = null

    constructor (context: Context) : super(context)
    constructor (context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor (context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
    }

    fun drawLabel(entity: ItemEntity) {
        // initial
        this.setClickable(true)
        // If no translation has been stored yet, the original entity.text is shown. Otherwise
        // trans is shown.
        if (this.trans.length == 0)
            this.setText(entity.text)
        else
            this.setText(this.trans)
        // Uniform auto-sizing scales the text to fit the view's bounds.
        TextViewCompat.setAutoSizeTextTypeWithDefaults(
            this,
            TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM
        )
        this.bgc(R.color.countColor)
        this.setAlpha(0.6f)
    }

    override fun setOnClickListener(l: View.OnClickListener?) {
        super.setOnClickListener(l)
        // The callback fires when a listener is registered, not on click. It fires only if entity,
        // its text and callback are all non-null, and it reads this.entity, not the entity passed
        // to drawLabel.
        this.entity?.text?.let {
            this.callback?.invoke(it, this.trans)
        }
    }
}
