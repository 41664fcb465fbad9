/*
 * Builds a command-line argument list: options in first-insertion order, each name followed by any
 * value, then the URLs.
 */
package com.zendaza.nativeapp

class ProRequest(private val urls: List<String>) {
    private val options = linkedMapOf<String, String?>()

    fun addOption(name: String, value: Any? = null) {
        options[name] = value?.toString()
    }

    fun arguments(): List<String> =
        options.flatMap { (name, value) -> listOfNotNull(name, value) } + urls
}
