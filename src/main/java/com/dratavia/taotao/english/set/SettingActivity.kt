/*
 * Runs the account settings screen. initView fills labels from the cached AppConfig.user and wires
 * the click handlers. loadData and onResume repaint the screen, and onResume first refetches the
 * user from the server. Both SwitchButtons use this activity as their listener, and their tags
 * ("wechat" or "canstop") tell them apart; each toggle starts a server request whose result
 * handlers set the switch again through setCheckedSilently, so the listener does not fire a second
 * time. Broadcast actions arrive in dispatchIntent, which refreshes the user, finishes a WeChat
 * bind, closes the screen or repaints it. Every Rx subscription is added to disposables.
 */
package com.dratavia.taotao.english.set

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.airbnb.lottie.LottieAnimationView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.orhanobut.logger.Logger
import com.kyleduo.switchbutton.SwitchButton
import com.dratavia.taotao.english.Action2
import com.dratavia.taotao.english.App
import com.dratavia.taotao.english.AppConfig
import com.dratavia.taotao.english.BaseActivity
import com.dratavia.taotao.english.R
import com.dratavia.taotao.english.bean.LoginResult
import com.dratavia.taotao.english.bean.PauseButtonResult
import com.dratavia.taotao.english.dialog.SelectLevelDialog
import com.dratavia.taotao.english.extensions.addToDisposeBag
import com.dratavia.taotao.english.extensions.handleApiError
import com.dratavia.taotao.english.extensions.isLoggedIn
import com.dratavia.taotao.english.extensions.openWeb
import com.dratavia.taotao.english.extensions.setCheckedSilently
import com.dratavia.taotao.english.extensions.setInvisible
import com.dratavia.taotao.english.extensions.show
import com.dratavia.taotao.english.extensions.showConfirmDialog
import com.dratavia.taotao.english.extensions.showToast
import com.dratavia.taotao.english.login.LoginActivity
import com.dratavia.taotao.english.main.UserDialog
import com.dratavia.taotao.english.main.WeixinBindDialog
import com.dratavia.taotao.english.net.NetUtil
import com.dratavia.taotao.english.utils.PrefsHelper
import com.dratavia.taotao.english.view.SetCell
import com.tencent.android.tpush.XGIOperateCallback
import com.tencent.android.tpush.XGPushManager
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.stat.StatService
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import java.util.Properties

/**
 * Serves as the single OnCheckedChangeListener for both switches. No presenter backs the screen,
 * because createPresenter returns null.
 */
class SettingActivity : BaseActivity<Action2>(), CompoundButton.OnCheckedChangeListener{

