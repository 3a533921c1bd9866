package com.dratavia.taotao.english.singleactivity

import android.app.Activity
import android.content.DialogInterface
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.SeekBar
import com.dratavia.taotao.english.AppConfig
import com.dratavia.taotao.english.LoginViewModel
import com.dratavia.taotao.english.R
import com.dratavia.taotao.english.TaoBaseActivity
import com.dratavia.taotao.english.extensions.addToDisposables
import com.dratavia.taotao.english.extensions.logDebug
import com.dratavia.taotao.english.extensions.setAnimationEndListener
import com.dratavia.taotao.english.extensions.setGone
import com.dratavia.taotao.english.extensions.setVisible
import com.dratavia.taotao.english.extensions.showErrorDialog
import io.a.d.d_2
import io.a.d.g
import kotlinx.android.synthetic.main.activity_video_play.*
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Callable
import java.util.concurrent.TimeUnit

class VideoPlayActivity : TaoBaseActivity<LoginViewModel>(), VideoPlayView {

    private var player: VideoPlayer? = null
    private var isUpdatingProgress: Boolean = false
    private var hideDisposable: io.a.b.b_2? = null
    private var isFirstLoad = true
    override fun dispatchLoginState(isLogin: Boolean) {
        logDebug(AppConfig.logTag(), "加载中：" + isLogin)
        setVisible(video_loading, isLogin)
    }

    override fun showLoadError() {
        showErrorDialog(this, "加载失败了，请重试", "错误", DialogInterface.OnClickListener { _, _ ->
            finish()
        })
    }

    override fun onPlayerPrepared() {
        // Later prepare callbacks skip this block, so the duration label, click stream and
        // autoplay are set up once.
        if (isFirstLoad) {
            isFirstLoad = false
            val sec = (player?.duration() ?: 0L) / 1000
            // A duration of 125000 ms gives 125 s and is shown as "02:05".
            video_time_all.text = "${(sec / 60).formatTwoDigits()}:${(sec % 60).formatTwoDigits()}"
            setVisible(video_bottom)
            // Controls start visible, so this first toggle slides them out after one second.
            video_bottom.postDelayed({
                setupWindow()
            }, 1000)
            // clicks on the video area, mapped to Unit
            addToDisposables(com.b.a.b.a_2.a(video_content).b(com.b.a.a.c_2.a)
                    .e(500, TimeUnit.MILLISECONDS)
                    .a(d_2<Unit> {
                        setupWindow()
                    }), disposables)
            player?.play()
            isUpdatingProgress = true
            video_play.isSelected = true
        }
    }

    override fun bindData() {
        val url = intent.getStringExtra("url")
        // The subtitle URL is the video URL with ".mp4" replaced by ".srt", so "x/lesson.mp4" is
        // probed as "x/lesson.srt".
        val subUrl = url.replace(".mp4", ".srt")
        addToDisposables(io.a.e_2.a(SubtitleChecker(subUrl))
                .b(io.a.h.a_2.b())
                .a(io.a.a.b.a_2.a())
                .a(d_2<Boolean> {
                    setVisible(video_zimu, it)
                    addPlayerView(it)
                }, d_2<Throwable> {
                    it.printStackTrace()
                    // If the subtitle check throws, the player is still added, only without
                    // subtitles.
                    addPlayerView(false)
                }), disposables)
    }

    private fun addPlayerView(isSubtitle: Boolean) {
        val url = intent.getStringExtra("url")
        val view = player?.createView(url, this, isSubtitle)
        video_content.addView(view!!)
    }

    private fun Long.formatTwoDigits(): String {
        return "%02d".format(this.toInt())
    }

