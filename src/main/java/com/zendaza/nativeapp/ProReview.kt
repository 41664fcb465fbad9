/*
 * Groups a URL, title, identity, duration, optional thumbnail, ProQuality list, update time and
 * raw JSON into one value.
 */
package com.zendaza.nativeapp

import org.json.JSONObject

data class ProReview(
    val url: String,
    val title: String,
    val identity: String,
    val duration: Double,
    val thumbnail: String?,
    val qualities: List<ProQuality>,
    val updatedAt: Long,
    val info: JSONObject
)
