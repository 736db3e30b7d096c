/*
 * Holds one immutable snapshot of the game: player motion, streak counts, anomaly state, display
 * toggles and on-screen messages, each with a default.
 */
package com.example.game

/**
 * Defaults describe a fresh session on the title screen, showing the start prompt with flashlight
 * and scanline filter on; as a data class, copy() yields changed snapshots.
 */
data class GameState(
    val playerX: Float = 60f,
    val playerY: Float = 100f,
    val direction: Direction = Direction.RIGHT,
    val isMoving: Boolean = false,
    val walkFrame: Int = 0,
    val exitCount: Int = 0,
    val bestStreak: Int = 0,
    val hasAnomaly: Boolean = false,
    val anomalyType: AnomalyType = AnomalyType.NONE,
    val gameStatus: GameStatus = GameStatus.TITLE,
    val isFlashlightOn: Boolean = true,
    val isScanlineFilterOn: Boolean = true,
    val speedMultiplier: Float = 1f,
    val discoveredAnomalies: Set<AnomalyType> = emptySet(),
    val selectedDictionaryIndex: Int = 0,
    val doppelgangerX: Float = 480f,
    val doppelgangerState: Int = 0,
    val ghostX: Float = 750f,
    
    val shakeX: Float = 0f,
    val shakeY: Float = 0f,
    val feedbackMessage: String = "PRESS START BUTTON",
    val subMessage: String = "",
    val feedbackTimer: Int = 0
)
