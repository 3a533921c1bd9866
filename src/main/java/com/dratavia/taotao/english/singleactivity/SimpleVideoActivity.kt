/*
 * Plays a video taken from the "url" intent extra, with slide-in control bars, a seek bar and
 * optional subtitles. loadData checks on an IO thread whether a matching .srt file can be fetched,
 * then attachPlayer adds the player view with or without subtitles. The player's onReady callback
 * starts playback once and wires tap-to-toggle on the video area. A 200 ms ticker keeps the time
 * label and seek bar in step with playback and finishes with RESULT_OK when progress reaches 100.
 * Every control interaction resets one shared hideTimer, so the bars slide away 4 s after the last
 * touch.
 */
package com.dratavia.taotao.english.singleactivity

import android.app.Activity
import android.content.DialogInterface
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.SeekBar
import com.jakewharton.rxbinding2.view.clicks
import com.dratavia.taotao.english.AppConfig
import com.dratavia.taotao.english.Action2
import com.dratavia.taotao.english.BaseActivity
import com.dratavia.taotao.english.R
import com.dratavia.taotao.english.extensions.addToDisposeBag
import com.dratavia.taotao.english.extensions.hide
import com.dratavia.taotao.english.extensions.printDebug
import com.dratavia.taotao.english.extensions.setAnimationEndAction
import com.dratavia.taotao.english.extensions.isVisible
import com.dratavia.taotao.english.extensions.show
import com.dratavia.taotao.english.extensions.showAlertDialog
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_simple_video.*
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Callable
import java.util.concurrent.TimeUnit

class SimpleVideoActivity() : BaseActivity<Action2>(), PlayerListener {
    private var videoPlayer: VideoPlayer? = null
    /**
     * Gates the polling ticker. It is false until onReady and while the user drags the seek bar,
     * so ticks cannot move the thumb under the finger.
     */
    private var progressUpdateEnabled: Boolean = false

    private var hideTimer: Disposable? = null
    /**
     * Ensures the setup in onReady runs only on its first call.
     */
    private var firstLoad = true
    private fun attachPlayer(subtitle: Boolean) {
        val url = intent.getStringExtra("url")
        // Throws if initView has not yet created the player.
        video_content.addView(videoPlayer?.createPlayerView(url, this, subtitle)!!)
    }

