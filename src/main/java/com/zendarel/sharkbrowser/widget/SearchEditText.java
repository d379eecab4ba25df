/*
 * A search-box edit text that replaces the system text menus with its own floating menu of cut,
 * copy, paste, select, paste-and-go and edit, forwarding results to a SearchEditListener.
 * actionMode and isDestoryed record whether a menu is open; the touch and click handlers read them
 * to decide whether to open or close one. Tapping an empty field while the clipboard holds text
 * opens the empty-text menu variant; clicking a filled field opens the normal variant unless the
 * selection end is the same as at the last opening. Clipboard reads go through
 * getClipboardContent, which yields an empty string on any failure, and the menus only appear on
 * API 23 and above.
 */
package com.zendarel.sharkbrowser.widget;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import com.zendarel.sharkbrowser.R;

import java.util.Objects;

public class SearchEditText extends AppCompatEditText {
    private ActionMode actionMode;
    private ClipboardManager clipManager;
    private ActionMode.Callback callback;
    private boolean mCurIsEmptyText;
    private int oldselectionEnd = 0;
    private boolean isAllSelect = false;
    private boolean isFirstAllSelect = true;
    private boolean isDestoryed = true;
    private SearchEditListener listener;

    public SearchEditText(Context context) {
        super(context);
        customSelectAction();
    }

