/*
 * Names the four modes a game can be in, with no data or behaviour attached.
 */
package com.telrivio.modules.game.models

enum class GameMode {
    Idle, Move, Zoom, Paint
}
