/*
 * Provides a share panel that inflates its layout into itself and dismisses itself when the close
 * icon is tapped. On dismissal it slides the panel down, fades the backdrop and then removes
 * itself from its parent.
 */
package com.dratavia.taotao.english.web

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.dratavia.taotao.english.R
import com.dratavia.taotao.english.extensions.startFadeAnimation

class ShareView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr) {

    init {
        LayoutInflater.from(context).inflate(R.layout.share, this, true)
        findViewById<ImageView>(R.id.share_close).setOnClickListener {
            hideWithAnimation()
        }
    }

    fun hideWithAnimation() {
        findViewById<ConstraintLayout>(R.id.view).startAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_bottom_out))
        // Removal waits for the 300 ms fade from 1 to 0 to finish and casts the parent, so the
        // view must still sit in a ViewGroup at that point.
        findViewById<View>(R.id.share_v_bac).startFadeAnimation(1f, 0f, 300) {
            (parent as ViewGroup).removeView(this)
        }
    }
}
