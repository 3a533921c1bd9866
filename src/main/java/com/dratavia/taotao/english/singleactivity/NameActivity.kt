/*
 * Lets the user choose an English name, either from a boy or girl list fetched from the API or by
 * typing one, and returns it to the caller as an activity result. loadData fetches the names once
 * and caches the whole response in kidName; later switches of the boy/girl radio group reuse that
 * cache and only refetch while it is still null. Each list feeds both the sticky-header
 * RecyclerView adapter and name_bar, whose selection calls back into invoke to scroll the list.
 * Adapter clicks fill name_voice, play audio and slide the voice panel in or out, and either
 * confirm button ends in finishWithName.
 */
package com.dratavia.taotao.english.singleactivity

import android.app.Activity
import android.content.Intent
import android.view.KeyEvent
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.jakewharton.rxbinding2.widget.RxTextView
import com.dratavia.taotao.english.AppConfig
import com.dratavia.taotao.english.BaseActivity
import com.dratavia.taotao.english.Action2
import com.dratavia.taotao.english.R
import com.dratavia.taotao.english.audio.AudioPlayer
import com.dratavia.taotao.english.bean.KidName
import com.dratavia.taotao.english.bean.Names
import com.dratavia.taotao.english.extensions.*
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_name.*
import java.util.concurrent.TimeUnit

/**
 * Implementing (Int) -> Unit lets the activity itself be passed to name_bar.setData as the
 * selection listener handled by invoke.
 */
class NameActivity : BaseActivity<Action2>(), (Int) -> Unit {
    override fun createPresenter(): Action2? = null

    /**
     * Holds both gender lists and the audio prefix from the last successful load; it stays null
     * until one succeeds, which is what sends radio changes back to loadNames.
     */
    private var kidName: KidName? = null

    override fun loadData() {
        // A missing extra defaults to the boy list.
        val isBoy = intent.getBooleanExtra("isBoy", true)
        loadNames(isBoy)
    }

    private fun loadNames(isBoy: Boolean) {
        // The request runs on the IO scheduler and results arrive on the main thread so the views
        // can be updated; both error callbacks are empty, so a failed load leaves the list as it
        // was.
        AppConfig.api.getKidNames()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWithErrorHandling(this, disposables, onNext = { name ->
                handleApiError(name.code, null, "获取失败，请重试", onSuccess = {
                    kidName = name
                    val nameRv = name_rv
                    val adapter = nameRv.adapter as NameAdapter
                    adapter.setData(if (isBoy) {
                        // showNames runs inside the if-expression before the list is yielded, so
                        // name_bar and the adapter always receive the same list.
                        showNames(name.boy)
                        name.boy
                    } else {
                        showNames(name.girl)
                        name.girl
                    }, nameRv.getItemDecorationAt(0) as StickyRecyclerHeadersDecoration)
                }, onError = {
                })
            }, onError = {
            })
    }

    /**
     * A null list leaves name_bar holding its previous entries.
     */
    private fun showNames(list: List<Names>?) {
        if (list != null) {
            name_bar.setData(list.map { //初始化nameBar的数据
                it.name
            }, this)
        }
    }

