/*
 * Checks how FileManager builds a download bean's local path. With no title or suffix, the name
 * and extension come from the URL; titles that differ only by spaces get distinct paths. Setup
 * grants storage permissions, backs DBManager with a fresh database session and points downloads
 * at a new temp directory. Teardown detaches the session and closes the helper so the next test
 * starts clean.
 */
package com.zendarel.sharkbrowser.manager

import com.zendarel.sharkbrowser.activity.base.BaseActivity
import com.zendarel.sharkbrowser.app.SharkApp
import com.zendarel.sharkbrowser.data.emus.FileGroup
import com.zendarel.sharkbrowser.db.DBManager
import com.zendarel.sharkbrowser.db.KingDbOpenHelper
import com.zendarel.sharkbrowser.db.dao.DaoMaster
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class FileManagerTest {
    private lateinit var helper: KingDbOpenHelper

    @Before
    fun setUp() {
        shadowOf(SharkApp.instance).grantPermissions(*BaseActivity.STORAGE_PERMISSIONS)
        helper = KingDbOpenHelper(SharkApp.instance, "file-manager-test.db")
        DBManager.setDaoSession(DaoMaster(helper.writableDb).newSession())
        FileManager.setDownloadFilePath(Files.createTempDirectory("dl").toString())
    }

    @After
    fun tearDown() {
        // Clears the shared session so later tests do not reach a closed database.
        DBManager.setDaoSession(null)
        helper.close()
    }

    @Test
    fun aNamedFileKeepsItsOwnExtensionWhenNoSuffixIsGiven() {
        // Null title and an empty suffix leave the URL's last path segment as the file name.
        val bean = FileManager.generateDownloadFileBean("http://127.0.0.1/a/notes.pdf", null, null, "", false)
        // A .pdf name lands under the DOCUMENT group folder; the expected path joins the two with
        // no separator, so getGroupPath must end with one.
        assertEquals(FileManager.getGroupPath(FileGroup.DOCUMENT) + "notes.pdf", bean.localPath)
    }

    @Test
    fun titlesThatDifferOnlyInSpacesDoNotShareOneFile() {
        val first = FileManager.generateDownloadFileBean("http://127.0.0.1/a/1", "ab", null, "pdf", false)
        // Writing the first file puts it on disk, so the second path is chosen while a file
        // already exists there.
        File(first.localPath).writeText("first")
        val second = FileManager.generateDownloadFileBean("http://127.0.0.1/a/2", "a b", null, "pdf", false)
        // "ab" and "a b" must not collapse into the same path.
        assertNotEquals(first.localPath, second.localPath)
    }
}
