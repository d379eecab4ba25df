/*
 * Binds FileSystemActivity's select-all check box and its delete and add-book buttons to views
 * found in a source view. These three bindings sit on top of the views the base tab activity
 * binding handles. The one-argument constructor searches the window's decor view. unbind clears
 * these three fields and then hands over to the base binding, and a second call throws.
 */
package com.calsavik.library.novelreader.ui.activity;

import androidx.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import butterknife.internal.Utils;

import com.calsavik.library.novelreader.R;
import com.calsavik.library.novelreader.ui.base.BaseTabActivity_ViewBinding;

public class FileSystemActivity_ViewBinding extends BaseTabActivity_ViewBinding {
    private FileSystemActivity target;

    @UiThread
    public FileSystemActivity_ViewBinding(FileSystemActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public FileSystemActivity_ViewBinding(FileSystemActivity target, View source) {
        // The base binding runs first, so the inherited tab views are bound before this class's
        // own fields.
        super(target, source);
        this.target = target;

        target.mCbSelectAll = Utils.findRequiredViewAsType(source, R.id.file_system_cb_selected_all, "field 'mCbSelectAll'", CheckBox.class);
        target.mBtnDelete = Utils.findRequiredViewAsType(source, R.id.file_system_btn_delete, "field 'mBtnDelete'", Button.class);
        target.mBtnAddBook = Utils.findRequiredViewAsType(source, R.id.file_system_btn_add_book, "field 'mBtnAddBook'", Button.class);
    }

    @Override
    public void unbind() {
        FileSystemActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mCbSelectAll = null;
        target.mBtnDelete = null;
        target.mBtnAddBook = null;

        // The base binding is unbound last, after this class's fields are cleared and its target
        // reference is dropped.
        super.unbind();
    }
}
