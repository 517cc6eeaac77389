// Stand-in for the card backend's version endpoint, https://app.cardapp.example/app_version.php, which
// can't be had here: a small HTTPS server on the JDK's own classes, listening on 127.0.0.1:443. Its key
// and certificate for app.cardapp.example are the keystore that javax.net.ssl.trustStore names; with
// jdk.net.hosts.file pointing the host at this machine (both set in surefire's argLine), the app's own
// URL reaches it.
package example.cardapp

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * Answers GET [path] with update_available when the request's X-App-Version is older than [latest],
 * force_update when it is older than [minimum], and [updateUrl]. Any other path gets 404.
 */
class VersionEndpoint(
    private val latest: String,
    private val minimum: String,
    private val updateUrl: String,
    path: String = "/app_version.php"
) : AutoCloseable {

    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)

    init {
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keys = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("javax.net.ssl.trustStore")).use { keys.load(it, password) }
        val keyManagers = KeyManagerFactory.getInstance("SunX509").apply { init(keys, password) }.keyManagers
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) })
        server.createContext(path) { exchange ->
            val version = exchange.requestHeaders.getFirst("X-App-Version").orEmpty()
            val body = ("{\"update_available\":${older(version, latest)},\"force_update\":${older(version, minimum)}," +
                    "\"update_url\":\"$updateUrl\"}").toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun older(version: String, than: String): Boolean {
        val parts = version.split('.').map { it.toIntOrNull() ?: 0 }
        val other = than.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(parts.size, other.size)) {
            val a = parts.getOrElse(i) { 0 }
            val b = other.getOrElse(i) { 0 }
            if (a != b) return a < b
        }
        return false
    }
}
