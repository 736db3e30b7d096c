/*
 * Names each screen or phase the game can be in.
 */
package com.example.game

enum class GameStatus {
    TITLE,
    HOW_TO_PLAY,
    PLAYING,
    JUMP_SCARE,
    RESET_FLASH,
    SUCCESS_FLASH,
    ESCAPED,
    DICTIONARY
}
