/*
 * Stores two integer lists per picture id in the Paper key-value store: the image and the draw
 * history. Each list has its own key, built from a prefix and the id.
 */
package com.telrivio.core.repositories

import io.paperdb.Paper

class PictureFilesUtil {

    companion object {
        private const val PREFIX_IMAGE = "image"
        private const val PREFIX_DRAW_HISTORY = "draw_history"
    }

    fun readImage(id: Long): List<Int> {
        return try {
            // A missing key reads as null and becomes an empty list. Any read exception also gives
            // an empty list, so callers cannot tell absent data from unreadable data.
            Paper.book().read(getImageKey(id)) ?: mutableListOf()
        } catch (e: Exception) {
            mutableListOf()
        }
    }

    fun readDrawHistory(id: Long): List<Int> {
        return try {
            Paper.book().read(getDrawHistoryKey(id)) ?: mutableListOf()
        } catch (e: Exception) {
            mutableListOf()
        }
    }

    fun writeImage(id: Long, image: List<Int>) {
        // This replaces any earlier list under the same key. Write exceptions are not caught here,
        // unlike reads.
        Paper.book().write(getImageKey(id), image)
    }

    fun writeDrawHistory(id: Long, drawHistory: List<Int>) {
        Paper.book().write(getDrawHistoryKey(id), drawHistory)
    }

    private fun getImageKey(id: Long): String {
        // For id 42 this gives image_42.
        return "${PREFIX_IMAGE}_$id"
    }

    private fun getDrawHistoryKey(id: Long): String {
        return "${PREFIX_DRAW_HISTORY}_$id"
    }
}
