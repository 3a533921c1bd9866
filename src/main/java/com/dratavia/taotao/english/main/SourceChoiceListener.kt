/*
 * Dialog item handler that reports true when the first item is tapped, and false for any other,
 * then dismisses the dialog.
 */
package com.dratavia.taotao.english.main

import android.content.DialogInterface

class SourceChoiceListener(private val listener: (Boolean) -> Unit) : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface, i: Int) {
        listener(i == 0)
        di.dismiss()
    }
}
