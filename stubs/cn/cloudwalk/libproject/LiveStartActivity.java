// Stand-in for the liveness SDK's camera screen: the picture the camera would see is read from the file
// named by the system property "liveness.picture".
package cn.cloudwalk.libproject;

import android.app.Activity;
import android.os.Bundle;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;

public class LiveStartActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        File picture = new File(System.getProperty("liveness.picture", ""));
        byte[] bytes = null;
        try {
            bytes = Files.readAllBytes(picture.toPath());
        } catch (IOException e) {
            //没有可读的画面
        }
        if (bytes != null && bytes.length > 0) {
            Builder.frontDetectCallback.onLivenessSuccess(Collections.singletonList(bytes),
                    Collections.singletonList(picture.getName()), bytes);
        } else {
            Builder.frontDetectCallback.onLivenessFail(-8);
            if (Builder.resultCallBack != null) {
                Builder.resultCallBack.result(false, false, "no picture", 0, -8, null, null, null);
            }
        }
        finish();
    }
}
