/*
 * Declares picture storage operations: syncing topics from the server, paging thumbnails, loading
 * one picture for play or display, and recording drawing progress and unlock state.
 */
package com.telrivio.core.repositories

import com.telrivio.core.api.responses.TopicResponse
import com.telrivio.modules.game.models.GamePicture
import com.telrivio.modules.painted.models.PaintedPicture
import com.telrivio.modules.pictures.models.PictureThumb

interface PicturesRepository {
    fun savePictures(topics: List<TopicResponse>)

    fun removePictures(ids: List<Long>)

    /**
     * The offset and limit count thumbnails, as positions from the paging data source.
     */
    fun getPicturesLibrary(offset: Int, limit: Int): List<PictureThumb>

    fun getMyPictures(offset: Int, limit: Int): List<PictureThumb>

    fun getGamePicture(id: Long): GamePicture

    fun getPaintedPicture(id: Long): PaintedPicture

    fun saveDrawHistory(gamePicture: GamePicture)

    fun restartPicture(pictureId: Long)

    fun setUnlocked(pictureId: Long, unlocked: Boolean)
}
