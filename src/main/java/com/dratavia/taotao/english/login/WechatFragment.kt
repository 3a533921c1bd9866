package com.dratavia.taotao.english.login

import android.app.Activity
import android.graphics.BitmapFactory
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.blankj.utilcode.util.c_2
import com.c.a.f
import com.dratavia.taotao.english.Action2
import com.dratavia.taotao.english.App
import com.dratavia.taotao.english.AppConfig
import com.dratavia.taotao.english.BaseFragment
import com.dratavia.taotao.english.R
import com.dratavia.taotao.english.bean.LoginWxResult
import com.dratavia.taotao.english.extensions.addToDisposeBag
import com.dratavia.taotao.english.extensions.handleFragmentApiError
import com.dratavia.taotao.english.extensions.hide
import com.dratavia.taotao.english.extensions.setInvisible
import com.dratavia.taotao.english.extensions.show
import com.dratavia.taotao.english.extensions.showToast
import com.dratavia.taotao.english.utils.PrefsHelper
import com.tencent.mm.opensdk.diffdev.DiffDevOAuthFactory
import com.tencent.mm.opensdk.diffdev.OAuthErrCode
import com.tencent.mm.opensdk.diffdev.OAuthListener
import com.tencent.stat.StatService
import io.a.d.d_2
import io.a.d.e
import io.a.d.g
import io.a.e_2
import java.util.Properties
import org.json.JSONObject

class WechatFragment : BaseFragment<Action2, LoginActivity>(), OAuthListener {
    /**
     * Holds the latest WeChat token result so it can be handed to the host activity when phone
     * verification follows.
     */
    var pendingResult: Any? = null

    override fun createPresenter(): Action2? {
        return null
    }

    override fun initView() {}

    override fun loadData() {
        requireView().findViewById<ImageView>(R.id.loginwechat_suc1).setInvisible()
        requireView().findViewById<TextView>(R.id.loginwechat_suc2).setInvisible()
        requireView().findViewById<TextView>(R.id.loginwechat_retry).setOnClickListener { requestQrcode() }
        requestQrcode()
        // Any type other than 0, including missing arguments, counts as binding rather than login.
        if (arguments?.get("type") != 0) {
            requireView().findViewById<TextView>(R.id.wechat_title).text = "绑定微信"
        }
    }


    override fun onAuthFinish(errCode: OAuthErrCode?, authCode: String?) {
        // A null errCode has no code, so it falls through to the final branch and shows the retry
        // button.
        if (errCode?.code == 0) {
            f.c("点击登录了")
            authCode?.let { code ->
                if (arguments?.get("type") == 0) {
                    val properties = Properties()
                    arrayOf("login_wechat_scan" to "login_wechat_scan").forEach { properties.setProperty(it.first, it.second) }
                    StatService.trackCustomKVEvent(App.getInstance(), if (AppConfig.isWxRegistered()) "login_pad" else "login_phone", properties)
                    AppConfig.getRemoteStore().getWxAccessToken(code)
                            .b(io.a.h.a_2.b())
                            .a(e {
                                hostActivity?.lastInput = code
                                // Stored before the login chain runs, because the no-phone branch
                                // passes it on to the host activity.
                                pendingResult = it
                                AppConfig.getLocalStore().saveUser(it, code)
                            })
                            .a(io.a.a.b.a_2.a())
                            .loginWithWxResult()
                } else {
                    AppConfig.getRemoteStore().getWxAccessToken(code)
                            .b(io.a.h.a_2.b())
                            .a(e {
                                pendingResult = it
                                AppConfig.getLocalStore().saveUser(it)
                            })
                            .a(io.a.a.b.a_2.a())
                            .a(d_2 { result ->
                                f.c("绑定成功结果: $result")
                                // A failed bind fetches a new QR code so the user can scan again.
                                handleFragmentApiError(result.code, "绑定成功", "绑定失败，请重试", doSuccess = {
                                    AppConfig.getUser()?.hasWX = 1
                                    hostActivity?.setResult(Activity.RESULT_OK)
                                    hostActivity?.finish()
                                }, doFailure = { requestQrcode() })

                            }, d_2 {
                                showToast("绑定失败，请重试")
                                requestQrcode()
                            })
                }
            } ?: showToast("请重试")

        } else if (errCode?.code == -4) {
            // This code requests a fresh QR code at once instead of showing the retry button.
            requestQrcode()
        } else {
            requireView().findViewById<ProgressBar>(R.id.loginwechat_pb).hide()
            requireView().findViewById<TextView>(R.id.loginwechat_retry).show()
            requireView().findViewById<ImageView>(R.id.loginwechat_scan).setInvisible()
        }
    }

