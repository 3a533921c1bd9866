package com.dratavia.taotao.english.profile

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.widget.DatePicker
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.dratavia.taotao.english.AppConfig
import com.dratavia.taotao.english.R
import com.dratavia.taotao.english.StandIn
import com.dratavia.taotao.english.login.LoginActivity
import com.dratavia.taotao.english.singleactivity.BirthdayActivity
import com.dratavia.taotao.english.singleactivity.SelectBirthActivity
import com.dratavia.taotao.english.web.X5WebActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowToast
import java.util.Calendar

/** BirthdayActivity (from the web gift page) and its other version SelectBirthActivity. */
@RunWith(RobolectricTestRunner::class)
class BirthdayTest {
    private val server = StandIn.server
    private val broadcasts = mutableListOf<String>()

    @Before
    fun setUp() {
        ShadowChoreographer.setPaused(true)
        signOut()
        val app = RuntimeEnvironment.getApplication()
        // Records each received action in order, so that the tests can assert both which local
        // broadcast was sent and that only one was sent. Only the two trial actions are listened
        // for.
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { broadcasts.add(intent.action!!) }
        }, IntentFilter().apply { addAction(AppConfig.actionExperience); addAction(AppConfig.trialLessonAction) })
    }

    private fun <T : Activity> open(type: Class<T>): T {
        // Every screen gets the same gift URL, which the guest test expects to be handed on to the
        // login screen unchanged.
        val intent = Intent(RuntimeEnvironment.getApplication(), type).putExtra("meetGiftUrl", GIFT)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /**
     * Month is zero-based, as in Calendar, so Calendar.MAY is 4 and the screen is expected to show
     * it as 5.
     */
    private fun Activity.pick(year: Int, month: Int, day: Int) =
        findViewById<DatePicker>(R.id.birthday_picker).updateDate(year, month, day)

    private fun Activity.confirm() = findViewById<TextView>(R.id.birthday_btn).performClick()

    @Test
    fun aGuestGoesToLoginWithTheBirthday() {
        val birthday = open(BirthdayActivity::class.java)
        birthday.pick(2016, Calendar.MAY, 1)
        val now = Calendar.getInstance()
        // Age in whole years, taking one off before May. For example, nine years after 2016 in
        // March this gives 9 - 1 = 8, and from May on it gives 9. The day within May is not
        // considered.
        val age = now.get(Calendar.YEAR) - 2016 - if (now.get(Calendar.MONTH) < Calendar.MAY) 1 else 0
        assertEquals("${age}岁", birthday.findViewById<TextView>(R.id.birthday_age).text.toString())
        birthday.confirm()
        val login = shadowOf(birthday).nextStartedActivityForResult
        assertEquals(LoginActivity::class.java.name, login.intent.component!!.className)
        assertEquals(13, login.intent.getIntExtra("action", 0))
        assertEquals(GIFT, login.intent.getStringExtra("meetGiftUrl"))
        // The date reaches the login screen with a one-based month and no zero padding.
        assertEquals("2016-5-1", login.intent.getStringExtra("birthday"))
        assertFalse(birthday.isFinishing)
        // Login was started for a result. Feeding RESULT_OK back is what makes the birthday screen
        // finish with RESULT_OK itself.
        shadowOf(birthday).receiveResult(login.intent, Activity.RESULT_OK, Intent())
        assertTrue(birthday.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(birthday).resultCode)
    }

    @Test
    fun aSignedInUserGetsTheTrialLessonForTheAge() {
        signIn("13900001101")
        val birthday = open(BirthdayActivity::class.java)
        birthday.pick(2016, Calendar.MAY, 1)
        birthday.confirm()
        // The trial lesson request is answered asynchronously, so the test waits for the screen to
        // finish instead of asserting right after the click.
        StandIn.waitFor("the trial lesson") { birthday.isFinishing }
        assertTrue(server.requests.any { it.contains("userTrialLesson?birthday=2016-5-1") })
        // BirthdayActivity announces the trial with actionExperience. SelectBirthActivity
        // announces it with trialLessonAction, as the last test checks.
        assertEquals(listOf(AppConfig.actionExperience), broadcasts)
        assertEquals(Activity.RESULT_OK, shadowOf(birthday).resultCode)
    }

    @Test
    fun aTrialLessonWithoutCidOpensItsWebPage() {
        signIn("13900001102")
        val birthday = open(BirthdayActivity::class.java)
        birthday.pick(2010, Calendar.JANUARY, 1)
        birthday.confirm()
        StandIn.waitFor("the trial page") { birthday.isFinishing }
        val web = shadowOf(birthday).nextStartedActivity
        assertEquals(X5WebActivity::class.java.name, web.component!!.className)
        assertEquals(server.url() + "/files/trial/teen.html", web.getStringExtra("url"))
        assertTrue(web.getBooleanExtra("isPortrait", false))
        assertTrue(broadcasts.isEmpty())
    }

    @Test
    fun anUntouchedPickerSendsTodayAndTheRefusalKeepsTheScreen() {
        signIn("13900001103")
        val birthday = open(BirthdayActivity::class.java)
        birthday.confirm()
        val now = Calendar.getInstance()
        // Built like the screen's own format, with month plus one and no padding.
        val today = "${now.get(Calendar.YEAR)}-${now.get(Calendar.MONTH) + 1}-${now.get(Calendar.DAY_OF_MONTH)}"
        StandIn.waitFor("the refusal") { ShadowToast.getLatestToast() != null }
        val asked = server.requests.last { it.contains("userTrialLesson") }
        // The trailing & ends the match at the day, so a day of 1 cannot match 10 or 11.
        assertTrue(asked, asked.contains("birthday=$today&"))
        assertEquals("年龄太小", ShadowToast.getLatestToast().view!!.findViewById<TextView>(R.id.tv_content).text.toString())
        // After the refusal the screen stays open, so the user can pick another date.
        assertFalse(birthday.isFinishing)
    }

    @Test
    fun selectBirthTellsTheTrialLessonByBroadcast() {
        signIn("13900001104")
        val select = open(SelectBirthActivity::class.java)
        select.pick(2018, Calendar.MARCH, 5)
        select.confirm()
        StandIn.waitFor("the trial lesson") { select.isFinishing }
        assertTrue(server.requests.any { it.contains("userTrialLesson?birthday=2018-3-5") })
        assertEquals(listOf(AppConfig.trialLessonAction), broadcasts)
        assertEquals(Activity.RESULT_OK, shadowOf(select).resultCode)
    }

    companion object {
        const val GIFT = "http://127.0.0.1/gift.html"
    }
}
