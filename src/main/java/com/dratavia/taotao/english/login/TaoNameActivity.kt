/*
 * Lets the user choose a child's English name, either from a server list split into boy and girl
 * names or by typing one. The list is fetched once and cached in kidName. Switching the gender
 * radio group reuses that cache, or fetches again if nothing is cached yet. Tapping a list entry
 * plays its audio and slides in a voice bar. Confirming either the voice bar or the typed name
 * stores it in AppConfig.nickName and returns it, with the selected gender, as the activity
 * result.
 */
package com.dratavia.taotao.english.login

import android.app.Activity
import android.content.Intent
import android.view.KeyEvent
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.jakewharton.rxbinding2.widget.RxTextView
import com.dratavia.taotao.english.AppConfig
import com.dratavia.taotao.english.R
import com.dratavia.taotao.english.TaoBaseActivity
import com.dratavia.taotao.english.Action2
import com.dratavia.taotao.english.bean.KidName
import com.dratavia.taotao.english.bean.Names
import com.dratavia.taotao.english.extensions.addToDisposeBag
import com.dratavia.taotao.english.extensions.requestPermissionsForResult
import com.dratavia.taotao.english.extensions.hide
import com.dratavia.taotao.english.extensions.isGone
import com.dratavia.taotao.english.extensions.show
import com.dratavia.taotao.english.extensions.handleApiError
import com.dratavia.taotao.english.extensions.showToast
import com.dratavia.taotao.english.extensions.subscribeWithErrorHandling
import com.dratavia.taotao.english.audio.AudioPlayer
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_tao_name.*
import java.util.concurrent.TimeUnit

class TaoNameActivity : TaoBaseActivity<Action2>(), Function1<Int, Unit> {

    /**
     * Scrolls so the entry at index sits flush at the top of the list. The app bar expands only
     * for index 0, so jumping to the first entry reveals the header and any other jump collapses
     * it.
     */
    override fun invoke(index :Int){
        name_rv.layoutManager.let {
            (it as LinearLayoutManager).scrollToPositionWithOffset(index,0)
            appbar.setExpanded(index==0,true)
        }
    }

    /**
     * Null until a load succeeds; the radio listener uses this to decide between a network fetch
     * and the cached lists.
     */
    private var kidName :KidName?=null
    override fun createPresenter():Action2?=null
    override fun bindData(){
        // Uses the same "isBoy" default (true) as initViews, so the first list shown matches the
        // checked radio button.
        loadKidNames(intent.getBooleanExtra("isBoy",true))
    }

    private fun loadKidNames(isBoy:Boolean){
        AppConfig.api.getKidNames().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWithErrorHandling(this, disposables, {
                    // On success the whole response is cached, then the chosen gender's list goes
                    // to the adapter. The sticky header decoration is taken from index 0, so it
                    // relies on the decoration added in initViews still being the first one.
                    handleApiError(it.code, null, "获取失败，请重试", {
                        kidName = it
                        (name_rv.adapter as TaoNameAdapter).updateNames(if (isBoy) {
                            showNames(it.boy)
                            it.boy
                        } else {
                            showNames(it.girl)
                            it.girl
                        },name_rv.getItemDecorationAt(0)as StickyRecyclerHeadersDecoration)
                    }, onConfirm = {})
                },{})
    }

    /**
     * Collects each entry's name for name_bar and passes this activity as the Int callback; a null
     * list leaves the bar untouched.
     */
    private fun showNames(list:List<Names>?){
        list?.let {
            val names = mutableListOf<String>()
            list.forEach {  it.name.let { names.add(it) } }
            name_bar.setData(names,this)
        }
    }

