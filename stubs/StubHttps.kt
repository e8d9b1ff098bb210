/*
 * Stand-in, not product code: the TLS listener on port 443 of this machine that answers for the vendor's fixed
 * names (https://sync.vendor.example, https://updates.example). Each stand-in registers a handler
 * for its host name; the request's Host header picks it. The key and certificate come from the
 * keystore that the build makes with keytool (-Dstub.tls.keystore, -Dstub.tls.password); the app's
 * JVM reaches this listener through -Djdk.net.hosts.file and trusts it through its trust store.
 */
package stubs

import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object StubHttps {
    private val hosts = ConcurrentHashMap<String, HttpHandler>()
    private var server: HttpsServer? = null

    /** Serves [host] with [handler], starting the listener on first use. */
    @Synchronized
    fun serve(host: String, handler: HttpHandler) {
        hosts[host] = handler
        if (server != null) return
        val password = System.getProperty("stub.tls.password").toCharArray()
        val keys = KeyStore.getInstance("PKCS12")
        File(System.getProperty("stub.tls.keystore")).inputStream().use { keys.load(it, password) }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        managers.init(keys, password)
        val tls = SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
        val port = Integer.getInteger("stub.tls.port", 443)
        // the loopback address that the hosts file (-Djdk.net.hosts.file) gives the names
        server = HttpsServer.create(InetSocketAddress(InetAddress.getByName(host), port), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            executor = Executors.newCachedThreadPool { Thread(it, "stub-https").apply { isDaemon = true } }
            createContext("/") { exchange ->
                val name = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
                val target = hosts[name]
                if (target == null) {
                    exchange.sendResponseHeaders(421, -1)
                    exchange.close()
                } else {
                    target.handle(exchange)
                }
            }
            start()
        }
    }
}
