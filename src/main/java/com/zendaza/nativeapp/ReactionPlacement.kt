/*
 * Renders an interactive preview of a reaction layout: the original clip's poster frame is drawn
 * on a black canvas shaped like the chosen frame, and the reaction clip's poster is drawn as a
 * bordered box over it. A menu picks which layer the drag gesture moves. Each drag turns pixel
 * movement into normalized -1..1 coordinates and reports a copy of the settings through onMove.
 * The layout is then rebuilt from whatever settings the caller passes back in. Poster frames are
 * decoded in the background and keyed on file and start time, so changing either reloads the
 * image.
 */
package com.zendaza.nativeapp

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt

@Composable
fun ReactionPlacement(
    original: Source,
    reaction: Source,
    settings: ReactionSettings,
    enabled: Boolean,
    onMove: (ReactionSettings) -> Unit
) {
    // Both posters start as null and stay null if decoding fails, so each layer below needs a
    // fallback for the missing bitmap.
    val originalPoster by reactionPoster(original, settings.originalStartMs)
    val reactionPosterBitmap by reactionPoster(reaction, settings.reactionStartMs)
    // Width over height, passed to aspectRatio; for example, WIDE gives 1.78, so a 440 dp wide
    // canvas is about 247.5 dp tall.
    val canvasRatio = settings.frame.ratio
    val density = LocalDensity.current
    // The gesture coroutine restarts only when the travel distances change, so these wrappers let
    // its lambdas read the newest settings and callback without restarting it.
    val latestSettings by rememberUpdatedState(settings)
    val latestOnMove by rememberUpdatedState(onMove)
    // Only the layer matching this flag gets a drag handler, so a drag never moves both layers.
    var dragOriginal by remember { mutableStateOf(false) }
    Column {
        ChoiceMenu(
            "Move on canvas",
            dragOriginal,
            listOf(false, true),
            { if (it) "Original video" else "Reaction video" },
            enabled,
            { dragOriginal = it }
        )
        Text(
            if (dragOriginal) "Drag the original to move it."
            else "Drag the reaction to move it."
        )
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            BoxWithConstraints(
                Modifier
                    .widthIn(max = if (settings.frame == Shape.VERTICAL) 218.dp else 440.dp)
                    .fillMaxWidth()
                    .aspectRatio(canvasRatio)
                    .clipToBounds()
                    .background(Color.Black)
            ) {
                // Canvas size in pixels, the same unit the layout rectangles and the drag deltas
                // use.
                val width = with(density) { maxWidth.toPx() }
                val height = with(density) { maxHeight.toPx() }
                // Clamping both sides to at least 1 keeps the aspect ratio finite when the clip
                // reports a zero dimension.
                val position = settings.inset(
                    width,
                    height,
                    reaction.width.coerceAtLeast(1).toFloat() / reaction.height.coerceAtLeast(1)
                )
                val originalPosition = settings.originalFrame(
                    width,
                    height,
                    original.width.coerceAtLeast(1).toFloat(),
                    original.height.coerceAtLeast(1).toFloat()
                )
                // Copied into a local so the null check also covers the drawing lambda.
                val originalBitmap = originalPoster
                if (originalBitmap != null) {
                    // If the original poster is missing, this layer is skipped completely, which
                    // also removes its drag handler.
                    Canvas(
                        Modifier
                            .fillMaxSize()
                            .semantics { contentDescription = "Original clip framing" }
                            .placementDrag(
                            enabled && dragOriginal,
                            width - originalPosition.width,
                            height - originalPosition.height,
                            { latestSettings.originalX to latestSettings.originalY },
                            { x, y -> latestOnMove(latestSettings.copy(originalX = x, originalY = y)) }
                        )
                    ) {
                        // dstSize is kept at 1 pixel or more so that a tiny computed frame still
                        // gives a valid draw size.
                        drawImage(
                            originalBitmap.asImageBitmap(),
                            dstOffset = IntOffset(
                                originalPosition.left.roundToInt(),
                                originalPosition.top.roundToInt()
                            ),
                            dstSize = IntSize(
                                originalPosition.width.roundToInt().coerceAtLeast(1),
                                originalPosition.height.roundToInt().coerceAtLeast(1)
                            )
                        )
                    }
                }
                Box(
                    Modifier
                        .offset {
                            // The lambda form of offset reads the position during placement rather
                            // than during composition.
                            IntOffset(position.left.roundToInt(), position.top.roundToInt())
                        }
                        .size(
                            with(density) { position.width.toDp() },
                            with(density) { position.height.toDp() }
                        )
                        .border(1.dp, Color.White)
                        .placementDrag(
                            enabled && !dragOriginal,
                            width - position.width,
                            height - position.height,
                            { latestSettings.x to latestSettings.y },
                            { x, y -> latestOnMove(latestSettings.copy(x = x, y = y)) }
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    val bitmap = reactionPosterBitmap
                    // Shows a placeholder label while the reaction poster loads or after decoding
                    // has failed.
                    if (bitmap == null) {
                        Box(
                            Modifier
                                .fillMaxSize()
                                .background(MaterialTheme.colorScheme.surface),
                            contentAlignment = Alignment.Center
                        ) {
                            Text("Reaction", style = MaterialTheme.typography.labelSmall)
                        }
                    } else {
                        Image(
                            bitmap.asImageBitmap(),
                            "Reaction position",
                            Modifier.fillMaxSize()
                        )
                    }
                }
            }
        }
    }
}

