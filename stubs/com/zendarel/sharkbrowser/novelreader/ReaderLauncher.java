// Stand-in for the entry class of the local-novel reader plugin (a split module whose code is not
// in the sources). The app calls its static members by reflection (LocalNovelReaderManager); here it
// opens the .txt file's text in a plain reading screen and reports back through the listener as
// the app expects: the last book path on open, night mode and "加入书架" on their buttons, and the
// book read when the screen is left with back.
package com.zendarel.sharkbrowser.novelreader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.calsavik.library.novelreader.model.bean.CollBookBean;
import com.zendarel.sharkbrowser.manager.NoverReaderListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ReaderLauncher extends Activity {
    private static NoverReaderListener listener;
    /** Books whose shelf state the app has set, by path. */
    private static final Map<String, Boolean> shelfStates = new ConcurrentHashMap<>();

    public static void launchNovelReader(Context context, String name, String path, boolean windowOpen, boolean night, boolean fromBookShelf) {
        Intent intent = new Intent(context, ReaderLauncher.class)
                .putExtra("name", name).putExtra("path", path).putExtra("night", night).putExtra("fromBookShelf", fromBookShelf);
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void setOnCtlClick(NoverReaderListener l) {
        listener = l;
    }

    public static void setNovelBookSelfState(String path, boolean state) {
        shelfStates.put(path, state);
    }

    private boolean night;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String path = getIntent().getStringExtra("path");
        night = getIntent().getBooleanExtra("night", false);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText(getIntent().getStringExtra("name"));
        title.setTextSize(18);
        LinearLayout bar = new LinearLayout(this);
        Button shelf = new Button(this);
        shelf.setText("加入书架");
        shelf.setVisibility(getIntent().getBooleanExtra("fromBookShelf", false) || shelfStates.containsKey(path) ? View.GONE : View.VISIBLE);
        shelf.setOnClickListener(v -> {
            if (listener != null) listener.onBookShelfClick(new CollBookBean(), false);
            shelfStates.put(path, true);
            v.setVisibility(View.GONE);
        });
        Button nightButton = new Button(this);
        nightButton.setText("夜间");
        nightButton.setOnClickListener(v -> {
            night = !night;
            applyNight(root);
            if (listener != null) listener.onNightModeClick(night);
        });
        bar.addView(shelf);
        bar.addView(nightButton);
        TextView text = new TextView(this);
        text.setId(android.R.id.text1);
        text.setTextSize(17);
        try {
            text.setText(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            text.setText("无法打开：" + path);
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(text);
        root.addView(title);
        root.addView(bar);
        root.addView(scroll);
        applyNight(root);
        setContentView(root);
        if (listener != null) listener.saveLastBookPath(path);
    }

    private void applyNight(LinearLayout root) {
        root.setBackgroundColor(night ? Color.rgb(30, 30, 30) : Color.rgb(245, 236, 210));
        int color = night ? Color.rgb(170, 170, 170) : Color.rgb(40, 40, 40);
        ((TextView) root.getChildAt(0)).setTextColor(color);
        if (root.getChildCount() > 2) ((TextView) ((ScrollView) root.getChildAt(2)).getChildAt(0)).setTextColor(color);
    }

    @Override
    public void onBackPressed() {
        if (listener != null) {
            try {
                JSONObject book = new JSONObject().put("name", getIntent().getStringExtra("name")).put("path", getIntent().getStringExtra("path"));
                listener.onQuit(true, new JSONArray().put(book).toString());
            } catch (JSONException e) {
                listener.onQuit(false, null);
            }
        }
        super.onBackPressed();
    }
}
