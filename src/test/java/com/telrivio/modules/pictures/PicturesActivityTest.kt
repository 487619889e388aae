/*
 * Drives PicturesActivity, in a 320 x 320 dp screen, through its library and my-pictures grids and
 * the dialogs that taps open. Before each test the repository holds a default topic, with pictures
 * 1 and 2 given a creation time and 3 to 15 without one. It also holds an Animals topic with an
 * icon and pictures 21 to 30, where 21 is hidden and 22 has cells 0, 1 and 3 in its history. The
 * helpers work on the grid's adapter directly: items reads its private objects list by reflection,
 * bound creates and binds a fresh holder for any position, and shown scrolls until the grid lays
 * the item out, so a click goes through the real holder. On that base the tests check thumbnails,
 * paging, taps that start GameActivity or PaintedActivity, unlocking, the review dialog and the
 * interstitial counter.
 */
package com.telrivio.modules.pictures

import android.app.Activity
import android.app.Dialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.telrivio.AppTest
import com.telrivio.R
import com.telrivio.core.database.TelriVioDatabase
import com.telrivio.core.preferences.TelriVioPrefs
import com.telrivio.core.repositories.PicturesRepositoryImpl
import com.telrivio.core.repositories.PicturesRepositoryImplTest.Companion.minutesAgo
import com.telrivio.core.repositories.PicturesRepositoryImplTest.Companion.picture
import com.telrivio.core.repositories.PicturesRepositoryImplTest.Companion.topic
import com.telrivio.modules.game.GameActivity
import com.telrivio.modules.painted.PaintedActivity
import com.telrivio.modules.pictures.library.PicturesLibraryFragment
import com.telrivio.modules.pictures.models.PictureThumb
import com.telrivio.modules.pictures.my.MyPicturesFragment
import com.telrivio.modules.pictures.receivers.NewPicturesUploadedReceiver
import com.telrivio.modules.pictures.view.PixelatedImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h320dp")
class PicturesActivityTest : AppTest() {

    private val repository by lazy { PicturesRepositoryImpl(TelriVioDatabase.get(app)) }
    private val prefs by lazy { TelriVioPrefs(app) }

    /** New pictures 1 and 2, Animals 21 (hidden) to 30 with 22 done, older default pictures 3 to 15. */
    @Before
    fun savePictures() = background {
        // Only 1 and 2 get a createdAt, and the library lists just these two under its new header.
        repository.savePictures(listOf(
            topic(1, "default", *((1L..2L).map { picture(it, createdAt = minutesAgo(it)) } + (3L..15L).map { picture(it) }).toTypedArray()),
            topic(2, "Animals", *(21L..30L).map { picture(it, hidden = it == 21L) }.toTypedArray()).copy(image = ICON)))
        // Cells 0, 1 and 3 of picture 22 are painted, and the grid marks 22 as done.
        repository.saveDrawHistory(repository.getGamePicture(22).apply { drawHistory.addAll(listOf(0, 1, 3)) })
    }

    @Test
    fun thumbnailsShowPaintedCellsInColourAndTheOthersGrey() {
        val grid = start().grid(PicturesLibraryFragment::class.java)
        val grey = 0xFFE3E3E3.toInt()
        // Position 1 is picture 1, unpainted, so its cells are grey and cell 2, the empty one, is
        // transparent; position 5 is picture 22, whose painted cells show their colours.
        assertEquals(listOf(grey, grey, Color.TRANSPARENT, grey), grid.thumbnail(1))
        assertEquals(listOf(Color.RED, Color.GREEN, Color.TRANSPARENT, Color.RED), grid.thumbnail(5))

        // A holder rebound while its thumbnail still loads shows only the picture it holds now.
        assertNull(grid.findViewHolderForAdapterPosition(11))
        val holder = grid.adapter!!.createViewHolder(grid, grid.adapter!!.getItemViewType(11))
        grid.adapter!!.bindViewHolder(holder, 11)
        // Binding to 5 straight after 11 means picture 28's load may finish for a holder that now
        // holds 22, whose first pixel must stay red.
        grid.adapter!!.bindViewHolder(holder, 5)
        // A separate binding of 11 gives a view to wait on until its thumbnail loads, which also
        // gives the first holder's loads time to finish.
        val loaded = grid.bound(11).findViewById<PixelatedImageView>(R.id.picture_thumb_view)
        idleUntil { loaded.getBitmap() != null }
        assertEquals(Color.RED, holder.itemView.findViewById<PixelatedImageView>(R.id.picture_thumb_view).getBitmap()!!.getPixel(0, 0))
    }

