/*
 * Drives GameActivity under Robolectric with native graphics. savePictures stores two pictures
 * before each test, and start opens one of them, waits until its view has the picture and a size,
 * then draws it once. The helpers turn column-and-row cells into touch coordinates through the
 * view's offsets and cell size. Taps, drags, double taps, pinches and pans go straight to
 * dispatchTouchEvent, and the main looper's clock is advanced between them to set gesture timing.
 * The tests then check the painted image, draw history, palette, bomb count, interstitial counter,
 * and the activity that the game starts.
 */
package com.telrivio.modules.game

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.telrivio.AppTest
import com.telrivio.R
import com.telrivio.core.api.responses.PictureResponse
import com.telrivio.core.database.TelriVioDatabase
import com.telrivio.core.preferences.TelriVioPrefs
import com.telrivio.core.repositories.PictureFilesUtil
import com.telrivio.core.repositories.PicturesRepositoryImpl
import com.telrivio.core.repositories.PicturesRepositoryImplTest.Companion.topic
import com.telrivio.modules.game.view.GamePictureView
import com.telrivio.modules.painted.PaintedActivity
import com.telrivio.modules.pictures.PicturesActivity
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import kotlin.math.hypot

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GameActivityTest : AppTest() {

    private val repository by lazy { PicturesRepositoryImpl(TelriVioDatabase.get(app)) }
    private val prefs by lazy { TelriVioPrefs(app) }
    /**
     * Replaced on each start, so a second start in one test builds a new activity and leaves the
     * first one running.
     */
    private lateinit var controller: ActivityController<GameActivity>
    private val activity get() = controller.get()
    private val view get() = activity.findViewById<GamePictureView>(R.id.picture_view)
    /**
     * Only valid after start has waited for the picture to load.
     */
    private val picture get() = view.gamePicture!!

    /**
     * Picture 1, 4 x 3, red (1) and green (2) with one empty cell; its red cell at (3, 0) touches
     * no other red one:  1 1 2 1 / 1 2 2 0 / 1 1 2 2.  Picture 2: 40 x 40 cells, all blue.
     */
    @Before
    fun savePictures() = background {
        // A cell's index is row × columns + column, so cell (3, 0) of picture 1 is index 3 and
        // cell (0, 1) is index 4.
        repository.savePictures(listOf(topic(2, "Animals",
            PictureResponse(1, true, false, 10, 4, 3, listOf(1, 1, 2, 1, 1, 2, 2, 0, 1, 1, 2, 2), listOf("#FF0000", "#00FF00"), ""),
            PictureResponse(2, true, false, 10, 40, 40, List(1600) { 1 }, listOf("#0000FF"), ""))))
    }

    @Test
    fun pickedColourPaintsItsCellsAndMarksOthersWrong() {
        start(1)
        // The first palette colour is picked when the game opens.
        assertEquals("1", view.pickedColor?.number)
        tap(0, 0)
        assertEquals(Color.RED, picture.paintedImage[0])
        assertEquals(listOf(0), picture.drawHistory)

        pickPaletteColor(1)
        tap(0, 1)
        // Cell 4 is red, so green paints it with the wrong-colour mark and adds nothing to the
        // history.
        assertEquals(picture.palette[1].wrongColor, picture.paintedImage[4])
        assertEquals(listOf(0), picture.drawHistory)

        // The five green cells are at indices 2, 5, 6, 10 and 11. Painting them all makes green
        // inactive.
        listOf(2 to 0, 1 to 1, 2 to 1, 2 to 2, 3 to 2).forEach { (col, row) -> tap(col, row) }
        assertFalse(picture.palette[1].isActive)
        pickPaletteColor(0)
        pickPaletteColor(1)
        // Green is finished, so picking it leaves red picked.
        assertEquals("1", view.pickedColor?.number)
    }

    @Test
    fun eraserClearsAPaintedCell() {
        start(1)
        tap(0, 0)
        val padding = activity.resources.getDimensionPixelOffset(R.dimen.eraserButtonPadding)
        activity.findViewById<View>(R.id.eraser_button).performClick()
        assertNull(view.pickedColor)
        // The eraser's padding is halved while it is active, and picking a colour restores it.
        assertEquals(padding / 2, activity.findViewById<View>(R.id.eraser_button).paddingLeft)

        tap(0, 0)
        assertEquals(0, picture.paintedImage[0])
        // Erasing a painted cell also removes it from the history.
        assertTrue(picture.drawHistory.isEmpty())
        pickPaletteColor(0)
        assertEquals(padding, activity.findViewById<View>(R.id.eraser_button).paddingLeft)
        tap(0, 0)
        assertEquals(listOf(0), picture.drawHistory)
    }

    @Test
    fun longPressDragPaintsAndDoubleTapFillsTouchingCells() {
        start(1)
        val (x, y) = cell(0, 0)
        touch(MotionEvent.ACTION_DOWN, x, y)
        // Held for a second, the press becomes a long press, and each move after it paints the
        // cell under the finger.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The first move stays inside cell (0, 0) and starts the drag there.
        touch(MotionEvent.ACTION_MOVE, x + 1, y)
        touch(MotionEvent.ACTION_MOVE, cell(1, 0).first, y)
        touch(MotionEvent.ACTION_MOVE, x, cell(0, 1).second)
        touch(MotionEvent.ACTION_UP, x, cell(0, 1).second)
        // The drag crossed cells 0, 1 and 4, all of them red.
        assertEquals(listOf(0, 1, 4), picture.drawHistory.sorted())

        doubleTap(0, 2)
        // The double tap on cell 8 fills the touching red cell 9. Cell 3 is red but touches no
        // other red cell, so it stays unpainted.
        assertEquals(listOf(0, 1, 4, 8, 9), picture.drawHistory.sorted())

        // Above the picture, out of its cells, a double tap fills nothing.
        start(2)
        // Row -2 lies above the picture's top offset.
        doubleTap(0, -2)
        assertTrue(picture.drawHistory.isEmpty())
    }

    private fun doubleTap(col: Int, row: Int) {
        tap(col, row)
        // 100 ms after the first tap, which is inside the platform's double-tap timeout.
        tap(col, row, wait = Duration.ofMillis(100))
    }

    @Test
    fun pinchZoomsWithinItsRangeAndDragPans() {
        start(2)
        // The span grows from 200 to 400, doubling the distance between the fingers.
        pinch(200f, 400f)
        assertTrue(view.scaleFactor > 1.5f && view.scaleFactor < view.maxScaleFactor)
        pinch(100f, 2000f)
        // A span growing from 100 to 2000 would overshoot, so the scale stops at maxScaleFactor.
        assertEquals(view.maxScaleFactor, view.scaleFactor)

        // Redrawn so that the bounds follow the new zoom before the drags.
        draw()
        val translateX = view.translateX
        touch(MotionEvent.ACTION_DOWN, 100f, 100f)
        touch(MotionEvent.ACTION_MOVE, 140f, 100f)
        touch(MotionEvent.ACTION_UP, 140f, 100f)
        // A 40 px screen drag moves translateX by 40 divided by the scale, so translation is
        // measured in unzoomed picture units.
        assertEquals(40f / view.scaleFactor, view.translateX - translateX, 0.01f)
        touch(MotionEvent.ACTION_DOWN, 140f, 140f)
        touch(MotionEvent.ACTION_MOVE, 100f, 100f)
        touch(MotionEvent.ACTION_UP, 100f, 100f)
        // The opposite drag brings translateX back, and panning paints nothing.
        assertEquals(translateX, view.translateX, 0.01f)
        assertTrue(picture.drawHistory.isEmpty())
    }

    @Test
    fun bombFillsACircleAndSpendsABombThatAVideoReplenishes() {
        prefs.availableBombsCount = 1
        start(2)
        val count = activity.findViewById<TextView>(R.id.bombs_count_view)
        assertEquals("1", count.text)
        activity.findViewById<View>(R.id.bombs_button).performClick()
        assertNull(view.pickedColor)

        tap(20, 20)
        // The cells whose column and row lie within 5 of (20, 20), with column = index % 40 and
        // row = index / 40.
        val circle = (0 until 1600).filter { hypot(it % 40 - 20.0, it / 40 - 20.0) <= 5 }
        assertEquals(circle, picture.drawHistory.sorted())
        assertEquals("0", count.text)
        assertEquals(0, prefs.availableBombsCount)

        // With no bombs left, the button opens a dialog instead of arming a bomb.
        activity.findViewById<View>(R.id.bombs_button).performClick()
        var dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(R.id.useButton).performClick()
        assertEquals("No bombs left", ShadowToast.getTextOfLatestToast())
        dialog.findViewById<View>(R.id.replenishBombsButton).performClick()
        // Replenishing sets the count to 3.
        assertEquals(3, prefs.availableBombsCount)
        dialog = ShadowDialog.getLatestDialog()
        assertEquals("x3", dialog.findViewById<TextView>(R.id.bombsAvailableCountView).text)
        dialog.findViewById<View>(R.id.useButton).performClick()
        assertFalse(dialog.isShowing)
        tap(0, 0)
        // The bomb armed by the dialog spends one of the 3.
        assertEquals("2", count.text)
    }

    @Test
    fun progressIsSavedWhenTheGameIsLeft() {
        start(1)
        tap(0, 0)
        controller.pause().stop()
        // Saving on stop finishes in the background, so the test waits for the history file.
        idleUntil { PictureFilesUtil().readDrawHistory(1) == listOf(0) }

        start(1)
        assertEquals(Color.RED, picture.paintedImage[0])
    }

    @Test
    fun lastCellFinishesThePictureIntoThePaintedScreen() {
        // Every red cell (0, 1, 3, 4, 8 and 9) is already in the history, so only green cells are
        // left to paint.
        background { repository.saveDrawHistory(repository.getGamePicture(1).apply { drawHistory.addAll(listOf(0, 1, 3, 4, 8, 9)) }) }
        start(1)
        listOf(2 to 0, 1 to 1, 2 to 1, 2 to 2).forEach { (col, row) -> tap(col, row) }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.done_view).visibility)
        tap(3, 2)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.done_view).visibility)
        // Finishing a picture sets the counter to one below the show count.
        assertEquals(TelriVioPrefs.INTERSTITIAL_SHOW_COUNT - 1, prefs.interstitialCounter)

        // The switch to the painted screen comes after a delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(activity.isFinishing)
        val painted = shadowOf(activity).nextStartedActivity
        assertEquals(PaintedActivity::class.java.name, painted.component?.className)
        assertEquals(1L, painted.getLongExtra("EXTRA_PICTURE_ID", -1))
        assertTrue(painted.getBooleanExtra("EXTRA_RESTART_PICTURES_ACTIVITY_AT_BACK", false))
    }

    @Test
    fun backCountsTheSessionTowardsTheInterstitial() {
        start(1)
        activity.onBackPressed()
        // A short session adds 1 to the counter.
        assertEquals(1, prefs.interstitialCounter)
        assertEquals(PicturesActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)

        start(1)
        GameActivity::class.java.getDeclaredField("startTimeInMillis").apply { isAccessible = true }
            .set(activity, System.currentTimeMillis() - 6 * 60 * 1000)
        activity.onBackPressed()
        // A long session sets the counter to one below the show count.
        assertEquals(TelriVioPrefs.INTERSTITIAL_SHOW_COUNT - 1, prefs.interstitialCounter)
    }

    @Test
    fun doneButtonOpensThePaintedScreen() {
        start(1)
        activity.findViewById<View>(R.id.done_button).performClick()
        val painted = shadowOf(activity).nextStartedActivity
        assertEquals(PaintedActivity::class.java.name, painted.component?.className)
        assertEquals(1L, painted.getLongExtra("EXTRA_PICTURE_ID", -1))
    }

    @Test
    fun emptyPictureLeavesTheCanvasAsItFoundIt() {
        // A 0 x 0 picture with no cells.
        background { repository.savePictures(listOf(topic(2, "Animals", PictureResponse(3, true, false, 10, 0, 0, emptyList(), listOf("#0000FF"), "")))) }
        start(3)
        draw()
        val drawer = GamePictureView::class.java.getDeclaredField("drawer").apply { isAccessible = true }.get(view)
        // A Canvas starts with a save count of 1, so 1 here means every save while drawing was
        // restored.
        assertEquals(1, (drawer.javaClass.getDeclaredField("baseCanvas").apply { isAccessible = true }.get(drawer) as Canvas).saveCount)
    }

    private fun start(id: Long) {
        controller = Robolectric.buildActivity(GameActivity::class.java, GameActivity.getNewActivityIntent(app, id)).setup()
        // The picture loads in the background, and touches need a laid-out view.
        idleUntil { view.gamePicture != null && view.width > 0 }
        draw()
    }

    /** Draws the picture view, as a frame does, which sets the bounds that touches map through. */
    private fun draw() = view.draw(Canvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)))

    private fun pickPaletteColor(position: Int) {
        val palette = activity.findViewById<RecyclerView>(R.id.palette_recycler_view)
        // The palette binds its rows on the main looper.
        idleUntil { palette.findViewHolderForAdapterPosition(position) != null }
        palette.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    /**
     * The centre of the cell, at the cell size the view uses.
     */
    private fun cell(col: Int, row: Int) =
        view.leftOffset + (col + 0.5f) * view.pixelSizeMin to view.topOffset + (row + 0.5f) * view.pixelSizeMin

    /** Taps the cell after wait, by default long enough for the taps not to make a double tap. */
    private fun tap(col: Int, row: Int, wait: Duration = Duration.ofSeconds(1)) {
        // Waiting first lets the previous tap's double-tap window pass.
        shadowOf(Looper.getMainLooper()).idleFor(wait)
        val (x, y) = cell(col, row)
        touch(MotionEvent.ACTION_DOWN, x, y)
        touch(MotionEvent.ACTION_UP, x, y)
    }

    private fun touch(action: Int, x: Float, y: Float) {
        val time = SystemClock.uptimeMillis()
        // The down time equals the event time, so each event reads as a fresh gesture start.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0))
    }

    /** Two fingers about the view's centre, their distance going from span to span. */
    private fun pinch(from: Float, to: Float) {
        val down = SystemClock.uptimeMillis()
        fun event(action: Int, span: Float, pointers: Int) = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, pointers,
            Array(pointers) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } },
            Array(pointers) { MotionEvent.PointerCoords().apply { x = view.width / 2f + (it - 0.5f) * span; y = view.height / 2f } },
            0, 0, 1f, 1f, 0, 0, 0, 0)
        // Pointer index 1 goes into the action so the event is read as the second finger.
        val second = 1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT
        view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, from, 1))
        view.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN or second, from, 2))
        // Ten moves 10 ms apart spread the span evenly; from 200 to 400, step 5 gives a span of
        // 300.
        for (step in 1..10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, from + (to - from) * step / 10, 2))
        }
        view.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_UP or second, to, 2))
        view.dispatchTouchEvent(event(MotionEvent.ACTION_UP, to, 1))
        // Lets the gesture detectors finish before the test reads the result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }
}
