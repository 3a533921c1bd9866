/*
 * Shows a pre-login landing screen whose background is either a still image or a looping video,
 * chosen from intent extras, with buttons to register, log in or skip. bindData reads the extras
 * and either loads the image through Glide or starts an IjkMediaPlayer. onPrepared then sizes the
 * texture view, starts playback and attaches the player's surface. The surface is attached either
 * at once or later in onSurfaceTextureAvailable. The resume, pause and destroy hooks drive the
 * same player.
 */
package com.dratavia.taotao.english.login

import android.app.Activity
import android.content.Intent
import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.TextureView
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.dratavia.taotao.english.App
import com.dratavia.taotao.english.AppConfig
import com.dratavia.taotao.english.Action2
import com.dratavia.taotao.english.R
import com.dratavia.taotao.english.TaoBaseActivity
import com.dratavia.taotao.english.extensions.hide
import com.dratavia.taotao.english.extensions.show
import com.dratavia.taotao.english.extensions.launchActivityForResult
import com.tencent.stat.StatService
import java.util.Properties
import tv.danmaku.ijk.media.player.IMediaPlayer
import tv.danmaku.ijk.media.player.IjkMediaPlayer

class LoginOneActivity: TaoBaseActivity<Action2>(), TextureView.SurfaceTextureListener, IMediaPlayer.OnPreparedListener {
    /**
     * Created only when showType is 1, so for the image mode every null-safe player call in the
     * lifecycle hooks does nothing.
     */
    private var player: IjkMediaPlayer? = null
    private var pageUrl: String = ""
    private var showType: Int = 0

    // Back navigation is disabled on this screen.
    override fun onBackPressed() {

    }

    override fun bindData() {
        showType = intent.getIntExtra("showType", 0)
        // A missing "pageShowURL" extra gives an empty URL.
        pageUrl = intent.getStringExtra("pageShowURL").orEmpty()
        findViewById<TextView>(R.id.loginstart_btn01).text = intent.getStringExtra("firstButtonName")
        findViewById<TextView>(R.id.loginstart_btn02).text = intent.getStringExtra("secondButtonName")
        // Any showType other than 0 or 1 shows neither the image nor the video.
        when (showType) {
            0 -> {
                findViewById<ImageView>(R.id.loginstart_background).show()
                loadBackground(pageUrl)
            }
            1 -> startPlayer(pageUrl)
        }
    }

    override fun initViews() {
        findViewById<TextView>(R.id.loginstart_btn01).setOnClickListener {
            StatService.trackCustomKVEvent(App.getInstance(), if (AppConfig.isPad) "login_pad" else "login_phone", Properties().apply {
                setProperty("register_register", "register_register")
            })
            val loginIntent = Intent(this, LoginActivity::class.java)
            loginIntent.putExtra("action", 5)
            // When the callback passed here runs, this screen returns RESULT_OK with its own
            // launch intent and closes. The register button passes action 5 and the login button
            // passes action 0.
            launchActivityForResult(loginIntent, null, null) {
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }
        findViewById<TextView>(R.id.loginstart_btn02).setOnClickListener {
            StatService.trackCustomKVEvent(App.getInstance(), if (AppConfig.isPad) "login_pad" else "login_phone", Properties().apply {
                setProperty("register_login", "register_login")
            })
            val loginIntent = Intent(this, LoginActivity::class.java)
            loginIntent.putExtra("action", 0)
            launchActivityForResult(loginIntent, null, null) {
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }
        findViewById<TextView>(R.id.loginstart_go).setOnClickListener {
            StatService.trackCustomKVEvent(App.getInstance(), if (AppConfig.isPad) "login_pad" else "login_phone", Properties().apply {
                setProperty("register_look", "register_look")
            })
            // Disabling the button before finish stops a second tap from logging the event again
            // while the screen closes.
            findViewById<TextView>(R.id.loginstart_go).isEnabled = false
            finish()
        }
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture?, width: Int, height: Int) {
        player?.setSurface(Surface(surface))
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture?, width: Int, height: Int) {

    }

    /**
     * Returning true lets the view release the SurfaceTexture itself.
     */
    override fun onSurfaceTextureDestroyed(p0: SurfaceTexture?): Boolean = true

    override fun onSurfaceTextureUpdated(p0: SurfaceTexture?) {

    }

    override fun onResume() {
        super.onResume()
        player?.start()
    }

    override fun onPause() {
        super.onPause()
        player?.pause()
    }

    override fun onDestroy() {
        // The player is stopped and released before super.onDestroy so it does not outlive the
        // activity.
        player?.stop()
        player?.release()
        super.onDestroy()
    }

    override fun isImmersive(): Boolean {
        return true
    }

    private fun loadBackground(url: String?) {
        val v = findViewById<ImageView>(R.id.loginstart_background)
        // A null url skips loading and leaves the shown image view empty.
        url?.let {
            Glide.with(v.context).applyDefaultRequestOptions(RequestOptions())
                    .load(url)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(v)
        }
    }

    private fun startPlayer(url: String) {
        // Keeps the screen awake while the video plays.
        window.decorView.keepScreenOn = true
        player = IjkMediaPlayer()
        player?.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "reconnect", 1)
        player?.setLogEnabled(false)
        player?.dataSource = url
        player?.isLooping = true
        player?.setOnPreparedListener(this)
        // Preparation is asynchronous, and onPrepared continues the setup once the stream is
        // ready.
        player?.prepareAsync()
    }

    override fun onPrepared(mp: IMediaPlayer?) {
        findViewById<Group>(R.id.loginstart_nonet).hide()
        // If mp is null, the aspect ratio is set to 0 by 0.
        findViewById<AutoFitTextureView>(R.id.loginstart_playerview).setAspectRatio(mp?.videoWidth
                ?: 0, mp?.videoHeight ?: 0)
        mp?.start()
        val view = findViewById<AutoFitTextureView>(R.id.loginstart_playerview)
        // If the texture already exists the surface is attached now; otherwise this activity
        // becomes the listener, and onSurfaceTextureAvailable attaches it when the texture is
        // created.
        if (view.isAvailable) {
            val sfTexture = view.surfaceTexture
            player?.setSurface(Surface(sfTexture))
        } else {
            view.surfaceTextureListener = this
        }
    }

    /**
     * This screen uses no presenter.
     */
    override fun createPresenter(): Action2? {
        return null
    }
}
