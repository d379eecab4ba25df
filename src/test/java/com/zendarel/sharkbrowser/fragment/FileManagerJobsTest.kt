/*
 * Drives the file manager end to end under Robolectric against real files, the download database
 * and local servers. LauncherStart opens the browser and the file manager. The private helpers
 * switch to the categories page, find a category tile by its tag, take the topmost
 * FileManagerBaseFragment as the open page and find its rows by file name. Files are written
 * straight into the group folders from FileManager.getGroupPath. Clicks are followed by idling the
 * main looper, and work that finishes later is awaited with LauncherStart.idleUntil.
 */
package com.zendarel.sharkbrowser.fragment

import android.Manifest
import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Looper
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.children
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.calsavik.videoclip.VideoClipLauncher
import com.zendarel.sharkbrowser.LauncherStart
import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.activity.FileBrowserActivity
import com.zendarel.sharkbrowser.activity.FileManagerActivity
import com.zendarel.sharkbrowser.app.SharkApp
import com.zendarel.sharkbrowser.data.emus.DownloadFileBeanState
import com.zendarel.sharkbrowser.data.emus.FileGroup
import com.zendarel.sharkbrowser.db.DBManager
import com.zendarel.sharkbrowser.db.DaoHelper
import com.zendarel.sharkbrowser.manager.FileManager
import com.zendarel.sharkbrowser.widget.CommonConfirmDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import net.telsario.zxing.camera.CameraManager
import net.telsario.zxing.ui.CaptureActivity
import net.telsario.zxing.ui.PictureFragment
import org.mp4parser.muxer.Movie
import org.mp4parser.muxer.builder.DefaultMp4Builder
import org.mp4parser.muxer.container.mp4.MovieCreator
import org.mp4parser.muxer.tracks.TextTrackImpl
import server.ReplacementServer
import unnamed.ServiceManager
import java.io.ByteArrayOutputStream
import java.awt.image.BufferedImage
import java.io.File
import java.net.Socket
import javax.imageio.ImageIO

/** The file manager's jobs, reached from the launcher start through the menu's file-manager item. */
@RunWith(RobolectricTestRunner::class)
class FileManagerJobsTest {
    /**
     * This is a getter, so each use reads SharkApp.instance as it is at that moment.
     */
    private val app get() = SharkApp.instance

    /**
     * Sets the process-wide default uncaught-exception handler back to null after every test, so a
     * handler installed during one test is not left for the next.
     */
    @After
    fun dropCrashHandler() = Thread.setDefaultUncaughtExceptionHandler(null)

    @Test
    fun signedInTheMenusFileManagerDotGoesOnceTheFileManagerWasOpened() {
        // Sets a signed-in user before the browser is built.
        com.zendarel.sharkbrowser.manager.SettingsManager.userData = com.zendarel.sharkbrowser.data.UserData("u1", "Tom")
        val browser = LauncherStart.browser()
        // Opens the menu, finds the row whose text equals the file manager label and reads its red
        // dot's visibility. It then dismisses the dialog, so the next call reads a freshly opened
        // menu from getLatestDialog.
        fun dot(): Int {
            browser.findViewById<View>(R.id.menuBox).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            val dialog = ShadowDialog.getLatestDialog()
            val menu = dialog.findViewById<RecyclerView>(R.id.menuList)
            // A RecyclerView only has row views after it has been measured and laid out.
            LauncherStart.layout(menu)
            val label = browser.getString(R.string.fileManager)
            return LauncherStart.rows(menu).first { it.findViewById<TextView>(R.id.menuText)?.text == label }
                .findViewById<View>(R.id.redDot).visibility.also { dialog.dismiss() }
        }
        assertEquals(View.VISIBLE, dot())
        // Opening the file manager once is the step that must hide the dot on the second read.
        LauncherStart.fileManager(browser)
        assertEquals(View.GONE, dot())
    }

