/*
 * Tests share this harness: a set-up activity behind CordovaInterfaceImpl, plug-ins initialised
 * against it, and each plug-in result recorded in results. startServer must run before signIn,
 * which writes to server, and it points Constant's URLs at the new server.
 */
package com.eldero.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.eldero.android.utils.Constant;
import com.eldero.android.utilslibrary.SPUtils;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.StandInServer;

/** The host's part: the activity, Cordova's interface over it, plug-ins, callbacks and the main thread. */
public class Host {
    /**
     * setup() takes the activity through create, start and resume before any plug-in uses it.
     */
    public final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    public final CordovaInterfaceImpl cordova = new CordovaInterfaceImpl(activity);
    /**
     * Messages in arrival order; a string result appears JSON-quoted, so 1 is stored as "\"1\"".
     */
    public final List<String> results = new ArrayList<>();
    public StandInServer server;

    public <T extends CordovaPlugin> T init(T plugin) {
        // The service name is the class's simple name; the web view and preferences are null.
        plugin.privateInitialize(plugin.getClass().getSimpleName(), cordova, null, null);
        return plugin;
    }

    public void execute(CordovaPlugin plugin, String action, JSONArray args) throws JSONException {
        // Every result, final or kept, is appended to results instead of reaching a page.
        plugin.execute(action, args, new CallbackContext(action, null) {
            @Override
            public void sendPluginResult(PluginResult result) {
                results.add(result.getMessage());
            }
        });
    }

    public StandInServer startServer() throws Exception {
        server = new StandInServer();
        Constant.USER_URL = server.url() + "/user";
        Constant.USER_URL_Auth = server.url() + "/auth";
        Constant.JMAS_URL = server.url() + "/jmas/";
        return server;
    }

    /** Signs the user in on the device and adds it to the user service. */
    public void signIn(JSONObject user) throws JSONException {
        // The device keeps only token and userType. The server stores the passed object itself, so
        // changes the server makes, such as authlevel, are visible through server.users.
        SPUtils.init("user_info").putString("userinfo", new JSONObject()
                .put("token", user.getString("token")).put("userType", user.getString("userType")).toString());
        server.users.put(user.getString("token"), user);
    }

    /** Answers the last permission request as the system would. */
    public void answerPermissions(int grant) throws JSONException {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Every requested permission gets the same answer, so two denied permissions give {-1,
        // -1}.
        int[] grants = new int[request.requestedPermissions.length];
        Arrays.fill(grants, grant);
        cordova.onRequestPermissionResult(request.requestCode, request.requestedPermissions, grants);
    }

    /** Runs the main thread and launches started activities until done, or two quiet seconds. */
    public void settle(BooleanSupplier done) throws Exception {
        // Worker threads post to the main looper later, so any main-thread work or started
        // activity resets this clock.
        long quiet = System.currentTimeMillis();
        while (!done.getAsBoolean() && System.currentTimeMillis() - quiet < 2000) {
            ShadowLooper main = shadowOf(Looper.getMainLooper());
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (!main.isIdle() || started != null) {
                quiet = System.currentTimeMillis();
            }
            main.idle();
            if (started != null && started.getComponent() != null) {
                // Started activities are built from their intent and set up so their own code
                // runs; an intent without a component is only taken off the queue.
                Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup();
            }
            Thread.sleep(10);
        }
    }
}
