package com.telrivio.core.database.entities

// Picture fields together with the name and image of its topic
data class PictureWithTopic(
    var id: Long?,
    var cols: Int?,
    var rows: Int?,
    var is_hidden: Int?,
    var is_unlocked: Int?,
    var is_done: Int?,
    var draw_history: String?,
    var palette: String?,
    var created_at: String?,
    var topic_name: String?,
    var topic_image: String?
)
