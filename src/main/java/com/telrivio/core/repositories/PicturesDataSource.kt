/*
 * Supplies picture thumbnails to the paging library by position. The paintedOnly flag, fixed at
 * construction, decides whether pages come from the user's own pictures or from the full library.
 */
package com.telrivio.core.repositories

import androidx.paging.PositionalDataSource

import com.telrivio.modules.pictures.models.PictureThumb

class PicturesDataSource(
    private val repository: PicturesRepository,
    private val paintedOnly: Boolean
) : PositionalDataSource<PictureThumb>() {
    override fun loadInitial(params: LoadInitialParams, callback: LoadInitialCallback<PictureThumb>) {
        // The two-argument onResult reports the start position without a total count, so the list
        // size is not known in advance.
        callback.onResult(loadPictures(params.requestedStartPosition, params.requestedLoadSize), params.requestedStartPosition)
    }

    override fun loadRange(params: LoadRangeParams, callback: LoadRangeCallback<PictureThumb>) {
        callback.onResult(loadPictures(params.startPosition, params.loadSize))
    }

    /**
     * Both repository calls take startPosition as the offset and loadSize as the limit.
     */
    private fun loadPictures(startPosition: Int, loadSize: Int): List<PictureThumb> {
        return if (paintedOnly)
            repository.getMyPictures(startPosition, loadSize)
        else
            repository.getPicturesLibrary(startPosition, loadSize)
    }
}
