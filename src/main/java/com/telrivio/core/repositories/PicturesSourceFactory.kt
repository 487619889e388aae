/*
 * Builds a new PicturesDataSource on each create call with the same repository and paintedOnly
 * flag, so a replaced source runs the same query.
 */
package com.telrivio.core.repositories

import androidx.paging.DataSource

import com.telrivio.modules.pictures.models.PictureThumb

class PicturesSourceFactory(
    private val repository: PicturesRepository,
    private val paintedOnly: Boolean
) : DataSource.Factory<Int, PictureThumb>() {
    override fun create(): DataSource<Int, PictureThumb> {
        return PicturesDataSource(repository, paintedOnly)
    }
}
