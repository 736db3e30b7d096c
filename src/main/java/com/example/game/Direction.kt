package com.example.game

/**
 * Way the player faces and walks; GameState defaults to RIGHT.
 */
enum class Direction {
    LEFT,
    RIGHT
}
