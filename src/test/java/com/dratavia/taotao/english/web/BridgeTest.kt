/*
 * These tests call each window.android method on a web page, through JsBridge to
 * X5WebViewFragment, and check what the page gets back as scripts, which screens it starts, and
 * what reaches WeChat, COS, the clipboard and toasts. X5Page loads the page, runs calls with js
 * and records the scripts the fragment evaluates; script waits for a script that starts with a
 * prefix. Uploads and served files share StandIn.server's files map, which is why cos and files
 * refer to the same server. Started screens are read from the activity's shadow, and returnFrom
 * sends a result back so the page's follow-up script can be checked.
 */
package com.dratavia.taotao.english.web

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import com.dratavia.taotao.english.AppConfig
import com.dratavia.taotao.english.R
import com.dratavia.taotao.english.StandIn
import com.dratavia.taotao.english.extensions.formattedDate
import com.dratavia.taotao.english.extensions.md5Hex
import com.dratavia.taotao.english.login.LoginActivity
import com.dratavia.taotao.english.singleactivity.BirthdayActivity
import com.dratavia.taotao.english.singleactivity.ReplayActivity
import com.dratavia.taotao.english.singleactivity.SimpleVideoActivity
import com.dratavia.taotao.english.speech.Microphone
import com.dratavia.taotao.english.utils.PrefsHelper
import com.dratavia.taotao.english.web.X5Page.Companion.app
import com.dratavia.taotao.english.web.X5Page.Companion.idle
import com.dratavia.taotao.english.web.X5Page.Companion.sent
import com.dratavia.taotao.english.web.X5Page.Companion.toast
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.modelpay.PayReq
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
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** each window.android call as a page makes it, through JsBridge to X5WebViewFragment. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [X5Scripts::class])
class BridgeTest {
    private val server = StandIn.server
    private val files = server.url() + "/files/"
    private val cos = server.files
    /**
     * The same image the server serves as landing.png, kept to compare shared and saved bytes.
     */
    private val png = File("stubs/server/files/landing.png").readBytes()

    @Before
    fun setUp() = X5Page.setUp()

    @After
    fun tearDown() = ShadowAudioRecord.clearSource()

    /**
     * A page result is sendResult(...) wrapping a JSON object; this strips the wrapper and parses
     * it.
     */
    private fun result(script: String) = JSONObject(script.removePrefix("sendResult(").removeSuffix(")"))
    /**
     * Waits up to 30 for any result marked isFinished 1.
     */
    private fun X5Page.finished() = StandIn.waitFor("final result", 30) { scripts.any { it.startsWith("sendResult(") && result(it).getInt("isFinished") == 1 } }

    @Test
    fun audioPlaysWithProgressPausesResumesAndStops() {
        val page = X5Page("http://page.test/book")
        val url = files + "hello.wav"
        val q = JSONObject.quote(url)
        page.js { appAudioPlay(url) }
        // The string arguments are quoted as JSON strings, so q is the URL with its quotes.
        assertEquals("appAudioPlayCallback($q)", page.script("appAudioPlayCallback"))
        // The served hello.wav gives a duration of 0.716, passed as a string.
        assertTrue(page.scripts.contains("appStartPlayAudioCallback(\"0.716\",$q)"))
        assertTrue(page.scripts.any { it.startsWith("appPlayingAudioCallback($q,0.") })
        // Clearing the list means the later checks only see scripts from the calls that follow.
        page.scripts.clear()
        // The picture book's own players: paused, it doesn't end; resumed, it does.
        page.js { appPicbookAudioPlay(url) }
        page.script("appStartPlayAudioCallback(\"0.716\",$q)")
        // While paused, 2 s of looper time must not produce the end callback.
        page.js { appAudioPause(url) }
        idle(2000)
        assertFalse(page.scripts.any { it.startsWith("appAudioPlayCallback") })
        page.js { appAudioGoOnPlay(url) }
        page.script("appAudioPlayCallback($q)")
        page.scripts.clear()
        page.js { appPicbookAudioPlay(url) }
        page.script("appStartPlayAudioCallback")
        // Played again, the address's earlier player stops.
        val first = page.fragment.players.getValue(url)
        page.js { appPicbookAudioPlay(url) }
        assertFalse(first.isPlaying)
        page.js { appAudioStop(url) }
        page.scripts.clear()
        page.js { appAudioPlay(url) }
        page.script("appStartPlayAudioCallback(\"0.716\",$q)")
        // appStopRecord also stops the playing audio, so no end callback follows.
        page.js { appStopRecord() }
        idle(2000)
        assertFalse(page.scripts.any { it.startsWith("appAudioPlayCallback") })
        // The closing cheer marks the lesson done for the caller.
        page.js { appAudioPlay("http://page.test/source/welldone.mp3") }
        assertEquals(Activity.RESULT_OK, shadowOf(page.activity).resultCode)
    }

