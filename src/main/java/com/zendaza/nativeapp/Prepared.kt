/*
 * Pairs a file with a name and a mime string as one immutable value.
 */
package com.zendaza.nativeapp

import java.io.File

data class Prepared(
    val file: File,
    val name: String,
    val mime: String,
)
