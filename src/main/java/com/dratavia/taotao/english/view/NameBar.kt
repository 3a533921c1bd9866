/*
 * Draws a narrow rounded bar of short text labels near the right edge of the view and reports
 * which label the finger is over. setData stores the labels and listener, then, after measurement,
 * computes a bar rectangle and a wider touch rectangle. onDraw paints from the bar rectangle, and
 * dispatchTouchEvent maps the finger's vertical position to a label index. Until setData has run,
 * nothing is drawn and presses are not claimed.
 */
package com.dratavia.taotao.english.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

class NameBar
@JvmOverloads
constructor(context: Context, attributeSet: AttributeSet? = null, defStyleAttr: Int = 0) : View(context, attributeSet, defStyleAttr) {

    val density: Float = context.resources.displayMetrics.density
    private val items = ArrayList<String>()
    val paint = Paint()
    // Bar width is 12dp, and half of it is the corner radius, so the bar ends are fully rounded;
    // labels are centred horizontally within this width.
    val width = 12 * density

    var height: Float = 0f
    private var backgroundRect: RectF? = null
    private var touchRect: RectF? = null
    val textRect = Rect()

    private var selectListener: ((Int) -> Unit)? = null

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {

    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        paint.reset()
        paint.color = Color.parseColor("#cccccc")
        paint.style = Paint.Style.FILL
        paint.isAntiAlias = true
        backgroundRect?.let {
            canvas?.drawRoundRect(it, width / 2, width / 2, paint)
            var startY = it.top
            paint.color = Color.BLACK
            paint.textSize = 10 * density
            for (item in items) {
                paint.getTextBounds(item, 0, item.length, textRect)
                // The labels share the bar height minus 7dp evenly, and each baseline steps down
                // one share: with 5 labels at density 2, a 160px bar gives steps of 29.2px.
                val gap = (height - 7 * density) / items.size
                startY += gap
                val left = (width - textRect.width()) / 2
                canvas?.drawText(item, it.left + left, startY, paint)
            }
        }
    }

    fun setData(data: List<String>, select: (Int) -> Unit) {
        // Posted so that measuredWidth and measuredHeight are already set; the bar is centred
        // vertically, 5dp from the right edge, and the touch area also covers that margin.
        post {
            selectListener = select
            items.clear()
            items.addAll(data)
            this.height = data.size * 16 * density
            val height = measuredHeight
            val width = measuredWidth
            val left = width - this.width - 5 * density
            val right = width - 5 * density
            val top = (height - this.height) / 2
            val bottom = top + this.height
            val rectF = RectF(left, top, right, bottom)
            val touchRectF = RectF(left, top, width.toFloat(), bottom)
            backgroundRect = rectF
            touchRect = touchRectF
            invalidate()
        }
    }

    // A press inside the bar claims the gesture; moves and releases then select the item under the finger.
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                val rect = touchRect
                rect ?: return false
                return rect.contains(ev.x, ev.y)
            }
            MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> {
                val rect = touchRect
                rect ?: return true
                // Each label owns a 16dp band from the bar top, matching setData: at density 2, a
                // finger 50px below the top gives 50/32 = 1.56, so index 1; positions outside the
                // bar select nothing.
                val yOffset = (ev.y - rect.top) / (16 * density)
                val index = yOffset.toInt()
                if (index in 0..(items.size - 1)) {
                    selectListener?.let { it(index) }
                }
                return true
            }
            else -> {
                return super.dispatchTouchEvent(ev)
            }
        }
    }
}
