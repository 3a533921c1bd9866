/*
 * Plays a video from the "url" intent extra, with sliding top and bottom control bars, a seek bar
 * and a subtitle toggle. bindData first checks on an IO thread whether a matching .srt file
 * answers HTTP 200, then builds the player view with or without subtitles. The player reports back
 * through onReady, onBufferingChanged and onError; the first onReady shows the total time, starts
 * playback and lets taps on the video toggle the controls. A 200 ms ticker updates the time label
 * and seek bar, and finishes with RESULT_OK at 100 percent. hideDisposable holds the one pending
 * auto-hide timer, which play, seek and subtitle actions restart.
 */
package com.dratavia.taotao.english.singleactivity

import android.app.Activity
import android.content.DialogInterface
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.SeekBar
import com.dratavia.taotao.english.AppConfig
import com.dratavia.taotao.english.Action2
import com.dratavia.taotao.english.R
import com.dratavia.taotao.english.TaoBaseActivity
import com.dratavia.taotao.english.extensions.addToDisposeBag
import com.dratavia.taotao.english.extensions.logInfo
import com.dratavia.taotao.english.extensions.setAnimationEndAction
import com.dratavia.taotao.english.extensions.hide
import com.dratavia.taotao.english.extensions.isVisible
import com.dratavia.taotao.english.extensions.show
import com.dratavia.taotao.english.extensions.showAlertDialog
import io.reactivex.functions.Consumer
import io.reactivex.functions.Predicate
import kotlinx.android.synthetic.main.activity_video_play.*
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Callable
import java.util.concurrent.TimeUnit

class VideoPlayActivity : TaoBaseActivity<Action2>(), PlayerListener {

    private var player: VideoPlayer? = null
    /**
     * False while the user drags the seek bar, so the ticker does not move the thumb under the
     * finger; it first turns true in the first onReady.
     */
    private var isUpdatingProgress: Boolean = false
    private var hideDisposable: io.reactivex.disposables.Disposable? = null
    /**
     * Guards the one-time setup in onReady, so repeated onReady calls do not subscribe the click
     * handler twice or restart playback.
     */
    private var isFirstLoad = true
    override fun onBufferingChanged(buffering: Boolean) {
        ("加载中：" + buffering).logInfo(AppConfig.logTag)
        video_loading.isVisible(buffering)
    }

    override fun onError() {
        // Pressing the dialog button closes the screen.
        showAlertDialog("加载失败了，请重试", "错误", DialogInterface.OnClickListener { _, _ ->
            finish()
        })
    }

    override fun onReady() {
        if (isFirstLoad) {
            isFirstLoad = false
            // Duration in milliseconds becomes whole seconds, for example 125000 ms gives 125 s,
            // shown as "02:05"; with no player it shows "00:00".
            val sec = (player?.getDuration() ?: 0L) / 1000
            video_time_all.text = "${(sec / 60).formatTwoDigits()}:${(sec % 60).formatTwoDigits()}"
            video_bottom.show()
            // isControlsVisible starts true, so this delayed toggle hides both bars one second
            // after the first load.
            video_bottom.postDelayed({
                toggleControls()
            }, 1000)
            // clicks on the video area, mapped to Unit
            com.jakewharton.rxbinding2.view.RxView.clicks(video_content).map(com.jakewharton.rxbinding2.internal.AnyToUnit)
                    .throttleFirst(500, TimeUnit.MILLISECONDS)
                    .subscribe(Consumer<Unit> {
                        // throttleFirst turns taps less than 500 ms apart into a single toggle.
                        toggleControls()
                    }).addToDisposeBag(disposables)
            player?.play()
            isUpdatingProgress = true
            video_play.isSelected = true
        }
    }

    override fun bindData() {
        val url = intent.getStringExtra("url")
        // For example ".../a.mp4" becomes ".../a.srt"; a URL without ".mp4" stays the same and
        // fails the .srt suffix check unless it already ends in ".srt".
        val subUrl = url.replace(".mp4", ".srt")
        io.reactivex.Observable.fromCallable(SubtitleChecker(subUrl))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(Consumer<Boolean> {
                    video_zimu.isVisible(it)
                    addPlayerView(it)
                }, Consumer<Throwable> {
                    it.printStackTrace()
                    // A failed check, such as a timeout, still builds the player, only without
                    // subtitles.
                    addPlayerView(false)
                }).addToDisposeBag(disposables)
    }

    private fun addPlayerView(isSubtitle: Boolean) {
        val url = intent.getStringExtra("url")
        val view = player?.createPlayerView(url, this, isSubtitle)
        video_content.addView(view!!)
    }

    /**
     * Pads to at least two digits, so 5 gives "05", while 125 minutes still prints "125".
     */
    private fun Long.formatTwoDigits(): String {
        return "%02d".format(this.toInt())
    }

