/*
 * Room data access for the pictures and topics tables. Inserts replace any row with the same key,
 * and the UPDATE queries change one picture's draw history or flags by id. List queries join each
 * picture to its topic and page with LIMIT and OFFSET. None of them has ORDER BY, so the row order
 * is whatever SQLite returns.
 */
package com.telrivio.core.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.telrivio.core.database.entities.Picture
import com.telrivio.core.database.entities.PictureWithTopic
import com.telrivio.core.database.entities.Topic

@Dao
interface TelriVioDAO {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertOrUpdatePicture(picture: Picture)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertOrUpdateTopic(topic: Topic)

    /**
     * Returns null when no picture has that id.
     */
    @Query("SELECT * FROM pictures WHERE id = :id")
    fun getPicture(id: Long): Picture?

    @Query("SELECT id FROM pictures WHERE (is_painted=1 OR is_unlocked=1)")
    fun getPaintedOrUnlockedPicturesIds(): List<Long>

    /**
     * Same filter as the overload above, narrowed to one topic.
     */
    @Query("SELECT id FROM pictures WHERE (is_painted=1 OR is_unlocked=1) AND topic_id = :topicId")
    fun getPaintedOrUnlockedPicturesIds(topicId: Long): List<Long>

    /**
     * Saving a draw history also sets is_painted to 1 in the same statement, so no separate flag
     * update is needed.
     */
    @Query("UPDATE pictures SET draw_history=:drawHistory, is_painted=1 WHERE id=:pictureId")
    fun updatePictureDrawHistory(pictureId: Long, drawHistory: String)

    @Query("UPDATE pictures SET is_unlocked=:isUnlocked WHERE id=:pictureId")
    fun updatePictureIsUnlocked(pictureId: Long, isUnlocked: Int)

    @Query("UPDATE pictures SET is_painted=:isPainted WHERE id=:pictureId")
    fun updatePictureIsPainted(pictureId: Long, isPainted: Int)

    @Query("UPDATE pictures SET is_done=:isDone WHERE id=:pictureId")
    fun updatePictureIsDone(pictureId: Long, isDone: Int)

    /**
     * Overloaded: this one deletes a whole topic's pictures, the next deletes an explicit id list.
     */
    @Query("DELETE FROM pictures WHERE topic_id = :topicId")
    fun deletePictures(topicId: Long)

    @Query("DELETE FROM pictures WHERE id IN (:pictureIds)")
    fun deletePictures(pictureIds: List<Long>)

    /**
     * The inner join means pictures whose topic_id matches no topic row are never counted.
     */
    @Query("SELECT COUNT(p.id) FROM pictures p INNER JOIN topics t ON p.topic_id = t.id WHERE t.default_topic = 0")
    fun getNonDefaultPicturesCount(): Int

    @Query("SELECT COUNT(p.id) FROM pictures p " +
            "INNER JOIN topics t ON p.topic_id = t.id " +
            "WHERE t.default_topic = 1 AND strftime('%s',p.created_at) > :newTimeBoundary")
    fun getNewDefaultPicturesCount(newTimeBoundary: Long): Int

    /**
     * The aliases topic_name and topic_image, plus the raw flag and date columns, fill the
     * PictureWithTopic fields that the thumbnail converter reads.
     */
    @Query("SELECT p.id, p.cols, p.rows, p.palette, t.name AS topic_name, t.image AS topic_image, p.is_hidden, p.is_unlocked, p.is_done, p.created_at, p.draw_history " +
            "FROM pictures p INNER JOIN topics t ON p.topic_id = t.id WHERE t.default_topic = 0 LIMIT :limit OFFSET :offset")
    fun getNonDefaultPictures(offset: Int = 0, limit: Int = 10): List<PictureWithTopic>

    @Query("SELECT p.id, p.cols, p.rows, p.palette, t.name AS topic_name, t.image AS topic_image, p.is_hidden, p.is_unlocked, p.is_done, p.created_at, p.draw_history " +
            "FROM pictures p INNER JOIN topics t ON p.topic_id = t.id WHERE t.default_topic = 1 AND strftime('%s',p.created_at) <= :newTimeBoundary LIMIT :limit OFFSET :offset")
    fun getDefaultPicturesExceptNew(newTimeBoundary: Long, offset: Int = 0, limit: Int = 10): List<PictureWithTopic>

    @Query("SELECT p.id, p.cols, p.rows, p.palette, t.name AS topic_name, t.image AS topic_image, p.is_hidden, p.is_unlocked, p.is_done, p.created_at, p.draw_history " +
            "FROM pictures p INNER JOIN topics t ON p.topic_id = t.id WHERE t.default_topic = 1 AND strftime('%s',p.created_at) > :newTimeBoundary LIMIT :limit OFFSET :offset")
    fun getNewPictures(newTimeBoundary: Long, offset: Int = 0, limit: Int = 10): List<PictureWithTopic>

    @Query("SELECT p.id, p.cols, p.rows, p.palette, t.name AS topic_name, t.image AS topic_image, p.is_hidden, p.is_unlocked, p.is_done, p.created_at, p.draw_history " +
            "FROM pictures p INNER JOIN topics t ON p.topic_id = t.id WHERE (p.is_unlocked=1 OR p.is_painted=1) LIMIT :limit OFFSET :offset")
    /**
     * Returns every unlocked or painted picture from any topic, default or not, and pages by 20
     * where the other lists use 10.
     */
    fun getMyPictures(offset: Int = 0, limit: Int = 20): List<PictureWithTopic>
}
