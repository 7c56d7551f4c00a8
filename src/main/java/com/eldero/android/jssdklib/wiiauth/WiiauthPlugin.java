/*
 * Starts a face check for a logged-in user and returns its outcome to JavaScript through a local
 * broadcast. Each execute call re-registers a receiver for "action.broadcast.server", reloads
 * token and userType from stored user info, and for beginFace or liveness ensures camera and
 * storage permissions before passing them to CloudWalk.setData. When permissions must be
 * requested, onRequestPermissionResult resumes that step. The receiver later answers the callback
 * stored by the latest execute, and onDestroy unregisters it.
 */
package com.eldero.android.jssdklib.wiiauth;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.eldero.android.jssdklib.R;
import com.eldero.android.utils.CloudWalk;
import com.eldero.android.utilslibrary.SPUtils;
import com.eldero.android.utilslibrary.StringUtils;
import com.eldero.android.utilslibrary.ToastUtils;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WiiauthPlugin extends CordovaPlugin {

    /**
     * Holds only the latest call's callback, so a broadcast arriving after a newer execute answers
     * the newer call.
     */
    private CallbackContext mCallbackContext;
    private DefaultBroadcastReceiver receiver;//回调广播接收器
    /**
     * execute, getSilentLiveness and the permission callback share these, and the callback reads
     * them after the asynchronous request returns.
     */
    String token = "";
    String userType = "";

    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        mCallbackContext = callbackContext;
        // Unregistering the previous receiver first keeps one receiver registered, so a broadcast
        // is not delivered twice.
        if (receiver != null) {
            LocalBroadcastManager.getInstance(cordova.getActivity()).unregisterReceiver(receiver);
        }
        receiver = new DefaultBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter("action.broadcast.server");
        LocalBroadcastManager.getInstance(cordova.getActivity()).registerReceiver(receiver, intentFilter);
        // Resetting before parsing means missing or unparsable user info leaves both empty instead
        // of keeping earlier values; an empty token then fails the call with 用户未登录.
        token = "";
        userType = "";
        String userInfoJson = SPUtils.init("user_info").getString("userinfo", "");
        if (!StringUtils.isEmpty(userInfoJson)) {
            try {
                JSONObject jsonObject = new JSONObject(userInfoJson);
                token = jsonObject.optString("token", "");
                userType = jsonObject.optString("userType", "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // beginFace and liveness take identical paths; other actions return true without
        // answering, though the receiver is still registered.
        if ("beginFace".equals(action)) {
            if (!StringUtils.isEmpty(token)) {
                getSilentLiveness();
            } else {
                callbackContext.error("用户未登录");
            }
        } else if ("liveness".equals(action)) {
            if (!StringUtils.isEmpty(token)) {
                getSilentLiveness();
            } else {
                callbackContext.error("用户未登录");
            }
        }
        return true;
    }

    private void getSilentLiveness() {
        // Android 6.0以上版本需要自己做权限申请
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Both permissions must already be granted; otherwise request code 1 is used, which
            // onRequestPermissionResult matches.
            if (cordova.hasPermission(Manifest.permission.CAMERA) && cordova.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                CloudWalk.getInstance().setData(cordova.getActivity(), token, userType, "wiiauth");
            } else {
                cordova.requestPermissions(this, 1,
                        new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE});
            }
        } else {
            // Below API 23 permissions are granted at install, so no check is made.
            CloudWalk.getInstance().setData(cordova.getActivity(), token, userType, "wiiauth");
        }
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        super.onRequestPermissionResult(requestCode, permissions, grantResults);
        // Only the first result, CAMERA given the requested order, is checked; any other outcome
        // shows a toast and leaves the JavaScript callback unanswered.
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            CloudWalk.getInstance().setData(cordova.getActivity(), token, userType, "wiiauth");
        } else {
            ToastUtils.showShort(R.string.refusing_authorization);
        }
    }


    private class DefaultBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            //这里拿到的就是识别的相关信息
            if (SPUtils.init("cloudWalk").getString("faceFrom").equals("wiiauth")) {
                try {
                    JSONObject jsonObject = new JSONObject();
                    // A result of 10 takes the success branch and adds faceCode from the same
                    // preferences; any other value, including a missing extra defaulting to 0,
                    // reports failure, and the object is sent as a string such as
                    // {"result":"false","errorMsg":"认证失败"}.
                    if (intent.getIntExtra("result", 0) == 10) {
                        //成功
                        jsonObject.put("result", "true");
                        jsonObject.put("code", SPUtils.init("cloudWalk").getString("faceCode"));
                    } else {
                        //失败
                        jsonObject.put("errorMsg", "认证失败");
                        jsonObject.put("result", "false");
                    }
                    //把参数返回给应用
                    mCallbackContext.success(jsonObject.toString());
                    Log.d("jssdk", "给应用传递的参数：" + jsonObject.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The guard covers execute never having run; nulling the field stops a second unregister
        // of the same instance.
        if (receiver != null) {
            LocalBroadcastManager.getInstance(cordova.getActivity()).unregisterReceiver(receiver);
            receiver = null;
        }
    }
}
