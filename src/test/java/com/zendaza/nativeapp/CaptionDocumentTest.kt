/*
 * The rules of CaptionDocument and secondsToMs: what parse accepts and rejects, and how serialize
 * stretches, shifts, bounds and writes the cues.
 */
package com.zendaza.nativeapp

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CaptionDocumentTest {
    /**
     * Returns the message of an IllegalArgumentException, or null when the action finishes; any
     * other exception type escapes and fails the test.
     */
    private fun failure(action: () -> Unit): String? = try { action(); null } catch (error: IllegalArgumentException) { error.message }

    @Test fun parseReadsBomCrlfAndVttBlocksAndRejectsBadFiles() {
        // The input mixes a byte-order mark, CRLF endings and one lone CR before the second block,
        // whose stamp "00:01.000" has no hours and a dot; it still reads as 1000 ms, and the
        // number lines are dropped.
        val srt = CaptionDocument.parse("\uFEFF1\r\n00:00:01,000 --> 00:00:02,500\r\nHello\r\nthere\r\n\r\n2\r00:01.000 --> 00:03.000\rBye\r\n")
        assertEquals(listOf(CaptionCue(1000, 2500, "Hello\nthere"), CaptionCue(1000, 3000, "Bye")), srt.cues)
        // The whole first line is the header, NOTE and STYLE blocks are kept in order as metadata,
        // "intro" becomes the cue id and "align:start" its settings.
        val vtt = CaptionDocument.parse("WEBVTT Kind\n\nNOTE made by hand\n\nintro\n00:00.500 --> 00:01.000 align:start\nHi\n\nSTYLE\n::cue {}\n\n23:59:59.000 --> 24:00:00.000\nx")
        assertEquals("WEBVTT Kind", vtt.vttHeader)
        assertEquals(listOf("NOTE made by hand", "STYLE\n::cue {}"), vtt.vttMetadata)
        // 23:59:59.000 is 86,399,000 ms, and the end stamp 24:00:00.000 equals DayMs.
        assertEquals(listOf(CaptionCue(500, 1000, "Hi", "intro", "align:start"), CaptionCue(86_399_000, CaptionDocument.DayMs, "x")), vtt.cues)
        // An id line is kept only for WebVTT; two lines before the timing are refused.
        assertEquals("", CaptionDocument.parse("7\n00:00:01,000 --> 00:00:02,000\nA").cues[0].id)
        assertEquals("Choose an SRT or WebVTT file with valid caption times.", failure { CaptionDocument.parse("a\nb\n00:00:01,000 --> 00:00:02,000\nA") })
        assertEquals("Choose an SRT or WebVTT file with valid caption times.", failure { CaptionDocument.parse("") })
        // The cue number counts blocks from 1, and an end equal to the start is refused.
        assertEquals("Caption 2 needs text and an end time after its start.", failure { CaptionDocument.parse("1\n00:00:01,000 --> 00:00:02,000\nA\n\n2\n00:00:03,000 --> 00:00:03,000\nB") })
        assertEquals("Caption 1 needs text and an end time after its start.", failure { CaptionDocument.parse("00:00:01,000 --> 00:00:02,000\n") })
        // 24:00:00.000 above is the last stamp read; 24:00:00.001 and 60 seconds are not stamps.
        assertEquals("Caption 1 needs text and an end time after its start.", failure { CaptionDocument.parse("00:00:01.000 --> 24:00:00.001\nA") })
        assertEquals("Caption 1 needs text and an end time after its start.", failure { CaptionDocument.parse("00:00:60.000 --> 00:01:00.000\nA") })
        // A WebVTT file holding only notes passes the format check but has no cues.
        assertEquals("No timed captions were found.", failure { CaptionDocument.parse("WEBVTT\n\nNOTE only a note") })
        // Builds 1001 cues with starts from 0 to 1000 seconds, one over the limit; dropping the
        // last block leaves exactly 1000.
        val cues = (0 until 1001).joinToString("\n\n") { "${CaptionDocument.stamp(it * 1000L, CaptionFormat.SRT)} --> ${CaptionDocument.stamp(it * 1000L + 500, CaptionFormat.SRT)}\nc$it" }
        assertEquals("Choose a file with up to 1,000 captions.", failure { CaptionDocument.parse(cues) })
        assertEquals(1000, CaptionDocument.parse(cues.substringBeforeLast("\n\n")).cues.size)
    }

    @Test fun serializeStretchesBeforeShiftingSortsAndKeepsWithinADay() {
        val document = CaptionDocument(
            listOf(CaptionCue(5000, 6000, " Second ", "b", "line:0"), CaptionCue(1001, 2000, "First", "a")),
            "WEBVTT", listOf("NOTE kept"),
        )
        // Each time is stretched, then shifted: 1001 × 1.5 = 1501.5, rounded to 1502, plus 500
        // gives 2002; 6000 × 1.5 + 500 gives 9500. Output is sorted by start, renumbered from 1,
        // trimmed, and loses ids and settings.
        assertEquals("1\n00:00:02,002 --> 00:00:03,500\nFirst\n\n2\n00:00:08,000 --> 00:00:09,500\nSecond\n", document.serialize(CaptionFormat.SRT, 500, 150))
        // WebVTT keeps the header, metadata, ids and settings.
        assertEquals("WEBVTT\n\nNOTE kept\n\na\n00:00:01.001 --> 00:00:02.000\nFirst\n\nb\n00:00:05.000 --> 00:00:06.000 line:0\nSecond\n", document.serialize(CaptionFormat.VTT, 0, 100))
        assertEquals("First\n\nSecond\n", document.serialize(CaptionFormat.TXT, 0, 100))
        assertEquals("Enter a shift within 24 hours.", failure { document.serialize(CaptionFormat.SRT, CaptionDocument.DayMs + 1, 100) })
        assertEquals("Enter a stretch from 50% to 200%.", failure { document.serialize(CaptionFormat.SRT, 0, 201) })
        // Cue 1 (as given) ends past 24 hours; a shift before zero or an arrow in the text fails too.
        assertEquals("Check caption 1. Use text without blank lines and a valid time range within 24 hours.", failure { document.serialize(CaptionFormat.SRT, CaptionDocument.DayMs - 5500, 100) })
        // Cue 2 as given starts at 1001 ms, so a shift of -1500 puts it at -499 ms.
        assertEquals("Check caption 2. Use text without blank lines and a valid time range within 24 hours.", failure { document.serialize(CaptionFormat.SRT, -1500, 100) })
        assertEquals("Check caption 1. Use text without blank lines and a valid time range within 24 hours.", failure { CaptionDocument(listOf(CaptionCue(0, 1, "a --> b"))).serialize(CaptionFormat.TXT, 0, 100) })
        // At 50% the 1 to 2 ms cue shrinks to 0.5 to 1 ms and is refused.
        assertEquals("Check caption 1. Use text without blank lines and a valid time range within 24 hours.", failure { CaptionDocument(listOf(CaptionCue(1, 2, "a"))).serialize(CaptionFormat.SRT, 0, 50) })
    }

    @Test fun secondsToMsReadsDotOrCommaWithinADay() {
        // Whitespace is trimmed and a comma works as the decimal mark.
        assertEquals(1500L, secondsToMs(" 1,5 "))
        // Minus one full day is still accepted.
        assertEquals(-86_400_000L, secondsToMs("-86400"))
        // 0.0015 s is 1.5 ms, rounded to 2.
        assertEquals(2L, secondsToMs("0.0015"))
        assertNull(secondsToMs("86400.001"))
        assertNull(secondsToMs("abc"))
        // "Infinity" is refused like any other unreadable text.
        assertNull(secondsToMs("Infinity"))
    }
}