    /**
     * Set once in initView and read only by the invite-reward click. A null value reaches openWeb
     * through orEmpty.
     */
    private var rewardsUrl: String?=null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
    }

    override fun initView() {
        val set_logout=findViewById<TextView>(R.id.set_logout)
        val back_anim=findViewById<LottieAnimationView>(R.id.set_back_anim)
        // The 300 ms delay lets the back animation play before the activity finishes.
        back_anim?.setOnClickListener{
            back_anim?.playAnimation()
            back_anim?.postDelayed({finish()},300)
        }
        // With no cached user the count shows 0. The spaces around the number are part of the
        // label text.
        findViewById<TextView>(R.id.set_remaining).text=" ${AppConfig.user?.remaining ?: 0} "
        findViewById<TextView>(R.id.set_phone).text="当前帐号： ${AppConfig.user?.phoneNum.orEmpty()}"
        findViewById<TextView>(R.id.set_vername).text= "版本号 ${this.packageManager.getPackageInfo(this.packageName, 0).versionName}"
        findViewById<TextView>(R.id.set_name_tv).typeface=AppConfig.boldTypeface

        // A null user or a null rewards_num counts as 0 and hides the badge. For example,
        // rewards_num 3 shows "3".
        if ((AppConfig.user?.rewards_num ?: 0) == 0){
            findViewById<TextView>(R.id.set_rewardsnum).setInvisible()
        }else{
            findViewById<TextView>(R.id.set_rewardsnum).text=  "${AppConfig.user?.rewards_num}"
            findViewById<TextView>(R.id.set_rewardsnum).show()
        }
        // Captured only here, so later user refreshes in onResume or dispatchIntent do not change
        // the URL this screen opens.
        rewardsUrl=AppConfig.user?.rewards_url

        findViewById<TextView>(R.id.set_history).setOnClickListener{
            openWeb(AppConfig.serverUrl(NetUtil.evaluationUrl),isFullScreen = true)
        }

        //跟读成果
        findViewById<TextView>(R.id.set_followworks).setOnClickListener{
            sendKvEvent("mine","repeat_works")
            openWeb(AppConfig.serverUrl("https://www.learnapp.example/onlinepages/picbook/my_book?callback=setActivity"))
        }

        //领取礼品
        findViewById<TextView>(R.id.set_gift).setOnClickListener{
            sendKvEvent("mine","my_gift")
            openLoginPage()
        }

        //邀请有奖
        findViewById<RelativeLayout>(R.id.set_invitereward_rl).setOnClickListener{
            sendKvEvent("mine","class_hour_award")
            // isFullScreen is the negation of isPad: phones open these pages full screen and pads
            // do not.
            openWeb(rewardsUrl.orEmpty(),isFullScreen = !AppConfig.isPad)
        }

        //个人订单
        findViewById<TextView>(R.id.set_orders).setOnClickListener{
            sendKvEvent("mine","my_order")
            openWeb(AppConfig.serverUrl("https://www.learnapp.example/onlinepages/mph5/personal/order_index.html"),isFullScreen = !AppConfig.isPad)
        }
        
        //我的拼团
        findViewById<TextView>(R.id.set_groupbuy).setOnClickListener{
            sendKvEvent("mine","my_group_book")
            openWeb(AppConfig.serverUrl("https://www.learnapp.example/onlinepages/course_assist/my_fightgroup/index.html"),isFullScreen = !AppConfig.isPad)
        }
        
        findViewById<ImageView>(R.id.set_head_iv).setOnClickListener{
            showUserDialog()
        }

        findViewById<TextView>(R.id.set_edit).setOnClickListener{
            showUserDialog()
        }

        // onCheckedChanged dispatches on these tags. A tag other than "wechat" is handled as the
        // pause switch.
        findViewById<SwitchButton>(R.id.set_wechat_switch).tag = "wechat"
        findViewById<SwitchButton>(R.id.set_wechat_switch).setOnCheckedChangeListener(this)

        findViewById<SwitchButton>(R.id.set_canstop_switch).tag = "canstop"
        findViewById<SwitchButton>(R.id.set_canstop_switch).setOnCheckedChangeListener(this)

        set_logout.setOnClickListener {
            // Logged-in users are logged out here. Users who are not logged in are sent to the
            // login page instead, and this screen closes in both cases.
            if (isLoggedIn()) {
                // Push unregistration reads drataviaId here, so it must run before drataviaId is cleared
                // two lines below.
                XGPushManager.delAccount(application, AppConfig.drataviaId, LogoutCallback())
                // Clearing the in-memory user, token and id is the logout itself. The stored home
                // label is then reset to the login string.
                AppConfig.user = null
                AppConfig.token = ""
                AppConfig.drataviaId=""
                val homeText=resources.getString(R.string.login)
                PrefsHelper.putString("homeText",homeText)
                // Unregisters the receiver returned by getReceiver, so the local broadcasts this
                // screen listens for stop arriving before it finishes.
                LocalBroadcastManager.getInstance(this).unregisterReceiver(getReceiver())
                sendKvEvent("mine","logout")

                finish()
            } else {
                openLoginPage()
                finish()
            }
        }


        findViewById<View>(R.id.set_lesson).setOnClickListener {
            sendKvEvent("mine","class_hour_detail")
            // Without a user the login page opens.
            val user = AppConfig.user ?: return@setOnClickListener openLoginPage()
            // Picks the path by remaining course count. For example, 2 remaining opens the level
            // dialog, while 0 opens the lesson-scheduling page.
            if (user.residueCourseNum>0){
                showLevelSelectDialog()
            }else{
                openWeb(user.lessonSchedulingURL,isFullScreen = !AppConfig.isPad)
            }
        }

        // The prompt is keyed per account (drataviaId + "showUserDialog") and cleared right after it
        // is shown, so each account sees it at most once while eng_name is empty.
        if (AppConfig.user?.eng_name.isNullOrEmpty() && PrefsHelper.getBoolean(AppConfig.drataviaId + "showUserDialog", true)) {
            showUserDialog()
            PrefsHelper.putBoolean(AppConfig.drataviaId + "showUserDialog", false)
        }
        
        // Opens the about page in the default, non-full-screen mode.
        findViewById<SetCell>(R.id.set_about).setOnClickListener {
            openWeb(AppConfig.serverUrl("https://www.learnapp.example/onlinepages/mycourse/about_us"))
        }

    }

    // Reports a custom stat event carrying one property whose key and value are the same text
    private fun sendKvEvent(eventId: String, name: String) {
        // For example, sendKvEvent("mine", "logout") reports event "mine" with the single property
        // logout=logout.
        val properties = Properties()
        properties.setProperty(name, name)
        StatService.trackCustomKVEvent(App.getInstance(), eventId, properties)
    }


    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        if (buttonView?.tag == "wechat") {
            // 防止重复setChecked
            findViewById<SwitchButton>(R.id.set_wechat_switch).setCheckedSilently(!isChecked, this)
            if (isChecked) {
                sendKvEvent("mine","bind_wechat")
                if (!isLoggedIn()) {
                    openLoginPage()
                    return
                }
                // If WeChat is installed, an auth request is sent whose state "dratavia_set" is
                // later checked in dispatchIntent. Otherwise LoginActivity opens with action 1
                // under requestCodeTenth, and onActivityResult handles a RESULT_OK return.
                if (AppConfig.wxApi?.isWXAppInstalled == true) {
                    val req = SendAuth.Req()
                    req.scope = "snsapi_userinfo"
                    req.state = "dratavia_set"
                    AppConfig.wxApi?.sendReq(req)
                }else{
                    val intent = Intent(this, LoginActivity::class.java)
                    intent.putExtra("action",1)
                    startActivityForResult(intent, AppConfig.requestCodeTenth)
                }
            } else {
                // Unbinding runs only when the dialog reports which == 1. Any other choice leaves
                // the switch in its reverted, checked state.
                showConfirmDialog("解绑微信号", getString(R.string.set_unbindwx_message), callback = { which, _ ->
                    if (which == 1) {
                        unbindWechat()
                    }
                })
            }
        } else {
            // The pause switch keeps its new position while the request runs and is reverted only
            // if the request fails.
            updatePauseButton(isChecked)
        }
    }

    override fun loadData() {
        updateUserInfo()
    }
    /**
     * Repaints the header and both switches from AppConfig.user. A null user gets the placeholder
     * avatar and the edit prompt instead of name and age.
     */
    private fun updateUserInfo() {
        if (AppConfig.user == null) {
            findViewById<ImageView>(R.id.set_head_iv).let {
                Glide.with(it.context)
                    .applyDefaultRequestOptions(RequestOptions().placeholder(R.drawable.user_head).circleCrop())
                    .load("")
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(it)
            }
            findViewById<TextView>(R.id.set_name_tv).setInvisible()
            findViewById<TextView>(R.id.set_age_tv).setInvisible()
            findViewById<View>(R.id.set_name_middle).setInvisible()
            findViewById<TextView>(R.id.set_edit).show()
        } else {
            findViewById<ImageView>(R.id.set_head_iv).let {
                Glide.with(it.context)
                    .applyDefaultRequestOptions(RequestOptions().placeholder(R.drawable.user_head).circleCrop())
                    .load(AppConfig.user?.photo)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(it)
            }
            // A null eng_name shows "Name", but an empty one falls into the hidden-name branch
            // below.
            findViewById<TextView>(R.id.set_name_tv).text = AppConfig.user?.eng_name ?: "Name"
            findViewById<TextView>(R.id.set_age_tv).text = "${AppConfig.user?.age}岁"
            // The age label is enabled only when gender is exactly "1"; any other value or null
            // disables it.
            findViewById<TextView>(R.id.set_age_tv).isEnabled = AppConfig.user?.gender == "1"
            findViewById<TextView>(R.id.set_phone).text = "当前帐号： ${AppConfig.user?.phoneNum}"



            // Silent updates keep a repaint from calling onCheckedChanged, which would otherwise
            // start a bind, unbind or pause request.
            findViewById<SwitchButton>(R.id.set_wechat_switch).setCheckedSilently(AppConfig.user?.hasWX == 1,this)

            findViewById<SwitchButton>(R.id.set_canstop_switch).setCheckedSilently(AppConfig.user?.pauseButton==1,this)
            // An empty English name uses the same hidden-name layout as a missing user.
            if (AppConfig.user?.eng_name.isNullOrEmpty()) {
                findViewById<TextView>(R.id.set_name_tv).setInvisible()
                findViewById<TextView>(R.id.set_age_tv).setInvisible()
                findViewById<View>(R.id.set_name_middle).setInvisible()
                findViewById<TextView>(R.id.set_edit).show()
            } else {
                findViewById<TextView>(R.id.set_name_tv).show()
                findViewById<TextView>(R.id.set_age_tv).show()
                findViewById<View>(R.id.set_name_middle).show()
                findViewById<TextView>(R.id.set_edit).setInvisible()
            }
            // The badge is hidden only when rewards_num equals 0 exactly.
            if (AppConfig.user?.rewards_num== 0){
                findViewById<TextView>(R.id.set_rewardsnum).setInvisible()
            }else{
                findViewById<TextView>(R.id.set_rewardsnum).text=  "${AppConfig.user?.rewards_num}"
                findViewById<TextView>(R.id.set_rewardsnum).show()
            }
       }
    }

    private fun openLoginPage() {
        val intent = Intent(this, LoginActivity::class.java)
        startActivity(intent)
    }

    /**
     * Handles four actions, and any other action is ignored. Closing and user refresh come from
     * getExtraActions, and the WeChat return only acts for auth requests this screen started.
     */
    override fun dispatchIntent(intent: Intent?) {
        val action = intent?.action
        if (action == AppConfig.actionChangeUser) {
            // Replaces the cached user but updates only the remaining-count label, not the full
            // header.
            val disposable = AppConfig.api.getUser_v3()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    handleApiError(it.code, null, null, {
                        AppConfig.user = it
                        findViewById<TextView>(R.id.set_remaining).text=" ${AppConfig.user?.remaining} "
                    }, { _ ->
                        showToast("用户信息刷新失败")
                    })
                }, {
                    showToast("用户信息刷新失败")
                })
            // Both refresh paths show the same failure toast: a non-success API code and a network
            // error.
            disposable.addToDisposeBag(disposables)
        } else if (action == AppConfig.actionWechatReturn) {
            // Binding runs only while logged in and only for an auth started here ("dratavia_set");
            // any other WeChat return is ignored.
            if (isLoggedIn() && intent?.getStringExtra("type") == "dratavia_set") {
                val code = intent.getStringExtra("wx_code")
                bindWechat(code)
            }
        } else if (action == AppConfig.actionSetClose) {
            finish()
        }else if (action == "com.dratavia.taotao.english.login") {
            updateUserInfo()
        }
    }


    /**
     * Sends 1 to enable and 0 to disable. Transport errors revert the switch here, and API-level
     * failures are handled in showPauseResult.
     */
    private fun updatePauseButton(isChecked: Boolean) {
        val disposable = AppConfig.api.fetchPauseButton(
            if (isChecked) 1 else 0)
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                Logger.d(AppConfig.gson.toJson(it))
                showPauseResult(isChecked, it)
            }, {
                it.printStackTrace()
                findViewById<SwitchButton>(R.id.set_canstop_switch).setCheckedSilently(!isChecked,this)
                showToast("操作失败，请重试")
            })
        disposable.addToDisposeBag(disposables)
    }

    /**
     * On success the new value is stored in the cached user, so the next updateUserInfo keeps the
     * switch where the server left it. On failure the switch is reverted silently. The pause_class
     * event is sent only when the feature is turned on.
     */
    private fun showPauseResult(isChecked: Boolean, result: PauseButtonResult) {
        handleApiError(result.code, null, null, onSuccess = {
            AppConfig.user?.pauseButton=if (isChecked)1 else 0
            if (isChecked){
                sendKvEvent("mine","pause_class")
                showToast("已开启课中暂停功能～")
            }else showToast("已关闭课中暂停功能～")
        }, onFailure = {
            findViewById<SwitchButton>(R.id.set_canstop_switch).setCheckedSilently(!isChecked,this)
        })
    }
    /**
     * The WeChat code is first exchanged for an access token, and that result is then passed to
     * bindWx through BindWxMapper.
     */
    private fun bindWechat(code: String) {
        val disposable = AppConfig.wxWebApi.getWxAccessToken(code)
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .flatMap(BindWxMapper)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                Logger.d(AppConfig.gson.toJson(it))
                handleBindResult(it)
            }, {
                it.printStackTrace()
                // An error in either step, the token exchange or bindWx, leaves the switch
                // unchecked.
                findViewById<SwitchButton>(R.id.set_wechat_switch).setCheckedSilently(false,this)
                showToast("绑定失败，请重试")
            })
        disposable.addToDisposeBag(disposables)
    }

    /**
     * On success the cached user is marked as bound and the home screen is told to update through
     * actionUpdateHome before the bind dialog shows. On failure the switch stays unchecked.
     */
    private fun handleBindResult(it: LoginResult) {
        handleApiError(it.code, "绑定成功", it.msg, onSuccess = {
            AppConfig.user?.hasWX = 1
            LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(AppConfig.actionUpdateHome))
            findViewById<SwitchButton>(R.id.set_wechat_switch).setCheckedSilently(true,this)
            showWeixinBindDialog()
        }, onFailure = {
            findViewById<SwitchButton>(R.id.set_wechat_switch).setCheckedSilently(false,this)
        })
    }

    /**
     * The switch ends unchecked only after a successful unbind. An API failure or a network error
     * checks it again, since the account is still bound.
     */
    private fun unbindWechat() {
        val disposable = AppConfig.api.unbindWx()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                handleApiError(it.code, "解绑成功", "解绑失败，请重试", onSuccess = {
                    AppConfig.user?.hasWX = 0
                    findViewById<SwitchButton>(R.id.set_wechat_switch).setCheckedSilently(false,this)
                }, onFailure = {
                    findViewById<SwitchButton>(R.id.set_wechat_switch).setCheckedSilently(true,this)
                })
            }, {
                findViewById<SwitchButton>(R.id.set_wechat_switch).setCheckedSilently(true,this)
                showToast("解绑失败，请重试")
            })
        disposable.addToDisposeBag(disposables)
    }

    /**
     * A stateless mapper that passes the token-exchange response unchanged as the argument of
     * bindWx.
     */
    private object BindWxMapper : Function<Any, Observable<LoginResult>> {
        override fun apply(result: Any): Observable<LoginResult> {
            return AppConfig.api.bindWx(result)
        }
    }

    /**
     * Edits made in the dialog trigger a repaint through the change listener.
     */
    private fun showUserDialog() {
        val dialog = UserDialog().setChangeListener {
            updateUserInfo()
        }
        dialog.showIn(supportFragmentManager)
    }


    /**
     * Adds actionSetClose, which dispatchIntent handles by finishing this screen, and
     * actionChangeUser, on which it refreshes the user.
     */
    override fun getExtraActions(): Array<String> {
        // Extends the actions handled in dispatchIntent with close and user refresh.
        return arrayOf(AppConfig.actionSetClose, AppConfig.actionChangeUser)
    }

    /**
     * Refetches the user every time the screen becomes visible. On success it replaces
     * AppConfig.user, then repaints and updates the remaining count.
     */
    override fun onResume() {
        super.onResume()
        val disposable = AppConfig.api.getUser_v3()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                handleApiError(it.code, null, null, {
                    AppConfig.user = it
                    updateUserInfo()
                    findViewById<TextView>(R.id.set_remaining).text=" ${AppConfig.user?.remaining} "
                }, { _ ->
                    showToast("用户信息刷新失败")
                })
            }, {
                showToast("用户信息刷新失败")
            })
        disposable.addToDisposeBag(disposables)

    }
    /**
     * Only logs the result of push unregistration. Logout itself does not wait for this callback.
     */
    private class LogoutCallback : XGIOperateCallback {

        override fun onSuccess(data: Any?, flag: Int) {
            Logger.d("注销成功：" + data + " " + flag)
        }

        override fun onFail(data: Any?, errCode: Int, msg: String?) {
            Logger.d("注销失败：" + data + " " + errCode + " " + msg)
        }

    }

    /**
     * Fetches the default level before showing the dialog, and any code other than 200 shows a
     * toast instead.
     */
    private fun showLevelSelectDialog() {
        val disposable = AppConfig.api.getDefaultLevel()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    if (it.code == 200) {
                        val dialog = SelectLevelDialog()
                        dialog.setData(it.data!!).showWithCallback(supportFragmentManager) { _ ->
                            LocalBroadcastManager.getInstance(this).sendBroadcastSync(Intent(AppConfig.actionChangeUser))
                            openWeb(AppConfig.user!!.lessonSchedulingURL)
                        }
                    } else {
                        showToast("网络请求失败，请稍后重试")
                    }
                }, {
                    showToast("网络错误，请检查网络")
                })
        disposable.addToDisposeBag(disposables)
    }
    /**
     * Only a RESULT_OK return for requestCodeTenth, the bind started when WeChat is not installed,
     * checks the switch and shows the bind dialog. The super call runs for every result.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        if (resultCode == Activity.RESULT_OK && requestCode==AppConfig.requestCodeTenth) {
            findViewById<SwitchButton>(R.id.set_wechat_switch).setCheckedSilently(true,this)
            showWeixinBindDialog()
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    fun showWeixinBindDialog() {
        // Called both after a bind through the server and after a bind through LoginActivity.
        val dialog = WeixinBindDialog(this)
        dialog.showWithInit(null)
    }

    /**
     * Returning null means no presenter is created for this screen.
     */
    override fun createPresenter(): Action2? {
        return null
    }
}
