/*
 * Checks the full-screen image viewer. Opened with an image URL, it stays open until its close
 * button finishes it; opened without one, it finishes during setup.
 */
package com.valbedex.appstore

import android.content.Intent
import android.widget.ImageButton
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ImageActivityTest {

    @Test
    fun imageOpensAndCloseButtonFinishes() {
        val intent = Intent(ApplicationProvider.getApplicationContext(), ImageActivity::class.java)
            .putExtra("extra_image_url", "http://127.0.0.1:1/image.png")
        val activity = Robolectric.buildActivity(ImageActivity::class.java, intent).setup().get()
        assertFalse(activity.isFinishing)
        activity.findViewById<ImageButton>(R.id.btn_close).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun missingImageUrlClosesTheScreen() {
        // No extra_image_url is given, so the screen closes itself before setup returns.
        val activity = Robolectric.buildActivity(ImageActivity::class.java).setup().get()
        assertTrue(activity.isFinishing)
    }
}
