/*
 * Drives LaunchActivity under Robolectric against a stub picture server, recording each progress
 * percentage the activity writes into its progress text, and checks what a start stores. Each test
 * first sets the server's reply or the stored picture version, then calls launch. launch builds
 * the activity, hooks a TextWatcher before the later lifecycle steps so no update is missed, and
 * waits until PicturesActivity is started. The recorded steps show how far loading went: 10 and
 * 100 when nothing is saved, and 10, 40, 70, 100 when pictures are downloaded.
 */
package com.telrivio.modules.launch

import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.widget.ProgressBar
import android.widget.TextView
import com.google.firebase.FirebaseApp
import com.telrivio.AppTest
import com.telrivio.R
import com.telrivio.TelriVioApp
import com.telrivio.core.database.TelriVioDatabase
import com.telrivio.core.preferences.TelriVioPrefs
import com.telrivio.core.repositories.PictureFilesUtil
import com.telrivio.modules.pictures.PicturesActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LaunchActivityTest : AppTest() {

    private val prefs by lazy { TelriVioPrefs(app) }

    @Test
    fun appStartsAndLaunchOpensPicturesWithoutServer() {
        // With no server, the progress jumps from 10 straight to 100 and the launch still moves on
        // to PicturesActivity.
        stopServer()
        assertEquals(TelriVioApp::class.java, RuntimeEnvironment.getApplication().javaClass)
        // Firebase is started before the app, which subscribes to its topic without an error.
        assertEquals(app, FirebaseApp.getInstance().applicationContext)
        // Any log line of ERROR level or above under this tag fails the start check.
        assertTrue(ShadowLog.getLogsForTag("TelriVioApp").none { it.type >= Log.ERROR })

        val (activity, progress) = launch()
        assertEquals(listOf(10, 100), progress)
        assertEquals(100, activity.findViewById<ProgressBar>(R.id.progressBar).progress)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun newerPicturesAreDownloadedAndSaved() {
        // 10, 40, 70, 100 is the trace of a start that downloads and saves; the stored version
        // then reads 2.
        assertEquals(listOf(10, 40, 70, 100), launch().second)
        assertEquals(2L, prefs.lastPicturesVersion)
        val dao = TelriVioDatabase.get(app).getDao()
        // The dao is queried inside background; the sum of non-default pictures and whichever of
        // ids 101 to 104 are stored must come to 6.
        assertEquals(6, background { dao.getNonDefaultPicturesCount() + (101L..104L).count { dao.getPicture(it) != null } })
        // Picture 201's image must have been written to a file and read back as 36 bytes.
        assertEquals(36, PictureFilesUtil().readImage(201).size)
    }

    @Test
    fun sameVersionDownloadsNothing() {
        // Storing version 2 beforehand makes the launch download nothing.
        prefs.lastPicturesVersion = 2
        assertEquals(listOf(10, 100), launch().second)
        assertEquals(0, background { TelriVioDatabase.get(app).getDao().getNonDefaultPicturesCount() })
    }

    @Test
    fun failedReplyStillOpensPictures() {
        // A null reply makes the download fail, yet the launch still reaches 100, stores no
        // version and opens pictures.
        startServer(null)
        assertEquals(listOf(10, 100), launch().second)
        assertEquals(0L, prefs.lastPicturesVersion)
    }

    @Test
    fun failedSaveKeepsTheStoredVersion() {
        // A colour the app can't read makes the save fail: the next start downloads again.
        startServer(File("stubs/pictures.json").readText().replaceFirst("#E53935", "#E5393"))
        // Progress still passes every download step; only the stored version stays at 0.
        assertEquals(listOf(10, 40, 70, 100), launch().second)
        assertEquals(0L, prefs.lastPicturesVersion)
    }

    /** Starts LaunchActivity and returns it, once it has started PicturesActivity, with the progress it showed. */
    private fun launch(): Pair<LaunchActivity, List<Int>> {
        // Only create runs here, so the watcher below is attached before start and resume run.
        val controller = Robolectric.buildActivity(LaunchActivity::class.java).create()
        val progressView = controller.get().findViewById<TextView>(R.id.progressView)
        val progress = mutableListOf<Int>()
        progressView.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Each text change must match "Loading (n/100)" exactly; matchEntire with !! fails
                // the test on any other text.
                progress.add(Regex("Loading \\((\\d+)/100\\)").matchEntire(s.toString())!!.groupValues[1].toInt())
            }
        })
        val activity = controller.start().resume().visible().get()
        // The peek leaves the started intent queued, so the next line can still take it.
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(PicturesActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        return activity to progress
    }
}
