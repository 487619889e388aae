/*
 * Implements the picture repository on the database DAO and PictureFilesUtil. Metadata and flags
 * go into database rows, while pixel lists and draw histories go into Paper entries keyed by
 * picture id. savePictures syncs server topics, and getPicturesLibrary joins three DAO queries
 * into one ordered sequence. saveDrawHistory and restartPicture update the row flags and the
 * history entry together.
 */
package com.telrivio.core.repositories

import android.graphics.Color

import com.google.gson.Gson
import com.telrivio.core.api.responses.TopicResponse
import com.telrivio.core.converters.PictureEntityToGamePictureConverter
import com.telrivio.core.converters.PictureEntityToPaintedPictureConverter
import com.telrivio.core.converters.PictureWithTopicEntityToPictureThumbConverter
import com.telrivio.core.database.TelriVioDatabase
import com.telrivio.core.database.entities.Picture
import com.telrivio.core.database.entities.PictureWithTopic
import com.telrivio.core.database.entities.Topic
import com.telrivio.core.utils.TimeUtils
import com.telrivio.modules.game.models.GamePicture
import com.telrivio.modules.painted.models.PaintedPicture
import com.telrivio.modules.pictures.models.PictureThumb

import java.util.Calendar

class PicturesRepositoryImpl(
    private val database: TelriVioDatabase
) : PicturesRepository {

    private val pictureFilesUtil = PictureFilesUtil()

    override fun savePictures(topics: List<TopicResponse>) {
        for (topicResponse in topics) {
            // This id list is read before any write, and its pictures are skipped below, so they
            // keep their local row and image. A missing topic id falls back to -1.
            val alreadyPaintedOrUnlocked =
                database.getDao().getPaintedOrUnlockedPicturesIds(topicResponse.id ?: -1L)
            // Active topics are upserted along with their pictures. An inactive topic has its
            // pictures deleted instead.
            if (topicResponse.is_active == true) {
                database.getDao().insertOrUpdateTopic(
                    Topic(
                        id = topicResponse.id ?: -1L,
                        name = topicResponse.name ?: "",
                        image = topicResponse.image ?: "",
                        isActive = if (topicResponse.is_active == true) 1 else 0
                    )
                )

                topicResponse.pictures?.forEach { pictureResponse ->
                    if (!alreadyPaintedOrUnlocked.contains(pictureResponse.id)) {
                        val image = pictureResponse.image ?: listOf()
                        // Color.parseColor turns palette strings into ARGB ints, which are stored
                        // as a JSON array string. A malformed color throws out of savePictures.
                        val colors =
                            pictureResponse.palette?.map { Color.parseColor(it) } ?: listOf()
                        val colorsAsString = Gson().toJson(colors)
                        // An inserted or refreshed row starts locked, unpainted and not done, with
                        // an empty draw history. createdAtMillis is derived from created_at using
                        // TimeUtils.FORMAT_DATE_TIME.
                        val entity = Picture(
                            id = pictureResponse.id ?: -1L,
                            rows = pictureResponse.rows ?: -1,
                            cols = pictureResponse.cols ?: -1,
                            palette = colorsAsString,
                            topicId = topicResponse.id ?: -1L,
                            isActive = if (pictureResponse.is_active == true) 1 else 0,
                            isHidden = if (pictureResponse.is_hidden == true) 1 else 0,
                            isUnlocked = 0,
                            isPainted = 0,
                            isDone = 0,
                            drawHistory = "",
                            createdAt = pictureResponse.created_at ?: "",
                            createdAtMillis = TimeUtils.convert(
                                pictureResponse.created_at ?: "",
                                TimeUtils.FORMAT_DATE_TIME
                            ).timeInMillis
                        )

                        database.getDao().insertOrUpdatePicture(entity)
                        // Image values are shifted down by one before storing, so a server value
                        // of 1 is stored as 0.
                        pictureFilesUtil.writeImage(
                            pictureResponse.id ?: -1L,
                            image.map { it - 1 }.toList()
                        )
                    }
                }
            } else {
                // Here the delete is by topic id, unlike removePictures, which passes picture ids.
                database.getDao().deletePictures(topicResponse.id ?: -1L)
            }
        }
    }

    override fun removePictures(ids: List<Long>) {
        database.getDao().deletePictures(ids)
    }

    // Pages through new default pictures first, then non-default ones, then the remaining defaults.
    override fun getPicturesLibrary(offset: Int, limit: Int): List<PictureThumb> {
        val calendar = Calendar.getInstance()
        // Pictures created within the last three days count as new. The cutoff is recomputed on
        // every call, so segment sizes can change between pages.
        calendar.add(Calendar.DAY_OF_MONTH, -3)
        val timestamp = calendar.timeInMillis
        val dao = database.getDao()
        // These counts map an absolute offset onto three segments: new defaults, then
        // non-defaults, then older defaults.
        val newDefaultPicturesCount = dao.getNewDefaultPicturesCount(timestamp)
        val nonDefaultPicturesCount = dao.getNonDefaultPicturesCount()
        val result = mutableListOf<PictureThumb>()
        var currentOffset = offset
        var currentLimit = limit
        // Example with offset 25, limit 20, 10 new and 8 non-default pictures. The offset skips
        // the new segment (25-10=15), then the non-default one (15-8=7), and older defaults are
        // read from 7.
        if (currentOffset < newDefaultPicturesCount) {
            val newPictures =
                mapToPicturesThumb(dao.getNewPictures(timestamp, currentOffset, currentLimit))
            // Items from the first segment are relabelled with the topic name new.
            result.addAll(newPictures.map { it.copy(topicName = "new") })
            // Example with offset 5, limit 20 and 10 new pictures. Five new items come back,
            // leaving a limit of 15 for the next segment, which starts at its own offset 0.
            if (newPictures.size <= currentLimit) {
                currentLimit -= newPictures.size
                currentOffset = 0
            }
        } else {
            currentOffset -= newDefaultPicturesCount
        }
        if (currentLimit > 0) {
            // The offset lies past the whole non-default segment, so that segment is skipped and
            // the rest of the offset carries into the default query.
            if (currentOffset >= nonDefaultPicturesCount) {
                currentOffset -= nonDefaultPicturesCount
            } else {
                val nonDefaultPictures =
                    mapToPicturesThumb(dao.getNonDefaultPictures(currentOffset, currentLimit))
                result.addAll(nonDefaultPictures)
                if (nonDefaultPictures.size <= currentLimit) {
                    currentLimit -= nonDefaultPictures.size
                    currentOffset = 0
                }
            }
        }
        if (currentLimit > 0) {
            val pictures =
                mapToPicturesThumb(
                    dao.getDefaultPicturesExceptNew(
                        timestamp,
                        currentOffset,
                        currentLimit
                    )
                )
            result.addAll(pictures)
        }

        return result
    }

    override fun getMyPictures(offset: Int, limit: Int): List<PictureThumb> {
        return mapToPicturesThumb(database.getDao().getMyPictures(offset, limit))
    }

    /**
     * Creates one converter per call and maps every row to a thumbnail.
     */
    private fun mapToPicturesThumb(list: List<PictureWithTopic>): List<PictureThumb> {
        return PictureWithTopicEntityToPictureThumbConverter().run {
            list.map { this.convert(it) }.toMutableList()
        }
    }

    override fun getGamePicture(id: Long): GamePicture {
        // The !! throws if no row exists for the id. The image and history come from Paper, where
        // a missing entry yields an empty list.
        val picture = database.getDao().getPicture(id)!!
        val img = pictureFilesUtil.readImage(picture.id ?: -1L)
        val drawHistory = pictureFilesUtil.readDrawHistory(picture.id ?: -1L)
        return PictureEntityToGamePictureConverter().convert(picture, img, drawHistory)
    }

    /**
     * Loads the same way as getGamePicture, but converts for the painted view.
     */
    override fun getPaintedPicture(id: Long): PaintedPicture {
        val picture = database.getDao().getPicture(id)!!
        val img = pictureFilesUtil.readImage(picture.id ?: -1L)
        val drawHistory = pictureFilesUtil.readDrawHistory(picture.id ?: -1L)
        return PictureEntityToPaintedPictureConverter().convert(picture, img, drawHistory)
    }

    override fun saveDrawHistory(gamePicture: GamePicture) {
        // The row stores only the history length as a string, so 12 strokes are saved as 12. The
        // full list goes to the Paper entry below.
        database.getDao().updatePictureDrawHistory(
            gamePicture.id,
            gamePicture.drawHistory.size.toString()
        )
        // The painted flag means at least one history entry exists, while the done flag below
        // copies gamePicture.isPainted.
        database.getDao().updatePictureIsPainted(
            gamePicture.id,
            if (gamePicture.drawHistory.isNotEmpty()) 1 else 0
        )
        database.getDao().updatePictureIsDone(gamePicture.id, if (gamePicture.isPainted) 1 else 0)
        pictureFilesUtil.writeDrawHistory(gamePicture.id, gamePicture.drawHistory)
    }

    /**
     * Resets the row to an unpainted state with history length 0 and empties the history entry.
     * The image entry is kept.
     */
    override fun restartPicture(pictureId: Long) {
        database.getDao().updatePictureDrawHistory(pictureId, "0")
        database.getDao().updatePictureIsPainted(pictureId, 0)
        database.getDao().updatePictureIsDone(pictureId, 0)
        pictureFilesUtil.writeDrawHistory(pictureId, listOf())
    }

    override fun setUnlocked(pictureId: Long, unlocked: Boolean) {
        // The flag is stored as 1 or 0.
        database.getDao().updatePictureIsUnlocked(pictureId, if (unlocked) 1 else 0)
    }
}