    override fun onAuthGotQrcode(codeUrl: String?, bmp: ByteArray?) {
        // Uses view? because this callback can arrive after the view is gone; a null bmp gives a
        // length of 0.
        view?.findViewById<ImageView>(R.id.loginwechat_scan)?.setImageBitmap(BitmapFactory.decodeByteArray(bmp, 0, bmp?.size ?: 0))
        view?.findViewById<ImageView>(R.id.loginwechat_scan)?.show()
        view?.findViewById<ProgressBar>(R.id.loginwechat_pb)?.hide()
    }

    override fun onQrcodeScanned() {
        requireView().findViewById<ImageView>(R.id.loginwechat_suc1).show()
        requireView().findViewById<TextView>(R.id.loginwechat_suc2).show()
    }

    private fun e_2<LoginWxResult>.loginWithWxResult() {
        b(e {
            // This value is passed to the next step; it stays false on a non-200 code and when
            // phone verification is needed.
            var loginSuccess = false
            if (it.code != 200) showToast(it.msg) else {
                if (it.data.hasPhoneNum) {
                    PrefsHelper.instance.putString("token", it.data.token)
                    PrefsHelper.instance.putString("putaoid", it.data.putaoid.toString())
                    AppConfig.setToken(it.data.token)
                    AppConfig.setDrataviaId(it.data.putaoid.toString())
                    loginSuccess = true
                } else {
                    // A user without a phone number moves to the verification screen instead of
                    // finishing the login here.
                    hostActivity?.setStage(1)
                    hostActivity?.pendingResult = pendingResult
                    hostActivity?.showFragment("LoginVerifyFragment", 3)
                }
            }
            loginSuccess
        })
                .a(g { it })
                .a(io.a.h.a_2.b())
                .a(e {
                    AppConfig.getLocalStore().saveWxUser()
                })
                .a(io.a.a.b.a_2.a())
                .a(d_2 {
                    f.a(AppConfig.getGson().toJson(it))
                    handleFragmentApiError(it.code, null, "登录失败，请重试", {
                        hostActivity?.handleLoginResult(it, true)
                    }, null)
                }, d_2 {
                    it.printStackTrace()
                }).addToDisposeBag(disposables)
    }

    fun requestQrcode() {
        // Puts the screen into its loading state; each path ends by showing either the QR code or
        // the retry button.
        requireView().findViewById<ImageView>(R.id.loginwechat_scan).setInvisible()
        requireView().findViewById<TextView>(R.id.loginwechat_retry).hide()
        requireView().findViewById<ProgressBar>(R.id.loginwechat_pb).show()
        AppConfig.getRemoteStore().getWxToken()
                .b(io.a.h.a_2.b())
                .a(io.a.h.a_2.b())
                .a(e {
                    // getString throws if the token response has no access_token.
                    AppConfig.getRemoteStore().getWxTicket(JSONObject(it.toString()).getString("access_token"))
                })
                .a(io.a.a.b.a_2.a())
                .a(d_2 {
                    val json = JSONObject(it.toString())
                    if (json.getInt("errcode") == 0) {
                        val time = System.currentTimeMillis() / 1000
                        val ticket = json.getString("ticket")
                        // The fields are in alphabetical order. The same nonce and timestamp
                        // strings go to auth, so they must match what was signed, e.g. time
                        // 1700000000 gives noncestr1700000000.
                        val str = "appid=${AppConfig.getWxAppId()}&noncestr=noncestr$time&sdk_ticket=$ticket&timestamp=$time"
                        var signature = c_2.b(str)
                        DiffDevOAuthFactory.getDiffDevOAuth()
                                .auth(AppConfig.getWxAppId(), "snsapi_userinfo", "noncestr$time", time.toString(), signature, this)
                    } else {
                        requireView().findViewById<ProgressBar>(R.id.loginwechat_pb).hide()
                        requireView().findViewById<TextView>(R.id.loginwechat_retry).show()
                    }
                }, d_2 {
                    it.printStackTrace()
                    requireView().findViewById<ProgressBar>(R.id.loginwechat_pb).hide()
                    requireView().findViewById<TextView>(R.id.loginwechat_retry).show()
                })
                .addToDisposeBag(disposables)
    }

    override fun onDestroyView() {
        // Listeners are removed and auth is stopped before the view goes away, because the
        // callbacks call requireView, which throws once the view is gone.
        DiffDevOAuthFactory.getDiffDevOAuth().removeAllListeners()
        DiffDevOAuthFactory.getDiffDevOAuth().stopAuth()
        super.onDestroyView()
    }

}
