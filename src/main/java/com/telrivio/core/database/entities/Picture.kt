/*
 * Holds one picture record; every field, id included, may be null, and the is-flags are Int
 * values, not Boolean.
 */
package com.telrivio.core.database.entities

data class Picture(
    var id: Long?,
    var cols: Int?,
    var rows: Int?,
    var palette: String?,
    var topicId: Long?,
    var isActive: Int?,
    var isHidden: Int?,
    var isUnlocked: Int?,
    var isPainted: Int?,
    var isDone: Int?,
    var drawHistory: String?,
    var createdAt: String?,
    var createdAtMillis: Long?,
)
