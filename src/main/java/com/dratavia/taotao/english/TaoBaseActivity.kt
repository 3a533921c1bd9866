/*
 * Base activity that sets up the window, inflates the layout, registers a local broadcast
 * receiver, then initialises the page and its presenter. The receiver is registered before
 * onAfterRegister and before the content is initialised, so those steps can already rely on
 * broadcasts arriving. Content setup is deferred to a decor-view post unless needsInitData returns
 * false. Refresh broadcasts rebind the data, and the close broadcast may finish the activity.
 * Login and logout are passed to child BaseFragments, and any other action is forwarded through
 * dispatchIntent. On destroy the receiver is unregistered, the presenter's perform runs,
 * disposables are disposed and the log is flushed.
 */
package com.dratavia.taotao.english

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.dratavia.taotao.english.bean.Template
import com.dratavia.taotao.english.bean.User
import com.dratavia.taotao.english.extensions.DialogHost
import com.dratavia.taotao.english.extensions.getPageLayoutId
import com.dratavia.taotao.english.extensions.logInfo
import com.dratavia.taotao.english.extensions.setStatusBarStyle
import com.dratavia.taotao.english.utils.CatonMonitor
import com.dratavia.taotao.english.utils.PrefsHelper
import com.tencent.mars.xlog.Log
import io.reactivex.disposables.CompositeDisposable

abstract class TaoBaseActivity<T : Action2> : AppCompatActivity(), DialogHost {
    override val disposables = CompositeDisposable()
    private lateinit var context: Context
    private var presenter: T? = null
    var paused = false
        private set
    private var stopped = false
    override var dialog: Dialog? = null
    /**
     * The filter starts with the net-changed action. It has no branch in the receiver, so it falls
     * through to dispatchIntent.
     */
    private val actionFilter = IntentFilter(AppConfig.actionNetChanged)