    override fun initViews() {
        player = VideoPlayPresenter(this@VideoPlayActivity)
        video_back.setOnClickListener { finish() }
        video_play.setOnClickListener {
            if (it.isSelected) {
                player?.pause()
            } else {
                player?.play()
            }
            // The selected state mirrors play or pause, and onResume reads it to restart playback.
            it.isSelected = !it.isSelected
            scheduleAutoHide()
        }
        video_seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Progress is treated as a percentage: 50 on a 90000 ms video gives 45 s, shown as
                // "00:45".
                val value = progress / 100f
                val sec = (value * player!!.duration()).toLong() / 1000
                video_time.text = "${(sec / 60).formatTwoDigits()}:${(sec % 60).formatTwoDigits()}"
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                // Stops the timer from moving the thumb while dragging and cancels any pending
                // auto-hide.
                isUpdatingProgress = false
                hideDisposable?.a()
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                // The seek bar progress is passed as it stands, not converted to milliseconds.
                player?.seekTo(seekBar?.progress ?: 0)
                // Resumes timer updates and restarts the four-second auto-hide.
                isUpdatingProgress = true
                scheduleAutoHide()
            }
        })
        video_zimu.setOnClickListener {
            player?.setSubtitleEnabled(video_zimu.isSelected)
            video_zimu.isSelected = !video_zimu.isSelected
            scheduleAutoHide()
        }
        // refreshes the time label and seek bar while playing; finishes once the end is reached
        addToDisposables(io.a.e_2.a(200, TimeUnit.MILLISECONDS)
                .b(io.a.h.a_2.b())
                .a(io.a.a.b.a_2.a())
                .a(g<Long> { isUpdatingProgress && player?.isPlaying() == true })
                .a(d_2<Long> {
                    val sec = (player?.currentPosition() ?: 0L) / 1000
                    video_time.text = "${(sec / 60).formatTwoDigits()}:${(sec % 60).formatTwoDigits()}"
                    video_seekBar.progress = ((player?.currentPosition()?.toFloat() ?: 0f)
                            / (player?.duration()?.toFloat() ?: 0f) * 100).toInt()
                    // Reaching 100 percent ends the screen with RESULT_OK.
                    if (video_seekBar.progress == 100) {
                        setResult(Activity.RESULT_OK)
                        finish()
                    }
                }), disposables)
    }

    private fun setupWindow() {
        // Stops any running slide before starting the opposite one.
        video_bottom.clearAnimation()
        video_top.clearAnimation()
        // Cancels a pending auto-hide so it cannot toggle again after this change.
        hideDisposable?.a()
        if (isControlsVisible) {
            video_bottom.startAnimation(createSlideAnimation(R.anim.slide_bottom_out_self) {
                setGone(video_bottom)
            })
            video_top.startAnimation(createSlideAnimation(R.anim.slide_top_out_self) {
                setGone(video_top)
            })
        } else {
            video_bottom.startAnimation(createSlideAnimation(R.anim.slide_bottom_in_self))
            setVisible(video_bottom)
            video_top.startAnimation(createSlideAnimation(R.anim.slide_top_in_self))
            setVisible(video_top)
            scheduleAutoHide()
        }
        // Flipped right after the animations start; hidden views become gone only when their slide
        // ends.
        isControlsVisible = !isControlsVisible
    }

    private var isControlsVisible = true

    private fun scheduleAutoHide() {
        // Replaces any earlier timer so that only the latest interaction starts the four-second
        // countdown.
        hideDisposable?.a()
        hideDisposable = io.a.e_2.b(4, TimeUnit.SECONDS)
                .b(io.a.h.a_2.b())
                .a(io.a.a.b.a_2.a())
                .a(d_2<Long> {
                    // The timer only hides controls and never shows them.
                    if (isControlsVisible)
                        setupWindow()
                })
    }

    private fun createSlideAnimation(animRes: Int?, onEnd: (() -> Unit)? = null): Animation {
        val animation = AnimationUtils.loadAnimation(this, animRes!!)
        // Every slide runs for 300 ms whatever the resource specifies.
        animation.duration = 300
        setAnimationEndListener(animation, onEnd)
        animation.interpolator = AccelerateDecelerateInterpolator()
        return animation
    }

    override fun onPause() {
        super.onPause()
        player?.pause()
    }

    override fun onResume() {
        super.onResume()
        if (video_play.isSelected) {
            player?.play()
        }
    }

    override fun onDestroy() {
        // The player is released before the base class tears down.
        player?.release()
        super.onDestroy()
    }


    override fun createPresenter(): LoginViewModel? = null

    // Checks whether a subtitle file can be fetched from the given URL.
    private class SubtitleChecker(private val url: String) : Callable<Boolean> {

        override fun call(): Boolean = isSubtitleAvailable()


        private fun isSubtitleAvailable(): Boolean {
            // Only URLs ending in ".srt" are probed; any other URL reports no subtitle without
            // touching the network.
            if (url.endsWith(".srt")) {
                val connection: HttpURLConnection = URL(url).openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.readTimeout = 5 * 1000
                connection.connectTimeout = 5 * 1000
                val responseCode = connection.responseCode
                // Only an exact 200 counts as available; any other status reports no subtitle.
                val available = responseCode == 200
                connection.disconnect()
                return available
            }
            return false
        }
    }
}
