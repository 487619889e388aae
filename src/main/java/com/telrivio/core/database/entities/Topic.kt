/*
 * Holds one topic record; unlike Picture, every field is non-null.
 */
package com.telrivio.core.database.entities

data class Topic(
    var id: Long,
    var name: String,
    var image: String,
    var isActive: Int
)
