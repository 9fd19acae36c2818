/*
 * Stand-in for the app's update server, which can't be had here: serves version.json and the APK
 * under stubs/update-server/ over HTTP on 127.0.0.1, and routes the https hosts the code names to
 * such a local server for the tests and the start (any other https host is refused). The app's own
 * URLs stay as they are.
 */
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler

object UpdateServer {
    val files = File("stubs/update-server")

    /** Serves the files under [dir] on a free loopback port; returns the server's base URL. */
    fun start(dir: File = files): String {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val f = File(dir, ex.requestURI.path)
            val body = if (f.isFile) f.readBytes() else null
            ex.sendResponseHeaders(if (body != null) 200 else 404, body?.size?.toLong() ?: -1)
            ex.responseBody.use { out -> body?.let { out.write(it) } }
        }
        server.start()
        return "http://127.0.0.1:${server.address.port}"
    }

    /** Sends https://[host]/… to [base]/…; a null base leaves the host unreachable. */
    fun route(host: String, base: String?) {
        if (base == null) System.clearProperty("stub.$host") else System.setProperty("stub.$host", base)
        // Once per JVM; the routes live in system properties so every test class loader sees them.
        try {
            URL.setURLStreamHandlerFactory { protocol ->
                if (protocol != "https") null else object : URLStreamHandler() {
                    override fun openConnection(u: URL): URLConnection =
                        URL((System.getProperty("stub.${u.host}") ?: "http://127.0.0.1:9") + u.file).openConnection()
                }
            }
        } catch (_: Error) {}
    }
}
