/*
 * A text label overlaid on detected text regions. The companion scales an ItemEntity's vertex
 * coordinates by width and height factors and packs the scaled start point and extents into a
 * Rect. After each layout, resize shrinks the font until the text fits the view's width, then
 * installs a click listener that passes the entity's text, trans and the view's Int tag to
 * callback.
 */
package com.torroren.honyaku.util

import android.content.Context
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.torroren.honyaku.entity.ItemEntity
import kotlin.math.abs

class TextLabel : AppCompatTextView {
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    public var entity: ItemEntity? = null

    public var callback: ((String, String, Int) -> Unit)? = null

    public var trans: String = ""

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        resize()
    }

    companion object {
        private const val MIN_TEXT_SIZE = 2f // сюда пишем минимальный шрифт, при котором стоит остановиться

        /**
         * Width comes from vertices A and B, and height from A and C. Example: A(10,20), B(50,20),
         * C(10,40) with factors 2 give point1 (20,40), width 80 and height 40. startWidth shifts
         * only x.
         */
        fun makeRect(entity: ItemEntity, width: Float, height: Float, startWidth: Float): Rect {
            val point1 = format(entity.vertexAX, entity.vertexAY, width, height)
            val point2 = format(entity.vertexBX, entity.vertexBY, width, height)
            val point3 = format(entity.vertexCX, entity.vertexCY, width, height)
            val wi = abs(point2.x - point1.x)
            val he = abs(point3.y - point1.y)
            return Rect((point1.x + startWidth).toInt(), point1.y.toInt(), wi.toInt(), he.toInt())
        }

        /**
         * Unlike makeRect, the height here comes from vertex D, and the factors are applied
         * inline.
         */
        fun makeRectByImage(entity: ItemEntity, percentWidth: Float, percentHeight: Float, startWidth: Int): Rect {
            val wi = abs(entity.vertexBX - entity.vertexAX) * percentWidth
            val he = abs(entity.vertexDY - entity.vertexAY) * percentHeight
            val startX = entity.vertexAX * percentWidth + startWidth
            val startY = entity.vertexAY * percentHeight

            CLog(entity.toString())
            return Rect(startX.toInt(), startY.toInt(), wi.toInt(), he.toInt())
        }

        fun format(vertexX: Float, vertexY: Float, width_percent: Float, height_percent: Float): CGPoint {
            val new_w = vertexX * width_percent
            val new_h = vertexY * height_percent
            return CGPoint(new_w, new_h)
        }
    }

    private fun resize() {
        val text_size = textSize
        val width = width.toFloat()
        val paint = Paint()
        // обязательно тянем размер шрифта
        var fontSize = text_size
        // задаём в paint это значение
        paint.textSize = fontSize
        // замеряем, какой текст у вью получается в этом шрифте
        var textWidth = paint.measureText(this.text.toString())
        // если проверка размера показывает нам, что вью за пределами,
        // то уменьшаем шрифт и проверяем снова. до тех пор пока он не влезет
        while (width < textWidth) {
            // Shrinking stops at 2 px in 1 px steps even if the text still overflows; a zero width
            // before measurement drives the size to this minimum.
            if (MIN_TEXT_SIZE >= fontSize) {
                fontSize = MIN_TEXT_SIZE
                break
            }
            fontSize -= 1
            paint.textSize = fontSize
            textWidth = paint.measureText(this.text.toString())
        }
        // textSize is in pixels, so the pixel unit keeps the measured size; the default unit would
        // rescale it.
        this.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize)

        // The text is read during layout, so the listener is replaced on each layout. The tag must
        // be an Int, or a click throws ClassCastException.
        val text = entity?.text ?: ""
        setOnClickListener(object : OnClickListener {
            override fun onClick(v: View?) {
                (callback)?.invoke(text, trans, tag as Int)
            }
        })
    }
}
