/*
 * Posts a form to Constant.JMAS_URL plus the interface name, signed with the MD5 hex of appId,
 * interface name and time joined; the answer reaches the callback.
 */
package com.eldero.android;

import com.eldero.android.utils.Constant;
import com.eldero.android.utils.http.HttpUtils;
import com.eldero.android.utils.http.callback.RequestCallBack;
import com.eldero.android.utilslibrary.EncryptUtils;

import java.util.Map;

/**
 * JMAS网关请求：接口参数加上时间和MD5签名
 */
public class JMASRequest {

    public static void createSign(String appId, String interfaceName, Map<String, String> params, RequestCallBack<String> callBack) {
        String time = String.valueOf(System.currentTimeMillis());
        HttpUtils request = HttpUtils.post(Constant.JMAS_URL + interfaceName).upForms("appid", appId)
                .upForms("time", time).upForms("sign", EncryptUtils.encryptMD5ToString(appId + interfaceName + time));
        // Caller params follow the signing fields, so a repeated name such as time is sent twice
        // rather than replaced.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            request.upForms(entry.getKey(), entry.getValue());
        }
        request.execute(callBack);
    }
}
