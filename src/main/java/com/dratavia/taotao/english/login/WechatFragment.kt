/*
 * Shows a WeChat QR code that either logs the user in or binds WeChat to the current account.
 * requestQrcode gets an access token and then an SDK ticket, signs the parameters with SHA-1, and
 * starts the SDK's QR authorization with this fragment as the listener. The SDK then calls
 * onAuthGotQrcode, onQrcodeScanned and onAuthFinish. On finish, the auth code is swapped for a
 * WeChat access token and sent to the login API (argument "type" 0) or the bind API. Subscriptions
 * go into disposables, and onDestroyView detaches from the SDK and stops it.
 */
package com.dratavia.taotao.english.login

import android.app.Activity
import android.graphics.BitmapFactory
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.blankj.utilcode.util.EncryptUtils
import com.orhanobut.logger.Logger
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
import io.reactivex.Observable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.functions.Predicate
import java.util.Properties
import org.json.JSONObject

class WechatFragment : BaseFragment<Action2, LoginActivity>(), OAuthListener {
    /**
     * Holds the value from getWxAccessToken so loginWithWxResult can pass it to the host activity
     * when a phone number still has to be verified.
     */
    var wxToken: Any? = null

    /**
     * Returns null, so this fragment has no presenter.
     */
    override fun createPresenter(): Action2? {
        return null
    }

    override fun initView() {}

    override fun loadData() {
        requireView().findViewById<ImageView>(R.id.loginwechat_suc1).setInvisible()
        requireView().findViewById<TextView>(R.id.loginwechat_suc2).setInvisible()
        requireView().findViewById<TextView>(R.id.loginwechat_retry).setOnClickListener { requestQrcode() }
        requestQrcode()
        // Missing arguments give null, which is not 0, so they also count as binding here and in
        // onAuthFinish.
        if (arguments?.get("type") != 0) {
            requireView().findViewById<TextView>(R.id.wechat_title).text = "绑定微信"
        }
    }


    /**
     * A code of 0 with an auth code continues to login or bind, and -4 asks for a fresh QR code.
     * Any other code, including a null errCode, hides the progress bar and the QR image and shows
     * the retry button.
     */
    override fun onAuthFinish(errCode: OAuthErrCode?, authCode: String?) {
        if (errCode?.code == 0) {
            Logger.i("点击登录了")
            authCode?.let { code ->
                if (arguments?.get("type") == 0) {
                    // The login path records a custom stats event first, keyed by pad or phone.
                    val properties = Properties()
                    arrayOf("login_wechat_scan" to "login_wechat_scan").forEach { properties.setProperty(it.first, it.second) }
                    StatService.trackCustomKVEvent(App.getInstance(), if (AppConfig.isPad) "login_pad" else "login_phone", properties)
                    AppConfig.wxWebApi.getWxAccessToken(code)
                            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                            .flatMap(Function {
                                // This runs on the io thread before loginWx, so the host activity
                                // already has the auth code when the result arrives.
                                hostActivity?.wxCode = code
                                wxToken = it
                                AppConfig.api.loginWx(it, code)
                            })
                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            .loginWithWxResult()
                } else {
                    // The bind path has no stats event and sends only the access token.
                    AppConfig.wxWebApi.getWxAccessToken(code)
                            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                            .flatMap(Function {
                                wxToken = it
                                AppConfig.api.bindWx(it)
                            })
                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            .subscribe(Consumer { result ->
                                Logger.i("绑定成功结果: $result")
                                // Success marks the user as having WeChat, returns RESULT_OK and
                                // closes the host. A failing result code shows a fresh QR code.
                                handleFragmentApiError(result.code, "绑定成功", "绑定失败，请重试", onSuccess = {
                                    AppConfig.user?.hasWX = 1
                                    hostActivity?.setResult(Activity.RESULT_OK)
                                    hostActivity?.finish()
                                }, onFailure = { requestQrcode() })

                            }, Consumer {
                                // Network or parse errors also lead to a new QR code, so the user
                                // can scan again.
                                showToast("绑定失败，请重试")
                                requestQrcode()
                            }).addToDisposeBag(disposables)
                }
            } ?: showToast("请重试")

        } else if (errCode?.code == -4) {
            requestQrcode()
        } else {
            requireView().findViewById<ProgressBar>(R.id.loginwechat_pb).hide()
            requireView().findViewById<TextView>(R.id.loginwechat_retry).show()
            requireView().findViewById<ImageView>(R.id.loginwechat_scan).setInvisible()
        }
    }

    override fun onAuthGotQrcode(codeUrl: String?, bmp: ByteArray?) {
        // Uses the nullable view, so a callback that arrives after the view is gone does nothing.
        view?.findViewById<ImageView>(R.id.loginwechat_scan)?.setImageBitmap(BitmapFactory.decodeByteArray(bmp, 0, bmp?.size ?: 0))
        view?.findViewById<ImageView>(R.id.loginwechat_scan)?.show()
        view?.findViewById<ProgressBar>(R.id.loginwechat_pb)?.hide()
    }

