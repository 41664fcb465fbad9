/*
 * Reads SRT or WebVTT text into timed cues and writes them back out as SRT, WebVTT or plain text.
 * parse splits the source on blank lines, sets aside the WebVTT header and NOTE, STYLE and REGION
 * blocks, and turns the remaining blocks into cues. serialize stretches and shifts every cue,
 * checks it against a one-day limit, sorts the cues by start time and then formats them.
 */
package com.zendaza.nativeapp

import java.util.Locale

data class CaptionDocument(
    val cues: List<CaptionCue>,
    val vttHeader: String = "WEBVTT",
    val vttMetadata: List<String> = emptyList(),
) {
    /**
     * Stretch comes before shift: startMs 1001 at 150% with shift 500 gives (150150+50)/100 =
     * 1502, then 2002. Sorting happens afterwards, so SRT numbering follows the new order.
     */
    fun serialize(format: CaptionFormat, shiftMs: Long, stretchPercent: Int): String {
        require(shiftMs in -DayMs..DayMs) { "Enter a shift within 24 hours." }
        require(stretchPercent in 50..200) { "Enter a stretch from 50% to 200%." }
        val processed = cues.mapIndexed { index, cue ->
            // Stretch rounds to the nearest millisecond before the shift is applied.
            val start = shiftMs + (cue.startMs * stretchPercent.toLong() + 50L) / 100L
            val end = shiftMs + (cue.endMs * stretchPercent.toLong() + 50L) / 100L
            val text = cue.text.trim()
            // A blank line or an arrow in the text would split or retime the cue when the output
            // is read again. Rounding can collapse a cue: at 50%, 1 ms and 2 ms both become 1, and
            // the call fails.
            require(start >= 0L && end > start && end <= DayMs && text.isNotEmpty() && !text.contains(BlankLine) && !text.contains("-->")) {
                "Check caption ${index + 1}. Use text without blank lines and a valid time range within 24 hours."
            }
            cue.copy(startMs = start, endMs = end, text = text)
        }.sortedBy { it.startMs }
        // Plain text keeps only the cue text, with cues separated by blank lines.
        if (format == CaptionFormat.TXT) return processed.joinToString("\n\n") { it.text } + "\n"
        val blocks = processed.mapIndexed { index, cue ->
            buildString {
                when (format) {
                    CaptionFormat.SRT -> appendLine(index + 1)
                    // SRT gets a fresh 1-based number, while WebVTT repeats only an id read from
                    // the source.
                    CaptionFormat.VTT -> if (cue.id.isNotBlank()) appendLine(cue.id)
                    CaptionFormat.TXT -> Unit
                }
                append(stamp(cue.startMs, format))
                append(" --> ")
                append(stamp(cue.endMs, format))
                if (format == CaptionFormat.VTT && cue.settings.isNotEmpty()) append(' ').append(cue.settings)
                append('\n')
                append(cue.text)
            }
        }
        // Metadata blocks are all written right after the header, wherever they stood in the
        // source.
        val header = if (format == CaptionFormat.VTT) listOf(vttHeader) + vttMetadata else emptyList()
        return (header + blocks).joinToString("\n\n") + "\n"
    }

    companion object {
        const val MaxBytes = 1024 * 1024
        const val DayMs = 24L * 3_600_000L
        /**
         * Matches a newline followed by a line of only spaces or tabs, so it marks a break between
         * blocks.
         */
        private val BlankLine = Regex("\\n[ \\t]*\\n+")
        /**
         * Anything after the end token is kept as cue settings.
         */
        private val Timing = Regex("^(\\S+)\\s+-->\\s+(\\S+)(?:\\s+(.*))?$")
        /**
         * Hours are optional but need two or more digits. Minutes and seconds stay below 60.
         */
        private val Stamp = Regex("(?:(\\d{2,}):)?([0-5]\\d):([0-5]\\d)[.,](\\d{3})")
        private val Metadata = Regex("^(NOTE(?:\\s|$)|STYLE(?:\\s|$)|REGION(?:\\s|$))")

        fun parse(source: String): CaptionDocument {
            // Removes a byte order mark and turns every CRLF or lone CR into LF before the split.
            val text = source.removePrefix("\uFEFF").replace("\r\n", "\n").replace('\r', '\n').trim()
            val blocks = BlankLine.split(text).toMutableList()
            // A first line of WEBVTT, alone or followed by a space or tab, makes the whole first
            // block the header.
            val hasVtt = blocks.firstOrNull()?.lineSequence()?.firstOrNull().let { it == "WEBVTT" || it?.startsWith("WEBVTT ") == true || it?.startsWith("WEBVTT\t") == true }
            val header = if (hasVtt) blocks.removeAt(0) else "WEBVTT"
            val metadata = mutableListOf<String>()
            val cues = mutableListOf<CaptionCue>()
            blocks.forEach { block ->
                if (hasVtt && Metadata.containsMatchIn(block)) {
                    metadata += block
                    return@forEach
                }
                val lines = block.lines()
                val timingIndex = lines.indexOfFirst { "-->" in it }
                val match = lines.getOrNull(timingIndex)?.trim()?.let(Timing::matchEntire)
                // At most one id line may come before the timing line, and a block with no arrow
                // gives index -1. Empty input fails here, so the no-captions error is reached only
                // when a WebVTT file holds just a header and metadata.
                require(match != null && timingIndex <= 1) { "Choose an SRT or WebVTT file with valid caption times." }
                val startMs = readStamp(match.groupValues[1])
                val endMs = readStamp(match.groupValues[2])
                val caption = lines.drop(timingIndex + 1).joinToString("\n").trim()
                require(startMs != null && endMs != null && endMs > startMs && caption.isNotEmpty()) { "Caption ${cues.size + 1} needs text and an end time after its start." }
                require(cues.size < 1000) { "Choose a file with up to 1,000 captions." }
                val id = if (hasVtt && timingIndex == 1) lines[0].trim() else ""
                cues += CaptionCue(startMs, endMs, caption, id, match.groupValues[3])
            }
            require(cues.isNotEmpty()) { "No timed captions were found." }
            return CaptionDocument(cues, header, metadata)
        }

        private fun readStamp(value: String): Long? {
            val match = Stamp.matchEntire(value) ?: return null
            val hours = match.groupValues[1].ifEmpty { "0" }.toLongOrNull() ?: return null
            if (hours > 24L) return null
            val milliseconds = hours * 3_600_000L + match.groupValues[2].toInt() * 60_000L + match.groupValues[3].toInt() * 1000L + match.groupValues[4].toInt()
            // 24:00:00.000 passes, but 24:00:00.001 returns null. Without hours, 01:30.500 gives
            // 90500.
            return milliseconds.takeIf { it <= DayMs }
        }

        /**
         * Always writes hours: 3723004 ms becomes 01:02:03,004 for SRT and 01:02:03.004 otherwise.
         */
        fun stamp(ms: Long, format: CaptionFormat): String {
            val hours = ms / 3_600_000
            val minutes = ms / 60_000 % 60
            val seconds = ms / 1000 % 60
            val milliseconds = ms % 1000
            val separator = if (format == CaptionFormat.SRT) ',' else '.'
            return String.format(Locale.ROOT, "%02d:%02d:%02d%c%03d", hours, minutes, seconds, separator, milliseconds)
        }
    }
}
