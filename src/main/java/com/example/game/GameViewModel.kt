package com.example.game

import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.random.Random

class GameViewModel : ViewModel() {

    private val _gameState = MutableStateFlow(GameState())
    val gameState: StateFlow<GameState> = _gameState.asStateFlow()

    // Flags to track D-Pad buttons
    private var leftHeld = false
    private var rightHeld = false
    private var bHeld = false

    // Track whether the player has moved far enough from the start
    // to be considered to have actually "explored" this corridor.
    // Prevents spawn-point instant triggers on RESET_FLASH / new corridor.
    private var playerHasExplored = false

    // Game loop job
    private var gameloopJob: Job? = null

    // SharedPreferences for best record and discovered anomalies
    private var sharedPrefs: SharedPreferences? = null

    init {
        startLoop()
    }

    // Initialize with context to read saved high records
    fun initPrefs(context: Context) {
        // Only the first call reads storage. Later calls do nothing.
        if (sharedPrefs == null) {
            sharedPrefs = context.applicationContext.getSharedPreferences("returning_way_prefs_v2", Context.MODE_PRIVATE)
            val savedBest = sharedPrefs?.getInt("best_streak_v2", 0) ?: 0
            
            // Load discovered anomalies from storage
            val savedAnomaliesStr = sharedPrefs?.getStringSet("discovered_anomalies_v2", emptySet()) ?: emptySet()
            val savedAnomalies = savedAnomaliesStr.mapNotNull { 
                // valueOf throws for names that no longer match a constant, so stale saved entries
                // are dropped.
                try { AnomalyType.valueOf(it) } catch (e: Exception) { null }
            }.toSet()
            
            // maxOf keeps a best streak already higher in memory. The discovered set is replaced
            // by the saved one.
            _gameState.update { it.copy(bestStreak = maxOf(it.bestStreak, savedBest), discoveredAnomalies = savedAnomalies) }
        }
    }

    private fun saveBestStreak(streak: Int) {
        // This is called from inside update { ... }.also, where value still holds the previous
        // state, so only a streak above the stored best is written.
        if (streak > _gameState.value.bestStreak) {
            sharedPrefs?.edit()?.putInt("best_streak_v2", streak)?.apply()
        }
    }

    private fun startLoop() {
        // Any earlier loop is cancelled first so only one loop ever drives tick().
        gameloopJob?.cancel()
        gameloopJob = viewModelScope.launch {
            while (true) {
                // Each tick also takes its own run time, so the real rate stays slightly under 33
                // per second.
                delay(30) // roughly 33 ticks per second
                tick()
            }
        }
    }

    // KeyPress actions for D-Pad triggers
    fun setLeftPressed(pressed: Boolean) {
        val status = _gameState.value.gameStatus
        // Only presses act on the title screen. Releases fall through and just clear the held
        // flag.
        if (status == GameStatus.TITLE && pressed) {
            _gameState.update { it.copy(gameStatus = GameStatus.HOW_TO_PLAY, feedbackMessage = "GET READY") }
            return
        }
        if (status == GameStatus.DICTIONARY && pressed) {
            _gameState.update {
                // This assumes NONE is exactly one constant of AnomalyType.
                val totalItems = AnomalyType.values().size - 1 // exclude NONE
                // Adding totalItems before the modulo keeps the result non-negative. With 5 items,
                // index 0 becomes (0 - 1 + 5) % 5 = 4.
                val newIndex = (it.selectedDictionaryIndex - 1 + totalItems) % totalItems
                it.copy(selectedDictionaryIndex = newIndex)
            }
            return
        }
        leftHeld = pressed
        // Standard mutual exclusion: pressing left cancels right if held
        if (pressed) {
            rightHeld = false
        }
        updateMovementState()
    }

