// Stand-in for the liveness SDK's detection callback.
package cn.cloudwalk.libproject.callback;

import java.util.List;

public interface FrontDetectCallback {
    void onLivenessSuccess(List<byte[]> ori, List<String> txt, byte[] clipedBest);

    void onLivenessFail(int livenessCode);

    void onLivenessCancel();
}
