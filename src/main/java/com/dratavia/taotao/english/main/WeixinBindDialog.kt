/*
 * Full-screen dialog that offers a service account to follow. When the template's give-lessons
 * count is positive, it shows that bonus line. The copy row puts a fixed account name on the
 * clipboard, closes the dialog and confirms with a toast. All wiring is done in initViews, and
 * setupListeners is left empty.
 */
package com.dratavia.taotao.english.main

import android.content.ClipboardManager
import android.content.Context
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.dratavia.taotao.english.AppConfig
import com.dratavia.taotao.english.BaseDialog
import com.dratavia.taotao.english.R
import com.dratavia.taotao.english.extensions.show
import com.dratavia.taotao.english.extensions.showToast

class WeixinBindDialog(context: Context) : BaseDialog(context) {
    override fun isFullScreen() = true
    override fun getLayoutRes(): Int = R.layout.dialog_wxbind

    override fun initViews() {
        // 显示赠送课时
        if (AppConfig.template!!.bind_weixin_give_lessons > 0) {
            findViewById<TextView>(R.id.wxbind_givelesson).text = "赠送" + AppConfig.template!!.bind_weixin_give_lessons + "课时 "
            findViewById<LinearLayout>(R.id.text02).show()
        }
        // 设置点击监听器
        findViewById<ImageView>(R.id.wxbind_back).setOnClickListener {
            dismiss()
        }

        findViewById<RelativeLayout>(R.id.wxbind_copy).setOnClickListener {
            val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // Replaces the clipboard contents with the account name as plain text.
            cm.setText("示例课堂服务号")
            dismiss()
            context.showToast("服务号已复制")
        }
    }

    override fun setupListeners(onClick: ((Int) -> Unit)?) {
    }
}
