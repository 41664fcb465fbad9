/*
 * Records a saved item's Uri together with its MIME type and name.
 */
package com.zendaza.nativeapp

import android.net.Uri

data class Saved(val uri: Uri, val mime: String, val name: String)
