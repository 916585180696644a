/*
 * Lets the user drag a rectangle over the view and reports it as an ordered box. onTouchEvent
 * records the press, drag and release points as whole pixels and moves drawState through active,
 * move and end, invalidating the view each time. onDraw paints a gray rectangle while the state is
 * move. On end it paints it once more, resets the state to none and passes the corners to
 * callback.
 */
package com.torroren.honyaku.ui.video

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

class DrawTransCanvas : View {

    var mStartX = 0
    var mEndX = 0
    var mStartY = 0
    var mEndY = 0
    var mPaint = Paint()
    var drawState = "none"
    /**
     * Receives startX, startY, endX and endY, with each start no larger than its end. Nothing is
     * reported while the callback is null.
     */
    var callback: ((Int, Int, Int, Int) -> Unit)? = null

    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int)
            : super(context, attrs, defStyle)

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
    }

    /**
     * Returning true for down, move and up keeps the view receiving the rest of the gesture. Any
     * other action, such as cancel, leaves the state and coordinates unchanged.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                mStartX = event.x.toInt()
                mStartY = event.y.toInt()
                drawState = "active"
            }
            MotionEvent.ACTION_MOVE -> {
                mEndX = event.x.toInt()
                mEndY = event.y.toInt()
                drawState = "move"
            }
            MotionEvent.ACTION_UP -> {

                drawState = "end"
                mEndX = event.x.toInt()
                mEndY = event.y.toInt()
                invalidate()
            }
            else -> {
                super.onTouchEvent(event)
                return false
            }
        }

        invalidate()
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        if (drawState == "move") {

            mPaint.color = Color.parseColor("#c3c3c3b3")

            canvas.drawRect(
                mStartX.toFloat(), mStartY.toFloat(), mEndX.toFloat(), mEndY.toFloat(), mPaint
            )

        } else if (drawState == "end") {
            // Reset before the callback so that a later redraw neither paints the box again nor
            // calls the callback a second time.
            drawState = "none"

            mPaint.color = Color.parseColor("#c3c3c3b3")

            canvas.drawRect(
                mStartX.toFloat(), mStartY.toFloat(), mEndX.toFloat(), mEndY.toFloat(), mPaint
            )

            // Orders the corners whatever the drag direction. Dragging from (300, 200) to (100,
            // 50) gives the callback 100, 50, 300, 200.
            val start_x = if (mStartX > mEndX) {
                mEndX
            } else {
                mStartX
            }
            val end_x = if (mStartX > mEndX) {
                mStartX
            } else {
                mEndX
            }
            val start_y = if (mStartY > mEndY) {
                mEndY
            } else {
                mStartY
            }
            val end_y = if (mStartY > mEndY) {
                mStartY
            } else {
                mEndY
            }
            callback?.let {
                it(start_x, start_y, end_x, end_y)
            }

        }
    }
}