    public SearchEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        customSelectAction();
    }

    public SearchEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        customSelectAction();

    }


    /**
     * Closing the mode runs onDestroyActionMode, which clears actionMode and sets isDestoryed.
     */
    public void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (listener != null) {
                listener.back(this);
            }
        }
        // Returning false lets the IME and system still handle the back key after the listener is
        // told.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int start = getSelectionStart();
        int end = getSelectionEnd();
        int textLength = getText().length();
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // isDestoryed true means none of these menus is open; only then does a release on an
            // empty field open the paste menu, bypassing the select-all tracking below.
            if (textLength == 0 && isDestoryed) {
                if (!getClipboardContent().isEmpty()) {
                    showEditMenu(false, true);
                    return super.onTouchEvent(event);
                }
            }
        }
        // Read before super handles the touch: text "abc" with selection 0 to 3 counts as all
        // selected.
        isAllSelect = start == 0 && textLength > 0 && end == textLength;

        if (!isAllSelect) {
            // Re-armed whenever the text is not fully selected, so the click handler reapplies
            // select-all once per full selection.
            isFirstAllSelect = true;
        }
        return super.onTouchEvent(event);

    }

    public void setSearchEditListener(SearchEditListener listener) {
        this.listener = listener;
    }

    /**
     * 定义选择后动作回调
     */
    private ActionMode.Callback editMenuCallback(final Boolean emptyText) {
        // The cached callback is rebuilt only when the empty-text flag changes; the instance
        // registered in customSelectAction is kept by the view and is not replaced here.
        if (callback != null && mCurIsEmptyText == emptyText) {
            return callback;
        }
        mCurIsEmptyText = emptyText;
        callback = new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Finishing the previous mode first runs its destroy callback, which clears
                // actionMode and sets isDestoryed, so the assignments below must come after it.
                if (actionMode != null) {
                    actionMode.finish();
                }
                isDestoryed = false;
                actionMode = mode;
                mode.getMenu().clear();
                MenuInflater mi = mode.getMenuInflater();
                menu.clear();
                if (emptyText) {
                    mi.inflate(R.menu.menu_selection_action_empty, menu);
                } else {
                    mi.inflate(R.menu.menu_selection_action, menu);
                }
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false means the menu is not changed after it is created.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                //此处获取选中项进行相应的操作
                switch (item.getItemId()) {
                    case R.id.action_cut:
                        addContentToClipboard(getSelectContent());
                        int cutStart = getSelectionStart();
                        int cutEnd = getSelectionEnd();
                        // With no selection getSelectContent returns the whole text, so cutting
                        // with only a cursor copies everything and clears the field.
                        if (cutStart == cutEnd) {
                            setText("");
                        } else {
                            // min and max are used because the selection start can lie after its
                            // end when selected backward.
                            getText().delete(Math.min(cutStart, cutEnd), Math.max(cutStart, cutEnd));
                        }
                        mode.finish();
                        break;
                    case R.id.action_copy:
                        addContentToClipboard(getSelectContent());
                        mode.finish();
                        break;
                    case R.id.action_paste:
                        String pasteText = getClipboardContent();
                        if (!pasteText.isEmpty()) {
                            // Paste replaces the whole text rather than inserting at the cursor;
                            // with an empty clipboard the menu stays open.
                            setText(pasteText);
                            mode.finish();
                        }
                        break;
                    case R.id.action_select:
                        selectAll();
                        break;
                    case R.id.action_paste_go:
                        String clipboardContent = getClipboardContent();
                        if (!clipboardContent.isEmpty()) {
                            setText(clipboardContent);
                            // The clipboard text is shown in the field and handed to the listener
                            // as a search in one step.
                            listener.toSearch(clipboardContent);
                            mode.finish();
                        }
                        break;
                    case R.id.action_edit:
                        String selectContent = getSelectContent();
                        // getSelectContent is empty only when the field itself is empty, and in
                        // that case clipboard text is offered for editing instead.
                        if (selectContent.isEmpty()) {
                            String clipboardContent2 = getClipboardContent();
                            if (!clipboardContent2.isEmpty()) {
                                listener.toEdit(clipboardContent2);
                            }
                        } else {
                            listener.toEdit(selectContent);
                        }
                        mode.finish();
                        break;
                    default:
                        break;
                }
                // Every item, including unknown ones, is reported as handled.
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // Clearing both lets the touch and click handlers see that no menu is open.
                actionMode = null;
                isDestoryed = true;
            }
        };
        return callback;
    }

    public void showEditMenu(Boolean allSelect, Boolean emptyType) {
        // Floating action modes need API 23, so on older versions no menu is shown.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        startActionMode(editMenuCallback(emptyType), ActionMode.TYPE_FLOATING);
        if (allSelect) {
            // Selection happens after the menu has started.
            selectAll();
        }
    }

    public void doSelectAll() {
        selectAll();
    }

    private ClipboardManager getClipboardManager() {
        if (clipManager == null) {
            // Fetched once and cached for later clipboard access.
            clipManager = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        }
        return clipManager;
    }

    private void addContentToClipboard(String content) {
        // Empty text is never copied; any failure while setting the clip is ignored.
        if (content.isEmpty()) return;
        ClipboardManager clipManager = getClipboardManager();
        try {
            ClipData clip = ClipData.newPlainText("", content);
            clipManager.setPrimaryClip(clip);
        } catch (Exception e) {

        }

    }

    private void clipContentToClipboard(String content) {
        if (content.isEmpty()) return;
        ClipboardManager clipManager = getClipboardManager();
        try {
            Objects.requireNonNull(clipManager.getPrimaryClip());
        } catch (Exception e) {
        }

    }

    private String getSelectContent() {
        int selectStart = getSelectionStart();
        int selectEnd = getSelectionEnd();
        String selectContent = "";
        // An empty selection is treated as selecting the whole text.
        if (selectStart == selectEnd) {
            selectContent = getText().toString();
        } else {
            selectContent = getText().subSequence(selectStart,
                    selectEnd).toString();
        }
        return selectContent;
    }

    private String getClipboardContent() {
        ClipboardManager clipboardManager = getClipboardManager();
        String s = "";
        try {
            // A missing clip, or a first item with no text, throws inside the try and leaves the
            // result empty; only the first clip item is read.
            ClipData clip = Objects.requireNonNull(clipboardManager.getPrimaryClip());
            s = clip.getItemAt(0).getText().toString();
        } catch (Exception e) {
        }

        return s;
    }

    private void customSelectAction() {
        // Selection menus always use the non-empty variant.
        setCustomSelectionActionModeCallback(editMenuCallback(false));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//Android6.0之后才生效
            //隐藏原有的Paste复制，重写自己的菜单栏
            setCustomInsertionActionModeCallback(new ActionMode.Callback() {
                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    if (actionMode != null) {
                        actionMode.finish();
                        actionMode = null;
                    }
                    isDestoryed = false;
                    return true;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                    isDestoryed = true;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    return false;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    return false;
                }
            });
        }
        this.setOnClickListener(v -> {
            // Clicks on an empty field do nothing here; that case is handled in onTouchEvent.
            if (getText().length() == 0) {
                return;
            }
            // A click while our menu is open only closes it.
            if (actionMode != null) {
                actionMode.finish();
                actionMode = null;
                return;
            }
            if (isAllSelect && isFirstAllSelect) {
                selectAll();
                isFirstAllSelect = false;
            }
            int start = getSelectionStart();
            int end = getSelectionEnd();
            // A click that leaves the selection end unchanged opens nothing, e.g. a cursor at 5
            // after a menu already shown at 5.
            if (oldselectionEnd == end) {
                if (actionMode != null) {
                    actionMode.finish();
                    actionMode = null;
                }
                return;
            }
            oldselectionEnd = end;
            setCursorVisible(false);
            showEditMenu(false, false);
            setCursorVisible(true);
        });
    }

    /**
     * toEdit gets text chosen for editing, toSearch gets pasted clipboard text to search, and back
     * gets this field when the back key is pressed.
     */
    public interface SearchEditListener {
        void toEdit(String content);

        void toSearch(String content);

        void back(TextView textView);
    }
}
