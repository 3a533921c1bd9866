/*
 * These tests check the shared helpers under Robolectric: signed common request params, the login
 * session kept in prefs, server URL rewriting from system properties, the JSON wrapper, whole-year
 * date arithmetic, storage directories and the notch choice by manufacturer. Each test sets global
 * state through AppConfig, PrefsHelper, system properties or ShadowBuild and then reads it back
 * through the helper under test. Only the two server properties are cleared between tests;
 * AppConfig and prefs values are simply overwritten by the next test that needs them.
 */
package com.dratavia.taotao.english.utils

import com.dratavia.taotao.english.AppConfig
import com.dratavia.taotao.english.notch.core.NotchManager
import com.dratavia.taotao.english.notch.vendor.DefaultNotch
import com.dratavia.taotao.english.notch.vendor.HuaweiNotch
import com.dratavia.taotao.english.notch.vendor.XiaomiNotch
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild
import java.io.File
import java.math.BigInteger
import java.security.MessageDigest
import java.util.Calendar

/** Shared rules: signed common params, session, json wrapper, dates, dirs, notch choice. */
@RunWith(RobolectricTestRunner::class)
class CommonRulesTest {

    /**
     * Runs both before and after each test, so a server override set in one test cannot redirect
     * URLs in another.
     */
    @Before
    @After
    fun clearSettings() {
        System.clearProperty("taotao.server")
        System.clearProperty("taotao.server.api.weixin.qq.com")
    }

    /**
     * Pads the MD5 to 32 hex digits, since BigInteger drops leading zeros; this gives the form the
     * sign is compared in.
     */
    private fun md5(s: String) = String.format("%032x", BigInteger(1, MessageDigest.getInstance("MD5").digest(s.toByteArray())))

    @Test
    fun commonParamsAreSignedWithTheChannelKey() {
        AppConfig.drataviaId = "10001"
        AppConfig.token = "tok"
        val params = NetworkUtils.buildCommonParams()
        val ts = params["ts"] as Long
        // The sign is the MD5 of channel name, user id, the ts from the same params map, and
        // channel key, in that order, so it only matches if ts is read back from the map rather
        // than taken from a new clock reading.
        assertEquals(md5(AppConfig.channelName + "10001" + ts + AppConfig.channelKey), params["sign"])
        assertEquals("10001", params["putaoid"])
        assertEquals("tok", params["token"])
        assertEquals("taotao_android", params["from"])
        // No token, no token parameter; the query string carries each pair.
        AppConfig.token = ""
        // An empty token counts as no token, so the key is left out rather than sent empty.
        assertFalse(NetworkUtils.buildCommonParams().containsKey("token"))
        // The trailing & shows putaoid is followed by another pair rather than ending the string.
        assertTrue(NetworkUtils.buildQueryString().contains("putaoid=10001&"))
    }

    @Test
    fun sessionLivesInPrefsAndLogoutClearsIt() {
        // Setting these AppConfig properties is expected to write through to prefs under the keys
        // token and putaoid.
        AppConfig.token = "abc"
        AppConfig.drataviaId = "7"
        assertEquals("abc", PrefsHelper.getString("token"))
        assertEquals("7", PrefsHelper.getString("putaoid"))
        assertTrue(AppConfig.isLoggedIn)
        // Setting isLoggedIn to false is the logout, and it empties the stored token as a side
        // effect.
        AppConfig.isLoggedIn = false
        assertEquals("", AppConfig.token)
        assertFalse(AppConfig.isLoggedIn)
    }

    @Test
    fun serverSettingReplacesSchemeAndHostOnly() {
        val url = "https://www.course-server.example/course/live/get_secret?a=1"
        // With neither property set the URL comes back unchanged.
        assertEquals(url, AppConfig.serverUrl(url))
        System.setProperty("taotao.server", "http://127.0.0.1:9000/")
        // Only the scheme, host and port are swapped; the path and query are kept, and the
        // override's trailing slash does not produce a double slash.
        assertEquals("http://127.0.0.1:9000/course/live/get_secret?a=1", AppConfig.serverUrl(url))
        System.setProperty("taotao.server.api.weixin.qq.com", "http://127.0.0.1:9001")
        // A host-specific property, named taotao.server. plus the host, redirects that host's
        // URLs.
        assertEquals("http://127.0.0.1:9001", AppConfig.serverUrl("https://api.weixin.qq.com"))
    }

    @Test
    fun jsonWrapperReadsWhatItWasGiven() {
        val json = JsonWrapper("""{"type":"url","horOrVer":2,"big":12345678901}""").put("extra", true)
        assertEquals("url", json.getString("type"))
        assertEquals(2, json.getInt("horOrVer"))
        // 12345678901 is larger than Int can hold, so getLong must read the full number.
        assertEquals(12345678901L, json.getLong("big"))
        assertTrue(json.getBoolean("extra"))
        // A missing key gives null instead of throwing.
        assertNull(json.getString("missing"))
        assertTrue(json.toJsonString().contains("\"extra\":true"))
    }

    @Test
    fun yearsSinceCountsOnlyWholeYears() {
        val tenYearsAgoTomorrow = Calendar.getInstance().apply { add(Calendar.YEAR, -10); add(Calendar.DATE, 1) }
        // The tenth anniversary is still a day away, so only 9 whole years count.
        assertEquals(9, DateUtils.yearsSince(tenYearsAgoTomorrow.time))
        val tenYearsAgo = Calendar.getInstance().apply { add(Calendar.YEAR, -10) }
        assertEquals(10, DateUtils.yearsSince(tenYearsAgo.time))
        val future = Calendar.getInstance().apply { add(Calendar.DATE, 2) }
        // A date in the future gives 0, not a negative count.
        assertEquals(0, DateUtils.yearsSince(future.time))
    }

    @Test
    fun storageDirsAreMadeAndDeletedWhole() {
        val dir = StorageUtils.getDirPath("cache")!!
        // getDirPath returns the path with a trailing slash and creates the directory.
        assertTrue(dir.endsWith("cache/"))
        assertTrue(File(dir).isDirectory)
        File(dir, "sub").mkdirs()
        File(dir, "sub/a.txt").writeText("x")
        // The directory is not empty, so this only passes if its contents are removed first.
        assertTrue(StorageUtils.deleteRecursively(dir))
        assertFalse(File(dir).exists())
        assertEquals("/sdcard/a.jpg", "file:///sdcard/a.jpg".toPhotoPath())
    }

    @Test
    fun notchFollowsTheManufacturer() {
        ShadowBuild.setManufacturer("HUAWEI")
        assertTrue(NotchManager.createNotch() is HuaweiNotch)
        ShadowBuild.setManufacturer("Xiaomi")
        assertTrue(NotchManager.createNotch() is XiaomiNotch)
        ShadowBuild.setManufacturer("Google")
        assertTrue(NotchManager.createNotch() is DefaultNotch)
    }
}