    override fun initView() {
        videoPlayer = ExoVideoPlayer(this)
        video_back.setOnClickListener {
            finish()
        }
        // The button's selected state doubles as "playing", which onResume also reads.
        video_play.setOnClickListener {
            if (it.isSelected) {
                videoPlayer?.pause()
            } else {
                videoPlayer?.play()
            }
            it.isSelected = !it.isSelected
            startAutoHideTimer()
        }

        video_seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Example: progress 50 with a 120000 ms duration gives 60000 ms, then 60 s, shown
                // as 01:00. fromUser is ignored, so ticker-driven progress changes also rewrite
                // the label.
                val seekPos = ((progress / 100f) * videoPlayer!!.getDuration()).toLong() / 1000

                video_time?.text = "${formatTime(seekPos / 60)}:${formatTime(seekPos % 60)}"
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                // Also cancels the auto-hide countdown so the bars stay up while dragging.
                progressUpdateEnabled = false
                hideTimer?.dispose()
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                // Seek bar progress runs 0–100 and is passed as a percentage.
                videoPlayer?.seekToPercent(seekBar?.progress ?: 0)
                progressUpdateEnabled = true
                startAutoHideTimer()
            }
        })

        video_zimu.setOnClickListener {
            // The state is passed before it flips, so a selected button means subtitles were just
            // hidden.
            videoPlayer?.let { player ->
                player.setSubtitleVisible(video_zimu.isSelected)
            }
            video_zimu.isSelected = !video_zimu.isSelected
            startAutoHideTimer()
        }

        Observable
                .interval(200, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .filter {
                    progressUpdateEnabled && videoPlayer?.isPlaying() ?: false
                }
                .subscribe {
                    val pos = (videoPlayer?.getCurrentPosition() ?: 0L) / 1000
                    video_time?.text = "${formatTime(pos / 60)}:${formatTime(pos % 60)}"
                    // Example: 30000 ms played of 120000 ms gives 0.25, then progress 25.
                    video_seekBar?.progress = (((videoPlayer?.getCurrentPosition() ?: 0L) / (videoPlayer?.getDuration()?.toFloat() ?: 0f)) * 100).toInt()
                    // toInt truncates, so 100 is reached only once the position equals the
                    // duration; that is treated as the video having been watched.
                    if (video_seekBar?.progress == 100){
                        setResult(Activity.RESULT_OK)
                        finish()
                    }
                }.addToDisposeBag(disposables)
    }

    private fun formatTime(value: Long): String {
        // Pads to two digits. Values over 99 print in full, e.g. 125 minutes stays "125".
        return String.format("%02d", value.toInt())
    }

    override fun onError() {
        showAlertDialog("加载失败了，请重试", "错误", DialogInterface.OnClickListener { _, _ -> finish() })
    }

    override fun onReady() {
        if (firstLoad) {
            firstLoad = false
            // Example: 95000 ms becomes 95 s, shown as 01:35.
            val duration = (videoPlayer?.getDuration() ?: 0L) / 1000L
            video_time_all?.text = "${formatTime(duration / 60)}:${formatTime(duration % 60)}"
            video_bottom.show()
            // controlsVisible is still true here, so this delayed toggle hides the bars one second
            // after they appear.
            video_bottom.postDelayed({
                toggleControls()
            }, 1000)
            // throttleFirst drops taps within 500 ms of the last accepted one, so a quick double
            // tap toggles only once.
            video_content.clicks()
                    .throttleFirst(500, TimeUnit.MILLISECONDS)
                    .subscribe {
                        toggleControls()
                    }
                    .addToDisposeBag(disposables)
            videoPlayer?.play()
            progressUpdateEnabled = true
            video_play.isSelected = true
        }

    }

    /**
     * Starts true, so the first toggleControls call hides the bars.
     */
    private var controlsVisible = true

    // Slides the top and bottom control bars out or back in.
    private fun toggleControls() {
        video_bottom.clearAnimation()
        video_top.clearAnimation()
        // Any toggle cancels the countdown. Only the showing branch starts a new one.
        hideTimer?.dispose()
        if (controlsVisible) {
            video_bottom.startAnimation(createAnimate(R.anim.slide_bottom_out_self) {
                video_bottom.hide()
            })
            video_top.startAnimation(createAnimate(R.anim.slide_top_out_self) {
                video_top.hide()
            })
        } else {
            video_bottom.startAnimation(createAnimate(R.anim.slide_bottom_in_self))
            video_bottom.show()
            video_top.startAnimation(createAnimate(R.anim.slide_top_in_self))
            video_top.show()
            startAutoHideTimer()
        }
        controlsVisible = !controlsVisible
    }

    private fun startAutoHideTimer() {
        // Disposing the previous countdown means only the latest interaction's 4 s window can hide
        // the bars.
        hideTimer?.dispose()
        hideTimer = Observable.timer(4, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // If the user already hid the controls, expiry does nothing, since toggleControls
                    // would show them again.
                    if (controlsVisible) {
                        toggleControls()
                    }
                }
    }

    private fun createAnimate(anim: Int?, action: (() -> Unit)? = null): Animation {
        // The 300 ms duration set below overrides the resource's own timing. The optional end
        // action is used to hide a view once it has slid out.
        val slideAnimation = AnimationUtils.loadAnimation(this, anim!!)
        slideAnimation.duration = 300
        slideAnimation.setAnimationEndAction(action)
        slideAnimation.interpolator = AccelerateDecelerateInterpolator()
        return slideAnimation
    }

    override fun onBufferingChanged(buffering: Boolean) {
        AppConfig.isDebug.printDebug("加载中：$buffering")
        video_loading.isVisible(buffering)
    }

    override fun loadData() {
        val url = intent.getStringExtra("url")
        // Example: ".../a.mp4" becomes ".../a.srt". If the URL has no ".mp4", it is unchanged and
        // the checker finds no ".srt".
        val srtUrl = url.replace(".mp4", ".srt")
        Observable
                .fromCallable(SrtUrlChecker(srtUrl))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ success ->
                    video_zimu.isVisible(success)
                    attachPlayer(success)
                }, { ex ->
                    ex.printStackTrace()
                    // If the probe throws, for example on a network failure, the video still
                    // plays, only without subtitles.
                    attachPlayer(false)
                }).addToDisposeBag(disposables)
    }

    override fun onPause() {
        super.onPause()
        // Pauses whenever the activity leaves the foreground. onResume restarts playback only if
        // the user had not paused it.
        videoPlayer?.pause()
    }

    override fun onResume() {
        super.onResume()
        if (video_play.isSelected) {
            videoPlayer?.play()
        }
    }

    override fun onDestroy() {
        // The player is released before the base class tears the activity down.
        videoPlayer?.release()
        super.onDestroy()
    }

    override fun createPresenter(): Action2? {
        return null
    }

    // Checks whether the subtitle file can be fetched from the server.
    private class SrtUrlChecker(private val url: String) : Callable<Boolean> {
        override fun call(): Boolean {
            return checkSubtitleExists()
        }

        private fun checkSubtitleExists(): Boolean {
            var success = false
            // A URL without ".srt" returns false without touching the network.
            if (url.contains(".srt")) {
                val con = URL(url).openConnection() as HttpURLConnection
                con.requestMethod = "GET"
                con.readTimeout = 5000 //Mills

                con.connectTimeout = 5000 //Mills

                try {
                    // Only an exact 200 counts as found. An IOException from responseCode reaches
                    // loadData's error handler, and the finally block still disconnects.
                    if (con.responseCode == 200) {
                        success = true
                    }
                } finally {
                    con.disconnect()
                }
            }
            return success
        }
    }

}
