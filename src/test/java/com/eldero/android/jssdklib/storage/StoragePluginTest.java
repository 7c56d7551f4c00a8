/*
 * Checks StoragePlugin through a Host: saving, reading and removing items, encrypt then decrypt of
 * a JSON object, and the answer when the device component is switched off. Each test compares
 * host.results, the JSON-quoted answers in call order.
 */
package com.eldero.android.jssdklib.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.eldero.android.Host;
import com.eldero.android.utils.Constant;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StoragePluginTest {

    @Test
    public void setGetAndRemoveItems() throws Exception {
        Host host = new Host();
        StoragePlugin plugin = host.init(new StoragePlugin());
        host.execute(plugin, "setItem", new JSONArray("[\"a\",\"1\"]"));
        host.execute(plugin, "setItem", new JSONArray("[\"b\",\"2\"]"));
        host.execute(plugin, "getItem", new JSONArray("[\"a\"]"));
        host.execute(plugin, "getItem", new JSONArray("[\"b\"]"));
        host.execute(plugin, "removeItem", new JSONArray("[\"a\"]"));
        // A removed key reads back as an empty string (the sixth expected entry), not as an error.
        host.execute(plugin, "getItem", new JSONArray("[\"a\"]"));
        host.execute(plugin, "getItem", new JSONArray("[\"b\"]"));
        assertEquals(Arrays.asList("\"保存成功\"", "\"保存成功\"", "\"1\"", "\"2\"", "\"删除成功\"", "\"\"", "\"2\""), host.results);
    }

    @Test
    public void encryptThenDecryptGivesTheObjectBack() throws Exception {
        Host host = new Host();
        StoragePlugin plugin = host.init(new StoragePlugin());
        JSONObject plain = new JSONObject().put("name", "张三").put("phone", "13800000000");
        host.execute(plugin, "encrypt", new JSONArray().put(plain));
        // The encrypted answer is a JSON object that keeps the name key, so it goes straight back
        // into decrypt.
        JSONObject cipher = new JSONObject(host.results.get(0));
        assertNotEquals("张三", cipher.getString("name"));
        host.execute(plugin, "decrypt", new JSONArray().put(cipher));
        assertEquals(plain.toString(), new JSONObject(host.results.get(1)).toString());

        // Text that is not cipher text gives a single failure string instead of an object.
        host.execute(plugin, "decrypt", new JSONArray().put(new JSONObject().put("name", "not cipher text")));
        assertEquals("\"解密失败\"", host.results.get(2));
    }

    @Test
    public void switchedOffComponentToastsAndAnswersError() throws Exception {
        Host host = new Host();
        // The switch is static, so finally turns it back on for later tests even if the calls
        // throw.
        Constant.GOT_DEVICE_PLUGIN = false;
        try {
            host.execute(host.init(new StoragePlugin()), "setItem", new JSONArray("[\"a\",\"1\"]"));
            // The toast is posted to the main looper, so settle must run it before the check.
            host.settle(() -> ShadowToast.shownToastCount() > 0);
        } finally {
            Constant.GOT_DEVICE_PLUGIN = true;
        }
        assertEquals("设备能力组件未被开启", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("\"设备能力组件未被开启\""), host.results);
    }
}
