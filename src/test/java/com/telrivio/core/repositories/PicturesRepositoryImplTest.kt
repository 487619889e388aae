/*
 * Exercises PicturesRepositoryImpl against a real Room database and the picture files. Each
 * repository call runs inside AppTest.background because Room refuses queries on the main thread.
 * The companion builders make every picture 2 x 2 with a red and green palette unless a test
 * overrides its image, creation time or hidden flag. The tests cover saving and resending topics,
 * removal, library order and paging, painted pictures, game progress and restart, and the paging
 * source behind the lists.
 */
package com.telrivio.core.repositories

import android.graphics.Color
import androidx.paging.PositionalDataSource
import com.telrivio.AppTest
import com.telrivio.core.api.responses.PictureResponse
import com.telrivio.core.api.responses.TopicResponse
import com.telrivio.core.database.TelriVioDatabase
import com.telrivio.core.utils.TimeUtils
import com.telrivio.modules.pictures.models.PictureThumb
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class PicturesRepositoryImplTest : AppTest() {

    /**
     * Lazy so that the database is built after resetApp has cleared the previous singleton.
     */
    private val repository by lazy { PicturesRepositoryImpl(TelriVioDatabase.get(app)) }

    @Test
    fun savesTopicsWithTheirPicturesAndImages() {
        background { repository.savePictures(listOf(topic(2, "Animals", picture(21), picture(22, hidden = true)))) }

        val thumbs = background { repository.getPicturesLibrary(0, 10) }
        assertEquals(listOf(21L, 22L), thumbs.map { it.id }.sorted())
        // The hex strings of the response are parsed into colour ints, so "#FF0000" becomes
        // Color.RED.
        assertEquals(listOf(Color.RED, Color.GREEN), thumbs[0].palette)
        // The image file holds the response's cells exactly as sent.
        assertEquals(listOf(0, 1, -1, 0), PictureFilesUtil().readImage(21))
        assertTrue(thumbs.single { it.id == 22L }.isHidden)
        assertFalse(thumbs.single { it.id == 21L }.isHidden)

        background { repository.setUnlocked(22, true) }
        // Unlocking a hidden picture clears isHidden in the library.
        assertFalse(background { repository.getPicturesLibrary(0, 10) }.single { it.id == 22L }.isHidden)
    }

    @Test
    fun keepsPaintedPicturesWhenTopicsComeAgainOrGo() {
        background {
            repository.savePictures(listOf(topic(2, "Animals", picture(21), picture(22), picture(23))))
            // One cell in the draw history is enough to count the picture as painted.
            repository.saveDrawHistory(repository.getGamePicture(21).apply { drawHistory.add(0) })
            repository.setUnlocked(22, true)
            // Sent again with another image: the painted and the unlocked one keep theirs.
            repository.savePictures(listOf(topic(2, "Animals", picture(21, listOf(2, 2, 2, 2)), picture(22, listOf(2, 2, 2, 2)))))
        }
        // The resent image [2, 2, 2, 2] is not written for picture 21, which is painted.
        assertEquals(listOf(0, 1, -1, 0), PictureFilesUtil().readImage(21))
        assertEquals(listOf(0, 1, -1, 0), PictureFilesUtil().readImage(22))

        // Picture 23 is removed, but picture 21 stays because it is painted.
        background { repository.removePictures(listOf(21, 23)) }
        assertEquals(listOf(21L, 22L), background { repository.getPicturesLibrary(0, 10) }.map { it.id }.sorted())

        // An inactive topic takes its unpainted pictures with it.
        background { repository.savePictures(listOf(topic(2, "Animals", active = false))) }
        val dao = TelriVioDatabase.get(app).getDao()
        assertEquals(21L, background { dao.getPicture(21) }?.id)
        // Unlocked but unpainted, picture 22 goes with its inactive topic, while the painted
        // picture 21 stays.
        assertNull(background { dao.getPicture(22) })
    }

    @Test
    fun libraryListsNewThenOtherTopicsThenOlderDefaultPictures() {
        // Pictures 1 to 5 are created 1 to 5 minutes ago. The default creation time is the fixed
        // date in OLD.
        val newPictures = (1L..5L).map { picture(it, createdAt = minutesAgo(it)) }
        val olderPictures = (6L..15L).map { picture(it) }
        background {
            repository.savePictures(listOf(topic(1, "default", *(newPictures + olderPictures).toTypedArray()),
                topic(2, "Animals", *(21L..30L).map { picture(it) }.toTypedArray())))
        }

        val first = background { repository.getPicturesLibrary(0, 10) }
        // Newest first, which here is also id order: picture 1 is 1 minute old and picture 5 is 5
        // minutes old.
        assertEquals(listOf(1L, 2L, 3L, 4L, 5L), first.take(5).map { it.id })
        // New pictures are listed under the name "new" instead of their own topic's name.
        assertTrue(first.take(5).all { it.topicName == "new" && it.isNew })
        assertEquals(listOf("Animals"), first.drop(5).map { it.topicName }.distinct())
        // The library has 25 rows: 5 new at 0 to 4, 10 Animals at 5 to 14, then 10 older default
        // pictures. Offset 12 therefore gives Animals at 12 to 14 (3) and default pictures at 15
        // to 21 (7).
        val later = background { repository.getPicturesLibrary(12, 10) }
        assertEquals(3, later.count { it.topicName == "Animals" })
        assertEquals(7, later.count { it.topicName == "default" && !it.isNew })
        // Positions 0 to 9 and 12 to 21 do not overlap, so all 20 ids are distinct.
        assertEquals(20, (first + later).map { it.id }.distinct().size)
    }

    @Test
    fun myPicturesArePaintedOnesPaged() {
        background {
            repository.savePictures(listOf(topic(2, "Animals", *(21L..26L).map { picture(it) }.toTypedArray())))
            (21L..25L).forEach { repository.saveDrawHistory(repository.getGamePicture(it).apply { drawHistory.add(0) }) }
        }
        // Two pages of 3 starting at 0 and 3 hold the 5 painted pictures. Picture 26 is never
        // painted.
        val pages = background { repository.getMyPictures(0, 3) + repository.getMyPictures(3, 3) }
        assertEquals((21L..25L).toList(), pages.map { it.id }.sorted())
    }

    @Test
    fun gamePictureProgressIsSavedAndRestarted() {
        background { repository.savePictures(listOf(topic(2, "Animals", picture(21)))) }
        val unpainted = background { repository.getPicturesLibrary(0, 10) }.single()
        val game = background { repository.getGamePicture(21) }
        // Palette numbers are 1-based strings.
        assertEquals(listOf("1", "2"), game.palette.map { it.number })
        assertEquals(listOf(Color.RED, Color.GREEN), game.palette.map { it.color })
        assertFalse(game.isPainted)

        // The history holds cell indices. Painting cells 0, 1 and 3 of the image [1, 2, 0, 1]
        // gives red, green and red, and cell 2 is empty.
        game.drawHistory.addAll(listOf(0, 1, 3))
        background { repository.saveDrawHistory(game) }
        val saved = background { repository.getGamePicture(21) }
        assertEquals(listOf(Color.RED, Color.GREEN, 0, Color.RED), saved.paintedImage)
        assertTrue(saved.isPainted)
        // Both red cells, 0 and 3, are painted, so red is finished and inactive.
        assertFalse(saved.palette[0].isActive)
        val thumb = background { repository.getMyPictures(0, 10) }.single()
        assertTrue(thumb.isDone)
        // Three cells in the history give "3".
        assertEquals("3", thumb.paintedPixels)
        // The same picture painted further is the same thumb, in a hash set too.
        assertEquals(hashSetOf(unpainted), hashSetOf(thumb))

        val painted = background { repository.getPaintedPicture(21) }
        assertEquals(listOf(Color.RED, Color.GREEN, 0, Color.RED), painted.paintedImage)
        assertEquals(listOf(0, 1, 3), painted.drawHistory)
        assertEquals(0xFFE3E3E3.toInt(), painted.grayScaleImage[0])

        // Restarting clears the history, and the picture drops out of My Pictures.
        background { repository.restartPicture(21) }
        assertTrue(background { repository.getGamePicture(21) }.drawHistory.isEmpty())
        assertTrue(background { repository.getMyPictures(0, 10) }.isEmpty())
    }

    @Test
    fun pagingSourceLoadsLibraryAndMyPictures() {
        background {
            repository.savePictures(listOf(topic(2, "Animals", *(21L..35L).map { picture(it) }.toTypedArray())))
            repository.saveDrawHistory(repository.getGamePicture(30).apply { drawHistory.add(0) })
        }
        // false builds the library source; the source built with true at the end of this test
        // lists painted pictures.
        val library = PicturesSourceFactory(repository, false).create() as PositionalDataSource<PictureThumb>
        val first = mutableListOf<PictureThumb>()
        val rest = mutableListOf<PictureThumb>()
        background {
            // Start 0, load size 10, page size 10, no placeholders. Only the two-argument onResult
            // collects data, the variant that reports no total count.
            library.loadInitial(PositionalDataSource.LoadInitialParams(0, 10, 10, false),
                object : PositionalDataSource.LoadInitialCallback<PictureThumb>() {
                    override fun onResult(data: List<PictureThumb>, position: Int, totalCount: Int) {}
                    override fun onResult(data: List<PictureThumb>, position: Int) { first.addAll(data) }
                })
            // The next range starts at 10, so the remaining 5 of the 15 pictures come back.
            library.loadRange(PositionalDataSource.LoadRangeParams(10, 10),
                object : PositionalDataSource.LoadRangeCallback<PictureThumb>() {
                    override fun onResult(data: List<PictureThumb>) { rest.addAll(data) }
                })
        }
        assertEquals(10, first.size)
        assertEquals(5, rest.size)
        assertEquals(15, (first + rest).map { it.id }.distinct().size)

        // After an invalidation while scrolled down, the first load reports where it starts.
        var reported = -1
        background {
            // Asked to start at 10, as after an invalidation while scrolled down, the source
            // reports 10 as its position.
            library.loadInitial(PositionalDataSource.LoadInitialParams(10, 10, 10, false),
                object : PositionalDataSource.LoadInitialCallback<PictureThumb>() {
                    override fun onResult(data: List<PictureThumb>, position: Int, totalCount: Int) {}
                    override fun onResult(data: List<PictureThumb>, position: Int) { reported = position }
                })
        }
        assertEquals(10, reported)

        val mine = mutableListOf<PictureThumb>()
        background {
            (PicturesSourceFactory(repository, true).create() as PositionalDataSource<PictureThumb>)
                .loadRange(PositionalDataSource.LoadRangeParams(0, 10),
                    object : PositionalDataSource.LoadRangeCallback<PictureThumb>() {
                        override fun onResult(data: List<PictureThumb>) { mine.addAll(data) }
                    })
        }
        // Only picture 30 was painted.
        assertEquals(listOf(30L), mine.map { it.id })
    }

    companion object {
        /**
         * A fixed past date, well before the minutes-ago times that mark pictures as new.
         */
        private const val OLD = "2020-01-01T10:00:00.000Z"

        /**
         * A time this many minutes before now, in TimeUtils' date-time format.
         */
        fun minutesAgo(minutes: Long): String = TimeUtils.convert(
            Calendar.getInstance().apply { add(Calendar.MINUTE, -minutes.toInt()) }, TimeUtils.FORMAT_DATE_TIME)

        /** A 2 x 2 picture of palette red and green with one empty cell. */
        fun picture(id: Long, image: List<Int> = listOf(1, 2, 0, 1), createdAt: String = OLD, hidden: Boolean = false) =
            PictureResponse(id, true, hidden, 10, 2, 2, image, listOf("#FF0000", "#00FF00"), createdAt)

        fun topic(id: Long, name: String, vararg pictures: PictureResponse, active: Boolean = true) =
            TopicResponse(id, name, "", active, pictures.toList())
    }
}
