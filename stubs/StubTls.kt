// Stand-in for the instance's real TLS certificate: a self-signed certificate for 127.0.0.1 and
// localhost, made with the JDK's keytool the first time it is needed, which the stand-in instance
// serves HTTPS with and which trustInThisJvm() makes this JVM (the app under test, which keeps
// its plain HttpsURLConnection) trust.
package com.valrifen.jim.lunes.stubs

import java.io.File
import java.net.InetAddress
import java.net.Socket
import java.security.KeyStore
import java.security.Provider
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManager
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLContextSpi
import javax.net.ssl.SSLEngine
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

object StubTls {
    private const val PASSWORD = "lunes-stand-in"
    private const val ALIAS = "lunes-stand-in"

    /** The PKCS12 keystore holding the key and the certificate (a temp file, gone at exit). */
    val keystore: File by lazy { generate() }

    private val store: KeyStore by lazy {
        KeyStore.getInstance("PKCS12").apply { keystore.inputStream().use { load(it, PASSWORD.toCharArray()) } }
    }

    val certificate: X509Certificate by lazy { store.getCertificate(ALIAS) as X509Certificate }

    private val keys: Array<KeyManager> by lazy {
        KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, PASSWORD.toCharArray()) }.keyManagers
    }

    // Trusts the stand-in's certificate, and whatever the JDK's own trust store trusts.
    private val trust: X509TrustManager by lazy {
        val defaults = runCatching {
            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(null as KeyStore?) }
                .trustManagers.filterIsInstance<X509TrustManager>().firstOrNull()
        }.getOrNull()
        object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) {
                defaults?.checkClientTrusted(chain, authType) ?: throw CertificateException("no client certificates here")
            }

            override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {
                if (chain.isNotEmpty() && chain[0] == certificate) return
                defaults?.checkServerTrusted(chain, authType) ?: throw CertificateException("not the stand-in's certificate")
            }

            override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf(certificate) + (defaults?.acceptedIssuers ?: emptyArray())
        }
    }

    /** The context the stand-in's HttpsServer serves with. */
    val serverContext: SSLContext by lazy { Following(server = true) }

    /** A client context that trusts the stand-in's certificate and everything the JDK trusts. */
    val clientContext: SSLContext by lazy { Following(server = false) }

    /**
     * Makes this JVM trust the stand-in: the javax.net.ssl.trustStore properties point at its
     * keystore, and the default SSLContext and HttpsURLConnection socket factory trust it.
     */
    @Synchronized
    fun trustInThisJvm() {
        System.setProperty("javax.net.ssl.trustStore", keystore.absolutePath)
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        SSLContext.setDefault(clientContext)
        HttpsURLConnection.setDefaultSSLSocketFactory(clientContext.socketFactory)
    }

    // Both ends use the TLS provider that comes first when a connection is made. Robolectric puts
    // Conscrypt first once a test starts (after a @BeforeClass may have started the stand-ins),
    // and the JDK's own TLS then fails its handshakes, so nothing is fixed ahead of time.
    private val contexts = ConcurrentHashMap<String, SSLContext>()

    private fun current(server: Boolean): SSLContext {
        val provider: Provider = SSLContext.getInstance("TLS").provider
        val key = "$server:${provider.name}:${System.identityHashCode(provider)}"
        return contexts.getOrPut(key) {
            SSLContext.getInstance("TLS", provider).apply {
                if (server) init(keys, null, SecureRandom()) else init(null, arrayOf<TrustManager>(trust), SecureRandom())
            }
        }
    }

    private class Following(server: Boolean) : SSLContext(Spi(server), SSLContext.getInstance("TLS").provider, "TLS")

    private class Spi(private val server: Boolean) : SSLContextSpi() {
        private fun now() = current(server)
        override fun engineInit(km: Array<out KeyManager>?, tm: Array<out TrustManager>?, random: SecureRandom?) {}
        override fun engineGetSocketFactory(): SSLSocketFactory = Sockets(server)
        override fun engineGetServerSocketFactory() = now().serverSocketFactory
        override fun engineCreateSSLEngine(): SSLEngine = now().createSSLEngine()
        override fun engineCreateSSLEngine(host: String?, port: Int): SSLEngine = now().createSSLEngine(host, port)
        override fun engineGetServerSessionContext() = now().serverSessionContext
        override fun engineGetClientSessionContext() = now().clientSessionContext
        override fun engineGetDefaultSSLParameters() = now().defaultSSLParameters
        override fun engineGetSupportedSSLParameters() = now().supportedSSLParameters
    }

    private class Sockets(private val server: Boolean) : SSLSocketFactory() {
        private fun now() = current(server).socketFactory
        override fun getDefaultCipherSuites(): Array<String> = now().defaultCipherSuites
        override fun getSupportedCipherSuites(): Array<String> = now().supportedCipherSuites
        override fun createSocket(): Socket = now().createSocket()
        override fun createSocket(socket: Socket?, host: String?, port: Int, autoClose: Boolean): Socket = now().createSocket(socket, host, port, autoClose)
        override fun createSocket(host: String?, port: Int): Socket = now().createSocket(host, port)
        override fun createSocket(host: String?, port: Int, local: InetAddress?, localPort: Int): Socket = now().createSocket(host, port, local, localPort)
        override fun createSocket(host: InetAddress?, port: Int): Socket = now().createSocket(host, port)
        override fun createSocket(host: InetAddress?, port: Int, local: InetAddress?, localPort: Int): Socket = now().createSocket(host, port, local, localPort)
    }

    private fun generate(): File {
        val file = File.createTempFile("lunes-stand-in-", ".p12")
        // keytool refuses to write into an existing empty file.
        file.delete()
        file.deleteOnExit()
        val keytool = File(System.getProperty("java.home"), "bin/keytool").takeIf { it.canExecute() }?.path ?: "keytool"
        val process = ProcessBuilder(
            keytool, "-genkeypair", "-alias", ALIAS, "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
            "-dname", "CN=127.0.0.1, O=Lunes stand-in", "-ext", "SAN=ip:127.0.0.1,dns:localhost",
            "-keystore", file.path, "-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass", PASSWORD,
        ).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        check(process.waitFor(60, TimeUnit.SECONDS) && process.exitValue() == 0 && file.length() > 0) {
            "keytool failed: $output"
        }
        return file
    }
}
