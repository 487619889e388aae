/*
 * Gson model of a picture sync reply with topics and removed ids.
 */
package com.telrivio.core.api.responses

data class PicturesResponse(
    val success: Boolean?,
    val topics: List<TopicResponse>?,
    val removed_pictures: List<Long>?,
    val version: Long?
)
