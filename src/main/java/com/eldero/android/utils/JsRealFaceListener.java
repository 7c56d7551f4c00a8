/*
 * Receives a face check's outcome: message, success flag and code.
 */
package com.eldero.android.utils;

public interface JsRealFaceListener {
    void realFaceResult(String msg, boolean success, String code);
}
