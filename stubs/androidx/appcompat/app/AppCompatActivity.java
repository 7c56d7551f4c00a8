// Stand-in for androidx appcompat's AppCompatActivity, the activity type Cordova's host hands to plug-ins.
package androidx.appcompat.app;
public class AppCompatActivity extends android.app.Activity {}
