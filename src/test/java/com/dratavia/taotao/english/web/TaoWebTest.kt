package com.dratavia.taotao.english.web

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ContextWrapper
import android.hardware.Camera
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.dratavia.taotao.english.AppConfig
import com.dratavia.taotao.english.R
import com.dratavia.taotao.english.StandIn
import com.dratavia.taotao.english.extensions.removeVoiceTip
import com.dratavia.taotao.english.login.LoginActivity
import com.dratavia.taotao.english.singleactivity.ReplayActivity
import com.dratavia.taotao.english.singleactivity.SelectBirthActivity
import com.dratavia.taotao.english.singleactivity.VideoPlayActivity
import com.dratavia.taotao.english.utils.PrefsHelper
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.lang.reflect.Proxy
import java.util.concurrent.TimeUnit

/** TaoWebActivity on a URL from its intent, and the page's calls into TaoWebFragment through window.android. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [X5Scripts::class])
class TaoWebTest {
    private val server = StandIn.server
    private val app = RuntimeEnvironment.getApplication()
    private val scripts = X5Scripts.scripts
    private val sent = mutableListOf<BaseReq>()
    private lateinit var controller: ActivityController<TaoWebActivity>
    private val activity get() = controller.get()
    private val sys get() = activity.findViewById<com.tencent.smtt.sdk.WebView>(R.id.x5_webview).view as android.webkit.WebView
    private val page get() = shadowOf(sys)
    private val file = server.url() + "/files/"

    @Before
    fun setUp() {
        ShadowChoreographer.setPaused(true)
        scripts.clear()
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        // WeChat itself is missing: requests stop where WeChat would take them, and are kept here.
        val wx = AppConfig.wxApi!!
        AppConfig.wxApi = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IWXAPI::class.java)) { _, m, args ->
            if (m.name == "sendReq") sent += args[0] as BaseReq
            m.invoke(wx, *(args ?: arrayOf()))
        } as IWXAPI
    }

    @After
    fun tearDown() {
        ShadowAudioRecord.clearSource()
        // Its permission timer would ask again in the next test (stopping the screen fails here: lifecycle-runtime 2.0.0).
        if (::controller.isInitialized) activity.disposables.clear()
    }

    private fun open(url: String = "http://page.test/lesson?a=1", vararg extras: Pair<String, String>): TaoWebActivity {
        val intent = Intent(app, TaoWebActivity::class.java).putExtra("url", url)
        extras.forEach { intent.putExtra(it.first, it.second) }
        controller = Robolectric.buildActivity(TaoWebActivity::class.java, intent).setup()
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
        return activity
    }

    /** A call the page makes on window.android. */
    private fun js(call: AndroidInterface.() -> Unit) {
        (page.getJavascriptInterface("android") as AndroidInterface).call()
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
    }

    private fun script(prefix: String): String {
        StandIn.waitFor(prefix) { scripts.any { it.startsWith(prefix) } }
        return scripts.last { it.startsWith(prefix) }
    }

    private fun toast() = ShadowToast.getLatestToast().view!!.findViewById<TextView>(R.id.tv_content).text.toString()

    private fun started(c: Class<*>): Intent {
        val plain = shadowOf(activity).nextStartedActivity
        val next = shadowOf(activity).nextStartedActivityForResult?.intent ?: plain
        assertEquals(c.name, next.component!!.className)
        return next
    }

    private fun returnFrom(intent: Intent) = shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, Intent())

    @Test
    fun opensTheUrlFromItsIntentUnderItsTitleBar() {
        open(extras = *arrayOf("cid" to "3_4_5"))
        assertTrue(page.lastLoadedUrl.matches(Regex("http://page\\.test/lesson\\?a=1&time=\\d+")))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.x5_title_group).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.x5_back).visibility)
        page.webChromeClient.onReceivedTitle(sys, "Lesson 1")
        assertEquals("Lesson 1", activity.findViewById<TextView>(R.id.x5_title_name).text.toString())
        page.webViewClient.onPageFinished(sys, page.lastLoadedUrl)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.x5_loading).visibility)
        assertEquals("weChatWhetherInstalled(0)", script("weChatWhetherInstalled"))
        js { getCidFromApp() }
        assertEquals("getCidResult(\"3_4_5\")", script("getCidResult"))
    }

    @Test
    fun aFailedPageShowsTheErrorPageAndReloadLoadsItAgain() {
        open("http://page.test/a")
        page.webViewClient.onReceivedError(sys, -2, "no network", "http://page.test/a")
        assertEquals("file:///android_asset/web/phone.html", page.lastLoadedUrl)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.x5_back).visibility)
        js { reload("") }
        assertEquals("http://page.test/a", page.lastLoadedUrl)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.x5_loading).visibility)
        js { reload("http://page.test/b") }
        assertEquals("http://page.test/b", page.lastLoadedUrl)
    }

    @Test
    fun backStepsThroughThePageThenCloses() {
        open()
        page.setCanGoBack(true)
        activity.findViewById<View>(R.id.x5_back).performClick()
        assertEquals(1, page.goBackInvocations)
        assertFalse(activity.isFinishing)
        // An online page is told of the back press and handles it.
        activity.onBackPressed()
        assertEquals("appAndroidBackButton()", scripts.last())
        assertFalse(activity.isFinishing)
        page.setCanGoBack(false)
        activity.findViewById<View>(R.id.x5_back).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun refusedPermissionsCloseTheScreen() {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        open()
        // This screen's own dialog (another screen's timer may ask too).
        StandIn.waitFor("permission dialog") { ShadowAlertDialog.getLatestAlertDialog()?.let { it.isShowing && (it.context as ContextWrapper).baseContext === activity } == true }
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        StandIn.waitFor("closing") { activity.isFinishing }
    }

    @Test
    fun audioPlaysWithProgressToItsEnd() {
        open()
        val url = file + "hello.wav"
        js { appAudioPlay(url) }
        assertEquals("appAudioPlayCallback(\"$url\")", script("appAudioPlayCallback"))
        assertTrue(scripts.contains("appStartPlayAudioCallback(\"0.716\",\"$url\")"))
        assertTrue(scripts.any { it.startsWith("appPlayingAudioCallback(\"$url\",0.") })
        // The picture-book player plays alongside, each URL in its own player.
        scripts.clear()
        js { appPicbookAudioPlay(url) }
        assertEquals("appAudioPlayCallback(\"$url\")", script("appAudioPlayCallback"))
        assertTrue(scripts.contains("appStartPlayAudioCallback(\"0.716\",\"$url\")"))
        // The closing cheer marks the lesson done.
        js { appAudioPlay(file + "source/welldone.mp3") }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    @Test
    fun audioPausesResumesAndStops() {
        open()
        val url = file + "hello.wav"
        js { appPicbookAudioPlay(url) }
        script("appStartPlayAudioCallback")
        // Played again, the address's earlier player stops.
        val first = (activity.supportFragmentManager.fragments.single { it is TaoWebFragment } as TaoWebFragment).players.getValue(url)
        scripts.clear()
        js { appPicbookAudioPlay(url) }
        assertFalse(first.isPlaying)
        script("appStartPlayAudioCallback")
        js { appAudioPause(url) }
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertFalse(scripts.any { it.startsWith("appAudioPlayCallback") })
        js { appAudioGoOnPlay(url) }
        script("appAudioPlayCallback")
        scripts.clear()
        js { appAudioPlay(url) }
        script("appStartPlayAudioCallback")
        js { appAudioStop(url) }
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertFalse(scripts.any { it.startsWith("appAudioPlayCallback") })
    }

    /** A microphone hearing a tone for [ms], then silence. */
    private fun speak(ms: Int) = ShadowAudioRecord.setSourceProvider {
        object : ShadowAudioRecord.AudioRecordSource {
            var at = 0L
            override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
                for (i in 0 until size / 2) {
                    val s = if (at++ < ms * 16L) (8000 * Math.sin(at * 0.17)).toInt() else 0
                    data[offset + 2 * i] = s.toByte()
                    data[offset + 2 * i + 1] = (s shr 8).toByte()
                }
                return size / 2 * 2
            }
        }
    }

    @Test
    fun recordingSendsTheResultAndTheScoreUploadsIt() {
        speak(1200)
        open(extras = *arrayOf("cid" to "7_8_9"))
        js { startIFlyRecording("hello") }
        val result = JSONObject(script("sendResult(").removePrefix("sendResult(").removeSuffix(")"))
        assertEquals(1, result.getInt("isFinished"))
        assertEquals("hello", result.getString("answer"))
        assertTrue(File(result.getString("path")).length() > 16000)
        js { pingbackASRInfo(90f) }
        StandIn.waitFor("upload") { server.files.keys.count { it.startsWith("/cos/course-wavs-YOUR_COS_APP_ID/7_8_9/") } == 2 }
        assertTrue(server.files.keys.any { it.startsWith("/cos/course-wavs-YOUR_COS_APP_ID/7_8_9/") && it.endsWith(".wav") })
        val txt = server.files.entries.first { it.key.startsWith("/cos/course-wavs-YOUR_COS_APP_ID/7_8_9/") && it.key.endsWith(".txt") }
        assertTrue(String(txt.value).contains("\$\$\$hello\$\$\$90.0\$\$\$"))
    }

    @Test
    fun picbookRecordingUploadsTheWavUnderThePagesPath() {
        speak(1200)
        open()
        js { startPicbookRecording("""{"answer":"hello","path":"pb/page1.wav"}""") }
        StandIn.waitFor("final result") { scripts.any { it.startsWith("sendResult(") && JSONObject(it.substring(11, it.length - 1)).getInt("isFinished") == 1 } }
        val wav = JSONObject(scripts.last { it.startsWith("sendResult(") }.substring(11).removeSuffix(")")).getString("path")
        StandIn.waitFor("upload") { server.files.containsKey("/cos/course-picbook-wavs-YOUR_COS_APP_ID/pb/page1.wav") }
        assertArrayEquals(File(wav).readBytes(), server.files["/cos/course-picbook-wavs-YOUR_COS_APP_ID/pb/page1.wav"])
    }

    @Test
    fun aSilentMicrophoneOrIFlytekErrorShowsTheVoiceTip() {
        open()
        val tip = { activity.window.decorView.findViewWithTag<View>("tip") != null }
        // iFlytek's "no speech" error (10118) shows it.
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent(AppConfig.actionXunfeiError).putExtra("code", 10118))
        StandIn.waitFor("voice tip on 10118", condition = tip)
        activity.removeVoiceTip()
        js { startIFlyRecording("hello") }
        StandIn.waitFor("voice tip", condition = tip)
        assertFalse(scripts.any { it.startsWith("sendResult(") })
    }

    @Test
    fun linksToAnotherSiteOpenInTheBrowser() {
        open("http://page.test/a")
        assertFalse(page.webViewClient.shouldOverrideUrlLoading(sys, "http://page.test/b"))
        assertTrue(page.webViewClient.shouldOverrideUrlLoading(sys, "https://other.test/x"))
        assertEquals("https://other.test/x", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun thePageClosesTheScreen() {
        open()
        page.setCanGoBack(true)
        js { closeH5FromApp() }
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aLessonFromThePagePlaysInTheReplayScreenAndItsCloseIsToldToThePage() {
        // A phone with a camera: the media permissions the lesson needs are all there.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo())
        open()
        js { sendMainLessonUrl("""{"courseUrl":"${file}lesson.json","closedInvokeJS":"lessonClosed()"}""") }
        StandIn.waitFor("replay") { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val replay = started(ReplayActivity::class.java)
        assertEquals(file + "landing.mp4", replay.getStringExtra("url"))
        assertEquals("Lesson 3: Colours", replay.getStringExtra("replay_title"))
        // Not only on a finished lesson: a replay left early tells the page too.
        shadowOf(activity).receiveResult(replay, Activity.RESULT_CANCELED, null)
        assertEquals("lessonClosed()", script("lessonClosed"))
    }

    @Test
    fun videoPagesOpenTheVideoScreensAndTellThePageWhenDone() {
        open()
        js { playVideo(file + "landing.mp4") }
        val video = started(VideoPlayActivity::class.java)
        assertEquals(file + "landing.mp4", video.getStringExtra("url"))
        returnFrom(video)
        assertEquals("playEnd()", script("playEnd"))
        js { playVideo("http://page.test/replay.m3u8") }
        assertEquals("http://page.test/replay.m3u8", started(ReplayActivity::class.java).getStringExtra("url"))
    }

    @Test
    fun shareHandsTheWebpageOrImageToWeChat() {
        open()
        js { weChatShare("""{"shareType":0,"session":1,"link":"http://page.test/s","title":"T","desc":"D"}""") }
        val link = (sent.last() as SendMessageToWX.Req)
        assertEquals(1, link.scene)
        assertEquals("T", link.message.title)
        assertEquals("http://page.test/s", (link.message.mediaObject as WXWebpageObject).webpageUrl)
        // With a picture, its thumbnail is fetched first.
        js { weChatShare("""{"shareType":0,"session":0,"link":"http://page.test/s","imgUrl":"${file}landing.png"}""") }
        StandIn.waitFor("thumbnail share") { sent.size == 2 }
        assertNotNull((sent.last() as SendMessageToWX.Req).message.thumbData)
        // A picture that can't be had: the link goes without a thumbnail.
        js { weChatShare("""{"shareType":0,"session":0,"link":"http://page.test/s","imgUrl":"${file}missing.png"}""") }
        StandIn.waitFor("share without thumbnail") { sent.size == 3 }
        assertNull((sent.removeAt(2) as SendMessageToWX.Req).message.thumbData)
        js { weChatShare("""{"shareType":1,"session":0,"imgUrl":"${file}landing.png"}""") }
        StandIn.waitFor("image share") { sent.size == 3 }
        val image = (sent.last() as SendMessageToWX.Req)
        assertEquals(0, image.scene)
        assertArrayEquals(File("stubs/server/files/landing.png").readBytes(), (image.message.mediaObject as WXImageObject).imageData)
        js { weChatShare("""{"shareType":1,"session":0,"imgUrl":""}""") }
        assertEquals("图片路径不存在", toast())
    }

    @Test
    fun payHandsTheOrderToWeChatAndItsAnswerReachesThePage() {
        open()
        js { wxPay("""{"appid":"wxa","partnerid":"p1","prepayid":"pp","packagevalue":"Sign=WXPay","noncestr":"n","timestamp":"17","sign":"s","orderId":"o42"}""") }
        val pay = sent.last() as PayReq
        assertEquals(listOf("wxa", "p1", "pp", "Sign=WXPay", "n", "17", "s", "o42"),
            listOf(pay.appId, pay.partnerId, pay.prepayId, pay.packageValue, pay.nonceStr, pay.timeStamp, pay.sign, pay.openId))
        val broadcasts = LocalBroadcastManager.getInstance(app)
        for ((code, said) in listOf(-2 to "取消支付", -1 to "支付失败，请刷新重试", 0 to "支付成功")) {
            broadcasts.sendBroadcast(Intent(AppConfig.actionWechatPayReturn).putExtra("code", code))
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            assertEquals(said, toast())
            assertEquals(code == 0, scripts.contains("paySuccess()"))
        }
        // A pad's paid page opens the page the app was told to go to next.
        AppConfig.targetPage = "http://page.test/next"
        js { padPaySuccess() }
        assertEquals("http://page.test/next", started(X5WebActivity::class.java).getStringExtra("url"))
        AppConfig.targetPage = null
    }

    @Test
    fun loginSignsInWithTheCodeFromThePage() {
        open()
        AppConfig.api.requestMessageCode("13900000091", "+86").blockingFirst()
        val code = server.smsCode("13900000091")
        js { toLogin("13900000091", if (code == "0000") "1111" else "0000", "+86", "") }
        assertEquals("loginError(401,\"验证码错误\")", script("loginError"))
        js { toLogin("13900000091", code, "+86", "") }
        script("loginSuccess()")
        assertEquals(server.account("13900000091").putaoid.toString(), AppConfig.drataviaId)
        assertTrue(AppConfig.token.isNotEmpty())
        assertEquals(AppConfig.token, PrefsHelper.getString("token"))
        // Or the page hands over to the login screen.
        js { appLogin() }
        returnFrom(started(LoginActivity::class.java))
        assertEquals("appLoginSuccess()", script("appLoginSuccess"))
    }

    @Test
    fun theGiftPageOpensAndThisScreenClosesAfter() {
        open()
        js { pickUp("""{"position":0,"url":"http://page.test/gift"}""") }
        val gift = started(SelectBirthActivity::class.java)
        assertEquals("http://page.test/gift", gift.getStringExtra("meetGiftUrl"))
        assertTrue(ShadowLog.getLogsForTag("MTA").any { it.msg.contains("first_gift") && it.msg.contains("activity_get_zero") })
        assertFalse(activity.isFinishing)
        returnFrom(gift)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aNewPageOpensInTheWebScreen() {
        open()
        js { openNewWebviewPage("""{"url":"http://page.test/new","orientation":2,"isBlackStatus":1}""") }
        val web = started(X5WebActivity::class.java)
        assertEquals("http://page.test/new", web.getStringExtra("url"))
        assertFalse(web.getBooleanExtra("isPortrait", true))
        assertTrue(web.getBooleanExtra("isBlackStatus", false))
        js { openNewWebviewPage("""{"orientation":1}""") }
        assertEquals("暂时无法打开", toast())
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the album decodes the image
    fun saveImageDownloadsItIntoTheAlbum() {
        open()
        js { saveImageToPhotosAlbum("""{"imgUrl":"${file}landing.png"}""") }
        StandIn.waitFor("saved") { ShadowToast.getLatestToast() != null }
        assertEquals("图片已保存至相册", toast())
        val scan = shadowOf(app).broadcastIntents.last { it.action == Intent.ACTION_MEDIA_SCANNER_SCAN_FILE }
        assertArrayEquals(File("stubs/server/files/landing.png").readBytes(), File(scan.data!!.path!!).readBytes())
        js { saveImageToPhotosAlbum("""{"imgUrl":""}""") }
        assertEquals("图片不存在", toast())
        js { saveImageToPhotosAlbum("""{"imgUrl":"${file}missing.png"}""") }
        StandIn.waitFor("refusal") { toast() != "图片不存在" }
        assertEquals("保存失败，请重试", toast())
    }
}