    override fun onQrcodeScanned() {
        requireView().findViewById<ImageView>(R.id.loginwechat_suc1).show()
        requireView().findViewById<TextView>(R.id.loginwechat_suc2).show()
    }

    /**
     * Runs on the main thread because callers observe there first. Each result maps to true only
     * when the code is 200 and a phone number exists; then the token and id are saved to prefs and
     * AppConfig. Without a phone number, the host is given channel 1 and wxToken and switches to
     * LoginVerifyFragment. The filter drops false, so only complete logins go on to fetch the
     * user.
     */
    private fun Observable<LoginWxResult>.loginWithWxResult() {
        map(Function {
            var loginSuccess = false
            if (it.code != 200) showToast(it.msg) else {
                if (it.data.hasPhoneNum) {
                    PrefsHelper.putString("token", it.data.token)
                    PrefsHelper.putString("putaoid", it.data.putaoid.toString())
                    AppConfig.token = it.data.token
                    AppConfig.drataviaId = it.data.putaoid.toString()
                    loginSuccess = true
                } else {
                    hostActivity?.thirdPartyChannel = 1
                    hostActivity?.wxToken = wxToken
                    hostActivity?.showFragment("LoginVerifyFragment", 3)
                }
            }
            loginSuccess
        })
                .filter(Predicate { it })
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .flatMap(Function {
                    // The user profile is fetched on io after the token is stored, then handled on
                    // the main thread.
                    AppConfig.api.getUser_v3()
                })
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    Logger.d(AppConfig.gson.toJson(it))
                    // No success toast is shown, and a failing code shows the login error.
                    handleFragmentApiError(it.code, null, "登录失败，请重试", {
                        hostActivity?.handleLoginResult(it, true)
                    }, null)
                }, Consumer {
                    it.printStackTrace()
                    showToast("登录失败，请重试")
                    requestQrcode()
                }).addToDisposeBag(disposables)
    }

    /**
     * Hides the old QR code and retry button and shows progress until onAuthGotQrcode or a failure
     * branch changes the views.
     */
    fun requestQrcode() {
        requireView().findViewById<ImageView>(R.id.loginwechat_scan).setInvisible()
        requireView().findViewById<TextView>(R.id.loginwechat_retry).hide()
        requireView().findViewById<ProgressBar>(R.id.loginwechat_pb).show()
        AppConfig.wxWebApi.getWxToken()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .flatMap(Function {
                    // The first response is parsed as JSON, and its access_token is used to
                    // request the SDK ticket.
                    AppConfig.wxWebApi.getWxTicket(JSONObject(it.toString()).getString("access_token"))
                })
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    val json = JSONObject(it.toString())
                    if (json.getInt("errcode") == 0) {
                        // The signature is built from a timestamp in seconds, and the same value
                        // goes into the nonce. For time 1000, the nonce is "noncestr1000" and the
                        // timestamp is "1000", matching the auth call's arguments.
                        val time = System.currentTimeMillis() / 1000
                        val ticket = json.getString("ticket")
                        // The keys are in alphabetical order, and the same strings are then passed
                        // to auth, so the signature covers exactly what is sent.
                        val str = "appid=${AppConfig.wechatAppId}&noncestr=noncestr$time&sdk_ticket=$ticket&timestamp=$time"
                        var signature = EncryptUtils.encryptSHA1ToString(str)
                        DiffDevOAuthFactory.getDiffDevOAuth()
                                .auth(AppConfig.wechatAppId, "snsapi_userinfo", "noncestr$time", time.toString(), signature, this)
                    } else {
                        // A nonzero errcode leaves no QR code and offers retry.
                        requireView().findViewById<ProgressBar>(R.id.loginwechat_pb).hide()
                        requireView().findViewById<TextView>(R.id.loginwechat_retry).show()
                    }
                }, Consumer {
                    it.printStackTrace()
                    requireView().findViewById<ProgressBar>(R.id.loginwechat_pb).hide()
                    requireView().findViewById<TextView>(R.id.loginwechat_retry).show()
                })
                .addToDisposeBag(disposables)
    }

    override fun onDestroyView() {
        // Listeners are removed before auth stops, so no callback reaches this fragment after its
        // view is destroyed.
        DiffDevOAuthFactory.getDiffDevOAuth().removeAllListeners()
        DiffDevOAuthFactory.getDiffDevOAuth().stopAuth()
        super.onDestroyView()
    }

}

/** The host activity, as BaseFragment.getHostActivity() gives it. */
private val WechatFragment.hostActivity: LoginActivity? get() = getHostActivity()