    fun setRightPressed(pressed: Boolean) {
        val status = _gameState.value.gameStatus
        if (status == GameStatus.TITLE && pressed) {
            // Opening the dictionary always starts at the first entry.
            _gameState.update { it.copy(gameStatus = GameStatus.DICTIONARY, selectedDictionaryIndex = 0) }
            return
        }
        if (status == GameStatus.DICTIONARY && pressed) {
            _gameState.update {
                val totalItems = AnomalyType.values().size - 1 // exclude NONE
                val newIndex = (it.selectedDictionaryIndex + 1) % totalItems
                it.copy(selectedDictionaryIndex = newIndex)
            }
            return
        }
        rightHeld = pressed
        if (pressed) {
            leftHeld = false
        }
        updateMovementState()
    }

    fun setBPressed(pressed: Boolean) {
        // Holding B makes the player run
        bHeld = pressed
        // Running gives 4.0 × 2.2 = 8.8 px per tick instead of 4.0.
        _gameState.update { it.copy(speedMultiplier = if (pressed) 2.2f else 1.0f) }
    }

    private fun updateMovementState() {
        // Movement needs exactly one direction held. The facing is only changed while moving, so
        // the character keeps its last facing when idle.
        val isMoving = (leftHeld && !rightHeld) || (!leftHeld && rightHeld)
        val direction = if (leftHeld) Direction.LEFT else Direction.RIGHT

        _gameState.update {
            it.copy(
                isMoving = isMoving,
                direction = if (isMoving) direction else it.direction
            )
        }
    }

    // Action to trigger flashlight activation state
    fun toggleFlashlight() {
        _gameState.update { it.copy(isFlashlightOn = !it.isFlashlightOn) }
        triggerHapticHum()
    }

    // Adjust Retro CRT filter
    fun toggleScanlines() {
        _gameState.update { it.copy(isScanlineFilterOn = !it.isScanlineFilterOn) }
    }

    // Proceed Game Init
    fun pressStart() {
        when (_gameState.value.gameStatus) {
            GameStatus.TITLE -> {
                _gameState.update { it.copy(gameStatus = GameStatus.HOW_TO_PLAY, feedbackMessage = "GET READY") }
            }
            GameStatus.HOW_TO_PLAY -> {
                startNewGame()
            }
            GameStatus.ESCAPED, GameStatus.JUMP_SCARE, GameStatus.DICTIONARY -> {
                // Return from Final / Death / Dictionary screens
                _gameState.update {
                    it.copy(
                        gameStatus = GameStatus.TITLE,
                        feedbackMessage = "PRESS START BUTTON"
                    )
                }
            }
            else -> {}
        }
    }

    // Start game + initialize stats
    fun startNewGame() {
        // The held flags are cleared so a press carried over from an earlier screen does not start
        // the player walking.
        playerHasExplored = false
        leftHeld = false
        rightHeld = false
        bHeld = false
        _gameState.update {
            // A fresh GameState keeps only the best streak, the display toggles and the discovered
            // anomalies.
            GameState(
                gameStatus = GameStatus.PLAYING,
                exitCount = 0,
                bestStreak = it.bestStreak,
                isFlashlightOn = it.isFlashlightOn,
                isScanlineFilterOn = it.isScanlineFilterOn,
                discoveredAnomalies = it.discoveredAnomalies,
                feedbackMessage = "CORRIDOR LEVEL 0"
            )
        }
        generateCorridor(0)
    }

    fun returnToTitle() {
        leftHeld = false
        rightHeld = false
        bHeld = false
        _gameState.update {
            it.copy(
                gameStatus = GameStatus.TITLE,
                playerX = 60f,
                direction = Direction.RIGHT,
                isMoving = false,
                feedbackMessage = "PRESS START BUTTON"
            )
        }
    }

