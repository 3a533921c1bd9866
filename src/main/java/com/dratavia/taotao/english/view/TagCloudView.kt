/*
 * Shows a list of strings as tappable TextView cells flowing in rows, with an optional single-row
 * mode that reserves room for an extra label and an icon at the end. setTags rebuilds all children
 * and wires each cell's clicks to both a callback and the registered listener. Positioning happens
 * inside onMeasure: it measures the children, then calls layoutWrapped or layoutWithMore, which
 * call layout on each child and return the content height, so onLayout is left empty. Styling
 * comes from companion defaults copied into instance fields when the view is constructed.
 */
package com.dratavia.taotao.english.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.dratavia.taotao.english.R

class TagCloudView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ViewGroup(context, attrs, defStyleAttr) {
    private var tags: List<String>?  = null

    companion object {
        private val TAG = TagCloudView::class.java.simpleName
        /**
         * Marker stored in each cell's view tag; only children carrying it count as cells in width
         * sums and single-row placement.
         */
        private var CELL_TAG = 1
        private var textColorRes = R.color.black
        private var textSizeSp = 14
        private var cellBackgroundRes = R.drawable.name_item_bac
        private var hintIconRes = R.drawable.user_birth_right

        private val DEFAULT_EXTRAS = false
        private var showIcon = true
        private var showLabel = true
        private var ellipsis = " … "
        private var interceptFlag = true

    }

    init {
        setBackgroundColor(Color.WHITE)
    }

    private var listener: OnTagClickListener? = null

    /** Inflater  */
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    private var viewWidth: Int = 0
    private var viewHeight: Int = 0

    /**
     * The spacings below are dp converted with density; at density 2, 8dp becomes 16px and 10dp
     * becomes 20px.
     */
    private val density: Float = context.resources.displayMetrics.density
    private val textSize: Float = textSizeSp.toFloat()
    private val textColor: Int = textColorRes
    private val cellBackground: Int = cellBackgroundRes
    private val innerSpacing: Int = (8 * density).toInt()
    private val outerPadding: Int = (8 * density).toInt()
    private val lineSpacing: Int = (10 * density).toInt()
    private var moreLayoutRes : Int = 0
    private val iconRes = hintIconRes
    private var withExtras = DEFAULT_EXTRAS
    private val showIconFlag = showIcon
    private val showLabelFlag = showLabel
    private val interceptEnabled = interceptFlag
    private val moreText : String? = "。。。"



    private var iconWidth = 0

    private var iconHeight = 0
    private var iconView: ImageView? = null

    private var moreHeight = 0
    private var moreWidth = 0
    private var moreView: TextView? = null


