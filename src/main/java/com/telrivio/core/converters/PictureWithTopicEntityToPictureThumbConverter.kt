/*
 * Maps a joined picture-and-topic row to a gallery thumbnail model. It parses the palette JSON and
 * falls back to -1, 0 or empty strings for missing columns. A picture counts as locked only when
 * it is hidden and not unlocked. It counts as new when it was created after a cutoff taken three
 * days before this converter was built.
 */
package com.telrivio.core.converters

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.telrivio.core.database.entities.PictureWithTopic
import com.telrivio.core.utils.TimeUtils
import com.telrivio.modules.pictures.models.PictureThumb
import java.util.Calendar

class PictureWithTopicEntityToPictureThumbConverter {
    private val gson = Gson()
    /**
     * The cutoff is computed once at construction, so a converter kept across days keeps judging
     * newness against its original moment.
     */
    private val newCutoffTime = Calendar.getInstance().apply {
        add(Calendar.DATE, -3)
    }

    fun convert(entity: PictureWithTopic) = PictureThumb(
                entity.id ?: -1,
                entity.cols ?: 0,
                entity.rows ?: 0,
                paletteFromJson(entity.palette),
                entity.topic_name ?: "",
                entity.topic_image ?: "",
                entity.draw_history ?: "",
                entity.is_hidden == 1 && entity.is_unlocked == 0,
                isNewFromString(entity.created_at),
                entity.is_done == 1
        )

    private fun paletteFromJson(palette: String?): List<Int> {
        return if (!palette.isNullOrBlank()) gson.fromJson(palette, object : TypeToken<List<Int>>() {}.type)
        else ArrayList()
    }

    private fun isNewFromString(createdAt: String?): Boolean {
        // A missing created_at is passed to TimeUtils as an empty string.
        val createdAtDate = TimeUtils.convert(createdAt ?: "", TimeUtils.FORMAT_DATE_TIME)
        return createdAtDate.after(newCutoffTime)
    }

}
