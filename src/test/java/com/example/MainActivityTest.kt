/*
 * Robolectric tests that drive MainActivity through its real buttons and check the GameState its
 * view last received. Helpers find a button by label and send it a click or touch. Each helper
 * then runs the main looper and draws the view, so both the state collector and onDraw run. Game
 * time advances with tick, which moves the looper clock 30 ms per call. startGame presses START
 * twice to get from the title into corridor 0.
 */
package com.example

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import com.example.game.Direction
import com.example.game.GameStatus
import com.example.game.tick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private lateinit var activity: MainActivity
    /**
     * Read from the view, so it only reflects what the collector has delivered, which is why every
     * action ends in show.
     */
    private val state get() = activity.gameView.state

    private fun launch() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Text search matches case-insensitive substrings, so single() needs a label that no other
     * button's label contains.
     */
    private fun button(word: String) = ArrayList<View>()
        .also { activity.window.decorView.findViewsWithText(it, word, View.FIND_VIEWS_WITH_TEXT) }.single()

    /** Runs the main looper's due work, then draws the game view as it now stands. */
    private fun show() {
        shadowOf(Looper.getMainLooper()).idle()
        // An 800-pixel-wide bitmap gives scale 1 and a sceneHeight of 300.
        activity.gameView.draw(Canvas(Bitmap.createBitmap(800, 300, Bitmap.Config.ARGB_8888)))
    }

    private fun click(word: String) {
        button(word).performClick()
        show()
    }

    private fun touch(word: String, action: Int) {
        // Only the action matters to the held-button listener, so times and position are zero.
        button(word).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0f, 0f, 0))
        show()
    }

    private fun hold(word: String) = touch(word, MotionEvent.ACTION_DOWN)
    private fun release(word: String) = touch(word, MotionEvent.ACTION_UP)

    private fun startGame() {
        launch()
        click("START")
        click("START")
    }

    private fun tickUntil(done: () -> Boolean) {
        // Gives up after 5000 ticks, which is 150 s of game time, and returns as soon as done is
        // true.
        repeat(5000) { if (done()) return else tick() }
        throw AssertionError("not reached in 5000 ticks")
    }

    @Test
    fun launchingShowsTheTitleWithTheSavedBestStreak() {
        // The file and key names here must match the ones GameViewModel reads.
        RuntimeEnvironment.getApplication().getSharedPreferences("returning_way_prefs_v2", Context.MODE_PRIVATE)
            .edit().putInt("best_streak_v2", 5).commit()
        launch()
        assertEquals(GameStatus.TITLE, state.gameStatus)
        assertEquals(5, state.bestStreak)
    }

    @Test
    fun startTwiceBeginsCorridorZero() {
        startGame()
        assertEquals(GameStatus.PLAYING, state.gameStatus)
        assertEquals("CORRIDOR 0", state.feedbackMessage)
    }

    @Test
    fun rightWalksBRunsLeftTurnsAndLettingGoStops() {
        startGame()
        hold("RIGHT")
        tick(5)
        // Distance walked from the x of 60 the player starts at.
        val walked = state.playerX - 60f
        assertTrue(walked > 0f)
        hold("B")
        tick(5)
        // The next five ticks with B held must cover more than the first five.
        assertTrue(state.playerX - 60f - walked > walked)
        hold("LEFT")
        tick()
        assertEquals(Direction.LEFT, state.direction)
        release("LEFT")
        val stoppedAt = state.playerX
        tick(3)
        // RIGHT and B are still held here, yet x must stay fixed for three ticks.
        assertEquals(stoppedAt, state.playerX, 0f)
    }

    @Test
    fun walkingRightOutOfCorridorZeroLeadsToCorridorOne() {
        startGame()
        hold("RIGHT")
        tickUntil { state.gameStatus != GameStatus.PLAYING }
        assertEquals(GameStatus.SUCCESS_FLASH, state.gameStatus)
        assertEquals("CORRIDOR 1", state.feedbackMessage)
    }

    @Test
    fun rightOnTheTitleOpensTheDictionaryWhichLeftAndRightPageAndStartLeaves() {
        launch()
        hold("RIGHT")
        release("RIGHT")
        assertEquals(GameStatus.DICTIONARY, state.gameStatus)
        // In the dictionary, RIGHT pages forward and LEFT pages back.
        hold("RIGHT")
        assertEquals(1, state.selectedDictionaryIndex)
        hold("LEFT")
        assertEquals(0, state.selectedDictionaryIndex)
        click("START")
        assertEquals(GameStatus.TITLE, state.gameStatus)
    }

    @Test
    fun lightAndCrtToggleTheirFilters() {
        launch()
        // Both filters start on, so one click turns each off.
        click("LIGHT")
        assertFalse(state.isFlashlightOn)
        click("CRT")
        assertFalse(state.isScanlineFilterOn)
    }

    @Test
    fun titleReturnsToTheTitleFromAGame() {
        startGame()
        click("TITLE")
        assertEquals(GameStatus.TITLE, state.gameStatus)
    }

    @Test
    fun aJumpScareRestartsCorridorZeroWhenItRunsOut() {
        startGame()
        hold("B")
        hold("RIGHT")
        tickUntil {
            // Eight clean corridors in a row escape the loop: then play again.
            if (state.gameStatus == GameStatus.ESCAPED) {
                // Replays from the title and holds the keys again to keep looking for a scare.
                listOf("TITLE", "START", "START").forEach(::click)
                hold("B")
                hold("RIGHT")
            }
            state.gameStatus == GameStatus.JUMP_SCARE
        }
        show()
        // Still scared 75 ticks after it was first seen, and back in corridor 0 on the next tick.
        tick(75)
        assertEquals(GameStatus.JUMP_SCARE, state.gameStatus)
        tick()
        assertEquals(GameStatus.PLAYING, state.gameStatus)
        assertEquals(0, state.exitCount)
    }
}
