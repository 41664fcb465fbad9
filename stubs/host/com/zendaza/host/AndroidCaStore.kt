/*
 * Stand-in for the phone's "AndroidCAStore" key store (the system's trusted certificate
 * authorities): a provider registering a read-only KeyStore of that type. load(null) fills it with
 * the JVM's trusted roots and the local site's certificate, each under a "system:" alias named as
 * Android names its system roots (the OpenSSL old-style subject hash, then a counter), so
 * ProRuntime.syncTrustRoots exports them for the download engine.
 */
package com.zendaza.host

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreException
import java.security.KeyStoreSpi
import java.security.MessageDigest
import java.security.Provider
import java.security.Security
import java.security.cert.Certificate
import java.util.Collections
import java.util.Date
import java.util.Enumeration

internal class AndroidCaStore : KeyStoreSpi() {
    private val entries = linkedMapOf<String, Certificate>()

    override fun engineLoad(stream: InputStream?, password: CharArray?) {
        entries.clear()
        for (root in LocalSite.roots) {
            val hash = MessageDigest.getInstance("MD5").digest(root.subjectX500Principal.encoded)
            val name = "system:%02x%02x%02x%02x".format(hash[3], hash[2], hash[1], hash[0])
            val index = generateSequence(0) { it + 1 }.first { "$name.$it" !in entries }
            entries["$name.$index"] = root
        }
    }

    override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
    override fun engineGetCertificate(alias: String): Certificate? = entries[alias]
    override fun engineContainsAlias(alias: String) = alias in entries
    override fun engineSize() = entries.size
    override fun engineIsCertificateEntry(alias: String) = alias in entries
    override fun engineIsKeyEntry(alias: String) = false
    override fun engineGetCertificateAlias(cert: Certificate): String? = entries.entries.firstOrNull { it.value == cert }?.key
    override fun engineGetKey(alias: String, password: CharArray?): Key? = null
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineGetCreationDate(alias: String): Date? = null
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) = readOnly()
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = readOnly()
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = readOnly()
    override fun engineDeleteEntry(alias: String) = readOnly()
    override fun engineStore(stream: OutputStream?, password: CharArray?) = readOnly()

    private fun readOnly(): Nothing = throw KeyStoreException("The system certificate store is read-only.")

    companion object {
        private const val providerName = "ZendaZaHostCAStore"

        fun register() {
            if (Security.getProvider(providerName) != null) return
            Security.addProvider(object : Provider(providerName, "1.0", "Stand-in for Android's AndroidCAStore") {
                init {
                    putService(object : Service(this, "KeyStore", "AndroidCAStore", AndroidCaStore::class.java.name, null, null) {
                        override fun newInstance(constructorParameter: Any?): Any = AndroidCaStore()
                    })
                }
            })
        }
    }
}