    @Test
    fun iFlytekRecordingSendsTheResultTheScoreUploadsItAndItPlaysBack() {
        Microphone.feedApple()
        // The cid becomes the folder of the uploads, as in the dir checked below.
        val page = X5Page("http://page.test/lesson", cid = "7_8_9")
        page.js { startIFlyRecording("apple") }
        val sent = result(page.script("sendResult(", 30))
        assertEquals(1, sent.getInt("isFinished"))
        assertEquals("apple", sent.getString("answer"))
        // Sending the score is what triggers the upload of the wav and a .txt file with the answer
        // and score.
        page.js { pingbackASRInfo(90f) }
        val dir = "/cos/course-wavs-YOUR_COS_APP_ID/7_8_9/"
        StandIn.waitFor("upload") { cos.keys.count { it.startsWith(dir) } == 2 }
        assertArrayEquals(File(sent.getString("path")).readBytes(), cos.entries.single { it.key.startsWith(dir) && it.key.endsWith(".wav") }.value)
        val txt = String(cos.entries.single { it.key.startsWith(dir) && it.key.endsWith(".txt") }.value)
        // The txt holds the answer and the score as a float, each set between $$$ markers.
        assertTrue(txt, txt.contains("\$\$\$apple\$\$\$90.0\$\$\$"))
        // A second score has no result left to upload.
        page.js { pingbackASRInfo(50f) }
        idle(1000)
        assertEquals(2, cos.keys.count { it.startsWith(dir) })
        page.js { appPlayRecord() }
        page.script("appPlayRecordCallback()")
        // Playing the recording sends its duration and an empty address.
        assertTrue(page.scripts.any { it.matches(Regex("appStartPlayAudioCallback\\(\"[1-9][.0-9]*\",\"\"\\)")) })
    }

    @Test
    fun picbookRecordingUploadsTheWavUnderThePagesPathAndStopEndsIt() {
        Microphone.feedApple()
        val page = X5Page("http://page.test/book")
        // The page's path becomes the key under the picbook bucket.
        page.js { startPicbookRecording("""{"answer":"apple","path":"pb/page1.wav"}""") }
        page.finished()
        val wav = result(page.scripts.last { it.startsWith("sendResult(") }).getString("path")
        val key = "/cos/course-picbook-wavs-YOUR_COS_APP_ID/pb/page1.wav"
        StandIn.waitFor("upload") { cos.containsKey(key) }
        assertArrayEquals(File(wav).readBytes(), cos[key])
        // Silence: the page stops the recording and still gets a final result.
        Microphone.feed(ByteArray(0))
        page.scripts.clear()
        page.js { startPicbookRecording("""{"answer":"apple","path":"pb/page2.wav"}""") }
        idle(1000)
        // With silence, the final result only comes after the page stops the recording.
        page.js { stopPicbookRecording() }
        page.finished()
    }

