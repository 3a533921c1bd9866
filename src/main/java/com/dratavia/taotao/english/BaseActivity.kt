/*
 * Base screen that sets up the window, registers one local broadcast receiver and runs a fixed
 * start-up order for subclasses. The order is setupWindow, setContentView, receiver registration,
 * onPreInit, then initPage, either at once or posted to the decor view. initPage calls initView,
 * creates the presenter and calls loadData, going through loadCachedData when the activity is
 * restored. Register, close, login and logout broadcasts are handled here, and every other action
 * goes down to BaseFragment children. On each resume, pending link messages in AppConfig run once
 * the user request succeeds, and onDestroy releases the receiver, presenter and subscriptions.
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
import com.dratavia.taotao.english.extensions.addToDisposeBag
import com.dratavia.taotao.english.extensions.getPageLayoutId
import com.dratavia.taotao.english.extensions.logInfo
import com.dratavia.taotao.english.extensions.openWebForResult
import com.dratavia.taotao.english.extensions.setStatusBarStyle
import com.dratavia.taotao.english.extensions.showToast
import com.dratavia.taotao.english.extensions.subscribeWithErrorHandling
import com.dratavia.taotao.english.main.PayDialog
import com.dratavia.taotao.english.set.SettingActivity
import com.dratavia.taotao.english.utils.CatonMonitor
import com.dratavia.taotao.english.utils.JsonWrapper
import com.dratavia.taotao.english.utils.PrefsHelper
import com.tencent.mars.xlog.Log
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

abstract class BaseActivity<T : Action2> : AppCompatActivity(), DialogHost {

  /**
   * 动态注册的广播接收器.
   */
  private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
      val action = intent?.action
      if (action == AppConfig.actionRegisterSuccess) {
        loadData()
      } else if (action == AppConfig.actionActivityClose) {
        // onSessionRefresh runs whether or not the screen finishes.
        if (shouldFinishOnLogout()) finish()
        onSessionRefresh()
      } else if (action == "com.dratavia.taotao.english.logout") {
        dispatchLoginChange(false)
      } else if (action == "com.dratavia.taotao.english.login") {
        dispatchLoginChange(true)
      } else {
        // Covers every other action in the filter, including the network change action and those
        // from getExtraActions.
        dispatchIntent(intent)
      }
    }
  }
  /**
   * Disposable集合.
   */
  override val disposables = CompositeDisposable()
  /**
   * Activity绑定的Presenter.
   */
  private var presenter: T? = null
  /**
   * 显示隐藏状态.
   */
  private var paused = false
  /**
   * 是否stop
   */
  private var stopped = false

  /**
   * Activity已经隐藏的标志位.
   */
  fun isPaused() = paused

  /**
   * 显示的Dialog.
   */
  override var dialog: Dialog? = null

  /**
   * Starts with the network change action, so the local rebroadcast from GlobalBroadcast reaches
   * the fragments through dispatchIntent; onCreate adds the rest.
   */
  private val intentFilter = IntentFilter(AppConfig.actionNetChanged)
  /**
   * Activity的上下文.
   */
  private lateinit var appContext: Context
  open fun getLayoutId(): Int{
    return getPageLayoutId()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // setupWindow runs before setContentView, so the immersive flags, status bar style and
    // portrait lock are in place before the content exists.
    setupWindow()
    setContentView(getLayoutId())
    appContext = this
    with(appContext) {
      with(intentFilter) {
        addAction(AppConfig.actionRegisterSuccess)
        addAction(AppConfig.actionWechatReturn)
        addAction(AppConfig.actionNameReturn)
        addAction(AppConfig.actionNotTell)
        addAction(AppConfig.actionNotTellCancel)
        addAction(AppConfig.actionGotoLesson)
        addAction(AppConfig.actionUpdateHome)
        addAction(AppConfig.actionRefresh)
        addAction(AppConfig.actionActivityClose)
        addAction("com.dratavia.taotao.english.logout")
        addAction("com.dratavia.taotao.english.login")
        // getExtraActions is read only here, so actions a subclass adds later are never
        // registered.
        getExtraActions().forEach {
          addAction(it)
        }
      }
      // LocalBroadcastManager only delivers broadcasts sent inside this app's process.
      LocalBroadcastManager.getInstance(this@with).registerReceiver(receiver, intentFilter)
    }
    onPreInit()
    // With the default true, initPage runs from a Runnable posted to the decor view, so the rest
    // of onCreate finishes first; setContentView has already created the decor.
    if (shouldDelayInit()) {
      val decor = window.peekDecorView()
      decor.post { initPage(savedInstanceState) }
    } else {
      initPage(savedInstanceState)
    }
    "${javaClass.simpleName}界面创建了".logInfo("Activity")
    // Also set in onRestart, so this names the last created or restarted screen.
    CatonMonitor.activityName = javaClass.simpleName
  }

  private fun initPage(savedInstanceState: Bundle?) {
    initView()
    // A null bundle means a fresh start; a restore goes through loadCachedData, which also creates
    // the presenter and calls loadData.
    if (savedInstanceState == null) {
      presenter = createPresenter()
      loadData()
    } else {
      loadCachedData()
    }
  }

  /**
   * 设置窗口相关属性.
   */
  private fun setupWindow() {
    if (isImmersive()) {
      with(window) {
        val params = attributes
        // The OR keeps the flags already in the attributes, and assigning attributes back applies
        // the change.
        params.systemUiVisibility = params.systemUiVisibility or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        attributes = params
      }
    }
    window.setStatusBarStyle(this, getStatusBarMode())
    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
  }

  /**
   * 加载上次退出时保存的数据.
   * 该方法在`savedInstanceState`不为空的时候调用.
   */
  open fun loadCachedData() {
    // Only fills values that are null in AppConfig, reading the JSON kept under userInfo and
    // template; values already present are kept.
    if (AppConfig.user == null)
      AppConfig.user = AppConfig.gson.fromJson(PrefsHelper.getString("userInfo"), User::class.java)
    if (AppConfig.template == null)
      AppConfig.template = AppConfig.gson.fromJson(PrefsHelper.getString("template"), Template::class.java)
    presenter = createPresenter()
    loadData()
  }

  /**
   * 状态栏的模式.
   */
  open fun getStatusBarMode() = 4

  /**
   * 是否在主线程延迟载入页面.
   */
  open fun shouldDelayInit() = true

  /**
   * Activity初始化的准备工作, 在初始化之前执行.
   */
  open fun onPreInit() {}

  /**
   * Activity是否沉浸式显示.
   */
  override fun isImmersive() = AppConfig.isPad

  /**
   * 创建Presenter.
   */
  abstract fun createPresenter(): T?

  /**
   * 初始化View.
   */
  abstract fun initView()

  /**
   * 业务数据的加载.
   */
  abstract fun loadData()

  /**
   * 收到关闭界面的广播后调用.
   */
  open fun onSessionRefresh(){}

  /**
   * 收到关闭界面的广播时，是否当前界面做finish
   */
  open fun shouldFinishOnLogout() = true

  open fun getExtraActions(): Array<String> = arrayOf()

  /**
   * Gives subclasses the same receiver instance that onCreate registered.
   */
  protected fun getReceiver(): BroadcastReceiver = receiver

  /**
   * Only direct fragments are told, and BaseFragment does not pass login changes on to its child
   * fragments.
   */
  private fun dispatchLoginChange(isLogin: Boolean){
    supportFragmentManager.fragments.forEach {
      if (it is BaseFragment<*, *>) it.onLoginStateChanged(isLogin)
    }
  }

  /**
   * BaseFragment.dispatchIntent walks its own child fragments, so nested BaseFragments get the
   * intent too.
   */
  open fun dispatchIntent(intent: Intent?) {
    supportFragmentManager.fragments.forEach {
      if (it is BaseFragment<*, *>) it.dispatchIntent(intent)
    }
  }

  override fun onDestroy() {
    LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
    super.onDestroy()
    // Runs after super.onDestroy, and only if a presenter was created; the dispose then stops
    // every subscription, including those started by processMessage.
    presenter?.perform()
    with(disposables) {
      dispose()
      clear()
    }
    // Flushes the xlog appender so this screen's log lines are written out.
    Log.appenderFlush(true)
    "${javaClass.simpleName}界面销毁了".logInfo("Activity")
  }

  override fun onPause() {
    super.onPause()
    // Set again on resume and after a restart.
    paused = true
    "${javaClass.simpleName}界面关闭了".logInfo("Activity")
  }

  override fun onStop() {
    super.onStop()
    stopped = true
  }

  override fun onResume() {
    super.onResume()
    paused = false
    // Called on every resume after paused is cleared, so a message left unprocessed is tried again
    // the next time a screen resumes.
    handlePendingMessages()
    "${javaClass.simpleName}界面打开了".logInfo("Activity")
  }

  override fun onRestart() {
    super.onRestart()
    paused = false
    stopped = false
    CatonMonitor.activityName = javaClass.simpleName
  }

  open fun handlePendingMessages() {
    // Matched by simple class name, so screens with these names never process link messages.
    val skipsPendingMessages = javaClass.simpleName in arrayOf("RoomActivity", "AndroidWebActivity", "WelcomeActivity",
            "LoginActivity","X5WebActivity")
    if (skipsPendingMessages) return
    if (AppConfig.drataviaId.isNullOrEmpty()) return
    // The splash and welcome messages each get their own request, so both can run in one resume,
    // and each is cleared only by its own callback.
    AppConfig.splashLinkMessage?.apply {
      processMessage(this) { AppConfig.splashLinkMessage = null }
    }
    AppConfig.welcomeLinkMessage?.apply {
      processMessage(this) { AppConfig.welcomeLinkMessage = null }
    }
  }

  private fun processMessage(message: String, callback: () -> Unit) {
    // The request runs on the io scheduler and results arrive on the main thread; the empty error
    // Consumer ignores failures, so the message stays in AppConfig.
    val disposable = AppConfig.api.getUser_v3().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer {
      if (it.code == 200) {
        // An empty message skips the handling but is still cleared by the callback below.
        if (message.isNotEmpty()) {
          val json = JsonWrapper(message)
          // Unknown types are ignored, and the message is still cleared.
          when (json.getString("type")) {
            "url" -> {
              val url = json.getString("url")
              if (url != null) {
                // Any value other than 1 or 2 falls back to landscape unless isPad().
                val horizontal = when (json.getInt("horOrVer")) {
                  1 -> false//强制竖屏
                  2 -> true//强制横屏
                  else -> !AppConfig.isPad
                }
               // Example: horOrVer 1 gives isPortrait true and 2 gives false, while 0 on a phone
               // makes horizontal true, so the page opens in landscape.
               openWebForResult(url, isFullScreen = false, isPortrait = !horizontal)
              }
            }
            "show_order" -> {
              val businessId = json.getInt("businessId")
              // Zero is treated as no order and only shows a toast.
              if (businessId != 0) {
                AppConfig.api.getDiscountGoods(businessId).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribeWithErrorHandling(
                        this@BaseActivity,
                        disposables,
                        {
                          if (it.code == 200 && it.data.isNotEmpty()) {
                            val data = it.data[0]
                            // Only the first item is checked. For example, it shows if isUsed is 0
                            // and the end second 1000 is after the server second 900; otherwise
                            // nothing appears.
                            if (data.isUsed == 0 && data.activityEndSecond > data.sysTimeSecond) {
                              PayDialog(this@BaseActivity, data).showWithInit(null)
                            }
                          }
                        },
                        {})
              } else {
                showToast("无效的订单")
              }
            }
            "setting_lessons" -> {
              Intent(this, SettingActivity::class.java).let {
                it.putExtra("setting_lessons", true)
                startActivity(it)
              }
            }
          }
        }
        // Runs only for code 200 and after any handling, so the message is cleared once; other
        // codes keep it.
        callback()
      }
    }, Consumer {
    })
    // Kept in disposables so onDestroy stops the request if it is still running.
    disposable.addToDisposeBag(disposables)
  }
}
