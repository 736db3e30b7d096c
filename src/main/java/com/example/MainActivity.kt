/*
 * Builds a screen with the game view above a row of seven equal-width buttons, and sends each
 * button's input to one GameViewModel. LEFT, RIGHT and B report both press and release, and the
 * other four call one action per click. The activity is its own ViewModelStoreOwner, so the view
 * model lives in the activity's store and is cleared in onDestroy. Once the layout is set, a
 * coroutine collects gameState and hands each new state to the view for a redraw.
 */
package com.example

import android.app.Activity
import android.os.Bundle
import android.view.MotionEvent
import android.widget.Button
import android.widget.LinearLayout
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewModelScope
import com.example.game.GameView
import com.example.game.GameViewModel
import kotlinx.coroutines.launch

/**
 * The launcher: owns the GameViewModel, shows its state in a GameView and hands it the presses of
 * one row of buttons.
 */
class MainActivity : Activity(), ViewModelStoreOwner {

    /**
     * Each activity instance makes a new store, so a recreated activity gets a new GameViewModel
     * rather than the old one.
     */
    override val viewModelStore = ViewModelStore()

    /**
     * Set in onCreate, and the tests read the current state through it.
     */
    lateinit var gameView: GameView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Passing this activity as owner means the view model is kept in the store above.
        val game = ViewModelProvider.create(this)[GameViewModel::class]
        game.initPrefs(this)
        gameView = GameView(this)

        val buttons = LinearLayout(this)
        // A width of 0 with weight 1 makes every button take an equal share of the row, and zero
        // padding leaves more room for the label.
        fun button(word: String) = Button(this).also {
            it.text = word
            it.setPadding(0, 0, 0, 0)
            buttons.addView(it, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        }
        // LEFT, RIGHT and B act while held: down presses, up or cancel releases.
        fun held(word: String, press: (Boolean) -> Unit) = button(word).setOnTouchListener { _, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> press(true)
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> press(false)
            }
            // Returning false leaves the event unconsumed, so the Button still gets its own touch
            // handling after the listener runs.
            false
        }
        held("LEFT", game::setLeftPressed)
        held("RIGHT", game::setRightPressed)
        held("B", game::setBPressed)
        button("START").setOnClickListener { game.pressStart() }
        button("LIGHT").setOnClickListener { game.toggleFlashlight() }
        button("CRT").setOnClickListener { game.toggleScanlines() }
        button("TITLE").setOnClickListener { game.returnToTitle() }

        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(gameView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(buttons)
        })
        // viewModelScope is cancelled when the store is cleared, which ends this collection along
        // with its hold on gameView.
        game.viewModelScope.launch {
            game.gameState.collect {
                gameView.state = it
                // The new state is assigned first, so the onDraw that invalidate schedules draws
                // it.
                gameView.invalidate()
            }
        }
    }

    override fun onDestroy() {
        // Clearing runs before super, so the collector stops before the activity finishes tearing
        // down.
        viewModelStore.clear()
        super.onDestroy()
    }
}
