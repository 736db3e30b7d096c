/*
 * Renders one GameState per onDraw. A scale is set so that game x from 0 to 800 spans the width,
 * and the 240-unit scene is centred vertically. The shake offset is applied, then one screen is
 * chosen by gameStatus. The three corridor statuses share corridorScene, which draws the
 * background, the player and any anomaly using sprite and lines. The darkness shown when the
 * flashlight is off is drawn inside the scaled frame. Scanlines come after restore, in raw view
 * pixels. The Paint objects are reused and changed from frame to frame.
 */
package com.example.game

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LightingColorFilter
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.view.View
import com.example.R

/**
 * Draws one GameState: the game's x from 0 to 800 is scaled to the view's width, on a scene 240
 * high centred in the view, and the whole frame is shifted by the state's shake.
 */
class GameView(context: Context) : View(context) {

    /**
     * Replaced as a whole by the activity's collector, and holds a default GameState until the
     * first emission.
     */
    var state = GameState()

    /**
     * Bitmaps are decoded once, when the view is constructed.
     */
    private val cover = bitmap(R.drawable.img_game_cover)
    private val corridor = bitmap(R.drawable.img_corridor_bg)
    private val hero = bitmap(R.drawable.img_hero_right)
    private val cuteHero = bitmap(R.drawable.img_cute_hero)
    /**
     * Dictionary pages are the enum values minus NONE, in declaration order: four entries, with
     * index 0 being DOPPELGANGER.
     */
    private val anomalies = AnomalyType.values().filter { it != AnomalyType.NONE }
    private val scene = RectF(0f, 0f, 800f, 240f)
    /**
     * Upper-right box, in scene units, used for cuteHero.
     */
    private val corner = RectF(680f, 20f, 780f, 120f)

