/*
 * Watches for main-thread stalls by sampling the main thread's stack from a background
 * HandlerThread. start() must run first, because it creates the handler that StackSampler and
 * FrameTicker both dereference with !!. On every frame, FrameTicker cancels the pending sampler
 * and reposts it thresholdMs / sampleCount later, so the sampler runs only after no frame has
 * arrived for that long. While frames stay away, the sampler keeps rescheduling itself and
 * collecting stack strings. After sampleCount samples, stacks that repeat back to back are logged
 * and reported through Bugly and StatService.
 */
package com.dratavia.taotao.english.utils

import android.os.Debug
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.view.Choreographer
import com.dratavia.taotao.english.App
import com.dratavia.taotao.english.AppConfig
import com.dratavia.taotao.english.extensions.logError
import com.tencent.bugly.crashreport.CrashReport
import com.tencent.stat.StatService
import java.util.Properties

/**
 * 卡顿检测
 */

object CatonMonitor {

    private var handler: Handler? = null
    /**
     * With 18000 and 6, the sampler fires 3000 ms after the last frame and every 3000 ms after
     * that, so a full set of six samples spans 18 s of stall.
     */
    private var thresholdMs: Long = 18000
    private var sampleCount: Int = 6

    /**
     * Reports are sent only while this is non-null, and it is also sent as the activity_name
     * property.
     */
    var activityName: String? = null

    // 主线程堆栈采样任务
    private val sampler = StackSampler()
    // 堆栈字符串与对应的原始堆栈
    val stackTraces = HashMap<String, Array<StackTraceElement>>()

    /**
     * Each call creates a new thread and handler and registers one more frame callback.
     */
    fun start() {
        // 启动检测线程
        val handlerThread = HandlerThread("com.dratavia.caton")
        handlerThread.start()
        handler = Handler(handlerThread.looper)
        // 等待检测结果
        handler!!.postDelayed(sampler, thresholdMs / sampleCount)
        // 每帧重新安排一次Sampler
        Choreographer.getInstance().postFrameCallback(FrameTicker())
    }

    class StackSampler : Runnable {

        /**
         * Counts down from sampleCount and is reset only when a report is made.
         */
        private var remainingSamples: Int = sampleCount
        // 存储采样的字符串列表
        private val samples = ArrayList<String>()

        override fun run() {
            // 当调试器连接的时候，就不产生卡顿了
            if (Debug.isDebuggerConnected()) {
                // Returns without reposting, so sampling halts until the next frame reposts the
                // sampler.
                return
            }
            // 每个采样周期中，会把获取到的字符串存进StringBuilder中，通过它将整个栈信息拼接
            val sb = StringBuilder()
            // 获取程序主线程
            val mainThread = Looper.getMainLooper().thread
            // 获取堆栈信息（实际上就是耗时的函数）
            val stackTrace = mainThread.stackTrace
            for (s in stackTrace) {
                // 字符串拼接
                sb.append(s.toString() + "\n")
            }
            // 向列表中加入该字符串，如果有连续的相同结果则多半是耗时函数
            samples.add(sb.toString())
            // Identical stacks share one key, so a later sample overwrites the frames stored for
            // an earlier one.
            stackTraces[sb.toString()] = stackTrace

            // If activityName is null when the count reaches zero, the else branch keeps sampling
            // every interval and the count goes negative, so a report comes on the first sample
            // taken after a name is set.
            remainingSamples--
            // 取完样本就对列表去重，并做耗时统计
            if (remainingSamples <= 0 && activityName != null) {
                remainingSamples = sampleCount
                // Example: samples A, A, B, C, C, C become A, C, so only stacks seen at least
                // twice in a row are reported.
                deduplicate(samples)
                for (s in samples) {
                    "检测到卡顿：$s".logError("Caton")
                    val to = Throwable("卡顿监测")
                    // The Throwable carries the sampled main-thread frames instead of this
                    // thread's own, so the report points at the stalled code.
                    to.stackTrace = stackTraces[s]
                    CrashReport.postCatchedException(to)
                    val properties = Properties()
                    // A null user id is sent as "0".
                    for ((key, value) in arrayOf(
                            "user_id" to (AppConfig.drataviaId ?: "0"),
                            "activity_name" to (activityName ?: "default"),
                            "caton_why" to to.localizedMessage
                    )) {
                        properties.setProperty(key, value)
                    }
                    StatService.trackCustomKVEvent(App.getInstance(),
                            "app_caton", properties)
                }
                // There is no repost here, so the next round of samples waits until a frame
                // reschedules the sampler.
                samples.clear()
            } else
            // 没取完等待下一次采样
                handler!!.postDelayed(this, thresholdMs / sampleCount)
        }
    }

    /**
     * 如果有连续的相同结果则多半是耗时函数
     */
    private fun deduplicate(samples: MutableList<String>) {
        // Keeps each string that equals the one before it, once, in first-seen order, and rewrites
        // the caller's list in place.
        val withDuplicates = ArrayList<String>()
        var last = ""
        for (item in samples) {
            if (item == last) {
                if (!withDuplicates.contains(item))
                    withDuplicates.add(item)
            } else
                last = item
        }
        samples.clear()
        samples.addAll(withDuplicates)
    }

    /**
     * Frame callbacks fire only once, so it re-registers itself on each frame. The
     * remove-then-post step keeps a single pending sampler on the handler.
     */
    class FrameTicker : Choreographer.FrameCallback {
        override fun doFrame(frameTimeNanos: Long) {
            handler!!.removeCallbacks(sampler)
            handler!!.postDelayed(sampler, thresholdMs / sampleCount)
            Choreographer.getInstance().postFrameCallback(this)
        }
    }
}
