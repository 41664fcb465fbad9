/*
 * Stand-in for the video sites the Download section reaches: a small HTTPS server on localhost
 * serving the files of one folder (GET and HEAD, Content-Type and Content-Length, no redirects).
 * Its certificate, for "localhost", is made by the JDK's keytool the first time a site starts in
 * this process and kept in a temporary PKCS12 file, so every class loader of the run serves and
 * trusts the same one. The port comes from the system property site.port (0 or unset: any free
 * port). trust() makes the JVM's default TLS context trust the JVM's roots and this certificate,
 * so HttpsURLConnection calls reach the site.
 */
package com.zendaza.host

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.KeyStore
import java.security.cert.X509Certificate
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import kotlin.concurrent.thread

internal class LocalSite private constructor(private val folder: File) {
    private val server = HttpsServer.create(
        InetSocketAddress(InetAddress.getLoopbackAddress(), System.getProperty("site.port", "0").toInt()),
        0,
    ).apply {
        httpsConfigurator = HttpsConfigurator(serverContext)
        executor = Executors.newCachedThreadPool { task -> Thread(task, "Local site").apply { isDaemon = true } }
        createContext("/") { exchange ->
            try {
                answer(exchange)
            } finally {
                exchange.close()
            }
        }
        // Started from a daemon thread, the server's dispatcher thread is a daemon too and never
        // keeps the run alive.
        thread(isDaemon = true) { start() }.join()
    }

    val baseUrl = "https://localhost:${server.address.port}/"

    private fun answer(exchange: HttpExchange) {
        val method = exchange.requestMethod
        val file = File(folder, exchange.requestURI.path).canonicalFile
        if (method != "GET" && method != "HEAD") {
            exchange.sendResponseHeaders(405, -1)
        } else if (!file.isFile || !file.toPath().startsWith(folder.toPath())) {
            exchange.sendResponseHeaders(404, -1)
        } else {
            exchange.responseHeaders["Content-Type"] = types[file.extension.lowercase()] ?: "application/octet-stream"
            if (method == "HEAD") {
                exchange.responseHeaders["Content-Length"] = file.length().toString()
                exchange.sendResponseHeaders(200, -1)
            } else {
                exchange.sendResponseHeaders(200, file.length())
                exchange.responseBody.use { output -> file.inputStream().use { it.copyTo(output) } }
            }
        }
    }

    companion object {
        private const val password = "zendaza-site"
        private val types = mapOf(
            "html" to "text/html; charset=utf-8",
            "mp4" to "video/mp4",
            "webm" to "video/webm",
            "m4a" to "audio/mp4",
            "wav" to "audio/wav",
            "mp3" to "audio/mpeg",
            "jpg" to "image/jpeg",
            "png" to "image/png",
            "json" to "application/json",
        )
        private val sites = mutableMapOf<File, LocalSite>()

        private val identity: KeyStore by lazy {
            val file = File(System.getProperty("java.io.tmpdir"), "zendaza-site-${ProcessHandle.current().pid()}.p12")
            if (!file.isFile) {
                val made = File.createTempFile("zendaza-site-", ".p12").apply { delete() }
                val keytool = File(System.getProperty("java.home"), "bin/keytool").path
                val process = ProcessBuilder(
                    keytool, "-genkeypair", "-alias", "site", "-keyalg", "EC", "-groupname", "secp256r1",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "30",
                    "-storetype", "PKCS12", "-keystore", made.path, "-storepass", password, "-keypass", password,
                ).redirectErrorStream(true).start()
                val output = process.inputStream.bufferedReader().readText()
                if (process.waitFor() != 0) throw IOException("keytool failed: $output")
                Files.move(made.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
                file.deleteOnExit()
            }
            KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, password.toCharArray()) } }
        }

        private val serverContext: SSLContext by lazy {
            val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
                .apply { init(identity, password.toCharArray()) }
            SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
        }

        val certificate: X509Certificate get() = identity.getCertificate("site") as X509Certificate

        /** The JVM's own trusted roots followed by the site's certificate. */
        val roots: List<X509Certificate> by lazy {
            val jvm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                .apply { init(null as KeyStore?) }
                .trustManagers.filterIsInstance<X509TrustManager>().flatMap { it.acceptedIssuers.toList() }
            jvm + certificate
        }

        fun start(folder: File): LocalSite = synchronized(sites) {
            val root = folder.canonicalFile
            sites.getOrPut(root) { LocalSite(root) }
        }

        fun trust() {
            val store = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null) }
            roots.forEachIndexed { index, root -> store.setCertificateEntry("root-$index", root) }
            val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                .apply { init(store) }
            val context = SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }
            SSLContext.setDefault(context)
            HttpsURLConnection.setDefaultSSLSocketFactory(context.socketFactory)
        }
    }
}
