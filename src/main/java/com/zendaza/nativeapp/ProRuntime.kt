/*
 * Runs a bundled media extractor as a child process and returns either its standard output or its
 * progress percentages. execute first calls stage, which holds a shared lock while it copies the
 * runtime and extractor archives from assets. It checks each archive against its SHA-256 file,
 * unpacks the runtime, and atomically moves the result into a directory named after both hashes,
 * so later calls reuse it. stage then writes the Android system roots into a PEM file that the
 * child reads through SSL_CERT_FILE. Both output pipes are drained on daemon threads, and the
 * child is killed if it is still alive when execute returns or throws.
 */
package com.zendaza.nativeapp

import android.content.Context
import android.util.Base64
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.DigestInputStream
import java.security.KeyStore
import java.security.MessageDigest
import java.util.Collections
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask
import java.util.zip.ZipInputStream
import kotlin.concurrent.thread

internal class ProRuntime(private val context: Context) {
    /**
     * Both executables must sit among the app's extracted native libraries; stage refuses to run
     * unless both are executable.
     */
    private val binaries = File(context.applicationInfo.nativeLibraryDir)
    private val python = File(binaries, "libklipsnap_python.so")
    private val javascript = File(binaries, "libklipsnap_qjs.so")

    /**
     * Blocks until the child exits. When progress is null, the result is the full standard output,
     * capped by readMetadata. Otherwise the result is an empty string, and each parsed percentage
     * is passed to progress on the reader thread, not the caller's thread.
     */
    fun execute(request: ProRequest, progress: ((Float) -> Unit)? = null): String {
        val home = stage()
        val command = buildList {
            add(python.absolutePath)
            add("-sBu")
            add(File(home, extractorArchive).absolutePath)
            add("--no-cache-dir")
            add("--js-runtimes")
            add("quickjs:${javascript.absolutePath}")
            if (progress != null) {
                // Emits lines that progressLine can parse.
                add("--progress-template")
                // A line such as "ZendaZa 42.5%" yields 42.5; lines that do not match in full are
                // ignored.
                add("download:ZendaZa %(progress._percent_str)s")
            }
            // Request arguments come last, after all the fixed options.
            addAll(request.arguments())
        }
        val process = ProcessBuilder(command)
            .directory(home)
            .apply {
                // The engine verifies TLS against the exported Android system roots only.
                environment().remove("SSL_CERT_DIR")
                environment()["SSL_CERT_FILE"] = File(home, "android-roots.pem").absolutePath
                environment()["LD_LIBRARY_PATH"] = binaries.absolutePath
                // The child gets a minimal PATH, and both HOME and PYTHONHOME point at the staged
                // directory instead of inheriting the parent's values.
                environment()["PATH"] = "/system/bin"
                environment()["HOME"] = home.absolutePath
                environment()["PYTHONHOME"] = home.absolutePath
                environment()["TMPDIR"] = context.cacheDir.absolutePath
            }
            .start()
        // Closing stdin at once means the child sees end of input on any read from it.
        process.outputStream.close()

        // Drains a process stream on a daemon thread so neither pipe can block the process.
        fun <T> reader(name: String, input: InputStream, read: (InputStream) -> T): FutureTask<T> =
            FutureTask { input.use(read) }.also { task ->
                thread(start = true, isDaemon = true, name = name) { task.run() }
            }

        val stdout = reader("ZendaZa media output", process.inputStream) { input ->
            if (progress == null) {
                readMetadata(input)
            } else {
                input.bufferedReader().use { lines ->
                    lines.lineSequence().forEach { line ->
                        progressLine.matchEntire(line)
                            ?.groupValues
                            ?.get(1)
                            ?.toFloatOrNull()
                            ?.let(progress)
                    }
                }
                ""
            }
        }
        val stderr = reader("ZendaZa media diagnostics", process.errorStream) { input ->
            val buffer = ByteArray(4096)
            // Diagnostics are read only to be discarded, so the child never stalls on a full
            // stderr pipe.
            while (input.read(buffer) != -1) Unit
        }
        return try {
            // stdout is complete before the exit status is checked, but a nonzero exit still
            // discards it.
            val result = stdout.get()
            stderr.get()
            if (process.waitFor() != 0) throw IOException("The source did not return usable media.")
            result
        } catch (error: ExecutionException) {
            // A failure inside a reader, such as readMetadata's size limit, arrives wrapped in
            // ExecutionException and is rethrown with its original cause.
            throw IOException("The local download engine could not read the source.", error.cause)
        } finally {
            // Cancelling interrupts readers that are still running after a forced kill; on a
            // normal return both tasks have already finished.
            if (process.isAlive) process.destroyForcibly()
            stdout.cancel(true)
            stderr.cancel(true)
        }
    }