    @Test
    fun videoLoginAndGiftScreensOpenAndTheirReturnReachesThePage() {
        val page = X5Page("http://page.test/lesson")
        // An .mp4 URL opens SimpleVideoActivity, while the .m3u8 URL below opens ReplayActivity.
        page.js { playVideo(files + "landing.mp4") }
        val video = page.started(SimpleVideoActivity::class.java)
        assertEquals(files + "landing.mp4", video.getStringExtra("url"))
        page.returnFrom(video)
        // The video screen's return makes the page call playEnd.
        page.script("playEnd()")
        page.js { playVideo("http://page.test/replay.m3u8") }
        assertEquals("http://page.test/replay.m3u8", page.started(ReplayActivity::class.java).getStringExtra("url"))
        page.js { appLogin() }
        page.returnFrom(page.started(LoginActivity::class.java))
        page.script("appLoginSuccess()")
        // pickUp opens BirthdayActivity with the gift URL and logs a first_gift event under the
        // MTA tag.
        page.js { pickUp("""{"position":0,"url":"http://page.test/gift"}""") }
        val gift = page.started(BirthdayActivity::class.java)
        assertEquals("http://page.test/gift", gift.getStringExtra("meetGiftUrl"))
        assertTrue(ShadowLog.getLogsForTag("MTA").any { it.msg.contains("first_gift") && it.msg.contains("activity_get_zero") })
        assertFalse(page.activity.isFinishing)
        // The web screen stays open while the gift screen is up and closes when it returns.
        page.returnFrom(gift)
        assertTrue(page.activity.isFinishing)
    }

    @Test
    fun newPagesOpenInTheWebScreenAndTheLessonReturnsItsCid() {
        val page = X5Page("http://page.test/lesson", cid = "3_4_5")
        // orientation 2 opens the new page in landscape, and isBlackStatus 1 makes it full screen.
        page.js { openNewWebviewPage("""{"url":"http://page.test/new","orientation":2,"isBlackStatus":1}""") }
        val web = page.started(X5WebActivity::class.java)
        assertEquals("http://page.test/new", web.getStringExtra("url"))
        assertFalse(web.getBooleanExtra("isPortrait", true))
        assertTrue(web.getBooleanExtra("isFullScreen", false))
        // Without a url the page is not opened and a toast is shown instead.
        page.js { openNewWebviewPage("""{"orientation":1}""") }
        assertEquals("暂时无法打开", toast())
        // A pad's paid page goes on to the page the app was told of.
        AppConfig.targetPage = "http://page.test/next"
        page.js { padPaySuccess() }
        assertEquals("http://page.test/next", page.started(X5WebActivity::class.java).getStringExtra("url"))
        page.js { gotoLesson() }
        // gotoLesson finishes the screen with the reload result code and the page's cid.
        assertEquals(AppConfig.resultCodeReload, shadowOf(page.activity).resultCode)
        assertEquals("3_4_5", shadowOf(page.activity).resultIntent.getStringExtra("cid"))
        assertTrue(page.activity.isFinishing)
    }

    @Test
    fun toLoginSignsInWithThePagesCode() {
        val page = X5Page("http://page.test/buy")
        // Asks the server for a code first so there is a real code to compare with.
        AppConfig.api.requestMessageCode("13900000191", "+86").blockingFirst()
        // Picks whichever of two codes differs from the real one, so the wrong code is always
        // wrong.
        val wrong = if (server.smsCode("13900000191") == "0000") "9999" else "0000"
        page.js { toLogin("13900000191", wrong, "+86", "") }
        // A wrong code gives the page loginError with 401 and the error text.
        assertEquals("loginError(401,\"验证码错误\")", page.script("loginError"))
        page.js { toLogin("13900000191", server.smsCode("13900000191"), "+86", "") }
        page.script("loginSuccess()")
        // A good code signs the user in, storing the account's putaoid as the user id and the
        // token in prefs.
        assertEquals(server.account("13900000191").putaoid.toString(), AppConfig.drataviaId)
        assertEquals(AppConfig.token, PrefsHelper.getString("token"))
    }