    private val actionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            when (intent?.action) {
                AppConfig.actionRefresh -> bindData()
                // After finishing, onSessionChanged still runs on the finishing activity.
                AppConfig.actionActivityClose -> {
                    if (shouldFinishOnLogout()) {
                        finish()
                    }
                    onSessionChanged()
                }

                "com.dratavia.taotao.english.logout" -> {
                    dispatchLoginState(false)
                }

                "com.dratavia.taotao.english.login" -> {
                    dispatchLoginState(true)
                }

                else -> dispatchIntent(intent)
            }
        }
    }

    open fun getLayoutId(): Int = getPageLayoutId()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupWindow()
        setContentView(getLayoutId())
        context = this
        //可扩展action
        actionFilter.addAction(AppConfig.actionRefresh)
        actionFilter.addAction(AppConfig.actionWechatReturn)
        actionFilter.addAction(AppConfig.actionNameReturn)
        actionFilter.addAction(AppConfig.actionNotTell)
        actionFilter.addAction(AppConfig.actionNotTellCancel)
        actionFilter.addAction(AppConfig.actionGotoLesson)
        actionFilter.addAction(AppConfig.actionUpdateHome)
        actionFilter.addAction(AppConfig.actionRefresh)
        actionFilter.addAction(AppConfig.actionActivityClose)
        actionFilter.addAction("com.dratavia.taotao.english.logout")
        actionFilter.addAction("com.dratavia.taotao.english.login")
        // Subclass actions from getExtraActions are added last. Broadcasts for them reach
        // dispatchIntent unless they match one of the branches above.
        getExtraActions().forEach { actionFilter.addAction(it) }
        with(LocalBroadcastManager.getInstance(context)) {
            registerReceiver(actionReceiver, actionFilter)
        }

        onAfterRegister()
        // 通过 decorView 的 post 延后执行初始化
        if (needsInitData()) {
            // With the default needsInitData() true, initViews and bindData run in a later
            // message-loop pass once the decor view is set up, not inside onCreate.
            window.peekDecorView().post {
                initContent(savedInstanceState)
            }
        } else {
            initContent(savedInstanceState)
        }

        (javaClass.simpleName + "界面创建了").logInfo("Activity")
        CatonMonitor.activityName = javaClass.simpleName
    }

    private fun initContent(savedInstanceState: Bundle?) {
        initViews()
        // A fresh launch creates the presenter and binds straight away. A recreated activity first
        // reloads the user and template through loadUserData, which then creates the presenter and
        // binds.
        if (savedInstanceState == null) {
            presenter = createPresenter()
            bindData()
        } else {
            loadUserData()
        }
    }

    private fun setupWindow() {
        if (isImmersive()) {
            // Only when isImmersive is true, which means AppConfig.isPad. The flags are ORed in,
            // so flags already set are kept.
            window.attributes = window.attributes.apply {
                systemUiVisibility =
                    systemUiVisibility or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            }
        }
        window.setStatusBarStyle(this, getStatusBarMode())
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    /**
     * Each global value is read from stored JSON only when it is still null, so values already in
     * memory take precedence over stored ones.
     */
    open fun loadUserData() {
        if (AppConfig.user == null) {
            AppConfig.user = AppConfig.gson.fromJson(PrefsHelper.getString("userInfo"), User::class.java)
        }
        if (AppConfig.template == null) {
            AppConfig.template = AppConfig.gson.fromJson(PrefsHelper.getString("template"), Template::class.java)
        }
        presenter = createPresenter()
        bindData()
    }

    open fun getExtraActions(): Array<String> = arrayOf()

    /**
     * Only top-level fragments of supportFragmentManager are reached. Fragments that are not
     * BaseFragment are skipped.
     */
    private fun dispatchLoginState(isLogin: Boolean) {
        supportFragmentManager.fragments.forEach { fragment ->
            (fragment as? BaseFragment<*, *>)?.run { onLoginStateChanged(isLogin) }
        }
    }

    open fun dispatchIntent(intent: Intent?) {
        supportFragmentManager.fragments.forEach { fragment ->
            (fragment as? BaseFragment<*, *>)?.dispatchIntent(intent)
        }
    }

    override fun onDestroy() {
        with(LocalBroadcastManager.getInstance(this)) {
            // The receiver is removed before super.onDestroy, so no broadcast triggers bindData or
            // dispatchIntent while the activity is being torn down.
            unregisterReceiver(actionReceiver)
        }
        super.onDestroy()
        presenter?.perform()
        // Once the CompositeDisposable is disposed, anything added to it later is disposed
        // immediately.
        disposables.dispose()
        disposables.clear()
        // Flushes the log synchronously so entries written up to this point reach the log file
        // before the activity is gone.
        Log.appenderFlush(true)
        (javaClass.simpleName + "界面销毁了").logInfo("Activity")
    }

    override fun onPause() {
        super.onPause()
        // Cleared again on resume and after a restart.
        paused = true
        (javaClass.simpleName + "界面关闭了").logInfo("Activity")
    }

    override fun onStop() {
        super.onStop()
        stopped = true
    }

    override fun onResume() {
        super.onResume()
        paused = false
        (javaClass.simpleName + "界面打开了").logInfo("Activity")
    }

    override fun onRestart() {
        super.onRestart()
        paused = false
        stopped = false
        CatonMonitor.activityName = javaClass.simpleName
    }

    open fun onAfterRegister() {

    }

    /**
     * Returning false runs initContent synchronously inside onCreate.
     */
    open fun needsInitData() = true

    /**
     * The value is passed to setStatusBarStyle in setupWindow. Subclasses override it to get a
     * different status bar style.
     */
    open fun getStatusBarMode(): Int = 4

    open fun onSessionChanged() {}

    override fun isImmersive() = AppConfig.isPad


    /**
     * Subclasses return false to stay open when the close broadcast arrives. onSessionChanged runs
     * either way.
     */
    open fun shouldFinishOnLogout(): Boolean {
        return true
    }

    abstract fun createPresenter(): T?

    abstract fun initViews()

    abstract fun bindData()

}
