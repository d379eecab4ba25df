/*
 * Runs a small HTTP/1.1 file server on a fixed port for Wi-Fi transfer, switched on and off
 * through fileTransmissionServiceEnable. One daemon thread accepts connections, and each client is
 * served on its own daemon thread. That thread reads only the request line, maps its path under
 * the root folder and answers with a stylesheet, an HTML folder listing, a file's bytes or a 404,
 * then closes the connection. Start and stop are synchronized on the object.
 */
package unnamed

import com.zendarel.sharkbrowser.manager.FileManager
import java.io.File
import java.io.IOException
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.net.URLEncoder
import kotlin.concurrent.thread

/**
 * Local web server for Wi-Fi transfer: serves the download folder over HTTP on
 * [localWebServicePort] (folder listings as HTML, files as bytes, and /css/index.css).
 */
object ServiceManager {

    const val localWebServicePort = 8848

    /** Folder served; the download folder unless set. */
    var rootDir: String? = null

    private var server: ServerSocket? = null
    private var acceptThread: Thread? = null

    var fileTransmissionServiceEnable = false
        set(value) {
            field = value
            if (value) startLocalWebService() else stopLocalWebService()
        }

    @Synchronized
    private fun startLocalWebService() {
        // A second start while running does nothing. Binding throws if the port is already taken.
        if (server != null) return
        val socket = ServerSocket(localWebServicePort)
        server = socket
        acceptThread = thread(isDaemon = true, name = "LocalWebService") {
            while (!socket.isClosed) {
                // accept throws once stopLocalWebService closes the socket, which ends this loop.
                val client = try { socket.accept() } catch (e: Exception) { break }
                thread(isDaemon = true) { client.use { try { serve(it) } catch (e: IOException) { } } }
            }
        }
    }

    @Synchronized
    fun stopLocalWebService() {
        server?.close()
        // The port is free again only once the accepting thread has left accept().
        acceptThread?.join()
        server = null
    }

    private fun serve(client: Socket) {
        val requestLine = client.getInputStream().bufferedReader().readLine() ?: return
        val out = client.getOutputStream()
        // Takes the second token of the request line and drops the query. "GET
        // /My%20Files/a.mp4?x=1 HTTP/1.1" gives "/My Files/a.mp4".
        val path = URLDecoder.decode(requestLine.split(" ").getOrElse(1) { "/" }.substringBefore("?"), "UTF-8")
        val root = File(rootDir ?: FileManager.getDownloadFileDir() ?: return).canonicalFile
        // canonicalFile resolves ".." and links, so the check below answers 404 for any path that
        // lands outside root.
        val file = File(root, path).canonicalFile
        fun head(status: String, type: String, length: Long) = out.write(
            "HTTP/1.1 $status\r\nContent-Type: $type\r\nContent-Length: $length\r\nConnection: close\r\n\r\n".toByteArray())
        when {
            path == "/css/index.css" -> {
                val css = "body{font-family:sans-serif}a{display:block;padding:4px}".toByteArray()
                head("200 OK", "text/css", css.size.toLong()); out.write(css)
            }
            (file != root && !file.path.startsWith(root.path + File.separator)) || !file.exists() -> head("404 Not Found", "text/plain", 0)
            file.isDirectory -> {
                // Builds the folder's path relative to root, each segment URL-encoded with %20 for
                // spaces. A folder "/My Music" under root gives "/My%20Music", and root itself
                // gives "", so its links become "/name".
                val base = file.path.removePrefix(root.path).trimEnd('/').split(File.separatorChar)
                    .joinToString("/") { URLEncoder.encode(it, "UTF-8").replace("+", "%20") }
                val html = buildString {
                    append("<html><head><meta charset=\"utf-8\"><link rel=\"stylesheet\" href=\"/css/index.css\"></head><body>")
                    file.listFiles()?.sortedBy { it.name }?.forEach {
                        val href = "$base/${URLEncoder.encode(it.name, "UTF-8").replace("+", "%20")}"
                        append("<a href=\"$href\">${it.name.replace("<", "&lt;")}${if (it.isDirectory) "/" else ""}</a>")
                    }
                    append("</body></html>")
                }.toByteArray()
                head("200 OK", "text/html; charset=utf-8", html.size.toLong()); out.write(html)
            }
            else -> {
                head("200 OK", "application/octet-stream", file.length())
                file.inputStream().use { it.copyTo(out) }
            }
        }
        out.flush()
    }
}
