package com.dratavia.taotao.english.profile

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import com.dratavia.taotao.english.AppConfig
import com.dratavia.taotao.english.R
import com.dratavia.taotao.english.StandIn
import com.dratavia.taotao.english.cropimage.CropImageActivity
import com.dratavia.taotao.english.main.UserDialog
import com.dratavia.taotao.english.set.SettingActivity
import com.dratavia.taotao.english.singleactivity.NameActivity
import com.dratavia.taotao.english.utils.StorageUtils
import kotlinx.android.synthetic.main.dialog_useredit.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.text.SimpleDateFormat

/** UserDialog, opened from SettingActivity: photo (camera or gallery, crop, upload), name, gender, birthday, save. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class UserDialogTest {
    private val server = StandIn.server
    /**
     * Both are set by open, or directly by a test that signs out, before any helper is used.
     */
    private lateinit var setting: SettingActivity
    private lateinit var dialog: UserDialog

    @Before
    fun setUp() {
        ShadowChoreographer.setPaused(true)
    }

    private fun open(phone: String, named: Boolean = true) {
        signIn(phone, named)
        setting = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        // A named account needs a tap on set_edit to show the dialog. For an unnamed account, and
        // for a guest, the dialog appears without it.
        if (named) setting.findViewById<TextView>(R.id.set_edit).performClick()
        // The dialog is a fragment, so it is looked up by its tag only once it is resumed.
        StandIn.waitFor("the dialog") { setting.supportFragmentManager.findFragmentByTag("UserDialog")?.isResumed == true }
        dialog = setting.supportFragmentManager.findFragmentByTag("UserDialog") as UserDialog
    }

    /** Taps the head photo and picks a source: 0 camera, 1 gallery; answers what was started. */
    private fun choosePhoto(source: Int): Intent {
        dialog.useredit_head.performClick()
        // Index 0 is the camera and 1 is the gallery, matching the order in the choice list.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).clickOnItem(source)
        return shadowOf(setting).nextStartedActivityForResult.intent
    }

    /**
     * Results go to SettingActivity, which started the camera, gallery, crop and name screens.
     */
    private fun answer(started: Intent, data: Intent?, code: Int = Activity.RESULT_OK) =
        shadowOf(setting).receiveResult(started, code, data)

    private fun toast() = ShadowToast.getLatestToast().view!!.findViewById<TextView>(R.id.tv_content).text.toString()

    @Test
    fun aCameraPhotoIsCroppedUploadedAndSaved() {
        open("13900001201")
        assertEquals("Amy", dialog.useredit_name.text.toString())
        // signIn saved gender "1", which the dialog shows as the girl button. The boy button saves
        // "0", as a later test checks.
        assertEquals(R.id.user_girl_rb, dialog.useredit_rg.checkedRadioButtonId)
        assertEquals("2016-05-01", dialog.useredit_birth.text.toString())
        val camera = choosePhoto(0)
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        assertNotNull(camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT))
        // The image is written to the temp path the camera was told to fill, and the result
        // carries no data, as a camera leaves it.
        photo(StorageUtils.getTempImagePath(), 400, 200)
        answer(camera, null)
        val crop = shadowOf(setting).nextStartedActivityForResult.intent
        assertEquals(CropImageActivity::class.java.name, crop.component!!.className)
        assertEquals(StorageUtils.getTempImagePath(), crop.getStringExtra("path"))
        // The crop intent is run for real, and its result is passed back unchanged.
        val cropper = Robolectric.buildActivity(CropImageActivity::class.java, crop).setup().get()
        StandIn.waitFor("the clip frame") { cropper.findViewById<View>(R.id.cropimageview).width > 0 }
        cropper.findViewById<TextView>(R.id.tv_retake).performClick()
        // Server file keys are taken before the upload, so that the new upload can be told apart.
        val before = server.files.keys.toSet()
        answer(crop, shadowOf(cropper).resultIntent, shadowOf(cropper).resultCode)
        // Once the upload is answered, the dialog deletes the cropped file.
        StandIn.waitFor("the upload") { !File(StorageUtils.getTempImagePath()).exists() }
        val (path, bytes) = server.files.entries.first { it.key !in before }.toPair()
        val head = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        assertEquals(head.width, head.height)
        dialog.useredit_save.performClick()
        StandIn.waitFor("the save") { !dialog.isAdded }
        // The saved photo is the server URL plus the upload's path, both on the server account and
        // in AppConfig.user.
        assertEquals(server.url() + path, server.account("13900001201").photo)
        assertEquals(server.url() + path, AppConfig.user!!.photo)
    }

    @Test
    fun aGalleryPhotoGoesToTheCropScreenAndACancelledCropUploadsNothing() {
        open("13900001202")
        val gallery = choosePhoto(1)
        assertEquals(Intent.ACTION_PICK, gallery.action)
        assertEquals("image/*", gallery.type)
        val picked = File(RuntimeEnvironment.getApplication().cacheDir, "picked.jpg").path
        photo(picked, 300, 300)
        // Gallery results carry the image as a file Uri, and the crop screen gets its plain path.
        answer(gallery, Intent().setData(Uri.fromFile(File(picked))))
        val crop = shadowOf(setting).nextStartedActivityForResult.intent
        assertEquals(CropImageActivity::class.java.name, crop.component!!.className)
        assertEquals(picked, crop.getStringExtra("path"))
        val asked = server.requests.size
        answer(crop, null, Activity.RESULT_CANCELED)
        // Idling the main looper lets any posted work run, so an unchanged request count means the
        // cancelled crop sent no upload.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(asked, server.requests.size)
        assertTrue(dialog.isAdded)
    }

    @Test
    fun nameGenderAndBirthdayAreSaved() {
        open("13900001203")
        dialog.useredit_name.performClick()
        val names = shadowOf(setting).nextStartedActivityForResult.intent
        assertEquals(NameActivity::class.java.name, names.component!!.className)
        assertFalse(names.getBooleanExtra("isBoy", true))
        answer(names, Intent().putExtra("name", "Tom").putExtra("isBoy", true))
        assertEquals("Tom", dialog.useredit_name.text.toString())
        assertEquals(R.id.user_boy_rb, dialog.useredit_rg.checkedRadioButtonId)
        dialog.useredit_birth.performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // The month is zero-based, so 5 is June. The field shows it zero-padded, as 2015-06-01.
        picker.updateDate(2015, 5, 1)
        picker.onClick(picker, DialogInterface.BUTTON_POSITIVE)
        assertEquals("2015-06-01", dialog.useredit_birth.text.toString())
        var told = 0
        // The listener is set after editing, so the count measures only the save.
        dialog.setChangeListener { told++ }
        dialog.useredit_save.performClick()
        StandIn.waitFor("the save") { !dialog.isAdded }
        val account = server.account("13900001203")
        assertEquals("Tom", account.engName)
        assertEquals("0", account.gender)
        // The birthday is stored as epoch milliseconds for midnight in the default time zone.
        assertEquals(SimpleDateFormat("yyyy-MM-dd").parse("2015-06-01").time, account.birth)
        assertEquals("Tom", AppConfig.user!!.eng_name)
        assertEquals(1, told)
    }

    @Test
    fun withoutAStoredUserTheBirthdayPickerStillOpens() {
        // With no stored user the dialog appears on its own, and the birthday picker must still
        // open.
        signOut()
        setting = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        StandIn.waitFor("the dialog") { setting.supportFragmentManager.findFragmentByTag("UserDialog")?.isResumed == true }
        (setting.supportFragmentManager.findFragmentByTag("UserDialog") as UserDialog).useredit_birth.performClick()
        assertTrue(ShadowDialog.getLatestDialog() is DatePickerDialog)
    }

    @Test
    fun aNewAccountIsAskedForItsNameAndCantSaveWithout() {
        open("13900001204", named = false)
        assertEquals("", dialog.useredit_name.text.toString())
        // Requests are counted before the click, so an unchanged count shows that the refused save
        // sent no add_user.
        val saves = server.requests.count { it.contains("add_user") }
        dialog.useredit_save.performClick()
        assertEquals("请设置英文名", toast())
        assertEquals(saves, server.requests.count { it.contains("add_user") })
        assertTrue(dialog.isAdded)
        dialog.useredit_close.performClick()
        StandIn.waitFor("closed") { !dialog.isAdded }
    }

    companion object {
        /** A photo as a camera leaves it: left half red, right half blue. */
        fun photo(path: String, width: Int, height: Int) {
            // The image is filled pixel by pixel, then written as a JPEG at quality 95, after
            // creating any missing parent directories.
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            for (x in 0 until width) for (y in 0 until height) bitmap.setPixel(x, y, if (x < width / 2) 0xffff0000.toInt() else 0xff0000ff.toInt())
            File(path).apply { parentFile!!.mkdirs() }.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        }
    }
}