    @Test
    fun thePageGetsItsSignedParamsUserVersionAndBackButton() {
        AppConfig.drataviaId = "42"
        AppConfig.token = "tk"
        AppConfig.user = AppConfig.gson.fromJson("""{"eng_name":"Amy O'Neil","photo":"http://p/a.jpg"}""", com.dratavia.taotao.english.bean.User::class.java)
        val page = X5Page("http://page.test/grapes")
        // sendGrapes returns the page's JSON merged with the signed common params.
        page.js { sendGrapes("""{"lesson":"L1"}""") }
        val grapes = JSONObject(page.script("getGrapesUrlResult(").removePrefix("getGrapesUrlResult(").removeSuffix(")"))
        assertEquals(listOf("L1", "taotao_android", "tk"), listOf("lesson", "from", "token").map { grapes.getString(it) })
        // The sign is built as in buildCommonParams: MD5 of channel name, user id, ts and channel
        // key.
        assertEquals("${AppConfig.channelName}42${grapes.getLong("ts")}${AppConfig.channelKey}".md5Hex(), grapes.getString("sign"))
        page.js { getUserInfo() }
        val user = JSONObject(page.script("sendClientResult").removePrefix("sendClientResult(").removeSuffix(")"))
        assertEquals(listOf("Amy O'Neil", "http://p/a.jpg"), listOf(user.getString("name"), user.getString("image")))
        page.js { getAppVersion() }
        page.script("sendAppVersion('1.0.0')")
        // Returns 0 here, the same case in which openWechat below shows its not-installed toast.
        assertEquals(0, page.android.getAppHasWeixin())
        val back = page.activity.findViewById<View>(R.id.x5_back)
        page.js { showBackButton() }
        assertEquals(View.VISIBLE, back.visibility)
        page.js { hiddenBackButton() }
        assertEquals(View.GONE, back.visibility)
    }

