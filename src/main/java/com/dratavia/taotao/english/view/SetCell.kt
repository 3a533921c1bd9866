/*
 * Builds a settings row as a ViewGroup whose optional parts (a left icon, a title, a right arrow,
 * a right-aligned value text and a bottom divider) are each created only when the matching
 * comma-separated XML attribute is present. The constructor turns those attributes into child
 * views and pixel offsets. onMeasure measures every child against the cell's own specs and stores
 * the spec sizes. onLayout then packs the icon and title from the left edge and the arrow and
 * value from the right edge, all vertically centred, while onDraw paints the divider and setValue
 * replaces the value text later.
 */
package com.dratavia.taotao.english.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.dratavia.taotao.english.R
import com.dratavia.taotao.english.extensions.getDimensionPixelSize
import com.dratavia.taotao.english.extensions.printDebug
import com.dratavia.taotao.english.AppConfig

class SetCell @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ViewGroup(context, attrs, defStyleAttr) {

    /**
     * Spec sizes stored by onMeasure; onLayout and onDraw position everything from these rather
     * than from their own arguments, so a measure pass must come first.
     */
    private var viewWidth : Int = 0
    private var viewHeight : Int = 0

    private var iconView : ImageView? = null
    private var iconLeft : Int = 0

    private var titleView : TextView? = null
    private var titleOffset = 0

    private var arrowMargin = 0
    private var arrowView: ImageView? = null

    private var valueView: TextView? = null
    private var valueMargin= 0

    private var lineStart : Int = 0
    private var lineEnd : Int = 0
    private var isLine : Boolean = false
    private val linePaint = Paint()


    init {
        // ViewGroup skips onDraw by default; without this the divider would never be painted.
        setWillNotDraw(false)
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.SetCell)

        // Icon: drawable name, width, height and left margin dimen names
        val iconS = typedArray.getString(R.styleable.SetCell_set_icon)
        // Fewer than four comma-separated entries makes the indexing below throw
        // IndexOutOfBoundsException.
        iconS?.split(",")?.also { ico ->
            iconView = ImageView(context)
            // Resource names are resolved at runtime through getIdentifier, which returns 0 for a
            // name that does not exist.
            iconView?.setImageResource(resources.getIdentifier(ico[0], "drawable", context.packageName))
            val w = context.getDimensionPixelSize(getDimenId(ico[1]))
            val h = context.getDimensionPixelSize(getDimenId(ico[2]))
            // iconLeft is the gap from the cell's left edge to the icon, and onLayout also builds
            // the title's start from it.
            iconLeft = context.getDimensionPixelSize(getDimenId(ico[3]))
            iconView?.layoutParams = ViewGroup.LayoutParams(w, h)
            addView(iconView)
        }

