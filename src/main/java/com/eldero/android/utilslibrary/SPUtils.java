/*
 * Each instance wraps one private SharedPreferences file of the running application, and init()
 * with no name opens the package name plus "_preferences". Writes use apply, so reads see them at
 * once and they reach disk later.
 */
package com.eldero.android.utilslibrary;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

public class SPUtils {
    private final SharedPreferences sp;

    private SPUtils(SharedPreferences sp) {
        this.sp = sp;
    }

    /**
     * 应用默认的存储
     */
    public static SPUtils init() {
        return init(getApp().getPackageName() + "_preferences");
    }

    public static SPUtils init(String name) {
        return new SPUtils(getApp().getSharedPreferences(name, Context.MODE_PRIVATE));
    }

    public String getString(String key) {
        // A missing key reads as an empty string, not null.
        return getString(key, "");
    }

    public String getString(String key, String defValue) {
        return sp.getString(key, defValue);
    }

    public void putString(String key, String value) {
        sp.edit().putString(key, value).apply();
    }

    public void putInt(String key, int value) {
        sp.edit().putInt(key, value).apply();
    }

    /**
     * 插件不做初始化，取当前运行的Application
     */
    static Application getApp() {
        try {
            // Reflection failures become IllegalStateException; a null application is returned as
            // is.
            return (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
