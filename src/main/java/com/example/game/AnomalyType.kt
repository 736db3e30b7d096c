package com.example.game

/**
 * What is wrong in a corridor; NONE is a clean corridor, the others are the dictionary's entries.
 */
enum class AnomalyType {
    NONE,
    DOPPELGANGER,
    GHOST,
    REVERSE_WALK,
    SCREENS_GLITCH
}