        // Title: text, text size dimen, color and offset dimen
        val title = typedArray.getString(R.styleable.SetCell_set_title)
        if (title != null) {
            titleView = TextView(context)
            val tit = title.split(",")
            titleView?.text = tit[0]
            // COMPLEX_UNIT_PX uses the dimen value as raw pixels, with no further sp scaling.
            titleView?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(getDimenId(tit[1])))
            // Color.parseColor throws IllegalArgumentException if the third entry is not a colour
            // string it accepts, such as #RRGGBB.
            titleView?.setTextColor(Color.parseColor(tit[2]))
            titleOffset = context.getDimensionPixelSize(getDimenId(tit[3]))
            addView(titleView)
        }

        // Arrow: the second entry is the right margin dimen name
        val arrow = typedArray.getString(R.styleable.SetCell_set_arrow)
        if (arrow != null) {
            // Only the second entry is read, but the string must still contain a comma or the
            // index throws; the arrow image itself is fixed.
            arrowMargin = context.getDimensionPixelSize(getDimenId(arrow.split(",")[1]))
            arrowView = ImageView(context)
            arrowView?.setImageResource(R.drawable.set_arrow)
            addView(arrowView)
        }

        // Value: text, text size dimen, color and margin dimen
        val value1 = typedArray.getString(R.styleable.SetCell_set_value)
        value1?.split(",")?.also { value ->
            valueView = TextView(context)
            valueView?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(getDimenId(value[1])))
            valueView?.setTextColor(Color.parseColor(value[2]))
            // A minimum width with END gravity keeps short values right-aligned in a box at least
            // pt_50 wide, so their right edge stays where onLayout puts it.
            valueView?.minWidth = context.getDimensionPixelSize(R.dimen.pt_50)
            valueMargin = context.getDimensionPixelSize(getDimenId(value[3]))
            valueView?.gravity = Gravity.END
            valueView?.text = value[0]
            addView(valueView)
        }

        // Divider line: start and end inset dimen names
        val line1 = typedArray.getString(R.styleable.SetCell_set_divider)
        line1?.split(",")?.also { line ->
            lineStart = context.getDimensionPixelSize(getDimenId(line[0]))
            lineEnd = context.getDimensionPixelSize(getDimenId(line[1]))
            // isLine is the only switch onDraw checks, and it is set only after both inset names
            // were read.
            isLine = true
        }

        // Returns the TypedArray for reuse, so it must not be read after this.
        typedArray.recycle()
    }


    /**
     * Places children in two runs: leftOffset grows past the icon to start the title, and
     * rightOffset grows past the arrow to end the value. Example with iconLeft 30, icon width 40
     * and titleOffset 20: the icon spans 30..70, leftOffset becomes 70 and the title starts at 90;
     * without an icon the title starts at 20.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        var leftOffset = 0
        var rightOffset = 0

        iconView?.apply {
            val left = leftOffset + iconLeft
            val top = (viewHeight - this.measuredHeight) / 2
            val right  = (left + this.measuredWidth)
            val bottom = (top + this.measuredHeight)
            this.layout(left, top , right , bottom)
            // left already includes iconLeft, so leftOffset ends at the icon's right edge.
            leftOffset += this.measuredWidth + left
        }

        titleView?.apply {
            val widthOffset = leftOffset + titleOffset
            val left = widthOffset
            val top = (viewHeight - this.measuredHeight) / 2
            val right = (left + this.measuredWidth)
            val bottom = (top + this.measuredHeight)
            this.layout(left, top, right, bottom)
        }

        arrowView?.apply {
            val arrowRight = rightOffset + arrowMargin
            val top = (viewHeight - this.measuredHeight) / 2
            val bottom = top + this.measuredHeight
            // Example: viewWidth 1080, arrowMargin 30 and arrow width 20 place the arrow at
            // 1030..1050 and set rightOffset to 50.
            this.layout(viewWidth - arrowRight - this.measuredWidth, top , viewWidth - arrowRight, bottom)

            rightOffset = arrowRight + this.measuredWidth

        }

        valueView?.apply {
            val dis = rightOffset + valueMargin
            val top = (viewHeight - this.measuredHeight) / 2
            val bottom = top + this.measuredHeight

            // Continuing the example with valueMargin 10, the value's right edge is 1080 - 60 =
            // 1020; with no arrow it would be 1070.
            this.layout(viewWidth - dis - this.measuredWidth, top, viewWidth - dis, bottom )

            AppConfig.isDebug.printDebug("SetCell:${viewWidth - dis - this.measuredWidth}")
        }
    }

    /**
     * Looks up a dimen by its resource name and returns 0 when no such name exists.
     */
    private fun getDimenId(name : String) : Int {
        return resources.getIdentifier(name, "dimen", context.packageName)
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        if (isLine) {
            // The line sits pt_2 above the bottom and is inset by lineStart on the left and
            // lineEnd on the right.
            val y = viewHeight - context.resources.getDimension(R.dimen.pt_2)
            linePaint.color = Color.parseColor("#F6F6F6")
            linePaint.style = Paint.Style.FILL
            linePaint.strokeWidth = context.resources.getDimension(R.dimen.pt_1)
            canvas?.drawLine(lineStart.toFloat(), y, (viewWidth - lineEnd).toFloat(), y, linePaint)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Each child is measured against the cell's own specs; children added without params get
        // wrap-content defaults from ViewGroup.
        measureChildren(widthMeasureSpec,heightMeasureSpec)
        // Spec sizes are kept as the cell's size for layout, whatever the spec mode.
        viewWidth = MeasureSpec.getSize(widthMeasureSpec)
        viewHeight = MeasureSpec.getSize(heightMeasureSpec)

    }

    /**
     * Does nothing when the cell was inflated without a value attribute, because valueView is then
     * null.
     */
    fun setValue(valueString : String) {
        valueView?.apply {
            text = valueString
        }
    }



}
