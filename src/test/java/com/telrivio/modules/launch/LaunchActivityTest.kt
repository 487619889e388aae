package com.telrivio.modules.launch

import android.widget.ProgressBar
import android.widget.TextView
import com.telrivio.AppTest
import com.telrivio.R
import com.telrivio.TelriVioApp
import com.telrivio.modules.pictures.PicturesActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchActivityTest : AppTest() {

    @Test
    fun appStartsAndLaunchOpensPicturesWithoutServer() {
        stopServer()
        assertTrue(app is TelriVioApp)
        val activity = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()

        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(100, activity.findViewById<ProgressBar>(R.id.progressBar).progress)
        assertEquals("Loading (100/100)", activity.findViewById<TextView>(R.id.progressView).text.toString())
        assertEquals(PicturesActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
    }
}
