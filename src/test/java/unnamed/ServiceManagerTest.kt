/*
 * Starts ServiceManager's local web service by setting rootDir and turning
 * fileTransmissionServiceEnable on, then checks its answers over HTTP on localWebServicePort. Each
 * test creates its own temporary root. stop turns the service off after every test, so the next
 * test starts it again.
 */
package unnamed

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files

class ServiceManagerTest {

    @After
    fun stop() {
        ServiceManager.fileTransmissionServiceEnable = false
    }

    /**
     * For a non-200 answer the body is left as an empty string, because HttpURLConnection throws
     * from inputStream on error codes.
     */
    private fun get(path: String): Pair<Int, String> {
        val c = URL("http://127.0.0.1:${ServiceManager.localWebServicePort}$path").openConnection() as HttpURLConnection
        return c.responseCode to (if (c.responseCode == 200) c.inputStream.bufferedReader().readText() else "")
    }

    @Test
    fun servesListingsAndFilesOfTheDownloadFolderOnly() {
        val root = Files.createTempDirectory("served").toFile()
        File(root, "DOCUMENT").mkdirs()
        File(root, "DOCUMENT/my notes.txt").writeText("hello")
        // secret.txt sits beside the root, in its parent folder, so a 404 for /../secret.txt shows
        // that a request cannot climb out of rootDir.
        File(root.parentFile, "secret.txt").writeText("no")
        ServiceManager.rootDir = root.path
        ServiceManager.fileTransmissionServiceEnable = true

        assertTrue(get("/").second.contains("href=\"/DOCUMENT\""))
        // The space in the file name appears as %20 in the link, and that same encoded path then
        // fetches the file.
        assertTrue(get("/DOCUMENT").second.contains("href=\"/DOCUMENT/my%20notes.txt\""))
        assertEquals(200 to "hello", get("/DOCUMENT/my%20notes.txt"))
        assertEquals(404, get("/../secret.txt").first)
        // This path answers 200 even though rootDir holds no css folder.
        assertEquals(200, get("/css/index.css").first)
    }

    @Test
    fun aFolderWithASpaceInItsNameListsLinksThatOpen() {
        val root = Files.createTempDirectory("served").toFile()
        File(root, "my docs").mkdirs()
        File(root, "my docs/a.txt").writeText("hi")
        ServiceManager.rootDir = root.path
        ServiceManager.fileTransmissionServiceEnable = true

        assertTrue(get("/my%20docs").second.contains("href=\"/my%20docs/a.txt\""))
        assertEquals(200 to "hi", get("/my%20docs/a.txt"))
    }

    @Test
    fun theServiceStartsAgainRightAfterItStops() {
        // Twenty quick off-on cycles; each start must answer the first request at once.
        repeat(20) {
            ServiceManager.fileTransmissionServiceEnable = true
            assertEquals(200, get("/css/index.css").first)
            ServiceManager.fileTransmissionServiceEnable = false
        }
    }
}
