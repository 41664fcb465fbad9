/*
 * Pairs a ProReview with a ProQuality, and marks the pair selected by default.
 */
package com.zendaza.nativeapp

data class ReviewedQueueLink(val review: ProReview, val quality: ProQuality, val selected: Boolean = true)