    @Test
    fun libraryShowsTopicsAndLoadsTenMoreAtTheEnd() {
        val grid = start().grid(PicturesLibraryFragment::class.java)
        // The first page ends at 28: the new header, pictures 1 and 2, the Animals header and
        // eight of its pictures.
        assertEquals(listOf("new", 1L, 2L, "Animals") + (21L..28L), grid.items())
        assertEquals("New", grid.bound(0).findViewById<TextView>(R.id.topic_name_view).text)
        // The new header uses a built-in drawable, while the Animals image is loaded from its data
        // URI, so the test waits for it.
        assertEquals(R.drawable.ic_new, shadowOf(grid.bound(0).findViewById<ImageView>(R.id.topic_image_view).drawable).createdFromResId)
        val animals = grid.bound(3).findViewById<ImageView>(R.id.topic_image_view)
        idleUntil { animals.drawable != null }
        // Position 4 is hidden picture 21, locked and not done; position 5 is picture 22, done.
        assertEquals(View.VISIBLE, grid.bound(4).findViewById<View>(R.id.lockView).visibility)
        assertEquals(View.GONE, grid.bound(4).findViewById<View>(R.id.done_view).visibility)
        assertEquals(View.VISIBLE, grid.bound(5).findViewById<View>(R.id.done_view).visibility)

        // Scrolling to the last item loads ten more pictures: 29 and 30, then 3 to 10 under a
        // default header.
        grid.scrollToPosition(grid.adapter!!.itemCount - 1)
        idleUntil { grid.items().size > 12 }
        assertEquals(listOf("new", 1L, 2L, "Animals") + (21L..30L) + "default" + (3L..10L), grid.items())
        // Position 14 is the default header, shown without an image.
        assertEquals(View.GONE, grid.bound(14).findViewById<View>(R.id.topic_image_view).visibility)

        // New pictures arrive: the library reloads from its first page.
        background { repository.savePictures(listOf(topic(1, "default", picture(31, createdAt = minutesAgo(0))))) }
        // The broadcast makes the library reload, and picture 31, created now, heads the new list.
        app.sendBroadcast(NewPicturesUploadedReceiver.newIntent())
        idleUntil { grid.items().take(4) == listOf("new", 31L, 1L, 2L) }
    }

