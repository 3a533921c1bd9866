/*
 * Finishes as soon as it is created, with transition animations suppressed by
 * overridePendingTransition(0, 0).
 */
package com.dratavia.taotao.english.wxapi

import android.app.Activity
import android.os.Bundle

class EmptyActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        finish()
        overridePendingTransition(0, 0)
    }

}
