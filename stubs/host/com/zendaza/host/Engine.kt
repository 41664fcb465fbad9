/*
 * The host's part of the bundled download engine and the video sites: install starts (or reuses)
 * the local HTTPS site on a folder, makes the JVM and the phone's "AndroidCAStore" stand-in trust
 * it, and writes into the app's native library folder the launchers ProRuntime runs in place of
 * the embedded runtimes: libklipsnap_python.so runs this machine's python3 by its absolute path
 * without the PYTHONHOME ProRuntime sets for its embedded runtime (the extractor archive comes from
 * stubs/engine through the app's assets), and libklipsnap_qjs.so runs this machine's JavaScript
 * runtime. The result is the site's base URL, such as "https://localhost:PORT/".
 */
package com.zendaza.host

import android.app.Application
import java.io.File

object Engine {
    private val python: String by lazy {
        val process = ProcessBuilder("python3", "-c", "import sys; print(sys.executable)").start()
        process.inputStream.bufferedReader().readText().trim().also { process.waitFor() }
    }
    private val javascript: String? by lazy {
        System.getenv("PATH").orEmpty().split(File.pathSeparator)
            .flatMap { listOf(File(it, "qjs"), File(it, "node")) }
            .firstOrNull { it.canExecute() }?.absolutePath
    }

    fun install(app: Application, siteFolder: File): String {
        val site = LocalSite.start(siteFolder)
        LocalSite.trust()
        AndroidCaStore.register()
        val info = app.applicationInfo
        val libraries = File(info.nativeLibraryDir).apply { mkdirs() }
        launcher(File(libraries, "libklipsnap_python.so"), "unset PYTHONHOME\nexec '$python' \"$@\"")
        launcher(
            File(libraries, "libklipsnap_qjs.so"),
            javascript?.let { "exec '$it' \"$@\"" } ?: "echo 'No JavaScript runtime on this host.' >&2\nexit 127",
        )
        return site.baseUrl
    }

    private fun launcher(file: File, body: String) {
        file.writeText("#!/bin/sh\n# Host launcher standing in for ${file.name} (com.zendaza.host.Engine).\n$body\n")
        file.setExecutable(true)
    }
}