    override fun initViews() {
        player = ExoVideoPlayer(this@VideoPlayActivity)
        video_back.setOnClickListener { finish() }
        video_play.setOnClickListener {
            // A selected play button means playing, so a click pauses or resumes and then flips
            // the state.
            if (it.isSelected) {
                player?.pause()
            } else {
                player?.play()
            }
            it.isSelected = !it.isSelected
            scheduleAutoHide()
        }
        video_seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Progress runs 0 to 100, so 50 with a 180000 ms duration gives 90 s, shown as
                // "01:30", which also updates the label while dragging.
                val value = progress / 100f
                val sec = (value * player!!.getDuration()).toLong() / 1000
                video_time.text = "${(sec / 60).formatTwoDigits()}:${(sec % 60).formatTwoDigits()}"
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                // Pauses the ticker and cancels auto-hide so the controls stay up during the drag.
                isUpdatingProgress = false
                hideDisposable?.dispose()
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                player?.seekToPercent(seekBar?.progress ?: 0)
                isUpdatingProgress = true
                scheduleAutoHide()
            }
        })
        video_zimu.setOnClickListener {
            // Passes the selected state from before the click, then flips it.
            player?.setSubtitleVisible(video_zimu.isSelected)
            video_zimu.isSelected = !video_zimu.isSelected
            scheduleAutoHide()
        }
        // refreshes the time label and seek bar while playing; finishes once the end is reached
        io.reactivex.Observable.interval(200, TimeUnit.MILLISECONDS)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .filter(Predicate<Long> { isUpdatingProgress && player?.isPlaying() == true })
                .subscribe(Consumer<Long> {
                    val sec = (player?.getCurrentPosition() ?: 0L) / 1000
                    video_time.text = "${(sec / 60).formatTwoDigits()}:${(sec % 60).formatTwoDigits()}"
                    // Position as a whole percent of duration, for example 90000 of 180000 gives
                    // 50.
                    video_seekBar.progress = ((player?.getCurrentPosition()?.toFloat() ?: 0f)
                            / (player?.getDuration()?.toFloat() ?: 0f) * 100).toInt()
                    // toInt truncates, so 100 is reached only when the position has reached the
                    // duration; that counts as finished playback.
                    if (video_seekBar.progress == 100) {
                        setResult(Activity.RESULT_OK)
                        finish()
                    }
                }).addToDisposeBag(disposables)
    }

    private fun toggleControls() {
        // Stops running slides and the pending hide so back-to-back toggles do not overlap.
        video_bottom.clearAnimation()
        video_top.clearAnimation()
        hideDisposable?.dispose()
        if (isControlsVisible) {
            // The bars are hidden only when their slide-out ends, so the animation stays visible.
            video_bottom.startAnimation(createSlideAnimation(R.anim.slide_bottom_out_self) {
                video_bottom.hide()
            })
            video_top.startAnimation(createSlideAnimation(R.anim.slide_top_out_self) {
                video_top.hide()
            })
        } else {
            video_bottom.startAnimation(createSlideAnimation(R.anim.slide_bottom_in_self))
            // Shown at once so the slide-in is visible, and then a new auto-hide is scheduled.
            video_bottom.show()
            video_top.startAnimation(createSlideAnimation(R.anim.slide_top_in_self))
            video_top.show()
            scheduleAutoHide()
        }
        // Flipped after the animations start, so the flag holds the state being moved to.
        isControlsVisible = !isControlsVisible
    }

    private var isControlsVisible = true

    private fun scheduleAutoHide() {
        hideDisposable?.dispose()
        // After 4 seconds the bars hide, but only if they are still showing.
        hideDisposable = io.reactivex.Observable.timer(4, TimeUnit.SECONDS)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(Consumer<Long> {
                    if (isControlsVisible)
                        toggleControls()
                })
    }

    private fun createSlideAnimation(animRes: Int?, onEnd: (() -> Unit)? = null): Animation {
        // Duration is forced to 300 ms, whatever the animation resource says.
        val animation = AnimationUtils.loadAnimation(this, animRes!!)
        animation.duration = 300
        animation.setAnimationEndAction(onEnd)
        animation.interpolator = AccelerateDecelerateInterpolator()
        return animation
    }

    override fun onPause() {
        super.onPause()
        player?.pause()
    }

    override fun onResume() {
        super.onResume()
        // Resumes only if playback was running before the pause.
        if (video_play.isSelected) {
            player?.play()
        }
    }

    override fun onDestroy() {
        // Frees the player and cancels any pending auto-hide.
        player?.release()
        hideDisposable?.dispose()
        super.onDestroy()
    }


    override fun createPresenter(): Action2? = null

    // Checks whether a subtitle file can be fetched from the given URL.
    private class SubtitleChecker(private val url: String) : Callable<Boolean> {

        /**
         * Runs on the IO scheduler through Observable.fromCallable in bindData.
         */
        override fun call(): Boolean = isSubtitleAvailable()


        private fun isSubtitleAvailable(): Boolean {
            // Only .srt URLs are probed, and anything else counts as no subtitle.
            if (url.endsWith(".srt")) {
                val connection: HttpURLConnection = URL(url).openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.readTimeout = 5 * 1000
                connection.connectTimeout = 5 * 1000
                try {
                    // Reading responseCode sends the request, with 5 s limits each for connecting
                    // and reading; only 200 counts, and exceptions reach bindData's error handler.
                    val responseCode = connection.responseCode
                    return responseCode == 200
                } finally {
                    // Disconnects whether the request succeeds or throws.
                    connection.disconnect()
                }
            }
            return false
        }
    }
}