    /**
     * The lock lives in the companion, so staging is serialized across all instances in the
     * process.
     */
    private fun stage(): File = synchronized(stageLock) {
        check(python.canExecute() && javascript.canExecute()) { "The download engine is unavailable." }
        val pythonSha256 = assetHash("python-runtime")
        val extractorSha256 = assetHash("extractor")
        val home = File(context.noBackupFilesDir, "pro-runtime")
        home.mkdirs()
        // One directory per pair of bundled asset hashes.
        val ready = File(home, "$pythonSha256-$extractorSha256")
        // An existing directory is taken as complete, because it appears only through the atomic
        // move below.
        if (!ready.isDirectory) {
            // Staging in a fresh temporary directory under home keeps partial work out of ready
            // and keeps the move on one filesystem.
            val workspace = Files.createTempDirectory(home.toPath(), "stage-").toFile()
            try {
                val runtime = File(workspace, runtimeArchive)
                copyVerified(runtimeArchive, runtime, pythonSha256)
                copyVerified(extractorArchive, File(workspace, extractorArchive), extractorSha256)
                unpackRuntime(runtime, workspace)
                // Only the unpacked lib tree and extractor.zip are moved into place.
                Files.delete(runtime.toPath())
                Files.move(workspace.toPath(), ready.toPath(), StandardCopyOption.ATOMIC_MOVE)
            } finally {
                // After a successful move this path no longer exists, so the delete only clears
                // failed attempts.
                workspace.deleteRecursively()
            }
        }
        // Runs on every call, but returns early once this directory's roots have been written in
        // this process.
        syncTrustRoots(ready)
        ready
    }

    private fun syncTrustRoots(home: File) {
        val roots = File(home, "android-roots.pem")
        // trustChecked is held in the companion, so roots are exported once per process for each
        // staged directory.
        if (roots.isFile && trustChecked == home) return

        val store = KeyStore.getInstance("AndroidCAStore").apply { load(null) }
        // Only the preinstalled system roots are exported, not user-added ones.
        val anchors = Collections.list(store.aliases())
            .filter { it.startsWith("system:") }
        check(anchors.isNotEmpty()) { "Android's trusted certificates are unavailable." }
        // Writing to a temporary file in the same directory and then moving it means the child
        // never reads a half-written PEM.
        val replacement = File.createTempFile("roots-", ".pem", home)
        try {
            replacement.bufferedWriter().use { output ->
                anchors.forEach { alias ->
                    val certificate = store.getCertificate(alias) ?: return@forEach
                    output.appendLine("-----BEGIN CERTIFICATE-----")
                    // Base64.DEFAULT wraps lines and ends with a newline, so the END marker starts
                    // on its own line.
                    output.append(Base64.encodeToString(certificate.encoded, Base64.DEFAULT))
                    output.appendLine("-----END CERTIFICATE-----")
                }
            }
            Files.move(replacement.toPath(), roots.toPath(), StandardCopyOption.REPLACE_EXISTING)
            trustChecked = home
        } finally {
            // This only removes the temporary file when writing or moving failed.
            replacement.delete()
        }
    }

    private fun unpackRuntime(archive: File, destination: File) {
        ZipInputStream(archive.inputStream().buffered()).use { input ->
            while (true) {
                val entry = input.nextEntry ?: break
                // canonicalFile resolves ".." segments, so an entry like lib/../x lands outside
                // lib and fails the check below.
                val output = File(destination, entry.name).canonicalFile
                // Entries may only land inside the lib directory.
                check(output.toPath().startsWith(File(destination, "lib").canonicalFile.toPath())) {
                    "Invalid file in the bundled download engine."
                }
                // Directory entries are rejected, and a duplicate or pre-existing path fails
                // staging.
                check(!entry.isDirectory && !output.exists()) { "Invalid bundled runtime entry." }
                output.parentFile?.mkdirs()
                output.outputStream().use(input::copyTo)
                input.closeEntry()
            }
        }
        // The presence of this file marks the unpacked runtime as complete.
        check(File(destination, "lib/python314.zip").isFile) { "The download engine is incomplete." }
    }

    private fun assetHash(name: String): String {
        // Trimming drops any trailing newline, so the pattern must then match the whole text:
        // exactly 64 lowercase hex digits.
        val value = context.assets.open("$name.sha256").bufferedReader().use { it.readText().trim() }
        check(value.matches(hashPattern)) { "The download engine checksum is invalid." }
        return value
    }

    private fun copyVerified(asset: String, destination: File, sha256: String) {
        val digest = MessageDigest.getInstance("SHA-256")
        context.assets.open(asset).use { source ->
            DigestInputStream(source, digest).use { input ->
                destination.outputStream().use(input::copyTo)
            }
        }
        // Each byte becomes two lowercase hex digits, for example 0x0A becomes "0a", the same form
        // that hashPattern accepts.
        val actual = digest.digest().joinToString("") { "%02x".format(it) }
        check(actual == sha256) { "The bundled download engine could not be verified." }
    }

    // Reads the whole output, refusing more than 16 MiB of characters.
    private fun readMetadata(input: InputStream): String = input.bufferedReader().use { metadata ->
        val builder = StringBuilder()
        val buffer = CharArray(4096)
        var count = metadata.read(buffer)
        while (count != -1) {
            // The limit counts characters, not bytes: 16777216 of them. A read that would exceed
            // it throws before appending anything.
            if (builder.length + count > 16 * 1024 * 1024) {
                throw IOException("The source returned too much information.")
            }
            builder.appendRange(buffer, 0, count)
            count = metadata.read(buffer)
        }
        builder.toString()
    }

    private companion object {
        const val runtimeArchive = "python-runtime.zip"
        const val extractorArchive = "extractor.zip"
        val stageLock = Any()
        val hashPattern = Regex("[a-f0-9]{64}")
        /**
         * Accepts an integer or decimal percentage with optional trailing whitespace.
         */
        val progressLine = Regex("""ZendaZa\s+(\d+(?:\.\d+)?)%\s*""")
        /**
         * Read and written only while stageLock is held.
         */
        var trustChecked: File? = null
    }
}
