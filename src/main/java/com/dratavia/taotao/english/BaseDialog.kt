package com.dratavia.taotao.english

import android.app.Dialog
import android.content.Context
import android.view.ViewGroup

/**
 * Base of the app's plain dialogs (PayDialog, WeixinBindDialog, ConversionDialog). showWithInit
 * sets the subclass's layout, lets it fill its views and wire its listeners, then shows it; a
 * full-screen dialog takes the whole window.
 */
abstract class BaseDialog(context: Context) : Dialog(context, R.style.FullDialog) {

    abstract fun isFullScreen(): Boolean

    abstract fun getLayoutRes(): Int

    abstract fun initViews()

    /** The listener gets the subclass's choice codes (e.g. 1 = the main action). */
    abstract fun setupListeners(listener: ((Int) -> Unit)?)

    fun showWithInit(listener: ((Int) -> Unit)?) {
        setContentView(getLayoutRes())
        if (isFullScreen()) {
            window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        initViews()
        setupListeners(listener)
        show()
    }
}
