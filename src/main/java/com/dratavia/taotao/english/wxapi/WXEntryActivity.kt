/*
 * Receives WeChat SDK callbacks by passing its intent to AppConfig.wxApi, which calls back onResp
 * or onReq on this activity. Only login authorization responses lead to further action. A
 * successful one is sent as a local broadcast under actionWechatReturn, carrying the code and the
 * request's state. A user cancel shows a toast, while denial and other codes are only logged. The
 * activity finishes after every response.
 */
package com.dratavia.taotao.english.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.orhanobut.logger.Logger
import com.dratavia.taotao.english.AppConfig
import com.dratavia.taotao.english.extensions.showToast
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

class WXEntryActivity : Activity(), IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppConfig.wxApi?.handleIntent(intent, this)
    }

    override fun onResp(resp: BaseResp?) {
        Logger.i("${resp?.errCode} ${resp?.type} ${resp?.javaClass?.name}")
        when (resp) {
            is SendAuth.Resp -> {
                when (resp.errCode) {
                    BaseResp.ErrCode.ERR_OK -> {
                        val code = resp.code
                        val intent = Intent(AppConfig.actionWechatReturn)
                        intent.putExtra("wx_code", code)
                        // The "type" extra carries the state string sent with the authorization
                        // request, so a receiver can tell which request this code answers.
                        intent.putExtra("type", resp.state)
                        // Setting the result matters only if this activity was started for a
                        // result; the local broadcast is what delivers the code.
                        setResult(RESULT_OK, intent)
                        Logger.i(code)
                        LocalBroadcastManager.getInstance(
                                this@WXEntryActivity).sendBroadcast(intent)

                    }
                    BaseResp.ErrCode.ERR_AUTH_DENIED -> {
                        Logger.i("WXTest","onResp ERR_AUTH_DENIED")


                    }
                    BaseResp.ErrCode.ERR_USER_CANCEL -> showToast("取消微信授权")
                    else -> Logger.i("WXTest","onResp default errCode ${resp.errCode}")
                }
            }
        }
        // Runs for every response, including a null one.
        finish()
    }

    /**
     * Incoming requests are only logged.
     */
    override fun onReq(req: BaseReq?) {
        Logger.i(req.toString())
    }
}
