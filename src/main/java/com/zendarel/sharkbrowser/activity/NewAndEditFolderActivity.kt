/*
 * Activity screen for naming a folder in one of three modes taken from the "type" extra: 0 adds a
 * new bookmark folder record, 1 renames an existing record loaded by id, and 3 picks a name not
 * already used under a storage path. initData fills the name field for the mode. A TextWatcher
 * keeps the save button disabled while the field is empty. onClick saves the record and hands the
 * result back to the caller with setResult. Bookmark names go through isFolderRepeat, which adds a
 * "(n)" suffix based on same-named sibling folders in the database. Path names are probed
 * recursively against FileManager with the counters index1 and index2.
 */
package com.zendarel.sharkbrowser.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager

import com.zendarel.sharkbrowser.R
import com.zendarel.sharkbrowser.activity.base.BaseActivity
import com.zendarel.sharkbrowser.db.DBManager
import com.zendarel.sharkbrowser.db.bean.BookmarkBean
import com.zendarel.sharkbrowser.db.dao.BookmarkBeanDao
import com.zendarel.sharkbrowser.ext.hashString
import com.zendarel.sharkbrowser.manager.FileManager
import com.zendarel.sharkbrowser.db.dbQuery
import com.zendarel.sharkbrowser.db.dbSave
import kotlinx.android.synthetic.main.activity_new_and_edit_folder.*

import org.greenrobot.greendao.query.WhereCondition