    @Test
    fun tappingAPictureStartsTheGame() {
        val activity = start()
        val grid = activity.grid(PicturesLibraryFragment::class.java)
        // A tap after the list changed, before the grid lays it out again, is let go.
        grid.shown(6).apply { grid.adapter!!.notifyDataSetChanged() }.performClick()
        assertNull(shadowOf(activity).peekNextStartedActivity())
        grid.shown(6).performClick()
        // Position 6 is picture 23; starting its game also finishes PicturesActivity.
        assertEquals(23L, gameStarted(activity))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun donePictureCanBeViewedOrRestarted() {
        val activity = start()
        val grid = activity.grid(PicturesLibraryFragment::class.java)
        // Position 5 is done picture 22: its dialog is cancelled and reopened, and View starts
        // PaintedActivity with id 22.
        grid.reopenedDialog(5, R.id.cancelButton).findViewById<View>(R.id.viewButton).performClick()
        val painted = shadowOf(activity).nextStartedActivity
        assertEquals(PaintedActivity::class.java.name, painted.component?.className)
        assertEquals(22L, painted.getLongExtra("EXTRA_PICTURE_ID", -1))

        // Restart on the same dialog starts the game for 22 and clears its stored draw history.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.restartButton).performClick()
        assertEquals(22L, gameStarted(activity))
        assertTrue(background { repository.getGamePicture(22) }.drawHistory.isEmpty())
    }

    @Test
    fun hiddenPictureIsUnlockedByAWatchedVideo() {
        val activity = start()
        val grid = activity.grid(PicturesLibraryFragment::class.java)
        // Position 4 is hidden picture 21; its reopened dialog shows the thumbnail and an enabled
        // watch-video button.
        val dialog = grid.reopenedDialog(4, R.id.closeButton)
        val thumbnail = dialog.findViewById<PixelatedImageView>(R.id.pictureView)
        idleUntil { thumbnail.getBitmap() != null }
        assertTrue(dialog.findViewById<View>(R.id.watchVideoButton).isEnabled)
        dialog.findViewById<View>(R.id.watchVideoButton).performClick()

        // A watched video closes the dialog, starts the game for 21 and stores it with isUnlocked
        // set to 1.
        assertEquals(21L, gameStarted(activity))
        assertFalse(dialog.isShowing)
        assertEquals(1, background { TelriVioDatabase.get(app).getDao().getPicture(21) }?.isUnlocked)
    }

    @Test
    fun myPicturesShowPaintedOnesAndAskForAReviewOnceADay() {
        // 25 hours ago is more than a day, so the review dialog is due once my pictures load.
        prefs.reviewLastShow = Calendar.getInstance().timeInMillis - 25 * 60 * 60 * 1000
        val activity = start()
        val grid = activity.grid(MyPicturesFragment::class.java)
        idleUntil { grid.items().isNotEmpty() }
        // Only painted pictures are listed: the Animals header and picture 22.
        assertEquals(listOf("Animals", 22L), grid.items())
        val review = reviewDialog()

        review.findViewById<View>(R.id.cancelButton).performClick()
        // Cancel stamps the last show as now and keeps reviews switched on.
        assertTrue(prefs.reviewLastShow > Calendar.getInstance().timeInMillis - 60_000)
        assertTrue(prefs.reviewShow)
        // A second start within the same day opens no new dialog, so the latest dialog is still
        // the first review.
        val again = start().grid(MyPicturesFragment::class.java)
        idleUntil { again.items().isNotEmpty() }
        assertTrue(ShadowDialog.getLatestDialog() === review)
    }

    @Test
    fun reviewOpensTheStorePageAndStopsAsking() {
        // With checkActivities on, a start fails unless some activity resolves the intent, so a
        // browser for https view intents is registered.
        shadowOf(app).checkActivities(true)
        val browser = ComponentName("org.example.browser", "Browser")
        shadowOf(app.packageManager).addActivityIfNotPresent(browser)
        shadowOf(app.packageManager).addIntentFilterForActivity(browser,
            IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https") })
        val activity = start()
        reviewDialog().findViewById<View>(R.id.reviewButton).performClick()

        // The review button opens the store page for the app's package and stops further reviews.
        assertEquals("https://play.google.com/store/apps/details?id=com.telrivio",
            shadowOf(activity).nextStartedActivity.dataString)
        assertFalse(prefs.reviewShow)
    }

    @Test
    fun reviewNeverAsksAgainWhenTicked() {
        start()
        val review = reviewDialog()
        // Ticking the box before cancel turns reviews off and leaves the last show at 0.
        review.findViewById<CheckBox>(R.id.dontShowAgainCheckBox).isChecked = true
        review.findViewById<View>(R.id.cancelButton).performClick()
        assertFalse(prefs.reviewShow)
        assertEquals(0L, prefs.reviewLastShow)
    }

    @Test
    fun interstitialShowsWhenItsCounterIsDue() {
        // At COUNT - 2 a start leaves the counter as it was; at COUNT - 1 the interstitial is due
        // and the counter resets to 0.
        prefs.interstitialCounter = TelriVioPrefs.INTERSTITIAL_SHOW_COUNT - 2
        start()
        assertEquals(TelriVioPrefs.INTERSTITIAL_SHOW_COUNT - 2, prefs.interstitialCounter)
        prefs.interstitialCounter = TelriVioPrefs.INTERSTITIAL_SHOW_COUNT - 1
        start()
        assertEquals(0, prefs.interstitialCounter)
    }

    /** Starts PicturesActivity and waits until its library shows its first page. */
    private fun start(): PicturesActivity {
        val activity = Robolectric.buildActivity(PicturesActivity::class.java).setup().get()
        idleUntil { activity.grid(PicturesLibraryFragment::class.java).items().isNotEmpty() }
        return activity
    }

    private fun reviewDialog(): Dialog {
        // The review dialog is recognised by its review button, so any other dialog is ignored.
        idleUntil { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.reviewButton) != null }
        return ShadowDialog.getLatestDialog()
    }

    private fun gameStarted(activity: Activity): Long {
        // The peek waits without taking the intent; nextStartedActivity then removes it from the
        // queue.
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(GameActivity::class.java.name, intent.component?.className)
        // -1 comes back when the intent carries no picture id.
        return intent.getLongExtra("EXTRA_PICTURE_ID", -1)
    }

    private fun <T : Fragment> PicturesActivity.grid(fragment: Class<T>): RecyclerView =
        supportFragmentManager.fragments.first { fragment.isInstance(it) }.requireView().findViewById(R.id.pictures_recycler_view)

    /** The grid's items as its adapter holds them: topic names for headers, ids for pictures. */
    private fun RecyclerView.items(): List<Any> =
        (adapter!!.javaClass.getDeclaredField("objects").apply { isAccessible = true }.get(adapter) as List<*>).map {
            if (it is PictureThumb) it.id else it!!.javaClass.getDeclaredField("name").apply { isAccessible = true }.get(it)
        }

    /** The view of the item at position, bound as the grid binds it. */
    private fun RecyclerView.bound(position: Int): View {
        // The holder is new and never attached, so the rows the grid has laid out are left alone.
        val holder = adapter!!.createViewHolder(this, adapter!!.getItemViewType(position))
        adapter!!.bindViewHolder(holder, position)
        return holder.itemView
    }

    /** The view of the item at position as the grid shows it, to be tapped. */
    private fun RecyclerView.shown(position: Int): View {
        scrollToPosition(position)
        // A holder exists for the position only after the grid has laid it out following the
        // scroll.
        idleUntil { findViewHolderForAdapterPosition(position) != null }
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Taps the picture at position, closes its dialog with closeButton, and returns the one a second tap opens. */
    private fun RecyclerView.reopenedDialog(position: Int, closeButton: Int): Dialog {
        // The first dialog must be closed with closeButton before the second tap opens the one
        // returned.
        shown(position).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(closeButton).performClick()
        assertFalse(dialog.isShowing)
        shown(position).performClick()
        return ShadowDialog.getLatestDialog()
    }

    /** The pixels of the thumbnail of the picture at position, once Glide has drawn it. */
    private fun RecyclerView.thumbnail(position: Int): List<Int> {
        val view = bound(position).findViewById<PixelatedImageView>(R.id.picture_thumb_view)
        idleUntil { view.getBitmap() != null }
        val bitmap = view.getBitmap()!!
        // The thumbnail holds one pixel per cell, so the 2 x 2 picture gives a 2 x 2 bitmap, read
        // here row by row.
        assertEquals(2 to 2, bitmap.width to bitmap.height)
        return listOf(bitmap.getPixel(0, 0), bitmap.getPixel(1, 0), bitmap.getPixel(0, 1), bitmap.getPixel(1, 1))
    }

    companion object {
        /** An 1 x 1 PNG, as the server sends topic images. */
        private const val ICON = "data:image/png;base64," +
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="
    }
}