    private fun generateCorridor(nextExitCount: Int) {
        // Reset explored flag whenever a fresh corridor is generated
        playerHasExplored = false

        // Corridor 0 never holds an anomaly. This branch leaves subMessage alone, so a reset
        // message set just before stays visible during RESET_FLASH.
        if (nextExitCount == 0) {
            _gameState.update {
                it.copy(
                    playerX = 60f,
                    direction = Direction.RIGHT,
                    exitCount = 0,
                    hasAnomaly = false,
                    anomalyType = AnomalyType.NONE,
                    doppelgangerX = 520f,
                    doppelgangerState = 0,
                    ghostX = 750f,
                    feedbackMessage = "CORRIDOR 0"
                )
            }
            return
        }

        // RNG anomalies to spawn.
        // 55% chance of an anomaly occurring in this corridor transition.
        // Favors unseen anomalies 85% of the time if they are available!
        val isAnomaly = Random.nextFloat() < 0.55f
        
        val selectedType = if (isAnomaly) {
            val allActiveAnomalies = AnomalyType.values().filter { it != AnomalyType.NONE }
            val currentDiscovered = _gameState.value.discoveredAnomalies
            
            val undiscovered = allActiveAnomalies.filter { it !in currentDiscovered }
            val discovered = allActiveAnomalies.filter { it in currentDiscovered }
            
            if (undiscovered.isNotEmpty()) {
                // Favor undiscovered 85% of the time. Allow discovered repeats 15% of the time.
                if (Random.nextFloat() < 0.85f || discovered.isEmpty()) {
                    undiscovered[Random.nextInt(undiscovered.size)]
                } else {
                    discovered[Random.nextInt(discovered.size)]
                }
            } else {
                // Completed dictionary! Pick any random anomaly
                allActiveAnomalies[Random.nextInt(allActiveAnomalies.size)]
            }
        } else {
            AnomalyType.NONE
        }

        // If an anomaly is spawned, add to discovered database!
        if (isAnomaly && selectedType != AnomalyType.NONE) {
            val currentDiscovered = _gameState.value.discoveredAnomalies
            if (selectedType !in currentDiscovered) {
                val updated = currentDiscovered + selectedType
                _gameState.update { it.copy(discoveredAnomalies = updated) }
                // apply() writes in the background, so the in-memory set is the one read for later
                // picks.
                sharedPrefs?.edit()?.putStringSet("discovered_anomalies_v2", updated.map { it.name }.toSet())?.apply()
            }
        }

        // A new corridor clears subMessage, unlike the corridor 0 branch above.
        _gameState.update {
            it.copy(
                hasAnomaly = isAnomaly,
                anomalyType = selectedType,
                exitCount = nextExitCount,
                playerX = 60f,
                direction = Direction.RIGHT,
                doppelgangerX = 520f,
                doppelgangerState = 0,
                ghostX = 750f,
                feedbackMessage = "CORRIDOR $nextExitCount",
                subMessage = ""
            )
        }
    }

    // Game logic advancement tick (simulated every ~30ms)
    private fun tick() {
        val state = _gameState.value

        // Process transitions & Flashes countdown (the jump scare uses the timer as a frame counter)
        if (state.feedbackTimer > 0 && state.gameStatus != GameStatus.JUMP_SCARE) {
            _gameState.update { it.copy(feedbackTimer = it.feedbackTimer - 1) }
            // The status check uses the snapshot taken before the decrement. The when below also
            // reads that snapshot, so physics resume one tick after the flash ends.
            if (_gameState.value.feedbackTimer == 0 && (state.gameStatus == GameStatus.RESET_FLASH || state.gameStatus == GameStatus.SUCCESS_FLASH)) {
                _gameState.update { it.copy(gameStatus = GameStatus.PLAYING) }
            }
        }

        // Run Specific Loops based on status
        when (state.gameStatus) {
            GameStatus.JUMP_SCARE -> {
                // Jump scare shaking & auto restart
                _gameState.update {
                    // Each scare tick picks a new shake within ±6 on each axis.
                    it.copy(
                        shakeX = Random.nextFloat() * 12f - 6f,
                        shakeY = Random.nextFloat() * 12f - 6f,
                        feedbackTimer = it.feedbackTimer + 1
                    )
                }
                // 76 ticks of at least 30 ms each keep the scare on screen for about 2.3 s before
                // the game restarts.
                if (_gameState.value.feedbackTimer > 75) {
                    startNewGame() // Gracefully auto-restart at level 0 after being caught!
                }
            }
            GameStatus.PLAYING -> {
                updatePhysics(state)
            }
            else -> {}
        }
    }

