// Stand-in for the shop's backend, which can't be reached from here: an HTTPS server on this
// machine that answers POST pnfw/register/ as NotificationAPI calls it. Its key pair is the one the
// build makes, read from javax.net.ssl.trustStore; the build's hosts file points shop.example here.
package example.shop

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONException
import org.json.JSONObject
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class ShopBackend(port: Int = 443) {

    /** The os of each registered token. */
    val registrations = ConcurrentHashMap<String, String>()

    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0)

    init {
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("javax.net.ssl.trustStore")).use { keyStore.load(it, password) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(keyStore, password)
        val tls = SSLContext.getInstance("TLS")
        tls.init(keys.keyManagers, null, null)
        server.httpsConfigurator = HttpsConfigurator(tls)
        server.createContext("/pnfw/register/") { exchange ->
            try {
                register(exchange)
            } finally {
                exchange.close()
            }
        }
    }

    private fun register(exchange: HttpExchange) {
        val token = try {
            JSONObject(exchange.requestBody.reader().readText()).let { body ->
                body.optString("token").takeIf { exchange.requestMethod == "POST" && it.isNotEmpty() }
                    ?.also { registrations[it] = body.optString("os") }
            }
        } catch (e: JSONException) {
            null
        }
        val answer = JSONObject().put("status", token != null).put("token", token).toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(if (token != null) 200 else 400, answer.size.toLong())
        exchange.responseBody.write(answer)
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)
}

fun main() {
    ShopBackend().start()
    println("Shop backend stand-in answers https://shop.example/pnfw/register/")
}
