package com.dratavia.taotao.english.settings

import android.app.Activity
import android.view.View
import android.widget.TextView
import com.dratavia.taotao.english.AppConfig
import com.dratavia.taotao.english.R
import com.dratavia.taotao.english.StandIn
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

// The settings tests' kit: sign-in against the stand-in server, screens that are closed after each
// test, and what they show.

val server get() = StandIn.server
private val screens = mutableListOf<ActivityController<out Activity>>()

/** For @Before: frames run only as the clock moves; the server is up before the first request. */
fun setUpScreens() {
    ShadowChoreographer.setPaused(true)
    server.url()
}

/** For @After: a screen left open would hear the next test's broadcasts. */
fun closeScreens() {
    screens.forEach { it.destroy() }
    screens.clear()
}

fun <T : Activity> start(type: Class<T>): T = Robolectric.buildActivity(type).also { screens += it }.setup().get()

fun close(activity: Activity) = screens.first { it.get() === activity }.also { screens.remove(it) }.destroy()

/** Signs a phone in as the app does (SMS code, then login); a non-empty name fills the profile. */
fun signIn(phone: String, name: String = "Amy") {
    AppConfig.token = ""
    AppConfig.api.requestMessageCode(phone, "+86").blockingFirst()
    val result = AppConfig.api.loginByPhone(phone, server.smsCode(phone), "+86", "test").blockingFirst()
    AppConfig.token = result.token
    AppConfig.drataviaId = result.putaoid.toString()
    if (name.isNotEmpty()) AppConfig.api.addUser("0", "", name, "2016-05-01").blockingFirst()
    AppConfig.user = AppConfig.api.getUser_v3().blockingFirst()
    AppConfig.template = AppConfig.api.getTemplate("1.0.0").blockingFirst()
}

/** The text of the app's latest toast (DToast keeps it in tv_content). */
fun toast(): String? = ShadowToast.getLatestToast()?.view?.findViewById<TextView>(R.id.tv_content)?.text?.toString()

/** The address of the page on the stand-in server, or of the web screen the activity opened last. */
fun url(path: String) = server.url() + path
fun openedUrl(activity: Activity): String? = shadowOf(activity).nextStartedActivity?.getStringExtra("url")

fun text(activity: Activity, id: Int): String = activity.findViewById<TextView>(id).text.toString()
fun click(activity: Activity, id: Int) = activity.findViewById<View>(id).performClick()

/** Lets answers that show nothing arrive: half a second of main-looper time. */
fun settle() = repeat(10) {
    ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
    Thread.sleep(20)
}
