package com.dratavia.taotao.english.login

import android.content.Context
import android.util.AttributeSet
import android.view.TextureView

/**
 * A [android.view.TextureView] that can be adjusted to a specified aspect ratio.
 */
class AutoFitTextureView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : TextureView(context, attrs, defStyle) {

    private var ratioWidth = 0
    private var ratioHeight = 0

    /**
     * Sets the aspect ratio for this view. The size of the view will be measured based on the ratio
     * calculated from the parameters. Note that the actual sizes of parameters don't matter, that is, calling setAspectRatio(2, 3)
     * and setAspectRatio(4, 6) make the same result.
     *
     * @param width  Relative horizontal size
     * @param height Relative vertical size
     */
    fun setAspectRatio(width: Int, height: Int) {
        // Zero is allowed and means "no ratio", so the measured size is left as given.
        require(width >= 0 && height >= 0) { "Size cannot be negative." }
        ratioWidth = width
        ratioHeight = height
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        if (ratioWidth == 0 || ratioHeight == 0) {
            setMeasuredDimension(width, height)
        } else {
            // Example: with a 1080x1920 spec and ratio 3:4, 1920*3/4 = 1440 > 1080, so the result
            // is 1080x(1080*4/3) = 1080x1440. Integer division truncates.
            if (width < height * ratioWidth / ratioHeight) {
                // Scale the height to match the width
                setMeasuredDimension(width, width * ratioHeight / ratioWidth)
            } else {
                // Scale the width to match the height
                setMeasuredDimension(height * ratioWidth / ratioHeight, height)
            }
        }
    }
}
