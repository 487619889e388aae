/*
 * Gson model of one picture as sent by the server, with every field nullable.
 */
package com.telrivio.core.api.responses

data class PictureResponse(
    val id: Long?,
    val is_active: Boolean?,
    val is_hidden: Boolean?,
    val pixel_size: Int?,
    val cols: Int?,
    val rows: Int?,
    val image: List<Int>?,
    val palette: List<String>?,
    val created_at: String?
)
