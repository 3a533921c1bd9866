/*
 * Shows a full-screen dialog that displays the lesson count given at construction, followed by "
 * 课时 ". The go-listening text passes the value 1 to the optional listener, and a null listener
 * makes that click do nothing. The close text dismisses the dialog. The label and both click
 * handlers are bound in setupListeners, since initViews is empty.
 */
package com.dratavia.taotao.english.set

import android.content.Context
import android.view.View
import android.widget.TextView
import com.dratavia.taotao.english.BaseDialog
import com.dratavia.taotao.english.R

class ConversionDialog(context: Context, private val lessonNumber: Int) : BaseDialog(context) {

    private class GoListeningListener(private val listener: ((Int) -> Unit)?) : View.OnClickListener {
        override fun onClick(v: View) {
            listener?.invoke(1)
        }
    }

    override fun getLayoutRes(): Int = R.layout.dialog_conversion

    override fun isFullScreen(): Boolean = true

    override fun initViews() {
    }

    override fun setupListeners(listener: ((Int) -> Unit)?) {
        findViewById<TextView>(R.id.dialog_conversion_tv03).text = lessonNumber.toString() + " 课时 "
        findViewById<TextView>(R.id.dialog_conversion_golistening).setOnClickListener(GoListeningListener(listener))
        findViewById<TextView>(R.id.dialog_conversion_close).setOnClickListener { dismiss() }
    }

}
