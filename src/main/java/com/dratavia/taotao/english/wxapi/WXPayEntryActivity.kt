/*
 * Receives WeChat payment callbacks through AppConfig.wxApi. For a pay response it broadcasts the
 * SDK error code locally under actionWechatPayReturn, which X5WebActivity lists among its extra
 * actions. Every other response type is ignored, and the activity always finishes.
 */
package com.dratavia.taotao.english.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.orhanobut.logger.Logger
import com.dratavia.taotao.english.AppConfig
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

class WXPayEntryActivity : Activity(), IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        AppConfig.wxApi?.handleIntent(intent, this)

    }

    override fun onResp(resp: BaseResp?) {
        Logger.i("${resp?.type} ${resp?.errCode}")
        // A null response gives a null type, which matches no branch.
        when (resp?.type) {
            ConstantsAPI.COMMAND_PAY_BY_WX -> {
                Logger.d("开始调用支付 code = ${resp.errCode},msg = ${resp.errStr}")
                val intent = Intent(AppConfig.actionWechatPayReturn)
                // The raw SDK code is passed on unchanged, for example 0 for success or -2 when
                // the user cancels.
                intent.putExtra("code", resp.errCode)
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
            }
        }
        finish()
    }

    /**
     * Requests are ignored here.
     */
    override fun onReq(req: BaseReq?) {

    }

}
