/*
 * Exercises PaintedActivity, which shows a painted picture, with native graphics so the view's
 * drawing can be read back as pixels. Before each test, picture 21 is saved in topic 2 with cells
 * 1 and 0 in its draw history. start opens an activity for a picture and waits until the view
 * draws something other than white at its first cell. cell renders the whole view into a bitmap
 * and samples the centre of one cell, taking the picture as square and centred. near compares
 * colours channel by channel with a tolerance, so pixels read from the saved JPEG need not match
 * exactly. The tests cover the replay, saving into Downloads behind a permission, sharing through
 * a file provider, an unknown picture and the back button.
 */
package com.telrivio.modules.painted

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import com.telrivio.AppTest
import com.telrivio.R
import com.telrivio.core.database.TelriVioDatabase
import com.telrivio.core.repositories.PicturesRepositoryImpl
import com.telrivio.core.repositories.PicturesRepositoryImplTest.Companion.picture
import com.telrivio.core.repositories.PicturesRepositoryImplTest.Companion.topic
import com.telrivio.modules.painted.view.PaintedPictureView
import com.telrivio.modules.pictures.PicturesActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import kotlin.math.min

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PaintedActivityTest : AppTest() {

    /**
     * Built lazily, on first use inside a test.
     */
    private val repository by lazy { PicturesRepositoryImpl(TelriVioDatabase.get(app)) }

    /** Picture 21, 2 x 2, red and green with an empty cell, its two top cells painted. */
    @Before
    fun savePicture() = background {
        repository.savePictures(listOf(topic(2, "Animals", picture(21))))
        // Cell 1 and then cell 0 are recorded as painted; the game picture read back above is what
        // saveDrawHistory writes.
        repository.saveDrawHistory(repository.getGamePicture(21).apply { drawHistory.addAll(listOf(1, 0)) })
    }

    @Test
    fun pictureShowsGreyAndReplaysItsHistoryInColour() {
        // Picture 3: 40 x 40 cells, all red, all painted, which takes the replay 10 s.
        background {
            // 40 x 40 makes 1600 cells, so the image holds 1600 entries, each colour 1.
            repository.savePictures(listOf(topic(2, "Animals", picture(3).copy(cols = 40, rows = 40, image = List(1600) { 1 }))))
            // Every index from 0 to 1599 is painted in order, so the replay reaches cell (0, 0)
            // first and (39, 39) last.
            repository.saveDrawHistory(repository.getGamePicture(3).apply { drawHistory.addAll(0 until 1600) })
        }
        // Frames come only as the clock moves, as on a device.
        ShadowChoreographer.setPaused(true)
        // setup runs create, start, resume and visible, but the view is laid out only once the
        // paused clock lets frames through.
        val activity = Robolectric.buildActivity(PaintedActivity::class.java, PaintedActivity.getNewActivityIntent(app, 3)).setup().get()
        val view = activity.findViewById<PaintedPictureView>(R.id.picture_view)
        // Each poll moves the clock on by 20 ms, until the view has a size and its first cell has
        // been replayed in red.
        idleUntil {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            view.width > 0 && cell(activity, 40, 0, 0) == Color.RED
        }
        val grey = 0xFFE3E3E3.toInt()
        // Early in the replay the first cell is already red while the last one is still the
        // unpainted grey.
        assertEquals(Color.RED to grey, cell(activity, 40, 0, 0) to cell(activity, 40, 39, 39))

        // Ten more seconds cover the whole replay, so the last cell turns red as well.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertEquals(Color.RED to Color.RED, cell(activity, 40, 0, 0) to cell(activity, 40, 39, 39))
    }

    @Test
    fun saveAsksForThePermissionThenWritesIntoDownloads() {
        val activity = start()
        activity.findViewById<View>(R.id.save_button).performClick()
        // The first tap only asks for WRITE_EXTERNAL_STORAGE and writes nothing, as the empty
        // Downloads folder below shows.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), request.requestedPermissions.toList())
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        assertNull(downloads.listFiles()?.firstOrNull())

        // Granting on the shadow and delivering the result are separate steps; the result only
        // prompts another tap, and the second tap does the write.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals("Permission granted: tap Save again", ShadowToast.getTextOfLatestToast())
        activity.findViewById<View>(R.id.save_button).performClick()

        // The test waits for the success toast before reading the folder, so the write need not
        // finish during the click.
        idleUntil { ShadowToast.getTextOfLatestToast() == "Картинка успешно сохранена в папке Загрузки" }
        val file = downloads.listFiles()!!.single()
        // The name carries picture id 21 and a number, which the failure case below takes to be
        // the current time in milliseconds.
        assertTrue(file.name.matches(Regex("TelriVio_21_\\d+\\.jpg")))
        // Exactly one media scan broadcast is sent, and it carries the saved file's URI.
        assertEquals(Uri.fromFile(file), shadowOf(app).broadcastIntents.single { it.action == Intent.ACTION_MEDIA_SCANNER_SCAN_FILE }.data)
        val saved = BitmapFactory.decodeFile(file.path)
        val view = activity.findViewById<PaintedPictureView>(R.id.picture_view)
        // For the 2 x 2 picture a cell is half the view's smaller side: a 400 x 600 view gives
        // cell 200 and a saved image of 400 x 400.
        val cell = min(view.width, view.height) / 2
        assertEquals(2 * cell to 2 * cell, saved.width to saved.height)
        // The centre of the top-left cell, painted by the history, must come out close to red.
        assertTrue(near(Color.RED, saved.getPixel(cell / 2, cell / 2)))
        // The watermark, a blue bar, sits in the bottom right corner.
        assertTrue(near(0xFF303F9F.toInt(), saved.getPixel(2 * cell - 15, 2 * cell - 15), tolerance = 60))

        // A folder where the file should go makes the write fail, and the save says so.
        val now = System.currentTimeMillis()
        (now..now + 2000).forEach { File(downloads, "TelriVio_21_$it.jpg").mkdir() }
        // A folder stands at every millisecond name in the next 2 s, so any name the save picks is
        // already taken.
        activity.findViewById<View>(R.id.save_button).performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() == "Ошибка сохранения картинки" }
        // The count stays at 1: the failed save sends no further scan broadcast.
        assertEquals(1, shadowOf(app).broadcastIntents.count { it.action == Intent.ACTION_MEDIA_SCANNER_SCAN_FILE })
    }

    @Test
    fun shareSendsTheJpegThroughTheFileProvider() {
        val activity = start()
        activity.findViewById<View>(R.id.share_button).performClick()

        // Sharing starts a chooser that wraps an ACTION_SEND intent for an image.
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND to "image/*", send.action to send.type)
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The stream is a content URI under the app's file provider authority, which the read
        // grant above lets the receiving app open.
        assertEquals("content" to "com.telrivio.core.utils.ExternalFileProvider", uri.scheme to uri.authority)
        // The shared JPEG is written into the app's external files folder, under a name that holds
        // only the picture id.
        assertTrue(File(activity.getExternalFilesDir(null), "TelriVio_21.jpg").length() > 0)
    }

    @Test
    fun shareAndSaveDoNothingWithoutAPicture() {
        // With the permission granted up front, a save that ran would not stop at the request, so
        // the absence of any toast shows that nothing ran.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Picture 99 isn't stored, so its load fails and the view stays empty.
        val activity = Robolectric.buildActivity(PaintedActivity::class.java, PaintedActivity.getNewActivityIntent(app, 99)).setup().get()
        activity.findViewById<View>(R.id.share_button).performClick()
        activity.findViewById<View>(R.id.save_button).performClick()
        assertNull(shadowOf(app).nextStartedActivity)
        assertNull(ShadowToast.getLatestToast())
    }

    @Test
    fun backReturnsToPicturesOnlyWhenAskedTo() {
        // By default back only finishes the activity and starts nothing.
        var activity = start()
        activity.findViewById<View>(R.id.back_button).performClick()
        assertTrue(activity.isFinishing)
        assertNull(shadowOf(activity).nextStartedActivity)

        activity = start(restartPicturesActivityAtBack = true)
        activity.findViewById<View>(R.id.back_button).performClick()
        val pictures = shadowOf(activity).nextStartedActivity
        assertEquals(PicturesActivity::class.java.name, pictures.component?.className)
        // With restartPicturesActivityAtBack, PicturesActivity is started with exactly the
        // new-task and clear-task flags.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, pictures.flags)
    }

    private fun start(id: Long = 21, restartPicturesActivityAtBack: Boolean = false): PaintedActivity {
        val activity = Robolectric.buildActivity(PaintedActivity::class.java,
            PaintedActivity.getNewActivityIntent(app, id, restartPicturesActivityAtBack)).setup().get()
        // Waits until the view no longer shows white at cell (0, 0) of the 2 x 2 picture.
        idleUntil { cell(activity, 2, 0, 0) != Color.WHITE }
        return activity
    }

    /** The colour that the view draws the cell (x, y) of a square picture of size cells in. */
    private fun cell(activity: PaintedActivity, size: Int, x: Int, y: Int): Int {
        val view = activity.findViewById<PaintedPictureView>(R.id.picture_view)
        // The whole view is drawn into an offscreen ARGB bitmap, so the sample shows what the view
        // itself draws.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // Cells are square and the picture is centred: a 300 x 500 view with size 2 gives cell
        // 150, left 0 and top 100, so cell (1, 0) is sampled at (225, 175).
        val cell = min(view.width, view.height) / size.toFloat()
        val left = (view.width - size * cell) / 2
        val top = (view.height - size * cell) / 2
        return bitmap.getPixel((left + (x + 0.5f) * cell).toInt(), (top + (y + 0.5f) * cell).toInt())
    }

    /**
     * True when red, green and blue each differ by at most tolerance; alpha is never compared.
     */
    private fun near(expected: Int, actual: Int, tolerance: Int = 30) =
        listOf(Color::red, Color::green, Color::blue).all { Math.abs(it(expected) - it(actual)) <= tolerance }
}
