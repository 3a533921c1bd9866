/*
 * Base fragment that records its host activity from onAttach to onDetach, and from
 * onActivityCreated runs loadData, createPresenter and initView in that order. The active flag is
 * set after that setup and cleared by onPause, so onResume calls onVisible only when the fragment
 * comes back; onHiddenChanged reports show and hide. Intents from BaseActivity arrive through
 * dispatchIntent, which recurses into child fragments. The presenter and callback are released
 * with the view, and disposables only in onDestroy.
 */
package com.dratavia.taotao.english

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.dratavia.taotao.english.extensions.getFragmentLayoutId
import com.dratavia.taotao.english.utils.JsonWrapper
import io.reactivex.disposables.CompositeDisposable

/**
 * Fragment的基类. The host A is a BaseActivity or, for the Tao screens, a TaoBaseActivity.
 */
abstract class BaseFragment<T : Action2, A : FragmentActivity> : Fragment() {

  /** 是否已初始化且未经历 onPause. */
  private var active = false
  /**
   * Fragment绑定的Presenter.
   */
  private var presenter: T? = null
  /**
   * 通信的回调.
   */
  private var callback: ((JsonWrapper) -> Unit)? = null
  /**
   * 绑定的控制器.
   */
  private var host: A? = null
  private var pageTag = ""
  /**
   * 事件的集合
   */
  protected val disposables = CompositeDisposable()

  init {
    // Arguments start as an empty Bundle so they are non-null before putArgs is called.
    arguments = Bundle()
  }

  /**
   * 设置回调.
   */
  open fun setCallback(callback: ((JsonWrapper) -> Unit)?) {
    this.callback = callback
  }

  /**
   * 获取回调.
   */
  open fun getCallback() = callback


  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                            savedInstanceState: Bundle?): View {
    return inflater.inflate(getLayoutId(), null)
  }

  open fun getLayoutId(): Int{
    return getFragmentLayoutId()
  }

  override fun onActivityCreated(savedInstanceState: Bundle?) {
    super.onActivityCreated(savedInstanceState)
    // The order differs from BaseActivity.initPage, which calls initView before creating the
    // presenter and then calls loadData.
    loadData()
    presenter = createPresenter()
    initView()
    active = true
  }

  open fun dispatchIntent(intent: Intent?) {
    childFragmentManager.fragments.forEach {
      if (it is BaseFragment<*, *>) it.dispatchIntent(intent)
    }
  }

  override fun onDestroyView() {
    super.onDestroyView()
    // Both go with the view; a recreated view gets a new presenter when onActivityCreated runs
    // again.
    presenter?.perform()
    presenter = null
    setCallback(null)
  }

  override fun onDestroy() {
    super.onDestroy()
    // Subscriptions outlive the view and stop only when the fragment is destroyed.
    with(disposables) {
      dispose()
      clear()
    }
  }

  /**
   * 初始化数据.
   */
  abstract fun loadData()

  /**
   * 创建Presenter.
   */
  abstract fun createPresenter(): T?

  /**
   * 初始化View.
   */
  abstract fun initView()

  /**
   * 当界面再次可见的时候调用.
   */
  open fun onVisible() {}

  /**
   * 当界面不可见的时候调用.
   */
  open fun onInvisible() {}

  /**
   * 设置界面的控制器.
   */
  open fun setHost(host: A?) {
    this.host = host
  }

  /**
   * 获取界面绑定的控制器.
   */
  open fun getHostActivity() = host

  override fun onAttach(context: Context) {
    super.onAttach(context)
    // The host is the activity cast to A; it is null again after onDetach.
    setHost(activity as A)
  }

  override fun onDetach() {
    super.onDetach()
    setHost(null)
  }

  override fun onPause() {
    super.onPause()
    active = false
  }

  override fun onResume() {
    super.onResume()
    // Example: the first resume after setup sees active true, so onVisible is not called. After
    // onPause clears the flag, every later resume calls onVisible while the fragment is not
    // hidden.
    if (!active && !isHidden) onVisible()
  }

  override fun onHiddenChanged(hidden: Boolean) {
    super.onHiddenChanged(hidden)
    if (!hidden) onVisible() else onInvisible()
  }

  /**
   * 设置数据进入arguments.
   */
  open fun putArgs(vararg msg: Pair<String, Any?>) {
    val bundle = Bundle()
    msg.forEach {
      // String is a CharSequence, so strings are stored by putCharSequence; null values and other
      // types are skipped.
      when (it.second) {
        is Int -> bundle.putInt(it.first, it.second as Int)
        is Long -> bundle.putLong(it.first, it.second as Long)
        is CharSequence -> bundle.putCharSequence(it.first, it.second as CharSequence)
        is String -> bundle.putString(it.first, it.second as String)
        is Float -> bundle.putFloat(it.first, it.second as Float)
        is Double -> bundle.putDouble(it.first, it.second as Double)
        is Char -> bundle.putChar(it.first, it.second as Char)
        is Short -> bundle.putShort(it.first, it.second as Short)
        is Boolean -> bundle.putBoolean(it.first, it.second as Boolean)
      }
    }
    // Replaces the whole arguments bundle, so keys from earlier putArgs calls are lost.
    arguments = bundle
  }

  /**
   * Called by BaseActivity for the login and logout broadcasts.
   */
  open fun onLoginStateChanged(isLogin: Boolean){}
}
