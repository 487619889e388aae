/*
 * Gson model of a topic with its nested pictures.
 */
package com.telrivio.core.api.responses

data class TopicResponse(
    val id: Long?,
    val name: String?,
    val image: String?,
    val is_active: Boolean?,
    val pictures: List<PictureResponse>?
)