    /** The file manager's second page (categories and tools). */
    private fun categories(): FileManagerActivity {
        // Switches the pager to the categories page and waits until the category tiles have been
        // added, since the tests then look tiles up by tag.
        val manager = LauncherStart.fileManager(LauncherStart.browser())
        manager.findViewById<ViewPager>(R.id.viewPager).currentItem = FileManagerActivity.PAGE_FILE_MANAGER
        LauncherStart.idleUntil { manager.findViewById<ViewGroup>(R.id.fileGroupLayout).childCount > 0 }
        return manager
    }

    /**
     * Finds the tile whose file_group_tag equals the group; first throws if no tile carries that
     * tag.
     */
    private fun tile(manager: Activity, group: FileGroup) =
        manager.findViewById<ViewGroup>(R.id.fileGroupLayout).children.first { it.getTag(R.id.file_group_tag) == group }

    /**
     * Takes the last FileManagerBaseFragment in the manager's list, which is the page opened most
     * recently.
     */
    private fun page(manager: FileManagerActivity) = manager.supportFragmentManager.fragments.last { it is FileManagerBaseFragment }

    /**
     * Lists fill after their page opens, so this waits until a row shows exactly this name and
     * then returns that row. The name must match the whole text, extension included.
     */
    private fun row(manager: FileManagerActivity, name: String): View {
        val list = page(manager).requireView().findViewById<RecyclerView>(R.id.commonList)
        LauncherStart.idleUntil { LauncherStart.rows(list).any { it.findViewById<TextView>(R.id.fileName).text == name } }
        return LauncherStart.rows(list).first { it.findViewById<TextView>(R.id.fileName).text == name }
    }