// Maps drag deltas onto a normalized -1..1 position across the free travel distance.
private fun Modifier.placementDrag(
    enabled: Boolean,
    travelX: Float,
    travelY: Float,
    start: () -> Pair<Float, Float>,
    move: (Float, Float) -> Unit
): Modifier {
    // Returning the modifier unchanged leaves no pointer handler, so the layer ignores touches.
    if (!enabled) return this
    return pointerInput(travelX, travelY) {
        // These values are reloaded from start() at each drag start, so settings changed elsewhere
        // between drags are picked up.
        var currentX = 0f
        var currentY = 0f
        // The full -1..1 range spans 2 units across the travel, so one pixel equals 2/travel; with
        // 200 px of travel, a 50 px drag to the right adds 0.5.
        detectDragGestures(
            onDragStart = {
                val values = start()
                currentX = values.first
                currentY = values.second
            },
            onDrag = { change, drag ->
                change.consume()
                currentX = if (travelX != 0f) {
                    (currentX + drag.x * 2f / travelX).coerceIn(-1f, 1f)
                } else currentX
                currentY = if (travelY != 0f) {
                    (currentY - drag.y * 2f / travelY).coerceIn(-1f, 1f)
                } else currentY
                move(currentX, currentY)
            }
        )
    }
}

/**
 * The state restarts whenever the file or the start time changes, which cancels any decode still
 * running for the old key.
 */
@Composable
private fun reactionPoster(source: Source, startMs: Long) = produceState<Bitmap?>(
    null,
    source.file,
    startMs
) {
    // Clears the previous frame right away, so the old poster is not shown while the new one
    // decodes.
    value = null
    // Decoding blocks, so it runs on the IO dispatcher.
    value = withContext(Dispatchers.IO) {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(source.file.path)
            // The scale keeps the longest side at 480 or less without upscaling; 1920x1080 gives
            // 0.25, so 480x270, while 320x240 keeps scale 1.
            val scale = 480f / maxOf(480, source.width, source.height)
            // The retriever expects microseconds, so the milliseconds are multiplied by 1000;
            // OPTION_CLOSEST asks for the frame closest to that time, not the nearest sync frame.
            retriever.getScaledFrameAtTime(
                startMs * 1_000,
                MediaMetadataRetriever.OPTION_CLOSEST,
                (source.width * scale).roundToInt().coerceAtLeast(1),
                (source.height * scale).roundToInt().coerceAtLeast(1)
            )
        } catch (_: RuntimeException) {
            // A RuntimeException from the data source or the frame extraction yields no poster
            // instead of crashing the composition.
            null
        } finally {
            // Releasing in finally frees the retriever's native resources on both the success path
            // and the failure path.
            retriever.release()
        }
    }
}
