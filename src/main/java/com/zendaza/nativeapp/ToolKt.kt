/*
 * Two helpers: a video bitrate estimate and a split part count.
 */
@file:JvmName("ToolKt")

package com.zendaza.nativeapp

internal fun estimatedVideoBitrate(source: Source, options: Options): Int {
    // Estimate bitrate from file size and duration while keeping the selected preset as the upper bound
    val sourceBitsPerSecond = source.file.length() * 8000 / source.durationMs.coerceAtLeast(1)
    val factor = when (options.bitrate) { 1_200_000 -> .40f; 2_500_000 -> .65f; else -> .85f }
    // Example: 10,000,000 bytes over 100,000 ms is 800,000 bps; preset 1,200,000 scales it by .40
    // to 320,000.
    return minOf(options.bitrate, (sourceBitsPerSecond * factor).toInt().coerceAtLeast(100_000))
}

internal fun splitPartCount(durationMs: Long, intervalMs: Long): Int {
    // A final remainder under 100 ms joins the previous part instead of forming its own part
    val parts = ((durationMs - 1) / intervalMs + 1).toInt()
    val remainder = durationMs % intervalMs
    // Example: 10,050 ms in 5,000 ms pieces gives 3, remainder 50, so 2.
    return if (parts > 1 && remainder in 1..99) parts - 1 else parts
}
