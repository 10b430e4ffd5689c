// Stand-in for the capabilities API server (not reachable from here): on loopback it answers
// GET /capabilities/{serviceId}/android?version=... from a data file that maps each serviceId to its
// capabilities JSON, with {"success":true,"data":"<that JSON as text>"}, or {"success":false} for a
// serviceId the file lacks. Point Api at it with -Dapi.base.url=<baseUrl>.
package capabilities

import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

class CapabilitiesServer(private val dataFile: File = File(DATA_FILE), port: Int = 0) {

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    /** How many capabilities requests it has answered. */
    @Volatile var requests = 0
        private set

    init {
        server.createContext("/capabilities/") { exchange ->
            // The path is /capabilities/{serviceId}/android; the data file is read on each request
            // and the version is not used.
            requests++
            val parts = exchange.requestURI.path.split("/")
            val data = if (parts.size == 4 && parts[3] == "android") JSONObject(dataFile.readText()).opt(parts[2]) else null
            val answer = if (data != null) JSONObject().put("success", true).put("data", data.toString()) else JSONObject().put("success", false)
            val body = answer.toString().toByteArray()
            exchange.responseHeaders.set("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    companion object {
        const val DATA_FILE = "stubs/capabilities/capabilities.json"

        // Arguments: [data file] [port]; prints the base URL and serves until stopped.
        @JvmStatic
        fun main(args: Array<String>) {
            println(CapabilitiesServer(File(args.getOrElse(0) { DATA_FILE }), args.getOrNull(1)?.toInt() ?: 0).start().baseUrl)
        }
    }
}