    @Test
    fun shareAndPayStopAtWeChat() {
        val page = X5Page("http://page.test/share")
        // shareType 0 sends a link; session 1 picks the timeline scene.
        page.js { weChatShare("""{"shareType":0,"session":1,"link":"http://page.test/s","title":"T","desc":"D"}""") }
        val link = sent.last() as SendMessageToWX.Req
        assertEquals(listOf<Any>(SendMessageToWX.Req.WXSceneTimeline, "T", "http://page.test/s"),
            listOf(link.scene, link.message.title, (link.message.mediaObject as WXWebpageObject).webpageUrl))
        page.js { weChatShare("""{"shareType":0,"session":0,"link":"http://page.test/s","imgUrl":"${files}landing.png"}""") }
        // With an imgUrl the thumbnail is fetched first, so the request arrives later.
        StandIn.waitFor("thumbnail") { sent.size == 2 }
        assertNotNull((sent.last() as SendMessageToWX.Req).message.thumbData)
        // A picture that can't be had: the link goes without a thumbnail.
        page.js { weChatShare("""{"shareType":0,"session":0,"link":"http://page.test/s","imgUrl":"${files}missing.png"}""") }
        StandIn.waitFor("share without thumbnail") { sent.size == 3 }
        // The third request is removed so the next share again brings the count to 3.
        assertNull((sent.removeAt(2) as SendMessageToWX.Req).message.thumbData)
        // shareType 1 sends the image itself, with the same bytes as the served file.
        page.js { weChatShare("""{"shareType":1,"session":0,"imgUrl":"${files}landing.png"}""") }
        StandIn.waitFor("image share") { sent.size == 3 }
        assertArrayEquals(png, ((sent.last() as SendMessageToWX.Req).message.mediaObject as WXImageObject).imageData)
        page.js { wxPay("""{"appid":"wxa","partnerid":"p1","prepayid":"pp","packagevalue":"Sign=WXPay","noncestr":"n","timestamp":"17","sign":"s","orderId":"o42"}""") }
        val pay = sent.last() as PayReq
        // The orderId is placed in the request's openId field.
        assertEquals(listOf("wxa", "p1", "pp", "Sign=WXPay", "n", "17", "s", "o42"),
            listOf(pay.appId, pay.partnerId, pay.prepayId, pay.packageValue, pay.nonceStr, pay.timeStamp, pay.sign, pay.openId))
        page.js { openWechat("TEACHER42") }
        // The WeChat id is copied to the clipboard, and a toast is shown since WeChat is not
        // installed.
        assertEquals("TEACHER42", (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).text.toString())
        assertEquals("您没有安装微信", toast())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the album decodes the image
    fun saveImageDownloadsItIntoTheAlbum() {
        val page = X5Page("http://page.test/poster")
        page.js { saveImageToPhotosAlbum("""{"imgUrl":"${files}landing.png"}""") }
        StandIn.waitFor("saved") { ShadowToast.getLatestToast() != null }
        assertEquals("图片已保存至相册", toast())
        // The media scanner broadcast names the saved file, whose bytes must match the served
        // image.
        val scan = shadowOf(app).broadcastIntents.last { it.action == Intent.ACTION_MEDIA_SCANNER_SCAN_FILE }
        assertArrayEquals(png, File(scan.data!!.path!!).readBytes())
        page.js { saveImageToPhotosAlbum("""{"imgUrl":""}""") }
        // An empty imgUrl gives its toast at once, without a download.
        assertEquals("图片不存在", toast())
        page.js { saveImageToPhotosAlbum("""{"imgUrl":"${files}missing.png"}""") }
        // A missing image gives a failure toast after the download fails.
        StandIn.waitFor("refusal") { toast() != "图片不存在" }
        assertEquals("保存失败，请重试", toast())
    }

    @Test
    fun lessonUrlsAreFetchedAndPlayedAndAMissingOneIsSaid() {
        val page = X5Page("http://page.test/home")
        // The lesson plays in the replay screen; its closing script runs only once it played to the end.
        val lesson = """{"courseUrl":"${files}lesson.json","closedInvokeJS":"lessonClosed()","onlyCalledCourseFininshed":true}"""
        page.js { sendMainLessonUrl(lesson) }
        StandIn.waitFor("replay") { shadowOf(page.activity).peekNextStartedActivityForResult() != null }
        val replay = page.started(ReplayActivity::class.java)
        // The title, time and video URL come from the served lesson.json.
        assertEquals(files + "landing.mp4", replay.getStringExtra("url"))
        assertEquals("Lesson 3: Colours", replay.getStringExtra("replay_title"))
        assertEquals(1556676000000L.formattedDate("yyyy-MM-dd HH:mm"), replay.getStringExtra("replay_time"))
        // A cancelled replay does not run the closing script.
        shadowOf(page.activity).receiveResult(replay, Activity.RESULT_CANCELED, null)
        assertFalse(page.scripts.contains("lessonClosed()"))
        page.js { sendMainLessonUrl(lesson) }
        StandIn.waitFor("replay again") { shadowOf(page.activity).peekNextStartedActivityForResult() != null }
        // returnFrom gives the replay's return, and this time the closing script runs.
        page.returnFrom(page.started(ReplayActivity::class.java))
        assertTrue(page.scripts.contains("lessonClosed()"))
        // An empty course file is fetched but holds no replay data, which gives its own toast.
        cos["/files/empty.json"] = ByteArray(0)
        page.js { sendMainLessonUrl("""{"courseUrl":"${files}empty.json"}""") }
        StandIn.waitFor("toast") { ShadowToast.getLatestToast() != null }
        assertEquals("没有找到该课程的回放数据", toast())
        assertTrue(StandIn.requested("/files/empty.json"))
        idle(3000)
        // A course file that is not on the server gives the network error toast.
        page.js { callReplayPage(files + "missing.json") }
        StandIn.waitFor("error") { toast() != "没有找到该课程的回放数据" }
        assertEquals("请求失败，请检查网络", toast())
    }
}