    private fun updatePhysics(state: GameState) {
        var pX = state.playerX
        
        // Shakes etc
        var sX = 0f
        var sY = 0f

        // Calculations speed
        val baseSpeed = 4.0f
        val dynamicSpeed = baseSpeed * state.speedMultiplier

        // Moving logic; the walk animation resets when standing still
        var nextWalkFrame = 0
        if (state.isMoving) {
            // The walk animation cycles through 16 frames.
            nextWalkFrame = (state.walkFrame + 1) % 16
            if (state.direction == Direction.RIGHT) {
                pX += dynamicSpeed
            } else {
                pX -= dynamicSpeed
            }
        }

        // Spawn boundaries limits
        if (pX < 10f) pX = 10f
        if (pX > 800f) pX = 800f

        // Mark player as having explored once they've walked 100px from start.
        // This prevents the spawn point (x=60) from triggering exit checks immediately.
        if (pX >= 100f) {
            playerHasExplored = true
        }

        // Moving anomalies: the doppelganger runs at the player, the ghost drifts left
        var newGhostX = state.ghostX
        var newDopX = state.doppelgangerX
        var newDopState = state.doppelgangerState

        if (state.hasAnomaly) {
            when (state.anomalyType) {
                AnomalyType.DOPPELGANGER -> {
                    // Start the doppelganger run once the player passes x = 300
                    if (pX > 300f && newDopState == 0) {
                        newDopState = 1
                        _gameState.update { it.copy(subMessage = "足音が高速で近づいてくる...！") }
                    }
                    // Advance run
                    if (newDopState == 1) {
                        // The doppelganger starts at 520 and closes 2 px per tick. State 1 lasts
                        // until generateCorridor() resets it to 0.
                        newDopX -= 2.0f
                        
                        // Screen shake grows as it approaches!
                        val distance = abs(pX - newDopX)
                        if (distance < 250f) {
                            // At a distance of 100 the intensity is (250 - 100) / 50 = 3, so each
                            // shake axis falls in ±3. At the catch distance of 35 it is about 4.3.
                            val intensity = ((250f - distance) / 50f).coerceIn(0f, 6f)
                            sX = Random.nextFloat() * intensity * 2 - intensity
                            sY = Random.nextFloat() * intensity * 2 - intensity
                        }

                        // Collisions for DOPPELGANGER Jump Scare!
                        if (abs(pX - newDopX) < 35f) {
                            triggerJumpScare(AnomalyType.DOPPELGANGER)
                            // Returning skips the final physics write, so the JUMP_SCARE state set
                            // by triggerJumpScare() is not overwritten.
                            return
                        }
                    }
                }
                AnomalyType.GHOST, AnomalyType.REVERSE_WALK -> {
                    // Ghost drifts left and wraps around to the right edge
                    newGhostX -= 1.2f
                    // Wrapping to 820 puts the ghost past the player's limit of 800, so it comes
                    // back in from beyond the right edge.
                    if (newGhostX < -50f) newGhostX = 820f

                    // Catch boundaries
                    if (abs(pX - newGhostX) < 32f) {
                        triggerJumpScare(state.anomalyType)
                        return
                    }
                }
                AnomalyType.SCREENS_GLITCH -> {
                    // Random glitch shake of the entire frame (environmental instability)
                    if (Random.nextFloat() < 0.4f) {
                        sX = Random.nextFloat() * 8f - 4f
                        sY = Random.nextFloat() * 8f - 4f
                    }
                }
                else -> {}
            }
        }

        // TRIGGER CONDITIONS:
        // 1) Touching end of map (Exit location)
        if (pX >= 770f) {
            if (!state.hasAnomaly) {
                // Valid Exit! Progress
                val nextLevel = state.exitCount + 1
                // Eight correct choices end the run, and exitCount is pinned to 8.
                if (nextLevel >= 8) {
                    _gameState.update {
                        it.copy(
                            gameStatus = GameStatus.ESCAPED,
                            exitCount = 8,
                            bestStreak = maxOf(it.bestStreak, 8),
                            feedbackMessage = "ESCAPED THE LOOP!"
                        ).also { newState -> saveBestStreak(newState.bestStreak) }
                    }
                } else {
                    // Success flash for 15 ticks (~450ms)
                    _gameState.update {
                        // The status and timer are set before generateCorridor(), which copies the
                        // current state without touching gameStatus or feedbackTimer, so the flash
                        // carries into the new corridor.
                        it.copy(
                            gameStatus = GameStatus.SUCCESS_FLASH,
                            bestStreak = maxOf(it.bestStreak, nextLevel),
                            feedbackTimer = 15
                        ).also { newState -> saveBestStreak(newState.bestStreak) }
                    }
                    generateCorridor(nextLevel)
                }
            } else {
                // FAKE EXIT TRIGGERED! RESET!
                _gameState.update {
                    it.copy(
                        gameStatus = GameStatus.RESET_FLASH,
                        subMessage = "何かがおかしい。元の場所に戻された...",
                        feedbackTimer = 25 // Flash duration ~750ms
                    )
                }
                generateCorridor(0) // Reset to Corridor 0!
            }
            // Returning here keeps the final write from replacing the playerX of 60 set by
            // generateCorridor() with this tick's position of 770 or more.
            return
        }

        // 2) Touching start point again after exploring the corridor.
        // Requires playerHasExplored so that spawning at x=60 doesn't
        // auto-trigger this branch immediately. Player must walk 100+ px first.
        if (pX <= 30f && playerHasExplored) {
            if (state.hasAnomaly) {
                // Turning back on an anomaly is the correct choice: progress
                val nextLevel = state.exitCount + 1
                if (nextLevel >= 8) {
                    _gameState.update {
                        it.copy(
                            gameStatus = GameStatus.ESCAPED,
                            exitCount = 8,
                            bestStreak = maxOf(it.bestStreak, 8),
                            feedbackMessage = "ESCAPED THE LOOP!"
                        ).also { newState -> saveBestStreak(newState.bestStreak) }
                    }
                } else {
                    // Success even backwards!
                    _gameState.update {
                        it.copy(
                            gameStatus = GameStatus.SUCCESS_FLASH,
                            bestStreak = maxOf(it.bestStreak, nextLevel),
                            feedbackTimer = 15
                        ).also { newState -> saveBestStreak(newState.bestStreak) }
                    }
                    generateCorridor(nextLevel)
                }
            } else {
                // Turning back in a normal corridor is wrong: reset to Corridor 0
                _gameState.update {
                    it.copy(
                        gameStatus = GameStatus.RESET_FLASH,
                        subMessage = "気のせいだったか。元の場所に戻された...",
                        feedbackTimer = 25
                    )
                }
                generateCorridor(0)
            }
            return
        }

        // Assigning updated physics back
        _gameState.update {
            it.copy(
                playerX = pX,
                walkFrame = nextWalkFrame,
                doppelgangerX = newDopX,
                doppelgangerState = newDopState,
                ghostX = newGhostX,
                shakeX = sX,
                shakeY = sY
            )
        }
    }

    private fun triggerJumpScare(type: AnomalyType) {
        if (type != AnomalyType.NONE) {
            val currentDiscovered = _gameState.value.discoveredAnomalies
            // An anomaly that catches the player is recorded as discovered even when spawning did
            // not record it.
            if (type !in currentDiscovered) {
                val updated = currentDiscovered + type
                _gameState.update { it.copy(discoveredAnomalies = updated) }
                sharedPrefs?.edit()?.putStringSet("discovered_anomalies_v2", updated.map { it.name }.toSet())?.apply()
            }
        }
        _gameState.update {
            it.copy(
                anomalyType = type,
                gameStatus = GameStatus.JUMP_SCARE,
                shakeX = 0f,
                shakeY = 0f,
                subMessage = "捕まってしまった...",
                feedbackTimer = 0 // Jump scare frame counter
            )
        }
        triggerHapticScare()
    }

    // Haptic hooks; currently no-ops
    private fun triggerHapticHum() {
    }

    private fun triggerHapticScare() {
    }

    override fun onCleared() {
        gameloopJob?.cancel()
        super.onCleared()
    }
}