class NewAndEditFolderActivity : BaseActivity(), View.OnClickListener {
    private var data: BookmarkBean? = null
    /**
     * Stays -1 until initData reads the extras; with no extras or an unlisted type, a save tap
     * only disables the button because no branch of the when matches.
     */
    private var type = -1
    /**
     * Suffix counters are never reset, so each recursive probe continues counting from where the
     * previous one stopped in this activity instance.
     */
    private var index1 = 1
    private var index2 = 1
    private var destPath = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_and_edit_folder)
        setSupportActionBar(toolbar_nadf)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        clearName.setOnClickListener(this)
        saveCurrentFolder.setOnClickListener(this)
        initData()
        editFolderName.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Reads the field itself rather than s; clickable and enabled are toggled together
                // so the button looks and acts disabled.
                if (editFolderName.text.isEmpty()) {
                    saveCurrentFolder.isClickable = false
                    saveCurrentFolder.isEnabled = false
                    clearName.visibility = View.GONE
                } else {
                    saveCurrentFolder.isClickable = true
                    saveCurrentFolder.isEnabled = true
                    clearName.visibility = View.VISIBLE
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
    }

    /**
     * 初始化数据 type 0 新建收藏 1编辑 3新建文件夹
     */
    private fun initData() {
        // Shown up front because every mode with extras prefills the field.
        clearName.visibility = View.VISIBLE
        val extras = this.intent.extras
        if (extras != null) {
            type = extras.getInt("type", -1)
            if (type == 1) {
                Foldertitle.text = "编辑文件夹"
                // getLong yields 0 when the key is absent; if load finds no row, data stays null
                // and a save in mode 1 does nothing.
                val id: Long? = extras.getLong(FOLDER_ID)
                data = DBManager.daoSession!!.bookmarkBeanDao.load(id)
                data?.let {
                    // A record with an empty title falls back to its url as the displayed name.
                    val name = if (it.title.isEmpty()) it.url else it.title
                    editFolderName.setText(name)
                    // Selecting the whole text lets the first keystroke replace the suggested
                    // name.
                    editFolderName.setSelection(0, editFolderName.text.length)
                }
            } else if (type == 3) {
                // A missing path becomes "", which is then passed to FileManager.queryFolder.
                destPath = extras.getString("path") ?: ""
                initFolderName("新建文件夹", destPath)
                editFolderName.setSelection(0, editFolderName.text.length)
            } else {
                editFolderName.setText("新建文件夹")
                editFolderName.setSelection(0, editFolderName.text.length)
            }
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.clearName -> editFolderName.text.clear()
            R.id.saveCurrentFolder -> {
                if (editFolderName.text.isEmpty()) return
                // Disabled before saving so a second tap cannot save again before finish takes
                // effect.
                saveCurrentFolder.isEnabled = false
                when (type) {
                    0 -> { //新建
                        data = BookmarkBean()
                        data?.let {
                            val session = DBManager.daoSession!!
                            it.title = isFolderRepeat(editFolderName.text.toString())
                            it.url = ""
                            // The hash input is the title plus the time in tenths of a second, so
                            // the same name saved at different moments gives different ids.
                            it.userWebID = hashString(it.getTitle() + System.currentTimeMillis() / 100, false).toString()
                            // The parent folder id comes from the "id" extra, the same key that
                            // isFolderRepeat reads to find siblings.
                            it.folderID = intent.extras?.getString("id", "")
                            // Save date is stored as whole seconds since the epoch, in string
                            // form.
                            it.saveDate = (System.currentTimeMillis() / 1000).toString()
                            it.action = "add"
                            it.isFolder = true
                            session.bookmarkBeanDao.dbSave(it)

                            val intent = Intent()
                            val bundle = Bundle()
                            bundle.putLong("id", it.id)
                            bundle.putString("name", it.title)
                            bundle.putString("url", "")
                            // The result "type" is 1 for a created folder and 0 for an edited one,
                            // so the caller can tell the two apart.
                            bundle.putInt("type", 1)
                            intent.putExtras(bundle)
                            setResult(Activity.RESULT_OK, intent)
                            finish()
                        }
                    }
                    1 -> { //编辑
                        data?.let {
                            val session = DBManager.daoSession!!
                            it.title = isFolderRepeat(editFolderName.text.toString())
                            it.action = "edit"
                            it.saveDate = (System.currentTimeMillis() / 1000).toString()
                            session.bookmarkBeanDao.dbSave(it)

                            val intent = Intent()
                            val bundle = Bundle()
                            bundle.putLong("id", it.id)
                            // Returns the raw field text, not the possibly suffixed it.title that
                            // was saved.
                            bundle.putString("name", editFolderName.text.toString())
                            bundle.putInt("type", 0)
                            intent.putExtras(bundle)
                            setResult(Activity.RESULT_OK, intent)
                            finish()
                        }
                    }
                    3 -> { //新建文件夹
                        val intent = Intent()
                        val bundle = Bundle()
                        // Must run before the name is read on the next line, because it may
                        // rewrite the field with a "(n)" suffix.
                        createNewFolder(editFolderName.text.toString())
                        bundle.putString("name", editFolderName.text.toString())
                        intent.putExtras(bundle)
                        setResult(Activity.RESULT_OK, intent)
                        finish()
                    }
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        // The 300 ms delay gives the view time to be laid out and focusable before the keyboard is
        // requested.
        editFolderName.postDelayed({
            editFolderName.requestFocus()
            editFolderName.isFocusableInTouchMode = true
            val inputManager = editFolderName.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.showSoftInput(editFolderName, 0)
        }, 300)
    }

    companion object {
        /**
         * In mode 1 this key holds a Long record id, while isFolderRepeat reads the same key as a
         * String parent id.
         */
        const val FOLDER_ID = "id"
    }

    /**
     * 将新名称，加上括号，还有下标，(1)(2)....
     */
    private fun initFolderName(name: String, path: String) {
        // Example: if the default name exists, the next call tries it with "(1)" appended, then
        // "(2)", until queryFolder reports no match, and the first free name is put in the field.
        if (FileManager.queryFolder(name, path)) {
            initFolderName("新建文件夹(${index1++})", path)
        } else {
            editFolderName.setText(name)
        }

    }

    private fun createNewFolder(fNmae: String) {
        if (FileManager.queryFolder(fNmae, destPath)) {
            // The base is the field text, which stays unchanged until a free name is found: with
            // field "a" and "a" taken it tries "a(1)", then "a(2)".
            createNewFolder("${editFolderName.text}(${index2++})")
        } else {
            editFolderName.setText(fNmae)
        }

    }

    /**
     * 判断收藏夹名称是否重复
     */
    private fun isFolderRepeat(fName: String): String {
        var folderName: String = fName
        // When this extra is absent or not a string, id is null and the name is returned
        // unchanged.
        val id = intent?.extras?.getString(FOLDER_ID)
        id?.let {
            val bookmarkBeanDao = DBManager.daoSession?.bookmarkBeanDao ?: return fName
            val list = bookmarkBeanDao.dbQuery()
                    .orderAsc(BookmarkBeanDao.Properties.SaveDate).where(
                            WhereCondition.StringCondition(" (URL=\"\" or IS_FOLDER=1) and (ACTION !=\"del\" or ACTION is NULL)")
                    ).build().list().filter {
                        // An empty id means the top level, matched by a folderLevel of null or 0.
                        if (id.isEmpty()) {
                            if (it.folderLevel == null) {
                                true
                            } else {
                                it.folderLevel == 0
                            }
                        } else {
                            it.folderID == id
                        }

                    }.filter {//获取当前目录的所有同名收藏夹 (保证是同一级目录)
                        // Compares only the part before "(", so "Work(2)" counts as a sibling of
                        // "Work"; a name that itself contains "(" never matches this way.
                        if (it.title.contains("(")) {
                            it.title.substring(0, it.title.indexOf("(")) == fName
                        } else {
                            it.title == fName
                        }
                    }
            if (list.isEmpty()) {
                return fName
            }
            var number = 0 //统计相同名称文件夹的序号
            // Without "(" the prefix drops the last character, so "Work" filters on titles
            // starting with "Wor".
            val indexLeft = if (fName.indexOf("(") == -1) fName.length - 1 else fName.indexOf("(")
            val list2 = list.filter {//过滤出所有 类似与"新建文件夹(数子),新建文件夹"这样名称的文件夹
                it.title.startsWith(fName.substring(0, indexLeft))
            }
            if (list2.isEmpty()) {
                return fName
            }
            list2.forEach d@{
                var n = 0
                //最后取最大的作为数字，命名
                try {
                    // Titles without a parenthesised number throw here and count as 0.
                    n = it.title.substring(it.title.indexOf("(") + 1, it.title.indexOf(")")).toInt()
                } catch (e: Exception) {
                    //ignore...
                }
                // Keeps the highest suffix found, so gaps are not reused: siblings "Work",
                // "Work(1)" and "Work(3)" give 3.
                if (n > number) number = n
            }

            folderName = if (fName.contains("(")) {
                val toInt = fName.substring(fName.indexOf("(") + 1, fName.indexOf(")")).toInt()
                fName.replace(toInt.toString(), (number + 1).toString())
            } else {
                "$fName(${number + 1})"
            }
        }
        return folderName
    }

}
