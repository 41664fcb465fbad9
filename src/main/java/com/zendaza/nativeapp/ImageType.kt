/*
 * Lists export image formats, each with a display label, MIME type and file suffix.
 */
package com.zendaza.nativeapp

enum class ImageType(val label: String, val mime: String, val suffix: String) {
    PNG("PNG", "image/png", "png"), JPEG("JPG", "image/jpeg", "jpg"),
    WEBP("WebP", "", "");
}
