/*
 * Hosts one web fragment whose title text, loading spinner and back button it drives through the
 * WebLoadingView callbacks this activity implements. Intent extras decide whether the title bar
 * appears and whether the screen stays on, and supply the url and cid handed to the fragment as
 * arguments. About a second after loadData, media permissions are requested, and cancelling them
 * closes the screen. Back handling first tries the fragment's web history; after that the page's
 * back hook runs, and the activity closes only for a local page.
 */
package com.dratavia.taotao.english.web

import android.graphics.PixelFormat
import android.os.Bundle
import android.view.KeyEvent
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import com.github.ybq.android.spinkit.SpinKitView
import com.dratavia.taotao.english.Action2
import com.dratavia.taotao.english.AppConfig
import com.dratavia.taotao.english.BaseActivity
import com.dratavia.taotao.english.R
import com.dratavia.taotao.english.extensions.addToDisposeBag
import com.dratavia.taotao.english.extensions.hide
import com.dratavia.taotao.english.extensions.requestMediaPermissions
import com.dratavia.taotao.english.extensions.show
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class X5WebActivity : BaseActivity<Action2>(), WebLoadingView {

    /**
     * Kept when the intent has no "cid" extra, and passed to the fragment as its "cid" argument.
     */
    private var cid = "0_0_0"

    /**
     * One instance for the activity's lifetime, so the title buttons, back press and key handling
     * all act on the same fragment.
     */
    private val webFragment = X5WebViewFragment()

    /**
     * Includes the action that WXPayEntryActivity broadcasts with the payment result code.
     */
    override fun getExtraActions(): Array<String>
        = arrayOf(AppConfig.actionWechatPayReturn, AppConfig.actionXunfeiError)

    override fun getLayoutId(): Int
        = R.layout.activity_x5
    override fun getStatusBarMode(): Int
        = 1
    override fun createPresenter(): Action2? = null

    override fun showLoading() {
        val loadingView = findViewById<SpinKitView>(R.id.x5_loading)
        loadingView.show()
    }

    override fun hideLoading() {
        val loadingView = findViewById<SpinKitView>(R.id.x5_loading)
        loadingView.hide()
    }

    override fun showBackButton() {
        val backButton = findViewById<ImageView>(R.id.x5_back)
        backButton.show()
    }

    override fun hideBackButton() {
        val backButton = findViewById<ImageView>(R.id.x5_back)
        backButton.hide()
    }

    override fun setTitleText(title: String?) {
        val titleView = findViewById<TextView>(R.id.x5_title_name)
        titleView.text = title
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFormat(PixelFormat.TRANSLUCENT)
        // The title bar appears unless isFullScreen is true, and it starts without a back button
        // until showBackButton is called.
        if (!intent.getBooleanExtra("isFullScreen", false)) {
            val titleGroup = findViewById<Group>(R.id.x5_title_group)
            titleGroup.show()
            hideBackButton()
        }
        if (intent.getBooleanExtra("keepScreenOn", false)) {
            window.decorView.keepScreenOn = true
        }

        if (intent.hasExtra("cid")) {
            cid = intent.getStringExtra("cid")
        }
    }


    override fun loadData() {
        // The one-second delay runs on the io scheduler and is observed on the main thread, and
        // the subscription joins disposables so it is disposed with the activity's others.
        Observable.timer(1, TimeUnit.SECONDS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe {
            requestMediaPermissions(checkCamera = false, cross = {
            }, onCancel = {
                this.finish()
            })
        }.addToDisposeBag(disposables)
    }


    override fun initView() {
        // The callback and arguments are set before the fragment is added, so they are in place
        // once it attaches.
        webFragment.setCallback(this)
        val bundle = Bundle()
        bundle.putString("url", intent.getStringExtra("url"))
        bundle.putString("cid", cid)
        webFragment.arguments = bundle
        // commitAllowingStateLoss lets the add go through even after state has been saved, at the
        // cost of the transaction being lost if that state is restored.
        supportFragmentManager.beginTransaction().add(R.id.x5_container, webFragment).commitAllowingStateLoss()

        // Steps back in web history when the fragment can, otherwise closes the screen.
        findViewById<ImageView>(R.id.x5_back).setOnClickListener {
            if (!webFragment.goBackIfPossible()) {
                finish()
            }
        }



        // Closes the screen at once, whatever web history remains.
        findViewById<TextView>(R.id.x5_title_close).setOnClickListener {
            finish()
        }
    }



    /**
     * The page's appAndroidBackButton script runs first; after that, only a local page closes the
     * activity, and other pages are left to handle back themselves.
     */
    override fun onBackPressed() {
        webFragment.evalScript("appAndroidBackButton()")
        if (webFragment.isLocalPage()) finish()

    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // The back key walks web history; with no history left the key reaches the default handling,
        // which hands it to onBackPressed (the page's back hook).
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Returning true consumes the key, so onBackPressed does not run while history
            // remains.
            if (webFragment.goBackIfPossible()) {
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }
}
