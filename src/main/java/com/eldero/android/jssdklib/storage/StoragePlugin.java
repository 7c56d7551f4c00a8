/*
 * Gives JavaScript a private key-value store and a pair of AES helpers. execute first checks a
 * global device-plugin flag, then dispatches by action name: setItem, getItem and removeItem read
 * and write strings in one SharedPreferences file, while encrypt and decrypt map each value of a
 * JSON object through EncryptUtils with a fixed key and IV and keep the keys. Each matched action
 * answers the callback once.
 */
package com.eldero.android.jssdklib.storage;

import android.content.Context;

import com.eldero.android.utils.Constant;
import com.eldero.android.utilslibrary.EncryptUtils;
import com.eldero.android.utilslibrary.ToastUtils;

import java.util.Iterator;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoragePlugin extends CordovaPlugin {
    /**
     * All three storage actions share this preferences file name, so changing it leaves values
     * saved under the old name unreachable.
     */
    private final String FILE_NAME = "jssdk_sp";//保存key值的文件名
    /**
     * The same key and IV serve both directions, so values encrypted here decrypt only with these
     * same constants.
     */
    private final String AES_KEY = "datautil!@#$%^&*";
    private final String AES_IV = "hanwebdatautil@2";

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // When the flag is off the call fails with a toast and an error and returns true, so no
        // action runs.
        if (!Constant.GOT_DEVICE_PLUGIN) {
            ToastUtils.showShort("设备能力组件未被开启");
            callbackContext.error("设备能力组件未被开启");
            return true;
        }
        // The test is "setItem".endsWith(action), so an action string matches when it is a suffix
        // of the literal; the full name selects this branch, and earlier branches win when
        // suffixes are shared.
        if ("setItem".endsWith(action)) {
            setItem(args.getString(0), args.getString(1), callbackContext);
        } else if ("getItem".endsWith(action)) {
            getItem(args.getString(0), callbackContext);
        } else if ("removeItem".endsWith(action)) {
            removeItem(args.getString(0), callbackContext);
        } else if ("encrypt".endsWith(action)) {
            encrypt(args.optJSONObject(0), callbackContext);
        } else if ("decrypt".endsWith(action)) {
            decrypt(args.optJSONObject(0), callbackContext);
        }
        // Unmatched actions also return true but never invoke the callback.
        return true;
    }

    private void setItem(String key, String value, CallbackContext callbackContext) {
        // apply() writes in the background, so success is reported before the value reaches disk;
        // a later getItem in the same process still sees it through the in-memory preferences.
        cordova.getActivity().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
        callbackContext.success("保存成功");
    }

    private void getItem(String key, CallbackContext callbackContext) {
        // A missing key yields an empty string, so callers can't tell an absent key from a stored
        // "".
        String value = cordova.getActivity().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).getString(key, "");
        callbackContext.success(value);
    }

    private void removeItem(String key, CallbackContext callbackContext) {
        cordova.getActivity().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit().remove(key).apply();
        callbackContext.success("删除成功");
    }

    private void encrypt(JSONObject jsonObject, CallbackContext callbackContext) {
        try {
            JSONObject resultObj = new JSONObject();
            // optJSONObject gives null for a missing or non-object argument, so keys() throws and
            // the catch reports 加密失败. Values are read with getString, so {"a":1} encrypts "1"; one
            // failing value fails the whole call with no partial result.
            Iterator<String> it = jsonObject.keys();
            while (it.hasNext()) {
                String key = it.next();
                resultObj.put(key, EncryptUtils.encryptAES2Base64(jsonObject.getString(key), AES_KEY, AES_IV));
            }
            callbackContext.success(resultObj);
        } catch (Exception e) {
            e.printStackTrace();
            callbackContext.error("加密失败");
        }
    }

    private void decrypt(JSONObject jsonObject, CallbackContext callbackContext) {
        try {
            JSONObject resultObj = new JSONObject();
            Iterator<String> it = jsonObject.keys();
            while (it.hasNext()) {
                String key = it.next();
                // A value that is not valid Base64 ciphertext throws into the catch, so the whole
                // object fails.
                resultObj.put(key, EncryptUtils.decryptBase64AES(jsonObject.getString(key), AES_KEY, AES_IV));
            }
            callbackContext.success(resultObj);
        } catch (Exception e) {
            e.printStackTrace();
            callbackContext.error("解密失败");
        }
    }
}
