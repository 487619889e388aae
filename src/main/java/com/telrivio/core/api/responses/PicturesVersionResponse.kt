/*
 * Gson model of the reply holding only the server's current picture version.
 */
package com.telrivio.core.api.responses

data class PicturesVersionResponse(
    val success: Boolean?,
    val version: Long?
)
