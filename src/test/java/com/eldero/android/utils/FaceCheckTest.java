/*
 * Runs CloudWalk's face check against StandInServer through beginFace on WiiauthPlugin and through
 * setRealAuth. It covers no licence, a licence, refused permission, a missing picture and a
 * stopped server. Page answers land in host.results and listener reports in heard, while
 * server.calls lists the interfaces reached, in order.
 */
package com.eldero.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import com.eldero.android.Host;
import com.eldero.android.jssdklib.R;
import com.eldero.android.jssdklib.wiiauth.WiiauthPlugin;
import com.eldero.android.utilslibrary.SPUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class FaceCheckTest {
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private Host host;
    private StandInServer server;
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // mInstance is private, so reflection clears it; otherwise a listener set in an earlier
        // test would still be attached.
        Field instance = CloudWalk.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The static licence starts empty in each test; tests that need the flow to go on set it
        // themselves.
        CloudWalk.licence = "";
        // LiveStartActivity reads this file as the camera picture; one test points it at a missing
        // file.
        System.setProperty("liveness.picture", "src/test/resources/face.jpg");
        host = new Host();
        server = host.startServer();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        CloudWalk.getInstance().faceListener = (msg, success, code) -> heard.add(msg + "," + success + "," + code);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Starts beginFace for the user and, behind the licence, looks the user up as the licence answer would. */
    private void beginFace(String token, String userType, String authlevel) throws Exception {
        // Only token and userType go on the device; the other fields are what the server's user
        // lookup returns.
        host.signIn(new JSONObject().put("token", token).put("userType", userType).put("name", "张三")
                .put("cardid", "110101199001011234").put("corusercardid", "91110000100000000X")
                .put("mobile", "13800000000").put("authlevel", authlevel).put("uuid", "u-" + token));
        host.execute(host.init(new WiiauthPlugin()), "beginFace", new JSONArray());
        host.settle(() -> server.calls.contains("hqsqmjk"));
        // requestMsg is private, so it is reached by reflection, and only when a licence is set;
        // without one the tests expect nothing after hqsqmjk.
        if (!CloudWalk.licence.isEmpty()) {
            Method requestMsg = CloudWalk.class.getDeclaredMethod("requestMsg", String.class, String.class);
            requestMsg.setAccessible(true);
            requestMsg.invoke(CloudWalk.getInstance(), token, userType);
        }
        // Without a licence no answer comes, so this returns after two quiet seconds.
        host.settle(() -> !host.results.isEmpty());
    }

    private JSONObject pageResult() throws Exception {
        // The result is a JSON string whose text is itself JSON, so JSONTokener unquotes it before
        // it is parsed as an object.
        return new JSONObject((String) new JSONTokener(host.results.get(0)).nextValue());
    }

    @Test
    public void beginFaceWithoutLicenceGoesNoFurther() throws Exception {
        beginFace("t1", "1", "3");
        assertEquals(Arrays.asList("hqsqmjk"), server.calls);
        assertTrue(host.results.isEmpty());
    }

    @Test
    public void beginFaceBehindLicenceRaisesLevelAndSendsCode() throws Exception {
        CloudWalk.licence = "licence";
        beginFace("t1", "1", "3");
        JSONObject result = pageResult();
        assertEquals("true", result.getString("result"));
        // The page's code is twelve letters and must equal the randomnum that setverification
        // brought to the server.
        assertTrue(result.getString("code").matches("[a-zA-Z]{12}"));
        assertEquals(server.randomnum, result.getString("code"));
        // Level 3 became 4 because realNameAuth wrote into the same object that signIn put in
        // server.users.
        assertEquals("4", server.users.get("t1").getString("authlevel"));
        assertEquals(Arrays.asList("hqsqmjk", "findUserByToken", "zjsrrzjk", "realNameAuth", "setverification"), server.calls);

        host.results.clear();
        server.calls.clear();
        beginFace("t3", "1", "2");//neither level 3 nor 4: not raised
        assertEquals("true", pageResult().getString("result"));
        assertEquals(Arrays.asList("hqsqmjk", "findUserByToken", "zjsrrzjk", "setverification"), server.calls);
    }

    @Test
    public void refusedPermissionShowsToast() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(PERMISSIONS);
        beginFace("t1", "1", "3");
        host.answerPermissions(PackageManager.PERMISSION_DENIED);
        host.settle(() -> ShadowToast.shownToastCount() > 0);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.refusing_authorization), ShadowToast.getTextOfLatestToast());
        assertTrue(server.calls.isEmpty());
    }

    @Test
    public void setRealAuthReportsToListener() throws Exception {
        // Without a licence only a toast comes; the single heard entry asserted later shows this
        // call told the listener nothing.
        CloudWalk.getInstance().setRealAuth(host.activity, "张三", "110101199001011234", "13800000000", "realAuth");
        host.settle(() -> ShadowToast.shownToastCount() > 0);
        assertEquals("授权码获取失败，请重试", ShadowToast.getTextOfLatestToast());

        CloudWalk.licence = "licence";
        CloudWalk.getInstance().setRealAuth(host.activity, "张三", "110101199001011234", "13800000000", "realAuth");
        host.settle(() -> !heard.isEmpty());
        // On success the listener's code is the random number sent to setverification.
        assertEquals(Arrays.asList("认证成功,true," + server.randomnum), heard);
    }

    @Test
    public void failuresReachPageAndListener() throws Exception {
        CloudWalk.licence = "licence";
        SPUtils.init("cloudWalk").putString("faceFrom", "wiiauth");//an earlier check left it
        // With userType "2" the lookup is findCorUserByToken, and the missing picture makes the
        // page answer false.
        System.setProperty("liveness.picture", "no/such/picture.jpg");
        beginFace("t2", "2", "3");
        assertEquals("false", pageResult().getString("result"));
        assertEquals(Arrays.asList("hqsqmjk", "findCorUserByToken"), server.calls);

        System.setProperty("liveness.picture", "src/test/resources/face.jpg");
        // Every request now fails, and the listener hears failure with an empty code.
        server.stop();
        CloudWalk.getInstance().setRealAuth(host.activity, "张三", "110101199001011234", "13800000000", "realAuth");
        host.settle(() -> !heard.isEmpty());
        assertEquals(Arrays.asList("认证失败,false,"), heard);

        heard.clear();
        beginFace("t4", "1", "3");//the user info request fails too
        // results and calls were not cleared, so both waits inside beginFace end at once; this
        // waits for the listener instead.
        host.settle(() -> !heard.isEmpty());
        assertEquals(Arrays.asList("认证失败,false,"), heard);
    }
}
