// Stand-in for the liveness SDK's Builder: keeps the callbacks for LiveStartActivity and sends the result broadcast.
package cn.cloudwalk.libproject;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import cn.cloudwalk.libproject.callback.FrontDetectCallback;

import java.util.List;

public class Builder {
    public static int liveLevel;
    public static String publicFilePath;
    static FrontDetectCallback frontDetectCallback;
    static ResultCallBack resultCallBack;

    public interface ResultCallBack {
        void result(boolean liveResult, boolean cloudwalkResult, String reason, double liveScore, int resultFlg,
                    byte[] bestFaceImg, byte[] bestFaceImgData, Bundle bundle);
    }

    public Builder setLicence(String licence) {
        return this;
    }

    public Builder setFrontDetectCallback(FrontDetectCallback callback) {
        frontDetectCallback = callback;
        return this;
    }

    public Builder isServerLive(boolean serverLive) {
        return this;
    }

    public Builder isFrontHack(boolean frontHack) {
        return this;
    }

    public Builder isResultPage(boolean resultPage) {
        return this;
    }

    public Builder setPublicFilePath(String path) {
        return this;
    }

    public Builder setLives(List<Integer> lives, int count, boolean random, boolean sound, int level) {
        return this;
    }

    public Builder setLiveTime(int seconds) {
        return this;
    }

    public Builder setLogImagePath(String path) {
        return this;
    }

    public Builder startActivity(Activity activity, Class<?> cls) {
        activity.startActivity(new Intent(activity, cls));
        return this;
    }

    public void setResultCallBack(ResultCallBack callBack) {
        resultCallBack = callBack;
    }

    public void setFaceLiveResult(Context context, int result, int score) {
        send(context, result);
    }

    public void setFaceResult(Context context, int result, double score, String sessionId, String extra) {
        send(context, result);
    }

    private static void send(Context context, int result) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("action.broadcast.server").putExtra("result", result));
    }
}