    //nameBar的选中事件
    override fun invoke(position: Int) {
        (name_rv.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(position, 0)
        // The app bar expands only for the first section; choosing position 3, for example,
        // collapses it.
        appbar.setExpanded(position == 0, true)
    }

    override fun initView() {
        if (intent.getBooleanExtra("isBoy", true)) {
            name_rg.check(R.id.name_boy_rb)
        } else {
            name_rg.check(R.id.name_girl_rb)
        }
        if (intent.getBooleanExtra("hiddenBack", false)) {
            name_back.hide()
        } else {
            name_back.show()
        }
        name_rv.layoutManager = LinearLayoutManager(this)
        // The callback's second argument decides the panel: false plays the name and slides the
        // voice panel in if it is gone, true slides it out if it is showing.
        val adapter = NameAdapter { name, isSingleClick ->
            name_voice.text = name
            if (!isSingleClick) {
                playAudio(name) //播放音频
                if (name_voice_rl.isGone()) {
                    val animation = AnimationUtils.loadAnimation(this, R.anim.push_from_bottom)
                    animation.duration = 500L
                    animation.setAnimationListener(object : Animation.AnimationListener {
                        override fun onAnimationEnd(p0: Animation?) {
                            // Bottom padding equal to the panel height keeps the last rows from
                            // being hidden behind it; the height is read here, once the panel has
                            // been shown.
                            name_rv.setPadding(0, 0, 0, name_voice_rl.height)
                        }

                        override fun onAnimationRepeat(p0: Animation?) {
                        }

                        override fun onAnimationStart(p0: Animation?) {
                            // Showing the panel when the animation starts keeps it visible while
                            // it slides in.
                            name_voice_rl.show()
                        }
                    })
                    name_voice_rl.startAnimation(animation)
                }
            } else {
                if (name_voice_rl.isGone().not()) {
                    val animation = AnimationUtils.loadAnimation(this, R.anim.push_from_top)
                    animation.duration = 500L
                    animation.setAnimationListener(object : Animation.AnimationListener {
                        override fun onAnimationEnd(p0: Animation?) {
                            name_voice_rl.hide()
                        }

                        override fun onAnimationRepeat(p0: Animation?) {
                        }

                        override fun onAnimationStart(p0: Animation?) {
                            // Padding is cleared as the hide animation begins, so the list
                            // reclaims the space while the panel slides away.
                            name_rv.setPadding(0, 0, 0, 0)
                        }
                    })
                    name_voice_rl.startAnimation(animation)
                }
            }
        }

        name_voice.setOnClickListener {
            playAudio((it as TextView).text.toString())
        }

        // This sticky-header decoration is the only one added, so it sits at index 0, which every
        // getItemDecorationAt(0) cast relies on.
        name_rv.adapter = adapter
        //粘附效果
        name_rv.addItemDecoration(StickyRecyclerHeadersDecoration(adapter))

        name_rg.setOnCheckedChangeListener { group, checkedId ->
            if (checkedId == R.id.name_girl_rb) {
                // With no cached response yet, switching gender triggers a fresh fetch; otherwise
                // the cached list is shown without a network call.
                if (kidName == null) {
                    loadNames(false)
                } else {
                    kidName?.girl?.apply {
                        name_rv.let {
                            (it.adapter as NameAdapter).setData(this, it.getItemDecorationAt(0) as StickyRecyclerHeadersDecoration)
                        }
                    }
                    showNames(kidName?.girl)
                }
            } else {
                if (kidName == null) {
                    loadNames(true)
                } else {
                    kidName?.boy?.apply {
                        name_rv.let {
                            (it.adapter as NameAdapter).setData(this, it.getItemDecorationAt(0) as StickyRecyclerHeadersDecoration)
                        }
                    }
                    showNames(kidName?.boy)
                }
            }
        }

        name_back.setOnClickListener {
            finish()
        }

        // textChanges emits the current text on subscribe, so the button starts disabled for an
        // empty field. throttleLatest passes the first change at once and then the last change of
        // each 100 ms, so the final text always counts.
        RxTextView.textChanges(name_et)
            .throttleLatest(100, TimeUnit.MILLISECONDS, true)
            .map { it.isEmpty() }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                name_et_confirm.isEnabled = !it
            }.addToDisposeBag(disposables)

        name_voice_confirm.setOnClickListener {
            finishWithName(name_voice.text.toString())
        }

        name_et_confirm.setOnClickListener {
            if (name_et.text.toString().isEmpty()) {
                showToast("姓名不能为空")
            } else {
                // matches needs the whole string to fit, so "Tom" passes, while "Tom Lee" or
                // "Tom1" fails because of the space or digit.
                val regex = Regex("[a-z]+", RegexOption.IGNORE_CASE)
                if (name_et.text.toString().matches(regex)) {
                    finishWithName(name_et.text.toString())
                } else {
                    showToast("请填写您的英文名")
                }
            }
        }
    }

    private fun finishWithName(name: String) {
        // The nickname is stored globally as well as returned; isBoy comes from the current radio
        // selection, not from the list the name was picked from.
        AppConfig.nickName = name
        val intent = Intent()
        intent.putExtra("name", name)
        intent.putExtra("isBoy", name_rg.checkedRadioButtonId == R.id.name_boy_rb)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    private fun playAudio(name: String) {
        requestStoragePermission(cross = {
            //播放音频
            AudioPlayer.instance.playUrl("${kidName?.audioPrefix}${name.toLowerCase()}.mp3", false, null)
        })
    }

    override fun finish() {
        super.finish()
        // The keyboard is also hidden on every path that finishes the activity, including the
        // confirm buttons.
        hideKeyboard()
    }

    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        // Back key events are consumed, so the screen can only be left through name_back or a
        // confirm button; when hiddenBack is true, choosing a name is the only way out.
        if (event != null && event.keyCode == KeyEvent.KEYCODE_BACK) {
            return true
        }
        return super.dispatchKeyEvent(event)
    }
}
