/*
 * Holds fixed composable lambdas that each render one piece of static text. Each is built once as
 * an object property, so a screen can pass the same instance on every recomposition instead of
 * creating a new lambda. Most take a RowScope receiver and fit row-shaped content slots such as a
 * Material button's content. Two take no receiver.
 */
package com.zendaza.nativeapp

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * None of these lambdas captures any state, so sharing one instance across calls and screens never
 * changes what is drawn.
 */
internal object `ComposableSingletons$ReactionStudioKt` {
    val `lambda$747943810`: @Composable RowScope.() -> Unit = {
        Text(text = "Remove reaction")
    }

    val `lambda$_1827262950`: @Composable RowScope.() -> Unit = {
        Text(text = "Record reaction")
    }

    val `lambda$1972341916`: @Composable RowScope.() -> Unit = {
        Text(text = "Choose reaction video")
    }

    val `lambda$766335016`: @Composable RowScope.() -> Unit = {
        Text(text = "Reset original framing")
    }

    /**
     * This lambda and the next one have no RowScope receiver, unlike the labels around them, so
     * they fit slots that are not laid out as a row.
     */
    val `lambda$769582341`: @Composable () -> Unit = {
        Text(text = "Caption")
    }

    val `lambda$_559465838`: @Composable () -> Unit = {
        Text(text = "Shown across the finished video.")
    }

    val `lambda$_1972233125`: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel export")
    }

    val `lambda$854220892`: @Composable RowScope.() -> Unit = {
        Text(text = "Save to Downloads")
    }

    val `lambda$_297578203`: @Composable RowScope.() -> Unit = {
        Text(text = "Prepare reaction")
    }

    /**
     * Each label is a separate instance, so switching between this one and the next is only a
     * matter of which reference the caller passes.
     */
    val `lambda$859206349`: @Composable RowScope.() -> Unit = {
        Text(text = "Stop recording")
    }

    val `lambda$_483022058`: @Composable RowScope.() -> Unit = {
        Text(text = "Start recording")
    }

    val `lambda$1737011043`: @Composable RowScope.() -> Unit = {
        Text(text = "Close")
    }
}