    private val plain = Paint()
    /**
     * Multiplies each colour channel by 0x30 out of 0xFF, about 19%, which turns the hero bitmap
     * into a dark silhouette.
     */
    private val dark = Paint().apply { colorFilter = LightingColorFilter(0x303030, 0) }
    /**
     * Shared by several draws, so each use sets the colour or shader it needs, and the shader is
     * cleared after the darkness pass.
     */
    private val fill = Paint()
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textSize = 18f }

    private fun bitmap(id: Int): Bitmap = BitmapFactory.decodeResource(resources, id)

    override fun onDraw(canvas: Canvas) {
        // Example: a 1600×600 view gives scale 2 and sceneHeight 300, so the 240-unit scene moves
        // down (300 − 240) / 2 = 30 units.
        val scale = width / 800f
        val sceneHeight = height / scale
        canvas.drawColor(Color.BLACK)
        canvas.save()
        canvas.scale(scale, scale)
        // Shake is added after centring and stays within save/restore, so it also moves the
        // darkness overlay.
        canvas.translate(state.shakeX, (sceneHeight - 240f) / 2 + state.shakeY)
        when (state.gameStatus) {
            GameStatus.TITLE -> {
                canvas.drawBitmap(cover, null, scene, plain)
                lines(canvas, state.feedbackMessage, "BEST STREAK: ${state.bestStreak}", "START: play  RIGHT: dictionary")
            }
            GameStatus.HOW_TO_PLAY -> {
                canvas.drawBitmap(cuteHero, null, corner, plain)
                lines(canvas, "Nothing wrong? Exit to the right.", "Something wrong? Turn back.",
                    "Eight right choices escape the loop.", state.feedbackMessage)
            }
            GameStatus.PLAYING, GameStatus.SUCCESS_FLASH, GameStatus.RESET_FLASH -> corridorScene(canvas)
            GameStatus.JUMP_SCARE -> {
                canvas.drawColor(Color.rgb(90, 0, 0))
                if (state.anomalyType == AnomalyType.DOPPELGANGER) {
                    canvas.drawBitmap(hero, null, RectF(300f, 10f, 500f, 230f), dark)
                } else {
                    canvas.drawOval(RectF(280f, 10f, 520f, 230f), fill.apply { color = Color.argb(220, 230, 240, 255) })
                }
                lines(canvas, state.subMessage)
            }
            GameStatus.ESCAPED -> {
                canvas.drawBitmap(cuteHero, null, corner, plain)
                lines(canvas, state.feedbackMessage, "BEST STREAK: ${state.bestStreak}")
            }
            GameStatus.DICTIONARY -> {
                // Indexes anomalies directly, so selectedDictionaryIndex must be within 0 until
                // anomalies.size.
                val entry = anomalies[state.selectedDictionaryIndex]
                lines(canvas, "DICTIONARY ${state.selectedDictionaryIndex + 1} / ${anomalies.size}",
                    if (entry in state.discoveredAnomalies) entry.name else "???",
                    "FOUND ${state.discoveredAnomalies.size} / ${anomalies.size}")
            }
        }
        if (!state.isFlashlightOn) {
            // The gradient is centred on the player with a radius of 90 units. It goes from alpha
            // 120 at the centre to 245 at the edge, and CLAMP keeps 245 everywhere beyond, so only
            // a circle around the player stays visible.
            fill.shader = RadialGradient(state.playerX, state.playerY, 90f, Color.argb(120, 0, 0, 0),
                Color.argb(245, 0, 0, 0), Shader.TileMode.CLAMP)
            // Drawn larger than the scene, from −20 to 820 across and from −sceneHeight to
            // 2×sceneHeight down, so shake and centring leave no uncovered edge.
            canvas.drawRect(-20f, -sceneHeight, 820f, sceneHeight * 2, fill)
            fill.shader = null
        }
        canvas.restore()
        if (state.isScanlineFilterOn) {
            fill.color = Color.argb(70, 0, 0, 0)
            // These coordinates are view pixels: a 1-pixel dark line every 4 pixels, unaffected by
            // scale and shake.
            for (y in 0 until height step 4) canvas.drawRect(0f, y.toFloat(), width.toFloat(), y + 1f, fill)
        }
    }

    private fun corridorScene(canvas: Canvas) {
        canvas.drawBitmap(corridor, null, scene, plain)
        // walkFrame 0–3 gives 0 and 4–7 gives −3, so the sprite rises 3 units for four frames and
        // then drops back.
        val bob = if (state.walkFrame / 4 % 2 == 1) -3f else 0f
        val reversed = state.hasAnomaly && state.anomalyType == AnomalyType.REVERSE_WALK
        // Mirrored when facing LEFT, with the result inverted under REVERSE_WALK, so that anomaly
        // shows the hero facing against its direction.
        sprite(canvas, state.playerX, state.playerY + bob, (state.direction == Direction.LEFT) != reversed, plain)
        if (state.hasAnomaly) when (state.anomalyType) {
            // The doppelganger is mirrored when it stands right of the player, so it always faces
            // the player.
            AnomalyType.DOPPELGANGER -> sprite(canvas, state.doppelgangerX, state.playerY, state.doppelgangerX > state.playerX, dark)
            AnomalyType.GHOST, AnomalyType.REVERSE_WALK -> canvas.drawOval(RectF(state.ghostX - 22f, state.playerY - 50f,
                state.ghostX + 22f, state.playerY + 40f), fill.apply { color = Color.argb(150, 230, 240, 255) })
            else -> {}
        }
        // Tints go over the sprites but before the text, so messages stay untinted.
        when (state.gameStatus) {
            GameStatus.SUCCESS_FLASH -> canvas.drawColor(Color.argb(90, 255, 255, 255))
            GameStatus.RESET_FLASH -> canvas.drawColor(Color.argb(110, 255, 0, 0))
            else -> {}
        }
        lines(canvas, state.feedbackMessage)
        if (state.subMessage.isNotEmpty()) canvas.drawText(state.subMessage, 20f, 225f, text)
    }

    private fun sprite(canvas: Canvas, x: Float, y: Float, mirrored: Boolean, paint: Paint) {
        canvas.save()
        // Mirroring about (x, y) keeps the flipped sprite in the same place.
        if (mirrored) canvas.scale(-1f, 1f, x, y)
        // A 48×96 box centred on (x, y).
        canvas.drawBitmap(hero, null, RectF(x - 24f, y - 48f, x + 24f, y + 48f), paint)
        canvas.restore()
    }

    /**
     * Baselines start at 30 and step 26 units, and an empty string still takes its slot.
     */
    private fun lines(canvas: Canvas, vararg shown: String) =
        shown.forEachIndexed { i, line -> canvas.drawText(line, 20f, 30f + 26f * i, text) }
}
