// Stand-in for the app's backend, which cannot be had here: the sign-in service (auth.example),
// the notifications API (lab-notify.example), the push-token registration (relay.example) and the
// files the web app links to (app.sample-host.example). One HTTPS server on 127.0.0.1:443 that keeps
// what it is told; the JVM maps those host names here (stubs/hosts) and trusts its certificate
// (target/stub.p12, made by android-prepare.sh).
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

object StubBackend {

    class Item(val id: String, val title: String, val body: String, val url: String, val ts: Long, val seen: Int)

    /** Session token to user id. */
    private val sessions = ConcurrentHashMap<String, String>()
    /** Nonce to the session token of the sign-in started with it. */
    private val signIns = ConcurrentHashMap<String, String>()
    private val notifications = ConcurrentHashMap<String, MutableList<Item>>()
    /** User id to the push token registered for that user. */
    val pushTokens = ConcurrentHashMap<String, String>()
    private val files = ConcurrentHashMap<String, Pair<String, ByteArray>>()
    /** The requests served, as "METHOD path Authorization", newest last. */
    val requests = CopyOnWriteArrayList<String>()
    private var server: HttpsServer? = null

    @Synchronized
    fun start() {
        if (server != null) return
        val pass = "stubpass".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { File("target/stub.p12").inputStream().use { load(it, pass) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, pass) }
        val ssl = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            createContext("/") { ex -> ex.use { handle(it) } }
            start()
        }
    }

    /** Signs a stand-in user in: a fresh session token and user id. */
    fun newSession(): String {
        val token = "sess-" + UUID.randomUUID()
        sessions[token] = "user-" + UUID.randomUUID().toString().take(8)
        return token
    }

    fun userOf(session: String): String? = sessions[session]

    fun addNotification(session: String, item: Item) {
        notifications.getOrPut(session) { CopyOnWriteArrayList() }.add(item)
    }

    fun putFile(path: String, type: String, bytes: ByteArray) {
        files[path] = type to bytes
    }

    private fun handle(ex: HttpExchange) {
        val query = (ex.requestURI.rawQuery ?: "").split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val bearer = ex.requestHeaders.getFirst("Authorization")
        requests.add("${ex.requestMethod} ${ex.requestURI.path} $bearer")
        val session = bearer?.removePrefix("Bearer ")
        when (ex.requestURI.path) {
            "/api/auth/google/mobile" -> {
                val nonce = query["nonce"] ?: return reply(ex, 400, "text/plain", "no nonce")
                val token = newSession()
                signIns[nonce] = token
                ex.responseHeaders.add("Location", "principlesim://auth?token=$token")
                reply(ex, 302, "text/plain", "")
            }
            "/api/auth/google/poll" -> {
                val token = signIns[query["nonce"]]
                val body = if (token == null) JSONObject().put("ready", false)
                    else JSONObject().put("ready", true).put("ok", true).put("token", token)
                        .put("user", JSONObject().put("id", sessions[token]))
                reply(ex, 200, "application/json", body.toString())
            }
            "/auth/notifications" -> {
                if (session == null || !sessions.containsKey(session)) return reply(ex, 401, "text/plain", "unknown session")
                val since = query["since"]?.toLongOrNull() ?: 0L
                val arr = JSONArray()
                notifications[session].orEmpty().filter { it.ts > since }.forEach {
                    arr.put(JSONObject().put("id", it.id).put("title", it.title).put("body", it.body)
                        .put("url", it.url).put("ts", it.ts).put("seen", it.seen))
                }
                reply(ex, 200, "application/json", JSONObject().put("notifications", arr).toString())
            }
            "/auth/fcm-token" -> {
                val user = session?.let { sessions[it] } ?: return reply(ex, 401, "text/plain", "unknown session")
                val body = JSONObject(ex.requestBody.bufferedReader().readText())
                pushTokens[user] = body.getString("token")
                reply(ex, 200, "application/json", "{\"ok\":true}")
            }
            else -> {
                val (type, bytes) = files[ex.requestURI.path] ?: return reply(ex, 404, "text/plain", "not found")
                ex.responseHeaders.add("Content-Type", type)
                ex.sendResponseHeaders(200, bytes.size.toLong())
                ex.responseBody.write(bytes)
            }
        }
    }

    private fun reply(ex: HttpExchange, code: Int, type: String, body: String) {
        val bytes = body.toByteArray()
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
    }
}
