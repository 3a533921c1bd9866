/*
 * Runs CropImageActivity on a generated 800×400 JPEG whose left half is red and right half blue,
 * using native graphics so that real pixels can be read back. Each test opens the screen, waits
 * for the clip view to be laid out, and then confirms or cancels. It then checks the result code
 * and the temp image path where the clipped square is written.
 */
package com.dratavia.taotao.english.profile

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.view.View
import android.widget.TextView
import com.dratavia.taotao.english.R
import com.dratavia.taotao.english.StandIn
import com.dratavia.taotao.english.cropimage.CropImageActivity
import com.dratavia.taotao.english.utils.StorageUtils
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import java.io.File

/** CropImageActivity shows the image under the clip frame and saves the clipped square. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CropImageTest {
    /**
     * Crop output goes to this shared temp path. It is deleted before each test so that the cancel
     * test can show that nothing was written.
     */
    private val temp = File(StorageUtils.getTempImagePath())

    @Before
    fun setUp() {
        ShadowChoreographer.setPaused(true)
        temp.delete()
    }

    private fun open(): CropImageActivity {
        val image = File(RuntimeEnvironment.getApplication().cacheDir, "wide.jpg").path
        UserDialogTest.photo(image, 800, 400)
        val intent = Intent(RuntimeEnvironment.getApplication(), CropImageActivity::class.java).putExtra("path", image)
        val crop = Robolectric.buildActivity(CropImageActivity::class.java, intent).setup().get()
        // The clip frame is sized from the view's layout, so nothing can be saved until the view
        // has a width.
        StandIn.waitFor("the clip frame") { crop.findViewById<View>(R.id.cropimageview).width > 0 }
        return crop
    }

    @Test
    fun theCenteredSquareIsSavedForTheCaller() {
        val crop = open()
        // Clicking tv_retake is what saves the crop and returns to the caller.
        crop.findViewById<TextView>(R.id.tv_retake).performClick()
        assertTrue(crop.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(crop).resultCode)
        val head = temp.readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        // A centred square on the 800×400 image spans x from 200 to 600 and is split at 400, so
        // half of it is red and half is blue.
        assertEquals(head.width, head.height)
        // The frame is centred on the image, so the red half fills its left and the blue half its right.
        val mid = head.height / 2
        // Pixels are sampled 4 px in from each side. The loose bounds allow for JPEG colour bleed
        // near the edge.
        assertTrue(Color.red(head.getPixel(4, mid)) > 200 && Color.blue(head.getPixel(4, mid)) < 60)
        assertTrue(Color.blue(head.getPixel(head.width - 4, mid)) > 200 && Color.red(head.getPixel(head.width - 4, mid)) < 60)
    }

    @Test
    fun cancelSavesNothing() {
        val crop = open()
        crop.findViewById<TextView>(R.id.tv_cancel).performClick()
        assertTrue(crop.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(crop).resultCode)
        assertFalse(temp.exists())
    }
}
