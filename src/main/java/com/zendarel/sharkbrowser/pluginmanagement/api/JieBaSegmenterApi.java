/*
 * Plugin contract that takes a Context and splits a string into a list of strings.
 */
package com.zendarel.sharkbrowser.pluginmanagement.api;

import android.content.Context;

import java.util.ArrayList;

public interface JieBaSegmenterApi {
    void init(Context context);
    ArrayList<String> getDividedString(String inputString);
}