    private fun open(manager: FileManagerActivity, group: FileGroup) {
        tile(manager, group).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Writes size bytes counting 0, 1, 2 and upward; toByte wraps past 127, so byte 128 is written
     * as -128.
     */
    private fun file(group: FileGroup, name: String, size: Int = 100) =
        File(FileManager.getGroupPath(group), name).apply { writeBytes(ByteArray(size) { it.toByte() }) }

    /**
     * Every pixel comes from a Random seeded by the side, so equal sides give equal images. Noise
     * barely compresses, which keeps the 300-pixel picture above the 100 KiB checked in the
     * compress test.
     */
    private fun picture(group: FileGroup, name: String, side: Int): File {
        val image = BufferedImage(side, side, BufferedImage.TYPE_INT_RGB)
        val random = java.util.Random(side.toLong())
        for (x in 0 until side) for (y in 0 until side) image.setRGB(x, y, random.nextInt())
        return File(FileManager.getGroupPath(group), name).apply { ImageIO.write(image, "png", this) }
    }

    /** A file that a download finished: its row says DOWNLOAD, its file sits in its type folder. */
    private fun finishedDownload(name: String) = FileManager.generateDownloadFileBean("http://127.0.0.1/f/$name", name, null, "", false).apply {
        // The bean is marked as a successful download in the DOWNLOAD group and saved, and 500
        // bytes are written at its localPath. For a pdf, that path's folder is DOCUMENT, as the
        // next test asserts.
        state = DownloadFileBeanState.DOWNLOADSUCCESS.ordinal
        fileGroup = FileGroup.DOWNLOAD.name
        DaoHelper.update(DBManager.daoSession!!.downloadFileBeanDao, this)
        File(localPath).writeBytes(ByteArray(500))
    }

    /**
     * The long-click selects the row, More opens the action dialog, and the item is clicked in
     * that dialog. Each click is followed by idling so the next view or dialog exists.
     */
    private fun moreMenu(manager: FileManagerActivity, rowName: String, item: Int) {
        row(manager, rowName).performLongClick()
        shadowOf(Looper.getMainLooper()).idle()
        page(manager).requireView().findViewById<TextView>(R.id.More).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        ShadowDialog.getLatestDialog().findViewById<View>(item).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun recentDownloadsListsFinishedDownloadsAndARenameShowsAndIsStored() {
        val browser = LauncherStart.browser()
        val bean = finishedDownload("report.pdf")
        assertTrue(File(bean.localPath).parent!!.endsWith(FileGroup.DOCUMENT.name))
        val manager = LauncherStart.fileManager(browser)
        manager.findViewById<ViewPager>(R.id.viewPager).currentItem = FileManagerActivity.PAGE_FILE_MANAGER
        // This is a lambda, so each poll reads the tile's current count text.
        val count = { tile(manager, FileGroup.DOWNLOAD).findViewById<TextView>(R.id.file_group_num).text.toString() }
        LauncherStart.idleUntil { count() == "1" }
        assertEquals("1", count())
        open(manager, FileGroup.DOWNLOAD)

        fun rename(name: String) {
            moreMenu(manager, "report.pdf", R.id.opretaRename)
            val edit = ShadowDialog.getLatestDialog()
            edit.findViewById<EditText>(R.id.novelNameEdit).setText(name)
            edit.findViewById<TextView>(R.id.btn_confirm).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        // A blank name renames nothing.
        rename("  ")
        // The blank name leaves the original file in place.
        assertTrue(File(bean.localPath).exists())
        rename("summary")
        // The new name keeps the old extension, so "summary" becomes summary.pdf.
        val renamed = row(manager, "summary.pdf")
        assertEquals("summary.pdf", renamed.findViewById<TextView>(R.id.fileName).text)
        // The record is still found by its original URL, now holding the renamed localPath.
        val stored = FileManager.findDownloadFileBeanByUrl("http://127.0.0.1/f/report.pdf")!!
        assertTrue(stored.localPath.endsWith("summary.pdf"))
        assertTrue(File(stored.localPath).exists())
    }

    @Test
    fun checkedFilesMoveToTheChosenFolder() {
        val manager = categories()
        val a = file(FileGroup.DOCUMENT, "a.pdf")
        val b = file(FileGroup.DOCUMENT, "b.pdf")
        // Trips lies in the picture folder, outside the documents folder the files come from.
        val trips = File(FileManager.getGroupPath(FileGroup.PICTURE), "Trips").apply { mkdirs() }
        open(manager, FileGroup.DOCUMENT)
        // The long-click starts selection with a.pdf checked, and the check box then adds b.pdf.
        row(manager, "a.pdf").performLongClick()
        row(manager, "b.pdf").findViewById<View>(R.id.checkImage).performClick()
        page(manager).requireView().findViewById<TextView>(R.id.toMove).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val folders = manager.findViewById<RecyclerView>(R.id.foldList)
        LauncherStart.rows(folders).first { it.findViewById<TextView>(R.id.folderName).text == "Trips" }.performClick()
        manager.findViewById<TextView>(R.id.moveFile).performClick()
        // The test waits for both copies to appear before it asserts.
        LauncherStart.idleUntil { File(trips, "a.pdf").exists() && File(trips, "b.pdf").exists() }
        assertTrue(File(trips, "a.pdf").exists() && File(trips, "b.pdf").exists())
        assertFalse(a.exists() || b.exists())
    }

    @Test
    fun aCheckedFileThatTheChosenFolderAlreadyHoldsStaysListed() {
        val manager = categories()
        val a = file(FileGroup.DOCUMENT, "a.pdf")
        val trips = File(FileManager.getGroupPath(FileGroup.PICTURE), "Trips").apply { mkdirs() }
        // Trips already holds a one-byte a.pdf, so moving a.pdf meets a name that is taken.
        File(trips, "a.pdf").writeBytes(ByteArray(1))
        open(manager, FileGroup.DOCUMENT)
        row(manager, "a.pdf").performLongClick()
        page(manager).requireView().findViewById<TextView>(R.id.toMove).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        LauncherStart.rows(manager.findViewById(R.id.foldList)).first { it.findViewById<TextView>(R.id.folderName).text == "Trips" }.performClick()
        manager.findViewById<TextView>(R.id.moveFile).performClick()
        // No state change marks the end of this move, so the test gives it twenty rounds of 20 ms
        // sleep plus idling before checking that nothing moved.
        repeat(20) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }
        assertTrue(a.exists())
        assertEquals("a.pdf", row(manager, "a.pdf").findViewById<TextView>(R.id.fileName).text)
    }

    @Test
    fun aRestoredFileWhoseNameIsTakenAgainComesBackBesideItWithItsExtension() {
        val manager = categories()
        // Sizes tell the two files apart: the deleted one has 7 bytes and the one made afterwards
        // has 3.
        val old = file(FileGroup.DOCUMENT, "a.pdf", 7)
        open(manager, FileGroup.DOCUMENT)
        row(manager, "a.pdf").performLongClick()
        page(manager).requireView().findViewById<TextView>(R.id.delete).performClick()
        // Deletes into the recycle bin; the wait below covers both the file leaving and its record
        // appearing in deleteFileBeanDao.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.delete_file_with_recycle).performClick()
        LauncherStart.idleUntil { !old.exists() && DBManager.daoSession!!.deleteFileBeanDao.count() > 0L }
        file(FileGroup.DOCUMENT, "a.pdf", 3)
        manager.findViewById<View>(R.id.file_group_recycle).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        row(manager, "a.pdf").performClick()
        // The folder is listed without idling, so the restore must be done by the time the click
        // returns.
        page(manager).requireView().findViewById<TextView>(R.id.restoreFile).performClick()
        val docs = old.parentFile!!.listFiles()!!.associate { it.name to it.length() }
        assertEquals(3L, docs["a.pdf"])
        // Exactly one other a*.pdf must exist, holding the 7 restored bytes, while the 3-byte
        // a.pdf keeps its name.
        assertEquals(listOf(7L), docs.filterKeys { it != "a.pdf" && it.startsWith("a") && it.endsWith(".pdf") }.values.toList())
    }

    @Test
    fun aFileMovedOutOfThePrivateSpaceGoesToItsTypeFolder() {
        val manager = categories()
        // The private folder is made by hand before a file is put in it.
        File(FileManager.getPrivacyFileDir()!!).mkdirs()
        val secret = File(FileManager.getPrivacyFileDir(), "secret.pdf").apply { writeBytes(ByteArray(10)) }
        // With a secure keyguard, the private-space tile starts a screen for a result. Answering
        // it with RESULT_OK must open FileManagerPrivacyFragment.
        shadowOf(manager.getSystemService(KeyguardManager::class.java)).apply { setIsKeyguardSecure(true); setIsDeviceSecure(true) }
        manager.findViewById<View>(R.id.file_group_privacy).performClick()
        val asked = shadowOf(manager).nextStartedActivityForResult
        shadowOf(manager).receiveResult(asked.intent, Activity.RESULT_OK, null)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(page(manager) is FileManagerPrivacyFragment)

        // Moving the file out of the private space takes it to the documents folder, the type
        // folder for a pdf.
        moreMenu(manager, "secret.pdf", R.id.opretaPrivacy)
        assertFalse(secret.exists())
        assertTrue(File(FileManager.getGroupPath(FileGroup.DOCUMENT), "secret.pdf").exists())
    }

    @Test
    fun pictureCompressDeletesOnlyTheOriginalsThatGotACopyAndThePuzzleOpens() {
        val manager = categories()
        val small = picture(FileGroup.PICTURE, "small.png", 20)
        val big = picture(FileGroup.PICTURE, "big.png", 300)
        // The big picture must be over 100 KiB, because the assertions below expect only it to be
        // replaced by a compressed copy.
        assertTrue(big.length() > 100 * 1024)
        manager.findViewById<View>(R.id.file_group_tool_image).performClick()
        // Item 0 of the image tool's list opens the compress picker; item 1, further down, opens
        // the puzzle.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        shadowOf(Looper.getMainLooper()).idle()
        val pictures = manager.findViewById<RecyclerView>(R.id.selectPictreView)
        LauncherStart.idleUntil { pictures.adapter!!.itemCount == 2 }
        // Clicks every row, which checks both pictures.
        LauncherStart.rows(pictures).forEach { it.performClick() }
        manager.findViewById<Button>(R.id.button_picture_compress).performClick()
        LauncherStart.idleUntil { ShadowDialog.getLatestDialog() is CommonConfirmDialog }
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btn_confirm).performClick()
        // These checks run right after confirm, with no idling: the small original stays, the big
        // one is gone, and a big_compress copy sits in its folder.
        assertTrue(small.exists())
        assertFalse(big.exists())
        assertTrue(File(FileManager.getGroupPath(FileGroup.PICTURE)).list()!!.any { it.startsWith("big_compress") })

        manager.findViewById<View>(R.id.file_group_tool_image).performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(manager.supportFragmentManager.fragments.any { it is FileManagerPictureSelecter.PicturePuzzle })
    }

    @Test
    fun ocrTakesTheCapturedPictureAndShowsTheServersText() {
        val manager = categories()
        // Port 0 lets the system choose a free port, and the property points the app at this
        // server. The finally block clears the property and stops the server whatever the outcome.
        val server = ReplacementServer.start(0, File("stubs/server/data"))
        System.setProperty("sharkbrowser.server", "http://127.0.0.1:${server.address.port}")
        try {
            manager.findViewById<View>(R.id.file_group_tool_ocr).performClick()
            val started = shadowOf(manager).nextStartedActivityForResult
            // The OCR tool starts the capture screen for a result, and the test answers that
            // request itself instead of running the camera.
            assertEquals(CaptureActivity::class.java.name, started.intent.component!!.className)
            // A picture with two lines of text, drawn here.
            val picture = BufferedImage(480, 160, BufferedImage.TYPE_INT_RGB)
            picture.createGraphics().apply {
                color = java.awt.Color.WHITE
                fillRect(0, 0, 480, 160)
                color = java.awt.Color.BLACK
                font = java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 36)
                drawString("SHARK BROWSER", 20, 60)
                drawString("READS TEXT", 20, 120)
            }
            // The drawn picture is returned as PNG bytes under EXTRA_PICTURE.
            val png = ByteArrayOutputStream().also { ImageIO.write(picture, "png", it) }.toByteArray()
            shadowOf(manager).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra(CaptureActivity.EXTRA_PICTURE, png))
            shadowOf(Looper.getMainLooper()).idle()
            val ocr = manager.supportFragmentManager.fragments.last { it is PictureFragment }
            ocr.requireView().findViewById<Button>(net.telsario.zxing.R.id.orc_submit).performClick()
            // Waits for a dialog holding the OCR text view, since the reply comes back from the
            // server over the network.
            LauncherStart.idleUntil { ShadowDialog.getLatestDialog()?.findViewById<TextView>(net.telsario.zxing.R.id.ocr_text) != null }
            // Each recognised line is followed by a blank line in the shown text.
            assertEquals("SHARK BROWSER\n\nREADS TEXT\n\n", ShadowDialog.getLatestDialog().findViewById<TextView>(net.telsario.zxing.R.id.ocr_text).text.toString())
            // After the reply, the submit button shows its plain submit label again.
            assertEquals("提交", ocr.requireView().findViewById<Button>(net.telsario.zxing.R.id.orc_submit).text.toString())
        } finally {
            System.clearProperty("sharkbrowser.server")
            server.stop(0)
        }
    }

    @Test
    fun theOcrPictureStaysWhenItsScreenIsRecreated() {
        // The file manager's page over a plain screen: the file manager's own screen does not come
        // back from a recreate.
        val controller = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        // commitNow attaches the fragment at once, so its OCR tile can be clicked on the next
        // line.
        controller.get().supportFragmentManager.beginTransaction().add(android.R.id.content, FileManagerFragment.newInstance()).commitNow()
        controller.get().findViewById<View>(R.id.file_group_tool_ocr).performClick()
        val started = shadowOf(controller.get()).nextStartedActivityForResult
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(48, 16, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        // A blank 48 by 16 PNG is enough here, because only the image's survival is checked.
        shadowOf(controller.get()).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra(CaptureActivity.EXTRA_PICTURE, png))
        shadowOf(Looper.getMainLooper()).idle()
        controller.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        // single fails if the recreate leaves either no PictureFragment or two of them.
        val ocr = controller.get().supportFragmentManager.fragments.single { it is PictureFragment }
        // A drawable in the picture view shows that the captured image came back with the
        // fragment.
        assertNotNull(ocr.requireView().findViewById<ImageView>(net.telsario.zxing.R.id.userTakePicture).drawable)
    }

    @Test
    fun theScannerCameraRunsAgainWhenItsScreenResumes() {
        // Camera permission is granted before the scanner is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val scanner = Robolectric.buildActivity(CaptureActivity::class.java).setup()
        // The surface callback is called by hand with the preview's holder, and CameraManager must
        // then have a framing rect.
        scanner.get().surfaceCreated(scanner.get().findViewById<SurfaceView>(net.telsario.zxing.R.id.previewView).holder)
        assertNotNull(CameraManager.getInstance().getFramingRect())
        // A dialog over the scanner pauses it; its picture stays on screen.
        scanner.pause().resume()
        assertNotNull(CameraManager.getInstance().getFramingRect())
        // Takes the scanner through the rest of its lifecycle before the test ends.
        scanner.pause().stop().destroy()
    }

    @Test
    fun wifiTransferStartsTheServerAndShowsItsAddress() {
        val manager = categories()
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Fakes a connected Wi-Fi network as the active one.
        shadowOf(connectivity).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
        )
        manager.findViewById<View>(R.id.file_transmission).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val address = dialog.findViewById<TextView>(R.id.connectIp)
        // Waits until the address names the service port and the service reports itself enabled.
        LauncherStart.idleUntil { address.text.contains(":${ServiceManager.localWebServicePort}") && ServiceManager.fileTransmissionServiceEnable }
        assertTrue(ServiceManager.fileTransmissionServiceEnable)
        assertTrue(address.text.contains("http://"))
        // The socket constructor throws if nothing listens on the port, so connecting proves the
        // server is up.
        Socket("127.0.0.1", ServiceManager.localWebServicePort).close()
        dialog.findViewById<TextView>(R.id.closeFileTransPortDialog).performClick()
        // Closing the dialog must turn the service off at once, with no idling.
        assertFalse(ServiceManager.fileTransmissionServiceEnable)
    }

    @Test
    fun aReceivedDocumentKeepsItsNameAndIsSharedAsAFile() {
        // Called only to start the browser; its result is not used.
        LauncherStart.browser()
        val sent = File(FileManager.getDownloadFileDir(), "notes.pdf").apply { writeBytes(ByteArray(64) { 7 }) }
        val viewer = Robolectric.buildActivity(FileBrowserActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.fromFile(sent))).setup().get()
        var chooser: Intent? = null
        // Clicks share on each round until a started activity appears, because an earlier click
        // may start nothing.
        LauncherStart.idleUntil {
            viewer.findViewById<View>(R.id.fileBrowserShare).performClick()
            chooser = shadowOf(viewer).nextStartedActivity
            chooser != null
        }
        assertEquals("notes.pdf", viewer.findViewById<TextView>(R.id.openFileName).text)
        assertEquals(Intent.ACTION_CHOOSER, chooser!!.action)
        // The chooser wraps an ACTION_SEND intent whose stream is the file itself, ending in
        // notes.pdf.
        val share = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString().endsWith("notes.pdf"))
    }

    @Test
    fun anImageTappedInPicturesOpensInTheViewerWithItsNeighbours() {
        val manager = categories()
        // A dot in a folder of the path, as in Android/data/com.zendarel.sharkbrowser.
        File(FileManager.getGroupPath(FileGroup.PICTURE), "Trip.2024").mkdirs()
        // The dotted folder holds two pictures and a text file, and the counter's /2 shows that
        // only the two pictures are counted.
        picture(FileGroup.PICTURE, "Trip.2024/one.png", 20)
        picture(FileGroup.PICTURE, "Trip.2024/two.png", 20)
        file(FileGroup.PICTURE, "Trip.2024/readme.txt")
        open(manager, FileGroup.PICTURE)
        // Opens the folder, then taps the second picture.
        row(manager, "Trip.2024").performClick()
        row(manager, "two.png").performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val viewer = manager.supportFragmentManager.fragments.last { it is com.zendarel.sharkbrowser.module.picturemode.PictureModeFragment }
        val counter = viewer.requireView().findViewById<TextView>(R.id.curPhoto)
        LauncherStart.idleUntil { counter.text.endsWith("/2") }
        assertTrue(counter.text.endsWith("/2"))
    }

    @Test
    fun theViewersPictureStaysWhenItsScreenIsRecreated() {
        // Called for its setup only; the returned activity is not used.
        categories()
        picture(FileGroup.PICTURE, "one.png", 20)
        val two = picture(FileGroup.PICTURE, "two.png", 20)
        // The viewer over a plain screen: the file manager's own screen does not come back from a recreate.
        val controller = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        controller.get().supportFragmentManager.beginTransaction()
            .add(android.R.id.content, com.zendarel.sharkbrowser.module.picturemode.PictureModeFragment.newInstance(two.path)).commitNow()
        fun counter() = controller.get().findViewById<TextView>(R.id.curPhoto).text.toString()
        LauncherStart.idleUntil { counter().endsWith("/2") }
        // The counter text from before the recreate must come back unchanged.
        val shown = counter()
        controller.recreate()
        LauncherStart.idleUntil { counter().endsWith("/2") }
        assertEquals(shown, counter())
    }

    @Test
    fun videoClipInstallsItsPluginAndCutsTheCheckedVideoIntoTheList() {
        val manager = categories()
        // A tiny MP4 of six one-second samples (a text track), made with the muxer.
        val track = TextTrackImpl().apply { (0 until 6).forEach { subs += TextTrackImpl.Line(it * 1000L, it * 1000L + 1000, "$it") } }
        File(FileManager.getGroupPath(FileGroup.MEDIA), "sea.mp4").outputStream().use {
            DefaultMp4Builder().build(Movie().apply { addTrack(track) }).writeContainer(it.channel)
        }
        manager.findViewById<View>(R.id.file_group_tool_video).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        row(manager, "sea.mp4").performClick()
        page(manager).requireView().findViewById<View>(R.id.file_manager_video_clip).performClick()
        // Confirms the dialog that appears before the clipper is started for a result.
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btn_confirm).performClick()
        LauncherStart.idleUntil { shadowOf(manager).peekNextStartedActivityForResult() != null }
        // Builds the clipper activity from the intent the manager started, so it runs with the
        // same extras.
        val clipper = Robolectric.buildActivity(VideoClipLauncher::class.java, shadowOf(manager).nextStartedActivityForResult.intent).setup().get()
        fun cut(from: String, to: String) {
            clipper.findViewById<EditText>(android.R.id.text1).setText(from)
            clipper.findViewById<EditText>(android.R.id.text2).setText(to)
            clipper.findViewById<Button>(android.R.id.button1).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        // A start of 3 with an end of 1 is refused with a toast.
        cut("3", "1")
        assertEquals("结束时间须晚于开始时间", ShadowToast.getTextOfLatestToast())
        cut("1", "3")
        LauncherStart.idleUntil { clipper.isFinishing }
        // The clip is named after the source with its range, sea_1-3.mp4. Its duration divided by
        // the timescale gives seconds: 3 − 1 = 2.
        val clip = MovieCreator.build(File(FileManager.getGroupPath(FileGroup.MEDIA), "sea_1-3.mp4").path).tracks[0]
        assertEquals(2.0, clip.duration / clip.trackMetaData.timescale.toDouble(), 0.0)
        // Back on the categories, the video clip page lists the clip.
        manager.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        manager.findViewById<View>(R.id.file_group_tool_video).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("sea_1-3.mp4", row(manager, "sea_1-3.mp4").findViewById<TextView>(R.id.fileName).text)
    }
}
