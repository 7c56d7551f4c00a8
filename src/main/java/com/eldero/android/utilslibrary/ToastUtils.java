/*
 * Shows short toasts from any thread by posting to the main looper, with SPUtils.getApp as the
 * context.
 */
package com.eldero.android.utilslibrary;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastUtils {

    public static void showShort(final CharSequence text) {
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(SPUtils.getApp(), text, Toast.LENGTH_SHORT).show());
    }

    public static void showShort(int resId) {
        showShort(SPUtils.getApp().getText(resId));
    }
}
