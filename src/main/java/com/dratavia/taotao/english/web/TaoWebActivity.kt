/*
 * Hosts a web fragment below a title bar with loading indicator, back and close buttons,
 * configured by the intent extras "isFullScreen", "keepScreenOn", "cid" and "url". The fragment
 * gets the URL and category id as arguments and reports loading, back-button and title changes
 * through the WebLoadingView callbacks implemented here. Back navigation goes to the fragment's
 * page history first and closes the screen only when there is none.
 */
package com.dratavia.taotao.english.web

import android.graphics.PixelFormat
import android.os.Bundle
import android.view.KeyEvent
import com.dratavia.taotao.english.AppConfig
import com.dratavia.taotao.english.Action2
import com.dratavia.taotao.english.R
import com.dratavia.taotao.english.TaoBaseActivity
import com.dratavia.taotao.english.extensions.addToDisposeBag
import com.dratavia.taotao.english.extensions.hide
import com.dratavia.taotao.english.extensions.show
import com.dratavia.taotao.english.extensions.requestMediaPermissions
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_tao_web.*
import java.util.concurrent.TimeUnit

class TaoWebActivity : TaoBaseActivity<Action2>(), WebLoadingView {

    private val webFragment: TaoWebFragment = TaoWebFragment()

    override fun getStatusBarMode(): Int
            = 1

    override fun showLoading() {
        x5_loading.show()
    }

    override fun showBackButton() {
        x5_back.show()
    }

    override fun hideLoading() {
        x5_loading.hide()
    }

    override fun hideBackButton() {
        x5_back.hide()
    }

    override fun setTitleText(text: String?) {
        x5_title_name.text = text
    }

    override fun createPresenter(): Action2? = null

    /**
     * Stays "0_0_0" when the intent has no "cid" extra, and is passed to the fragment under the
     * same key.
     */
    private var categoryId = "0_0_0"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFormat(PixelFormat.TRANSLUCENT)

        val isFullScreen = intent.getBooleanExtra("isFullScreen", false)

        // The title bar appears only outside full-screen mode, with the back button hidden until
        // the fragment calls showBackButton.
        if (!isFullScreen) {
            x5_title_group.show()
            hideBackButton()
        }

        if (intent.getBooleanExtra("keepScreenOn", false)) {
            window.decorView.keepScreenOn = true
        }

        if (intent.hasExtra("cid")) {
            categoryId = intent.getStringExtra("cid")
        }
    }

    override fun bindData() {
        // Asks for media permissions one second after binding; cancelling closes the screen, and
        // the subscription joins disposables.
        Observable.timer(1, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    requestMediaPermissions(allowIgnore = false, onCancel = { finish() }, cross = {})
                }.addToDisposeBag(disposables)
    }

    override fun initViews() {
        webFragment.listener = this
        val args = Bundle()
        args.putString("url", intent.getStringExtra("url"))
        args.putString("cid", categoryId)
        webFragment.arguments = args
        // commitAllowingStateLoss lets the fragment be added even after the activity's state has
        // been saved.
        supportFragmentManager.beginTransaction()
                .add(R.id.x5_container, webFragment)
                .commitAllowingStateLoss()
        x5_back.setOnClickListener {
            // goBackIfPossible returns false when the page has no history, so the button then
            // closes the screen.
            if (!webFragment.goBackIfPossible()) {
                finish()
            }
        }
        x5_title_close.setOnClickListener { finish() }
    }

    override fun getExtraActions(): Array<String>
            = arrayOf(AppConfig.actionWechatPayReturn, AppConfig.actionXunfeiError)

    /**
     * The page's own back handler runs first, and the activity closes only when the fragment
     * reports a local page.
     */
    override fun onBackPressed() {
        webFragment.evaluateJs("appAndroidBackButton()")
        if (webFragment.isLocalPage()) {
            finish()
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // A handled history step consumes the key; otherwise the screen finishes and the event
            // still reaches super.
            if (webFragment.goBackIfPossible()) {
                return true
            }
            finish()
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun getLayoutId(): Int
            = R.layout.activity_tao_web

    override fun onAfterRegister() {
        super.onAfterRegister()
    }
}
