/*
 * Drives GameViewModel directly on the main looper, with no activity. walk holds B and a direction
 * until a condition holds. choose makes one corridor decision by first passing x = 110 and then
 * either walking back or leaving through the right end. reach repeats correct choices across
 * corridors until one after the first matches. The tests cover resets, advances, escape, saved
 * preferences and dictionary wrapping.
 */
package com.example.game

import android.content.Context
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Advances the game loop by [n] ticks of 30 ms on the main looper. */
fun tick(n: Int = 1) = repeat(n) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30)) }

/**
 * Any status other than PLAYING counts, including flashes and scares.
 */
private fun hasLeftCorridor(state: GameState) = state.gameStatus != GameStatus.PLAYING

/** Holds RIGHT (or LEFT) and B until [until] holds, then lets go. */
private fun GameViewModel.walk(right: Boolean, until: (GameState) -> Boolean) {
    setBPressed(true)
    if (right) setRightPressed(true) else setLeftPressed(true)
    var ticks = 0
    while (!until(gameState.value)) {
        // Fails the test rather than looping forever.
        assertTrue("still walking after 200 ticks", ticks++ < 200)
        tick()
    }
    // Only the direction is released, so B stays held.
    if (right) setRightPressed(false) else setLeftPressed(false)
}

/** Walks past x = 110, then back to the start when [turnBack], else out through the right end. */
private fun GameViewModel.choose(turnBack: Boolean) {
    // First leg: go right until x ≥ 110, or stop early if the corridor has already ended.
    walk(right = true) { it.playerX >= 110f || hasLeftCorridor(it) }
    walk(right = !turnBack, ::hasLeftCorridor)
}

/** Makes the right choices until a corridor after the first one matches [wanted], and returns it. */
private fun GameViewModel.reach(wanted: (GameState) -> Boolean): GameState {
    repeat(300) {
        // Waits out flashes so the next decision is made in a PLAYING corridor.
        while (gameState.value.gameStatus.let { it == GameStatus.SUCCESS_FLASH || it == GameStatus.RESET_FLASH }) tick()
        val state = gameState.value
        when {
            // Escape, scare or title: start over.
            state.gameStatus != GameStatus.PLAYING -> startNewGame()
            // exitCount > 0 skips corridor 0.
            state.exitCount > 0 && wanted(state) -> return state
            else -> choose(turnBack = state.hasAnomaly)
        }
    }
    throw AssertionError("no such corridor in 300")
}

@RunWith(RobolectricTestRunner::class)
class GameViewModelTest {

    private fun assertBackAtCorridorZero(state: GameState) {
        assertEquals(GameStatus.RESET_FLASH, state.gameStatus)
        assertEquals(0, state.exitCount)
        assertEquals(60f, state.playerX)
        assertEquals(AnomalyType.NONE, state.anomalyType)
    }

    @Test
    fun corridorRules() {
        val game = GameViewModel()
        game.startNewGame()

        // Leaving a screens-glitch corridor through the right end must send the player back to
        // corridor 0.
        game.reach { it.anomalyType == AnomalyType.SCREENS_GLITCH }
        game.walk(right = true, ::hasLeftCorridor)
        assertBackAtCorridorZero(game.gameState.value)

        // exitCount < 7 keeps the turn-back from being the eighth right choice, which would escape
        // instead of flashing success.
        val haunted = game.reach { it.hasAnomaly && it.exitCount < 7 }
        game.choose(turnBack = true)
        assertEquals(GameStatus.SUCCESS_FLASH, game.gameState.value.gameStatus)
        assertEquals(haunted.exitCount + 1, game.gameState.value.exitCount)

        // Turning back in a clean corridor must also reset.
        game.reach { !it.hasAnomaly }
        game.choose(turnBack = true)
        assertBackAtCorridorZero(game.gameState.value)
    }

    @Test
    fun eightRightChoicesEscapeTheLoop() {
        val game = GameViewModel()
        game.startNewGame()
        repeat(8) {
            // Waits out the success flash between corridors.
            while (game.gameState.value.gameStatus == GameStatus.SUCCESS_FLASH) tick()
            game.choose(turnBack = game.gameState.value.hasAnomaly)
        }
        assertEquals(GameStatus.ESCAPED, game.gameState.value.gameStatus)
        assertEquals(8, game.gameState.value.exitCount)
        assertEquals(8, game.gameState.value.bestStreak)
    }

    @Test
    fun bestStreakAndFoundAnomaliesAreSavedAndReadBack() {
        val app = RuntimeEnvironment.getApplication()
        val played = GameViewModel().apply {
            initPrefs(app)
            startNewGame()
            reach { it.hasAnomaly }
        }.gameState.value
        val prefs = app.getSharedPreferences("returning_way_prefs_v2", Context.MODE_PRIVATE)
        val saved = prefs.getStringSet("discovered_anomalies_v2", emptySet())!!
        // Adds an unknown name to the saved set, and the restored set must still equal the played
        // one.
        prefs.edit().putStringSet("discovered_anomalies_v2", saved + "RENAMED_ANOMALY").commit()

        val restored = GameViewModel().apply { initPrefs(app) }.gameState.value
        // Reaching any corridor after the first needs at least one right choice.
        assertTrue(played.bestStreak >= 1)
        assertEquals(played.bestStreak, restored.bestStreak)
        assertTrue(played.discoveredAnomalies.isNotEmpty())
        assertEquals(played.discoveredAnomalies, restored.discoveredAnomalies)
    }

    @Test
    fun dictionaryIndexWrapsBothWays() {
        val game = GameViewModel()
        // From a fresh title, RIGHT opens the dictionary at 0, LEFT wraps to the last of four
        // entries, and RIGHT wraps back to 0.
        game.setRightPressed(true)
        assertEquals(GameStatus.DICTIONARY, game.gameState.value.gameStatus)
        game.setLeftPressed(true)
        assertEquals(3, game.gameState.value.selectedDictionaryIndex)
        game.setRightPressed(true)
        assertEquals(0, game.gameState.value.selectedDictionaryIndex)
    }
}
