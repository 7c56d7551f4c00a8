// Stand-in for the liveness SDK's utility class.
package cn.cloudwalk.libproject.util;

import android.content.Context;

public class Util {
    public static String getPackageFileBaseDir(Context context) {
        return context.getFilesDir().getPath();
    }
}
