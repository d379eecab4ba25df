/*
 * Keeps a static handle to the running application object, set in onCreate after the superclass
 * setup.
 */
package com.calsavik.base;

import android.util.Log;

import androidx.multidex.MultiDexApplication;

/**
 * @Description: 全局application
 */
public class BaseAppliaction extends MultiDexApplication {
    /**
     * Returns null until onCreate has run.
     */
    public static BaseAppliaction getInstance() {
        return instance;
    }

    private static BaseAppliaction instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Log.d("ReadBookControl012", "ReadBookControl: "+instance);

    }
}
