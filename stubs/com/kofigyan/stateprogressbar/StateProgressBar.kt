// Replacement for the StateProgressBar UI library (step indicator): a View drawing maxStateNumber
// numbered circles in a row joined by lines, those up to currentStateNumber filled and the rest
// outlined, with each state's description under its circle.
package com.kofigyan.stateprogressbar

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * Only the standard View attributes take effect here, unlike the real StateProgressBar, which also
 * reads its own XML attributes such as colors and state numbers.
 */
class StateProgressBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    enum class StateNumber(val value: Int) { ONE(1), TWO(2), THREE(3), FOUR(4), FIVE(5) }

    var maxStateNumber: StateNumber = StateNumber.FIVE
        set(value) {
            field = value
            invalidate()
        }

    var currentStateNumber: StateNumber = StateNumber.ONE
        set(value) {
            field = value
            invalidate()
        }

    private var descriptions: List<String> = emptyList()

    fun setStateDescriptionData(data: Array<String>) {
        descriptions = data.toList()
        invalidate()
    }

    private val density = resources.displayMetrics.density
    private val radius = 14f * density
    private val gap = 6f * density
    private val strokeWidth = 2f * density

    private val filledPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = FILLED_COLOR
        style = Paint.Style.FILL
        strokeWidth = this@StateProgressBar.strokeWidth
    }
    private val outlinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = OUTLINE_COLOR
        style = Paint.Style.STROKE
        strokeWidth = this@StateProgressBar.strokeWidth
    }
    private val numberPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 14f * density; textAlign = Paint.Align.CENTER }
    private val descriptionPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.DKGRAY
        textSize = 12f * density
        textAlign = Paint.Align.CENTER
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val wanted = paddingTop + 2 * radius + strokeWidth + gap + descriptionPaint.fontSpacing + paddingBottom
        setMeasuredDimension(
            getDefaultSize(suggestedMinimumWidth, widthMeasureSpec),
            resolveSize(Math.ceil(wanted.toDouble()).toInt(), heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val count = maxStateNumber.value
        val slot = (width - paddingLeft - paddingRight) / count.toFloat()
        val cy = paddingTop + strokeWidth + radius
        val centerX = { i: Int -> paddingLeft + slot * i + slot / 2 }
        for (i in 0 until count) {
            val cx = centerX(i)
            val filled = i < currentStateNumber.value
            if (i + 1 < count) {
                val linePaint = if (i + 1 < currentStateNumber.value) filledPaint else outlinePaint
                canvas.drawLine(cx + radius, cy, centerX(i + 1) - radius, cy, linePaint)
            }
            canvas.drawCircle(cx, cy, radius, if (filled) filledPaint else outlinePaint)
            numberPaint.color = if (filled) Color.WHITE else OUTLINE_COLOR
            canvas.drawText((i + 1).toString(), cx, cy - (numberPaint.ascent() + numberPaint.descent()) / 2, numberPaint)
            descriptions.getOrNull(i)?.let {
                canvas.drawText(it, cx, cy + radius + gap - descriptionPaint.ascent(), descriptionPaint)
            }
        }
    }

    /**
     * These colors are fixed in this stub, unlike the real library, which lets the colors be
     * changed.
     */
    private companion object {
        val FILLED_COLOR = Color.rgb(0x3F, 0x51, 0xB5)
        val OUTLINE_COLOR = Color.rgb(0x9E, 0x9E, 0x9E)
    }
}
