/*
 * Output formats, each with its file extension and MIME type.
 */
package com.zendaza.nativeapp

enum class CaptionFormat(val extension: String, val mime: String) { SRT("srt", "application/x-subrip"), VTT("vtt", "text/vtt"), TXT("txt", "text/plain") }
