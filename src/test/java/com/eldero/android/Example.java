/*
 * Each line of the call file is a command: deny, user with JSON, CloudWalk with four arguments, or
 * a plug-in name, action and JSON arguments. After every command the main thread is settled, and
 * new callback results and the newest toast are printed.
 */
package com.eldero.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import com.eldero.android.jssdklib.storage.StoragePlugin;
import com.eldero.android.jssdklib.wiiauth.WiiauthPlugin;
import com.eldero.android.utils.CloudWalk;

import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

/** Runs the calls in the file named by -Dcalls, one a line, as the app's web page would (see README). */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        Host host = new Host();
        host.startServer();
        Map<String, CordovaPlugin> plugins = Map.of("StoragePlugin", host.init(new StoragePlugin()),
                "WiiauthPlugin", host.init(new WiiauthPlugin()));
        // Face-check outcomes reported to the listener are printed as they come.
        CloudWalk.getInstance().faceListener = (msg, success, code) -> System.out.println("listener: " + msg + " " + success + " " + code);
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Permissions start granted; deny withdraws them only until the next request is answered.
        app.grantPermissions(permissions);
        boolean deny = false;
        int printed = 0, toasts = 0;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            // Split into at most three parts, so JSON arguments may contain spaces and stay whole
            // in call[2].
            String[] call = line.trim().split("\\s+", 3);
            System.out.println("> " + line);
            if (call[0].equals("deny")) {
                app.denyPermissions(permissions);
                deny = true;
                // Skips settling and printing, so the denial applies to the next line's call.
                continue;
            } else if (call[0].equals("user")) {
                host.signIn(new JSONObject(line.substring(line.indexOf('{'))));
            } else if (call[0].equals("CloudWalk")) {
                JSONArray args = new JSONArray(call[2]);
                CloudWalk.getInstance().setRealAuth(host.activity, args.getString(0), args.getString(1), args.getString(2), args.getString(3));
            } else if (plugins.containsKey(call[0])) {
                host.execute(plugins.get(call[0]), call[1], new JSONArray(call[2]));
            }
            host.settle(() -> false);
            // A request made while denied is refused, the grants are restored and the thread is
            // settled again so the refusal's effects get printed.
            if (deny && shadowOf(host.activity).getLastRequestedPermission() != null) {
                host.answerPermissions(PackageManager.PERMISSION_DENIED);
                app.grantPermissions(permissions);
                deny = false;
                host.settle(() -> false);
            }
            // printed counts the results already shown, so each one is printed once.
            for (; printed < host.results.size(); printed++) {
                System.out.println("callback: " + host.results.get(printed));
            }
            // Only the newest toast is printed, even if a step showed several.
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
        }
        host.server.stop();
    }
}
