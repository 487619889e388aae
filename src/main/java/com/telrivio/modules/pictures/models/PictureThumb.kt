/*
 * Carries one picture's grid size, palette, topic, painted progress and status flags for list
 * display, with identity reduced to the id.
 */
package com.telrivio.modules.pictures.models

data class PictureThumb(
        val id: Long,
        val cols: Int,
        val rows: Int,
        val palette: List<Int>,
        val topicName: String,
        val topicImage: String,
        val paintedPixels: String,
        val isHidden: Boolean,
        val isNew: Boolean,
        val isDone: Boolean
) {
    // Two thumbs are the same picture when their ids match
    override fun equals(other: Any?): Boolean {
        return other is PictureThumb && id == other.id
    }

    /**
     * Hashes only the id to stay consistent with equals.
     */
    override fun hashCode(): Int {
        return id.hashCode()
    }
}