    /**
     * Sums each cell's width plus innerSpacing, then adds outerPadding on both sides, skipping
     * children without the cell tag. Example at density 2 with cells 100 and 80 px wide: 116 + 96
     * + 32 = 244.
     */
    private fun getTextTotalWidth(): Int {
        val count = childCount
        if (count == 0) return 0
        var totalWidth = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.tag != null) {
                if (child.tag as Int == CELL_TAG) totalWidth += child.measuredWidth + innerSpacing
            }
        }
        return totalWidth + outerPadding * 2
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // Takes every touch away from the children only when interception is disabled and the
        // extra views are on.
        return if (!interceptEnabled && withExtras) true else super.onInterceptTouchEvent(ev)
    }


    @SuppressLint("DrawAllocation")
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        viewWidth = MeasureSpec.getSize(widthMeasureSpec)
        viewHeight = MeasureSpec.getSize(heightMeasureSpec)
        // 循环测量子VIEW
        measureChildren(widthMeasureSpec, heightMeasureSpec)
        // The extra views are created, measured and added during each measure pass, after the tag
        // cells, so they follow them in child order.
        addExtraViews(widthMeasureSpec, heightMeasureSpec)
        // height starts at 0 and serves as the row's starting x offset; lineSpacing is only an
        // initial bottom that the first child replaces.
        var finalHeight = lineSpacing
        var height = 0
        height = if (withExtras) {
            layoutWithMore(height, finalHeight)
        } else {
            layoutWrapped(height, finalHeight)
        }
        // An exact height spec wins; otherwise the height returned by the layout pass is used,
        // while the width is always the spec size.
        finalHeight = if (heightMode == MeasureSpec.EXACTLY) viewHeight else height
        setMeasuredDimension(viewWidth, finalHeight);
    }

    private fun addExtraViews(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (!withExtras) return
        if (showIconFlag) {
            iconView = ImageView(context)
            iconView!!.setImageResource(iconRes)
            iconView!!.layoutParams = ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
            iconView!!.scaleType = ImageView.ScaleType.CENTER_INSIDE
            measureChild(iconView, widthMeasureSpec, heightMeasureSpec)
            iconWidth = iconView!!.measuredWidth
            iconHeight = iconView!!.measuredHeight
            addView(iconView)
        }
        if (showLabelFlag) {
            // The label is inflated from moreLayoutRes and must be a TextView; its click reports
            // position -1 to the listener.
            moreView = inflater.inflate(moreLayoutRes, null) as TextView
            moreView!!.layoutParams = ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
            moreView!!.text = if (moreText != null && moreText != "") moreText else ellipsis
            measureChild(moreView, widthMeasureSpec, heightMeasureSpec)
            moreHeight = moreView!!.measuredHeight
            moreWidth = moreView!!.measuredWidth
            addView(moreView)
            moreView!!.setOnClickListener { listener?.onTagSelected(-1) }
        }
    }

    /**
     * Places cells in a single row and stops at the first one that would not leave room for the
     * label and the icon. If all cells together fit in viewWidth minus iconWidth, the label's
     * field is cleared and its width zeroed, so it takes no room and is not positioned. Returns
     * the row's bottom plus innerSpacing.
     */
    private fun layoutWithMore(paddingStart_: Int, finalHeight_: Int): Int {
        var finalHeight = finalHeight_
        var paddingStart = paddingStart_
        paddingStart += innerSpacing
        val textWidth = getTextTotalWidth()
        if (textWidth < viewWidth - iconWidth) {
            moreView = null
            moreWidth = 0
        }
        val count = childCount
        var child: View?
        var lineWidth: Int
        var lineHeight = 0
        var i = 0
        while (i < count) {
            child = getChildAt(i)
            // Every child, including the icon and the label, advances paddingStart, but only
            // tagged cells are laid out.
            lineWidth = child.measuredWidth
            lineHeight = child.measuredHeight
            if (i == 0) {
                paddingStart += lineWidth
                finalHeight = innerSpacing + lineHeight
            } else {
                paddingStart += outerPadding + lineWidth
            }
            if (child.tag != null && child.tag == CELL_TAG) {
                // 判斷 : more View 和 icon 繪製到右下角
                if (paddingStart + outerPadding + innerSpacing + innerSpacing + moreWidth + iconWidth >= viewWidth) {
                    // 換行 留給  more View
                    paddingStart -= lineWidth + innerSpacing
                    // 繪製完成
                    break
                }
                // Cells are shifted right by lineSpacing, and the right edge is paddingStart plus
                // that shift.
                child.layout(paddingStart - lineWidth + lineSpacing, finalHeight - lineHeight, paddingStart + lineSpacing, finalHeight)
            }
            i++
        }
        if (moreView != null) {
            // The label follows the last placed cell after innerSpacing and is aligned to the
            // row's bottom.
            moreView!!.layout(paddingStart + innerSpacing + lineSpacing, finalHeight - moreHeight, paddingStart + innerSpacing + lineSpacing + moreWidth, finalHeight)
        }
        finalHeight += innerSpacing
        if (iconView != null) {
            val left = viewWidth - iconWidth
            // The icon sits innerSpacing in from the right edge, centred within the row height.
            iconView!!.layout(left - innerSpacing, (finalHeight - iconHeight) / 2, viewWidth - innerSpacing, (finalHeight - iconHeight) / 2 + iconHeight)
        }
        return finalHeight
    }

    /**
     * Flows all children into wrapped rows. paddingStart is the running right edge plus
     * innerSpacing, and finalHeight is the current row's bottom. Returns the last row's bottom
     * plus innerSpacing.
     */
    private fun layoutWrapped(paddingStart_: Int, finalHeight_: Int): Int {
        var finalHeight = finalHeight_
        var paddingStart = paddingStart_
        val count = childCount
        var child: View?
        var lineWidth: Int
        var lineHeight = 0
        var i = 0
        while (i < count) {
            child = getChildAt(i)
            lineWidth = child.measuredWidth
            lineHeight = child.measuredHeight
            paddingStart += lineWidth + innerSpacing
            if (i == 0) {
                finalHeight = lineHeight + innerSpacing
            }
            // Wraps when the cell plus outerPadding and one more innerSpacing would pass
            // viewWidth. Example at density 2 (innerSpacing 16, outerPadding 16, lineSpacing 20),
            // viewWidth 300 and two cells 120 wide and 60 high: the first gives paddingStart 136
            // and bottom 76 and is placed at 32..152. The second reaches 272, and since 304 > 300
            // it starts a new row with bottom 76 + 20 + 60 = 156 at 32..152, so the method returns
            // 172.
            if (paddingStart + outerPadding + innerSpacing > viewWidth) {
                // 新起一行
                paddingStart = lineWidth + innerSpacing
                // The new row's height comes from the child that starts it, so rows assume cells
                // of equal height.
                finalHeight += lineSpacing + lineHeight
                child.layout(innerSpacing + outerPadding, finalHeight - lineHeight, paddingStart + outerPadding, finalHeight)
            } else {
                child.layout(paddingStart - lineWidth + outerPadding, finalHeight - lineHeight, paddingStart + outerPadding, finalHeight)
            }
            i++
        }
        return finalHeight + innerSpacing
    }

    /**
     * Children are already positioned during onMeasure, so nothing is done here.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {

    }

    override fun generateLayoutParams(attrs: AttributeSet): LayoutParams {
        val params = super.generateLayoutParams(attrs)
        return params
    }

    /**
     * Replaces all children with one TextView per tag, and a null or empty list leaves the view
     * empty. The cell at index pos is marked selected only when hasLoad is true.
     */
    fun setTags(tags_: List<String>?, hasLoad: Boolean, pos: Int, click: (String, Int) -> Unit) {
        tags = tags_
        removeAllViews()
        tags?.apply {
            if (isNotEmpty()) {
                for (i in tags!!.indices) {
                    val textView = TextView(context)
                    textView.setBackgroundResource(cellBackground)
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize)
                    textView.setTextColor(context.resources.getColor(textColor))
                    textView.isSelected = hasLoad && i == pos
                    val paddingH = (20 * density).toInt()
                    val paddingV = (7 * density).toInt()
                    textView.setPadding(paddingH, paddingV, paddingH, paddingV)
                    textView.text = tags!![i]
                    // The CELL_TAG marker lets the width sum and the single-row layout tell cells
                    // apart from the extra views.
                    textView.tag = CELL_TAG
                    textView.setOnClickListener {
                        val data = (it as TextView).text.toString()
                        // click gets the cell's text and index before the listener is told the
                        // same index.
                        click(data,i)
                        listener?.onTagSelected(i)
                    }
                    addView(textView)
                }
            }
        }
        postInvalidate()
    }

    interface OnTagClickListener{
        fun onTagSelected(position: Int)
    }

    fun setOnTagClickListener(onTagClickListener: OnTagClickListener){
        this.listener = onTagClickListener
    }

}
