/*
 * Sizes the view to the largest box with the stored width-to-height ratio that fits the measured
 * space: setAspectRatio stores the ratio and asks for a new layout, and onMeasure applies it.
 */
package com.dratavia.cameralibrary

import android.content.Context
import android.util.AttributeSet
import android.view.TextureView
import android.view.View

class AutoFitTextureView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyle: Int = 0)
    : TextureView(context, attrs, defStyle) {

  /** TextureView的比例. */
  private var ratioWidth = 0
  private var ratioHeight = 0

  /** Sets the ratio to keep, as in setAspectRatio(4, 3); zero in either part takes the full size. */
  fun setAspectRatio(width: Int, height: Int) {
    ratioWidth = width
    ratioHeight = height
    requestLayout()
  }

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    val width = View.MeasureSpec.getSize(widthMeasureSpec)
    val height = View.MeasureSpec.getSize(heightMeasureSpec)
    if (0 == ratioWidth || 0 == ratioHeight) {
      setMeasuredDimension(width, height)
    } else {
      // Integer division truncates the result. Example: a 1080x1920 space with ratio 4:3 gives
      // 1920*4/3 = 2560, which is more than 1080, so the view measures 1080 by 1080*3/4 = 810.
      if (width < height * ratioWidth / ratioHeight) {
        setMeasuredDimension(width, width * ratioHeight / ratioWidth)
      } else {
        setMeasuredDimension(height * ratioWidth / ratioHeight, height)
      }
    }
  }
}
