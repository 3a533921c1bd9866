/*
 * A vertical wheel-style picker built on RecyclerView: a LinearLayoutManager rescales and fades
 * the visible rows on each scroll step, a LinearSnapHelper settles a row when scrolling stops, and
 * an adapter adds blank rows before and after the items. onMeasure stores the view size and row
 * height, and the adapter and onDraw both read those values. Rows are therefore sized correctly
 * only once the view has been measured. onDraw draws two lines across the view that mark the
 * center row.
 */
package com.dratavia.taotao.english.view.pickerme

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.dratavia.taotao.english.R

class PickerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : RecyclerView(context, attrs, defStyleAttr) {

    private var width = 0
    private var height = 0

    private var textSize: Float = 25f
    private var visibleCount: Int = 5
    private var lineWidth: Float = 3f
    private var itemHeight = 0
    private var lineColor: Int = 0
    private val paint = Paint()
    /**
     * Returns the first visible adapter position, which after snapping is the index into items of
     * the centered row, because visibleCount / 2 blank rows come first. For example, with 5
     * visible, item 0 sits at position 2 and is centered when position 0 is at the top.
     */
    val currentItem get() = (layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()

    init {
        val array = context.obtainStyledAttributes(attrs, R.styleable.PickerView)
        textSize = array.getDimension(R.styleable.PickerView_pickerTextSize, 25f)
        lineWidth = array.getDimension(R.styleable.PickerView_pickerLineWidth, 3f)
        lineColor = array.getColor(R.styleable.PickerView_pickerLineColor, Color.GRAY)
        visibleCount = array.getInt(R.styleable.PickerView_pickerShowCount, 5)
        array.recycle()
        layoutManager = object : LinearLayoutManager(context) {
            override fun scrollVerticallyBy(dy: Int, recycler: Recycler?, state: State?): Int {
                // Scales are computed from child positions before this scroll step is applied.
                updateScales()
                return super.scrollVerticallyBy(dy, recycler, state)
            }
        }
        adapter = PickerAdapter(this, textSize)
        LinearSnapHelper().attachToRecyclerView(this)
        overScrollMode = OVER_SCROLL_NEVER
    }

    private class PickerAdapter(
        private val pickerView: PickerView, private val textSize: Float,
    ) : Adapter<ViewHolder>() {

        private var items = Array(0) { "" }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = TextView(parent.context)
            // Each row is one visibleCount-th of the measured height, for example 500 / 5 = 100
            // px. Before onMeasure runs, both sizes are 0.
            view.layoutParams = LayoutParams(pickerView.width, pickerView.height / pickerView.visibleCount)
            view.gravity = Gravity.CENTER
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            view.setTextColor(Color.parseColor("#333333"))
            return PickerViewHolder(view, view)
        }

        // Blank rows before and after the items let the first and last item reach the center.
        override fun getItemCount(): Int {
            // For example, 3 items with 5 visible gives 3 + 4 = 7 rows: 2 blank, 3 items, 2 blank.
            return if (items.isEmpty()) 0
            else items.size + pickerView.visibleCount - 1
        }

        override fun getItemViewType(position: Int): Int {
            // Type 1 marks a real item and type 0 a blank row. With 5 visible and 3 items,
            // positions 2..4 are type 1.
            return if (position in pickerView.visibleCount / 2 .. pickerView.visibleCount / 2 + items.size - 1) 1 else 0
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // Only type 1 rows get text. Blank rows keep their own holder pool because their view
            // type differs, so they never show item text.
            if (getItemViewType(position) == 1) (holder.itemView as TextView).text = items[position - pickerView.visibleCount / 2]
        }

        class PickerViewHolder(val textView: TextView, itemView: View) : ViewHolder(itemView)
    }

    private fun updateScales() {
        repeat(childCount) {
            scaleItem(getChildAt(it))
        }
    }

    private fun scaleItem(child: View?) {
        // Half a row height. The integer division happens first, so 500 / 5 = 100 and then 100 / 2
        // = 50f.
        val midY = height / visibleCount / 2.toFloat()
        child?.apply {
            // The scale follows the row center's offset from the view center. With height 500, the
            // center row (top 200) gives 0.5 + 250 / 500 = 1.0. The top row (top 0) gives 0.6. The
            // bottom row (top 400) gives 1.4, which becomes -0.6 and then 0.6.
            var scale = 0.5f + (top + midY) / height
            if (scale > 1) scale -= 2
            if (scale < 0) scale = -scale
            scaleX = scale
            scaleY = scale
            alpha = scale
        }
    }

    override fun onDraw(c: Canvas?) {
        super.onDraw(c)
        paint.strokeWidth = lineWidth
        paint.color = lineColor
        // Lines sit at itemHeight * (visibleCount / 2) from the top and from the bottom. For
        // example, 100 * 2 gives y = 200 and y = 300, which bracket the center row.
        c?.drawLine(0f, itemHeight * (visibleCount / 2).toFloat(), width.toFloat(), (itemHeight * (visibleCount / 2).toFloat()) + lineWidth, paint)
        c?.drawLine(0f, height - (itemHeight * (visibleCount / 2).toFloat()), width.toFloat(), height - (itemHeight * (visibleCount / 2).toFloat()) + lineWidth, paint)
    }

    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        super.onMeasure(widthSpec, heightSpec)
        width = MeasureSpec.getSize(widthSpec)
        height = MeasureSpec.getSize(heightSpec)
        // Integer division, so any leftover pixels of height are not given to any row.
        itemHeight = height / visibleCount
    }
}