    override fun initViews(){
        when(intent.getBooleanExtra("isBoy",true)){
            true ->{ name_rg.check(R.id.name_boy_rb)}
            false ->{ name_rg.check(R.id.name_girl_rb)}
        }
        when(intent.getBooleanExtra("hiddenBack",false)){
            true ->{ name_back.hide()}
            false ->{ name_back.show()}
        }
        name_rv.layoutManager = LinearLayoutManager(this)
        // The callback gets the tapped text and an isKid flag. When isKid is true the voice bar
        // slides away; when false the text is played and the bar slides in.
        val adapter = TaoNameAdapter({ text, isKid ->
            name_voice.text = text
            if (isKid){
                // The hide animation runs only if the bar is showing, and the list padding is
                // cleared as it starts.
                if (!name_voice_rl.isGone()){
                    AnimationUtils.loadAnimation(this,R.anim.push_from_top).apply {
                        duration = 500
                        setAnimationListener(object : Animation.AnimationListener {
                            override fun onAnimationStart(animation: Animation) {
                                name_rv.setPadding(0,0,0,0)
                            }
                            override fun onAnimationEnd(animation: Animation) { name_voice_rl.hide() }
                            override fun onAnimationRepeat(animation: Animation) {}
                        })
                    }.let { name_voice_rl.startAnimation(it) }
                }
            }else{
                playVoice(text)
                // The bar is shown when the animation starts. Bottom padding equal to its height
                // is applied at the end, so the last rows are not hidden behind it.
                if (name_voice_rl.isGone()){
                    AnimationUtils.loadAnimation(this, R.anim.push_from_bottom).apply {
                        duration = 500
                        setAnimationListener(object : Animation.AnimationListener {
                            override fun onAnimationStart(animation: Animation) { name_voice_rl.show() }
                            override fun onAnimationEnd(animation: Animation) {
                                name_rv.setPadding(0,0,0,name_voice_rl.height)}
                            override fun onAnimationRepeat(animation: Animation) {}
                        })
                    }.let { name_voice_rl.startAnimation(it) }
                }
            }
        })
        name_voice.setOnClickListener { playVoice((it as TextView).text.toString()) }
        name_rv.adapter = adapter
        name_rv.addItemDecoration(StickyRecyclerHeadersDecoration(adapter))
        // Any id other than the girl button is treated as boy. With a cached response, the stored
        // list is shown without a network call.
        name_rg.setOnCheckedChangeListener { group, i ->
            when(i){
                R.id.name_girl_rb ->{
                    if (kidName==null) {
                        loadKidNames(false)
                    }else {
                        // A null gender list leaves the adapter as it was, but showNames is still
                        // called.
                        kidName?. let { it.girl?.run {
                            (name_rv.adapter as TaoNameAdapter).updateNames(this, name_rv.getItemDecorationAt(0)as StickyRecyclerHeadersDecoration)
                        }}
                        showNames(kidName?.girl)
                    }
                }
                else ->{
                    if (kidName==null) {
                        loadKidNames(true)
                    } else {
                        kidName?.let { it.boy?.run {
                            (name_rv.adapter as TaoNameAdapter).updateNames(this, name_rv.getItemDecorationAt(0)as StickyRecyclerHeadersDecoration)
                        }}
                        showNames(kidName?.boy)
                    }
                }
            }
        }
        name_back.setOnClickListener { finish() }
        val timeoutMillis = 100L
        // throttleWithTimeout emits only after 100 ms with no further typing, so the confirm
        // button's enabled state follows the field's emptiness after that pause.
        RxTextView.textChanges(name_et).throttleWithTimeout(timeoutMillis, TimeUnit.MILLISECONDS).map { it.isEmpty() }.observeOn(AndroidSchedulers.mainThread()).subscribe {  name_et_confirm.setEnabled(!it) }.addToDisposeBag(disposables)
        name_voice_confirm.setOnClickListener { finishWithResult(name_voice.text.toString()) }
        name_et_confirm.setOnClickListener {
            // Still checked here because the enabled state can lag the text by up to 100 ms.
            if (name_et.text.toString().length == 0) {
                showToast("姓名不能为空")
                return@setOnClickListener
            }
            // The whole string must be letters a to z in either case: "Tom" passes, while "Tom
            // Lee" fails on the space and shows a toast.
            if (Regex("[a-z]+", RegexOption.IGNORE_CASE).matches(name_et.text.toString())){finishWithResult(name_et.text.toString())
            }else showToast("请填写您的英文名")
        }
    }

    private fun finishWithResult(s:String){
        AppConfig.nickName = s
        Intent().apply {
            putExtra("name",s)
            // The gender comes from the radio group at confirm time, not from the launching
            // intent.
            putExtra("isBoy",name_rg.checkedRadioButtonId == R.id.name_boy_rb)
        }.let { setResult(Activity.RESULT_OK,it)
            finish() }
    }

    private fun playVoice(voice:String){
        // Playback starts only inside the permission callback. The URL is audioPrefix plus the
        // lowercased name, so "Tom" becomes the prefix followed by "tom.mp3".
        requestPermissionsForResult(arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            AudioPlayer.instance.playUrl("${kidName?.audioPrefix}${voice.toLowerCase()}.mp3",false,null)
        }
    }

    override fun finish() {
        super.finish()
        // Also closes any dialog the base class holds, so it does not outlive the screen.
        dialog?.dismiss()
    }

    // The back key is swallowed on this screen.
    override fun dispatchKeyEvent(event: KeyEvent?):Boolean{
        // Both the down and up events of the back key are consumed, so the screen is left only
        // through name_back or a confirm button.
        return if (event!=null && KeyEvent.KEYCODE_BACK == event.keyCode ) {
            true
        } else super.dispatchKeyEvent(event)
    }
}
