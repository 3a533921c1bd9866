/*
 * Builds, shows and returns a system AlertDialog that cannot be cancelled and has two buttons.
 * Each button press is reported to one callback as a code plus the dialog, and the permission
 * helpers keep the returned Dialog in their host.
 */
package com.dratavia.taotao.english.extensions

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import androidx.fragment.app.FragmentActivity

/**
 * callback的第一个参数: 0 取消, 1 确定
 */
fun FragmentActivity.showConfirmDialog(
    title: String,
    message: String,
    confirm: String = "确定",
    cancle: String = "取消",
    des: String = "",
    callback: ((Int, DialogInterface) -> Unit)?
): Dialog {
    val dialog = AlertDialog.Builder(this)
    dialog.setTitle(title)
    // The extra text goes on its own line, so with the default empty des the message just ends in
    // a newline.
    dialog.setMessage(message + "\n" + des)
    // Back presses and outside taps do nothing, so only a button press closes the dialog.
    dialog.setCancelable(false)
    dialog.setNegativeButton(cancle, DialogInterface.OnClickListener { dialog, _ -> callback?.invoke(0, dialog) })
    dialog.setPositiveButton(confirm, DialogInterface.OnClickListener { dialog, _ -> callback?.invoke(1, dialog) })
    dialog.setOnDismissListener {
        //弹框消失后清除按钮监听
        (it as AlertDialog).setButton(DialogInterface.BUTTON_NEGATIVE, "", null as DialogInterface.OnClickListener?)
        it.setButton(DialogInterface.BUTTON_POSITIVE, "", null as DialogInterface.OnClickListener?)
    }
    val d = dialog.create()
    d.show()
    //沿用Activity的systemUiVisibility
    d.window?.decorView?.systemUiVisibility = window.attributes.systemUiVisibility
    return d

}
