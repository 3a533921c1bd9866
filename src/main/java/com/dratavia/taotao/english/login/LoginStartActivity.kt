/*
 * Shows an entry screen ahead of login, with either a still background image or a looping video
 * chosen by intent extras, and three actions: register, log in, or leave. loadData reads the
 * extras and takes one of two paths. Type 0 loads the image with Glide. Type 1 builds an
 * IjkMediaPlayer that prepares asynchronously, and onPrepared then sizes the texture view and
 * attaches the video surface, either at once or later from onSurfaceTextureAvailable. The nullable
 * player is shared by the lifecycle callbacks, which resume, pause and release it and do nothing
 * when no video was started.
 */
package com.dratavia.taotao.english.login

import android.content.Context
import android.content.Intent
import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.TextureView
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.dratavia.taotao.english.Action2
import com.dratavia.taotao.english.App
import com.dratavia.taotao.english.AppConfig
import com.dratavia.taotao.english.BaseActivity
import com.dratavia.taotao.english.R
import com.dratavia.taotao.english.extensions.hide
import com.dratavia.taotao.english.extensions.launchActivityForResult
import com.dratavia.taotao.english.extensions.show
import com.tencent.stat.StatService
import java.util.Properties
import tv.danmaku.ijk.media.player.IMediaPlayer
import tv.danmaku.ijk.media.player.IjkMediaPlayer

class LoginStartActivity : BaseActivity<Action2>(), TextureView.SurfaceTextureListener, IMediaPlayer.OnPreparedListener {

    override fun createPresenter(): Action2? = null

    private var player: IjkMediaPlayer? = null
    override fun isImmersive(): Boolean = true
    /**
     * 0 selects the background image and 1 the video; any other value shows neither.
     */
    private var showType = 0
    private var pageUrl = ""

    override fun loadData() {
        showType = intent.getIntExtra("showType", 0)
        // orEmpty turns a missing extra into an empty string, so pageUrl is never null.
        pageUrl = intent.getStringExtra("pageShowURL").orEmpty()
        (findViewById<TextView>(R.id.loginstart_btn01)).text = intent.getStringExtra("firstButtonName")
        (findViewById<TextView>(R.id.loginstart_btn02)).text = intent.getStringExtra("secondButtonName")
        when (showType) {
            0 -> {
                val imageView = findViewById<ImageView>(R.id.loginstart_background)
                imageView.show()
                loadBackground(pageUrl)
            }
            1 -> startPlayer(pageUrl)
        }
    }

    override fun initView() {
        findViewById<TextView>(R.id.loginstart_btn01).setOnClickListener {
            val context: Context = App.getInstance()
            // The event id separates pad from phone, and the property key records which of the
            // three buttons was tapped.
            val eventId = if (AppConfig.isPad) "login_pad" else "login_phone"
            val properties = Properties()
            properties.setProperty("register_register", "register_register")
            StatService.trackCustomKVEvent(context, eventId, properties)
            val loginIntent = Intent(this, LoginActivity::class.java)
            // The register button passes action 5 and the login button passes action 0;
            // LoginActivity receives only this number to tell them apart.
            loginIntent.putExtra("action", 5)
            // The trailing lambda runs once LoginActivity reports back; this screen then hands its
            // own launching intent back with RESULT_OK and closes.
            launchActivityForResult(loginIntent, null, null) {
                setResult(RESULT_OK, intent)
                finish()
            }
        }
        findViewById<TextView>(R.id.loginstart_btn02).setOnClickListener {
            val context: Context = App.getInstance()
            val eventId = if (AppConfig.isPad) "login_pad" else "login_phone"
            val properties = Properties()
            properties.setProperty("register_login", "register_login")
            StatService.trackCustomKVEvent(context, eventId, properties)
            val loginIntent = Intent(this, LoginActivity::class.java)
            loginIntent.putExtra("action", 0)
            launchActivityForResult(loginIntent, null, null) {
                setResult(RESULT_OK, intent)
                finish()
            }
        }
        findViewById<TextView>(R.id.loginstart_go).setOnClickListener {
            val context: Context = App.getInstance()
            val eventId = if (AppConfig.isPad) "login_pad" else "login_phone"
            val properties = Properties()
            properties.setProperty("register_look", "register_look")
            StatService.trackCustomKVEvent(context, eventId, properties)
            // Disabling the button before finish stops further taps from logging duplicate events
            // while the activity closes.
            findViewById<TextView>(R.id.loginstart_go).isEnabled = false
            finish()
        }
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
        // The calls are null-safe, so in image mode, where no player was created, both are
        // skipped.
        player?.stop()
        player?.release()
        super.onDestroy()
    }

    private fun startPlayer(url: String) {
        window.decorView.keepScreenOn = true
        player = IjkMediaPlayer()
        // Turns on the reconnect option, which belongs to the format category, for the streamed
        // source.
        player?.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "reconnect", 1L)
        player?.setLogEnabled(false)
        player?.dataSource = url
        player?.isLooping = true
        player?.setOnPreparedListener(this)
        // prepareAsync returns immediately, and playback setup continues in onPrepared.
        player?.prepareAsync()
    }

    override fun onPrepared(mediaPlayer: IMediaPlayer?) {
        val textureView = findViewById<AutoFitTextureView>(R.id.loginstart_playerview)
        findViewById<Group>(R.id.loginstart_nonet).hide()
        // The view takes its shape from the video size; a null player gives 0 by 0.
        textureView.setAspectRatio(mediaPlayer?.videoWidth ?: 0, mediaPlayer?.videoHeight ?: 0)
        mediaPlayer?.start()
        // Playback starts before a surface exists. If the texture is already available it is
        // attached now; otherwise the listener attaches it once it appears.
        if (textureView.isAvailable) {
            player?.setSurface(Surface(textureView.surfaceTexture))
        } else {
            textureView.surfaceTextureListener = this
        }
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {}

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        player?.setSurface(Surface(surface))
    }

    private fun loadBackground(urlString: String?) {
        with(findViewById<ImageView>(R.id.loginstart_background)) {
            // Calls from loadData always pass a non-null value, because pageUrl is non-null.
            if (urlString != null) {
                Glide.with(context).applyDefaultRequestOptions(RequestOptions()).load(urlString).transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade()).into(this)
            }
        }
    }

    /**
     * The empty override disables the back button, so the screen can only be left through one of
     * the three actions.
     */
    override fun onBackPressed() {}
}
