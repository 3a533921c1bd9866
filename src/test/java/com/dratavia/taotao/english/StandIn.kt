package com.dratavia.taotao.english

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.dratavia.taotao.english.net.Api
import com.dratavia.taotao.english.net.NetUtil
import io.reactivex.Observable
import org.robolectric.shadows.ShadowLooper
import standin.StandInServer
import java.lang.reflect.Proxy
import java.util.concurrent.TimeUnit

/** The stand-in server for the tests, pointed at by the app's "taotao.server" setting. */
object StandIn {
    private val started: StandInServer by lazy { StandInServer(0).start() }

    /**
     * The setting is a JVM-wide property while each Robolectric sandbox has its own server: it is
     * pointed at this sandbox's server on every use.
     */
    private var lastTestClass: String? = null

    /**
     * Each test class starts with a fresh server, so one class's accounts (a phone that is new to
     * it, say) don't change another's flows.
     */
    val server: StandInServer
        get() = started.also {
            val stack = Thread.currentThread().stackTrace
            val test = stack.firstOrNull { f -> f.className.endsWith("Test") }
            if (test != null && test.className != lastTestClass) {
                lastTestClass = test.className
                it.reset()
            }
            // A new test instance: the screens of earlier tests stay registered with the one
            // LocalBroadcastManager of this sandbox, so each test starts with a fresh one.
            if (test != null && test.methodName == "<init>") {
                LocalBroadcastManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
            }
            System.setProperty("taotao.server", it.url())
        }

    /** Runs the main looper until the condition holds, for background answers to arrive. */
    fun waitFor(what: String, seconds: Int = 10, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            Thread.sleep(10)
        }
    }

    fun requested(path: String) = server.requests.any { it.contains(path) }

    /**
     * Runs [body] with the backend calls named in [calls] answered by their observables instead of
     * the server: an error stands for a dropped connection, a subject for a reply still on its way.
     */
    fun <T> answering(vararg calls: Pair<String, Observable<*>>, body: () -> T): T {
        val field = NetUtil::class.java.getDeclaredField("api").apply { isAccessible = true }
        val real = field.get(NetUtil.instance) as Api
        field.set(NetUtil.instance, Proxy.newProxyInstance(Api::class.java.classLoader, arrayOf(Api::class.java)) { _, m, args ->
            calls.firstOrNull { it.first == m.name }?.second ?: m.invoke(real, *(args ?: arrayOf()))
        })
        try {
            return body()
        } finally {
            field.set(NetUtil.instance, real)
        }
    }
}
