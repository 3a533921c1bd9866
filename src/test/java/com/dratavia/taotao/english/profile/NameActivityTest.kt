package com.dratavia.taotao.english.profile

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.dratavia.taotao.english.AppConfig
import com.dratavia.taotao.english.R
import com.dratavia.taotao.english.StandIn
import com.dratavia.taotao.english.singleactivity.NameActivity
import com.dratavia.taotao.english.view.TagCloudView
import kotlinx.android.synthetic.main.activity_name.*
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

/** NameActivity picks an English name by gender and letter and answers it to its caller. */
@RunWith(RobolectricTestRunner::class)
class NameActivityTest {
    private val server = StandIn.server

    @Before
    fun setUp() {
        ShadowChoreographer.setPaused(true)
    }

    /**
     * Each pair becomes a boolean extra, such as isBoy or hiddenBack.
     */
    private fun open(vararg extras: Pair<String, Boolean>): NameActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), NameActivity::class.java)
        extras.forEach { intent.putExtra(it.first, it.second) }
        val name = Robolectric.buildActivity(NameActivity::class.java, intent).setup().get()
        // Rows bind only after the name list arrives, so the helper waits until the first cell of
        // the first group exists.
        StandIn.waitFor("the name list") { cell(name, 0, 0) != null }
        return name
    }

    /** The name at [index] in the letter group at [group], as the list shows it. */
    private fun cell(name: NameActivity, group: Int, index: Int): TextView? =
        (name.name_rv.findViewHolderForAdapterPosition(group)?.itemView as TagCloudView?)?.getChildAt(index) as TextView?

    private fun toast() = ShadowToast.getLatestToast().view!!.findViewById<TextView>(R.id.tv_content).text.toString()

    @Test
    fun aNamePickedFromTheListIsHeardAndAnsweredWithTheGender() {
        // The storage permission is granted before the screen opens. With it, the click leads to a
        // request for the name's recording, which the test waits for.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val name = open("isBoy" to false)
        // Group 1 of the girls' list starts with Bella.
        val bella = cell(name, 1, 0)!!
        assertEquals("Bella", bella.text.toString())
        bella.performClick()
        assertEquals("Bella", name.name_voice.text.toString())
        StandIn.waitFor("Bella's recording") { StandIn.requested("/files/names/bella.mp3") }
        name.name_voice_confirm.performClick()
        assertTrue(name.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(name).resultCode)
        assertEquals("Bella", shadowOf(name).resultIntent.getStringExtra("name"))
        assertFalse(shadowOf(name).resultIntent.getBooleanExtra("isBoy", true))
        // Confirming also stores the picked name in AppConfig.nickName, besides answering it.
        assertEquals("Bella", AppConfig.nickName)
    }

    @Test
    fun aSecondClickOnThePickedNameClearsTheSelection() {
        val name = open()
        cell(name, 0, 1)!!.performClick()
        // Selection state changes after the click is processed, so every step waits for the cell
        // to show it.
        StandIn.waitFor("the pick shown") { cell(name, 0, 1)?.isSelected == true }
        cell(name, 1, 0)!!.performClick()
        StandIn.waitFor("the pick moved") { cell(name, 1, 0)?.isSelected == true && cell(name, 0, 1)?.isSelected == false }
        cell(name, 1, 0)!!.performClick()
        StandIn.waitFor("the pick cleared") { cell(name, 1, 0)?.isSelected == false }
        // Clearing the selection leaves the voice label on the last name clicked.
        assertEquals("Ben", name.name_voice.text.toString())
    }

    @Test
    fun switchingGenderShowsTheOtherListWithoutAnotherRequest() {
        val name = open()
        assertEquals("Adam", cell(name, 0, 0)!!.text.toString())
        // Requests are counted before the switch. An equal count afterwards means the girls' names
        // come from the response already fetched.
        val asked = server.requests.count { it.contains("kid_names") }
        name.name_rg.check(R.id.name_girl_rb)
        StandIn.waitFor("the girls' names") { cell(name, 0, 0)?.text.toString() == "Alice" }
        assertEquals(asked, server.requests.count { it.contains("kid_names") })
        cell(name, 0, 1)!!.performClick()
        name.name_voice_confirm.performClick()
        // Amy is the second name of the girls' first group.
        assertEquals("Amy", shadowOf(name).resultIntent.getStringExtra("name"))
        assertFalse(shadowOf(name).resultIntent.getBooleanExtra("isBoy", true))
    }

    @Test
    fun aTypedNameMustBeOneWordOfLetters() {
        val name = open()
        StandIn.waitFor("confirm off while empty") { !name.name_et_confirm.isEnabled }
        // The field's changes pass throttleFirst(100 ms): typing comes later than that, as a user's does.
        Thread.sleep(150)
        // Two words are refused with a toast on confirm, and only a single word of letters is
        // answered.
        name.name_et.setText("Tom Lee")
        StandIn.waitFor("confirm on") { name.name_et_confirm.isEnabled }
        name.name_et_confirm.performClick()
        assertEquals("请填写您的英文名", toast())
        assertFalse(name.isFinishing)
        name.name_et.setText("Tom")
        name.name_et_confirm.performClick()
        assertEquals("Tom", shadowOf(name).resultIntent.getStringExtra("name"))
        // No isBoy extra was passed, so the boys' default is what comes back.
        assertTrue(shadowOf(name).resultIntent.getBooleanExtra("isBoy", false))
    }

    @Test
    fun theLetterBarScrollsToItsGroup() {
        val name = open()
        val bar = name.name_bar
        StandIn.waitFor("the bar laid out") { bar.height > 0f }
        val density = name.resources.displayMetrics.density
        // The touch lands 10 dp inside the bar's right edge.
        val x = bar.measuredWidth - 10 * density
        // Letter rows are taken as 16 dp tall and centred in the bar. 3.5 rows down is the middle
        // of the fourth row (A, B, C, D), so with a density of 1 this is the centring offset plus
        // 56 px.
        val y = (bar.measuredHeight - bar.height) / 2 + 16 * density * 3.5f
        val list = name.name_rv.layoutManager as LinearLayoutManager
        assertEquals(0, list.findFirstVisibleItemPosition())
        val now = SystemClock.uptimeMillis()
        // The bar must consume the DOWN event to scroll the list.
        assertTrue(bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0)))
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0))
        // Adapter position 3 is group D.
        StandIn.waitFor("group D on top") { list.findFirstVisibleItemPosition() == 3 }
    }

    @Test
    fun afterLoginTheScreenHasNoWayBack() {
        // hiddenBack hides the back button and makes the back key do nothing.
        val name = open("hiddenBack" to true)
        assertEquals(View.GONE, name.name_back.visibility)
        name.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertFalse(name.isFinishing)
    }
}
