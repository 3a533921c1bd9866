package com.dratavia.taotao.english

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.flutter.app.FlutterActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper
import standin.StandInServer
import java.util.concurrent.TimeUnit

/**
 * The start command (README): starts the stand-in server, lets Robolectric create App from the
 * manifest, launches the launcher activity as Android does and follows each screen it starts,
 * printing what each one shows. Run only when asked for: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        // CatonMonitor asks for every frame: frames run only as the clock is moved on.
        ShadowChoreographer.setPaused(true)
        val server = StandInServer(0).start()
        System.setProperty("taotao.server", server.url())
        try {
            val app = RuntimeEnvironment.getApplication()
            println("== App ${app.javaClass.name} created; stand-in server at ${server.url()}")
            var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
            var screens = 0
            while (intent != null && screens++ < 10) {
                val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).setup().get()
                // Let the screen's timers and network answers arrive, until it starts the next
                // screen or a few seconds have passed.
                intent = null
                val until = System.currentTimeMillis() + 5000
                while (intent == null && System.currentTimeMillis() < until) {
                    ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
                    Thread.sleep(20)
                    intent = shadowOf(activity).nextStartedActivity
                }
                println("== Screen ${activity.javaClass.simpleName}")
                print(activity.window.decorView, "  ")
                if (activity is FlutterActivity) {
                    println("  Flutter channels: ${activity.flutterView.handlers.keys}")
                }
            }
        } finally {
            System.clearProperty("taotao.server")
            server.stop()
        }
    }

    private fun print(view: View, indent: String) {
        if (view.visibility != View.VISIBLE) return
        val id = if (view.id > 0) try { view.resources.getResourceEntryName(view.id) } catch (e: Exception) { "" } else ""
        val text = (view as? TextView)?.text?.toString()?.takeIf { it.isNotEmpty() }
        if (id.isNotEmpty() || text != null) println("$indent${view.javaClass.simpleName} $id ${text ?: ""}".trimEnd())
        if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i), "$indent  ")
    }
}
