/*
 * Holds fixed Compose content blocks, mostly single Text labels plus one padded two-line card,
 * each stored once in an immutable val and reused rather than rebuilt. The blocks share no state
 * and need no call order, and most carry a hard-coded English string. Blocks typed with a RowScope
 * receiver fit row-scoped slots such as Material3 button content, while plain no-argument blocks
 * fit generic slots such as dialog titles, bodies or text field labels.
 */
package com.zendaza.nativeapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object `ComposableSingletons$MainActivityKt` {
    /**
     * The RowScope receiver lets this block be passed where a Row-scoped slot is expected, though
     * the Text inside ignores the receiver.
     */
    internal val `lambda$1440332973` : @Composable (RowScope.() -> Unit) = {
        Text(text = "Leave edit")
    }
    internal val `lambda$733736367` : @Composable (RowScope.() -> Unit) = {
        Text(text = "Keep editing")
    }
    /**
     * A no-receiver block can only go into slots typed as a plain composable function, so swapping
     * its type with a RowScope one breaks every caller that passes it.
     */
    internal val `lambda$-232057676` : @Composable () -> Unit = {
        Text(text = "Leave this edit?")
    }
    internal val `lambda$1562127669` : @Composable () -> Unit = {
        Text(text = "Save your prepared files first if you want to keep them.")
    }
    internal val `lambda$-1972900871` : @Composable (RowScope.() -> Unit) = {
        Text(text = "Get started")
    }
    internal val `lambda$946523334` : @Composable (RowScope.() -> Unit) = {
        Text(text = "Skip")
    }
    internal val `lambda$216539727` : @Composable (RowScope.() -> Unit) = {
        Text(text = "Show introduction")
    }
    internal val `lambda$303956174` : @Composable () -> Unit = {
        Text(text = "Search tools")
    }
    /**
     * Builds a padded column with 4 dp gaps between the title and summary of Tool.COMPRESS, read
     * each time it composes, so edits to that entry show here without touching this block.
     */
    internal val `lambda$1565612139` : @Composable () -> Unit = {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Text styles come from MaterialTheme typography, so size and weight follow whichever
            // theme wraps the caller.
            Text(text = Tool.COMPRESS.title, style = MaterialTheme.typography.titleMedium)
            Text(text = Tool.COMPRESS.summary, style = MaterialTheme.typography.bodyMedium)
        }
    }
    internal val `lambda$-304268700` : @Composable (RowScope.() -> Unit) = {
        Text(text = "Reaction Studio")
    }
    internal val `lambda$-1167651799` : @Composable () -> Unit = {
        Text(text = "Search filenames")
    }
    internal val `lambda$-1644911312` : @Composable () -> Unit = {
        Text(text = "Favorites")
    }
    internal val `lambda$-526446658` : @Composable (RowScope.() -> Unit) = {
        Text(text = "Delete")
    }
    internal val `lambda$1862592278` : @Composable (RowScope.() -> Unit) = {
        Text(text = "Delete file")
    }
    internal val `lambda$93120664` : @Composable (RowScope.() -> Unit) = {
        Text(text = "Keep file")
    }
    internal val `lambda$-20334371` : @Composable () -> Unit = {
        Text(text = "Delete this file?")
    }
    internal val `lambda$-1404763087` : @Composable (RowScope.() -> Unit) = {
        Text(text = "Open Downloads")
    }
    internal val `lambda$182333988` : @Composable (RowScope.() -> Unit) = {
        Text(text = "Open")
    }
    internal val `lambda$1535478457` : @Composable (RowScope.() -> Unit) = {
        Text(text = "Share")
    }
    internal val `lambda$-1212313279` : @Composable (RowScope.() -> Unit) = {
        Text(text = "Move up")
    }
    /**
     * Shares the base name with the block above but is a separate val with different text, so each
     * suffix must stay unique within the object.
     */
    internal val `lambda$-1212313279$0` : @Composable (RowScope.() -> Unit) = {
        Text(text = "Move down")
    }
    internal val `lambda$-1212313279$1` : @Composable (RowScope.() -> Unit) = {
        Text(text = "Remove")
    }
    internal val `lambda$-2042853778` : @Composable (RowScope.() -> Unit) = {
        Text(text = "Cancel export")
    }
    internal val `lambda$-1003905598` : @Composable (RowScope.() -> Unit) = {
        Text(text = "Back")
    }
    /**
     * Draws nothing, which suits a slot that demands content but should stay empty.
     */
    internal val `lambda$590772666` : @Composable () -> Unit = { }
    internal val `lambda$-1264516531` : @Composable (RowScope.() -> Unit) = {
        Text(text = "Keep first half")
    }
    internal val `lambda$-1433849242` : @Composable () -> Unit = {
        Text(text = "Artist name")
    }
    /**
     * Same text as another Remove block but a separate instance, so editing one label leaves the
     * other unchanged.
     */
    internal val `lambda$-1360613172` : @Composable (RowScope.() -> Unit) = {
        Text(text = "Remove")
    }
    internal val `lambda$1950458915` : @Composable (RowScope.() -> Unit) = {
        Text(text = "Add clip")
    }
    internal val `lambda$1793043472` : @Composable (RowScope.() -> Unit) = {
        Text(text = "Remove clip")
    }
    internal val `lambda$-130206958` : @Composable (RowScope.() -> Unit) = {
        Text(text = "Keep clip")
    }
    internal val `lambda$1342764184` : @Composable () -> Unit = {
        Text(text = "The original video remains in the editor.")
    }
    internal val `lambda$-2139806509` : @Composable (RowScope.() -> Unit) = {
        Text(text = "Play or pause original audio")
    }
}
