// Stand-in for the liveness SDK's failure screen: an empty activity.
package cn.cloudwalk.libproject;

import android.app.Activity;

public class LivenessFailActivity extends Activity {
}
