/*
 * Runs a face liveness check end to end. It fetches a licence through a signed request, then gets
 * the user's name, ID number and phone, either by token lookup or from the caller. Next it
 * launches the liveness SDK activity, sends the captured images for verification, may raise a
 * citizen's auth level, and finally registers a random 12-letter code. The call chain is setData
 * or setRealAuth, then startLive, then onLivenessSuccess, then requestData, requestLevel and
 * uploadParameters. One shared instance holds the activity, identity, builder and hack fields, and
 * each asynchronous callback reads them. Outcomes reach faceListener.realFaceResult and the SDK
 * through builder.setFaceLiveResult.
 */
package com.eldero.android.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;

import cn.cloudwalk.libproject.Builder;
import cn.cloudwalk.libproject.LiveStartActivity;
import cn.cloudwalk.libproject.LivenessFailActivity;
import cn.cloudwalk.libproject.callback.FrontDetectCallback;
import cn.cloudwalk.libproject.util.Base64Util;
import cn.cloudwalk.libproject.util.FileUtil;
import cn.cloudwalk.libproject.util.Util;

import com.alibaba.fastjson.JSON;
import com.eldero.android.JMASRequest;
import com.eldero.android.utils.http.HttpUtils;
import com.eldero.android.utils.http.callback.RequestCallBack;
import com.eldero.android.utilslibrary.EncryptUtils;
import com.eldero.android.utilslibrary.SPUtils;
import com.eldero.android.utilslibrary.StringUtils;
import com.eldero.android.utilslibrary.ToastUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 流程：先获取licence，然后开始活体，然后利用callBack获取人脸数据，然后进行核验，返回给callBack
 */

public class CloudWalk {
    /**
     * Replaced by a new Builder on every startLive call. The later callbacks in requestData and
     * uploadParameters report through this field, so they act on the builder of the most recent
     * run.
     */
    private Builder builder;
    /**
     * Chooses which failure report the SDK gets: setFaceLiveResult(9, 9) when true, setFaceResult
     * with codes 6 or 10 when false. It is also passed straight to isServerLive and, inverted, to
     * isFrontHack.
     */
    private boolean serverHackFlag = true;//true:服务器活体检测 false:本地活体检测
    private Activity mActivity;
    /**
     * Filled either by setRealAuth or by the user lookup in requestMsg. requestLevel later sends
     * realName and idCard in the level-upgrade request.
     */
    private String realName, idCard, phone;
    /**
     * Stored by requestMsg. requestLevel only tries an upgrade when userType is "1", and it sends
     * userToken as the token field.
     */
    private String userType, userToken;
    /**
     * Set only by the citizen ("1") lookup. requestLevel branches on the values "4", "3" and
     * anything else.
     */
    private String authlevel;
    private String uuid;
    /**
     * Static, so it outlives a run. Written from the licence response and mirrored into the
     * "licenceCache" preference, which startLive falls back to when this is empty.
     */
    public static String licence = "";
    /**
     * Built in onLivenessSuccess and read by requestData, where it is sent as the "hack" field of
     * the verification payload.
     */
    private String hack;
    /**
     * Single shared instance. Every callback reaches the listener through getInstance(), not
     * through a captured reference.
     */
    private static CloudWalk mInstance;
    /**
     * Assigned by callers. Every outcome checks it for null before calling realFaceResult(message,
     * success, code); only a successful upload passes a non-empty code.
     */
    public JsRealFaceListener faceListener;
    /**
     * Passed to the builder in startLive. It is assigned only inside getFaceInfo, which also
     * copies it to Builder.publicFilePath.
     */
    private String publicFilePath;
    /**
     * When true, startLive points the SDK's log image path at the app's external Pictures
     * directory plus "algo_log"; otherwise it passes an empty path.
     */
    public boolean saveLogFlag = false;//是否保存算法日志
    /**
     * Gives the per-run folder name in getFaceInfo as a 12-digit timestamp with a two-digit year.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
    /**
     * Copied into the "cloudWalk" preferences under "faceFrom" just before the verification
     * request is sent.
     */
    private String from = "";

    /**
     * Private so that instances come only from getInstance.
     */
    private CloudWalk() {
    }

    //设置全局的sqm
    private void setLicence(String userToken, String userType) {
        // The licence request sends no parameters of its own.
        Map<String, String> map = new HashMap<>();
        JMASRequest.createSign("khdzyjk", "hqsqmjk", map, new RequestCallBack<String>() {
            @Override
            public void onSuccess(String data) {
                // 获取到sqm,请求活体接口
                try {
                    JSONObject jsonobject = new JSONObject(data);
                    // The response needs code "200" and a non-null data field. Otherwise the run
                    // stops here with no listener callback.
                    if (jsonobject.optString("code").equals("200") && !jsonobject.isNull("data")) {
                        String dataStr = jsonobject.optString("data");
                        // The data field holds a JSON string, so it is parsed a second time; the
                        // licence sits under "sqm".
                        JSONObject objectData = new JSONObject(dataStr);
                        licence = objectData.optString("sqm");
                        if (!StringUtils.isEmpty(licence)) {
                            //请求个人信息，三项信息（姓名，身份证号，手机号）都不为空时开始活体
                            requestMsg(userToken, userType);
                            // The cache is written after requestMsg has started, and only when the
                            // value differs, so an unchanged licence skips the write.
                            if (!licence.equals(SPUtils.init().getString("licenceCache"))) {
                                SPUtils.init().putString("licenceCache", licence);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Parse errors are only printed, so a malformed licence response also ends the
                    // run without notifying the listener.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFail(int code, String msg) {

            }
        });
    }

    /**
     * 获取该类单例对象
     */
    public static CloudWalk getInstance() {
        // Created on the first call; later calls return the same object and its leftover state.
        if (mInstance == null) {
            mInstance = new CloudWalk();
        }
        return mInstance;
    }

    /**
     * 将html上面传的参数在这里保存
     *
     * @param context       activity的上下文
     * @param userToken     用户的token
     * @param userType      用户是市民还是法人，市民传1  法人传2
     */
    public void setData(Activity context, String userToken, String userType, String fr) {
        // from and mActivity are stored before the permission check, so even a run that stops to
        // ask for permissions replaces them.
        from = fr;
        mActivity = context;
        // Runtime permission checks apply only from API 23 (M). On older versions permissions are
        // granted at install, so the licence fetch starts at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissionList = null;
            if (mActivity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissionList = new ArrayList<>();
                permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (mActivity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                if (permissionList == null) {
                    permissionList = new ArrayList<>();
                }
                permissionList.add(Manifest.permission.CAMERA);
            }
            // The flow continues only when storage and camera are both already granted. Otherwise
            // it asks for the missing ones with request code 0 and returns. Nothing here resumes
            // after the user answers, so setData has to run again.
            if (permissionList == null) {
                setLicence(userToken, userType);
            } else {
                // requestPermissions takes an array, so the list is copied into one of matching
                // size.
                String[] strings = new String[permissionList.size()];
                permissionList.toArray(strings);
                mActivity.requestPermissions(strings, 0);
            }
        } else {
            setLicence(userToken, userType);
        }
    }

    /**
     * 使用外部提供的个人信息直接开始活体
     */
    public void setRealAuth(Activity mActivity, String userName, String userCardId, String phone, String fr) {
        // Skips both the licence fetch and the user lookup. startLive then uses the static licence
        // or the cached one, and shows a toast and stops if neither exists.
        this.mActivity = mActivity;
        this.realName = userName;
        this.idCard = userCardId;
        this.phone = phone;
        from = fr;
        startLive(userName, userCardId, phone);
    }

    private void requestMsg(String userToken, String userType) {
        this.userType = userType;
        this.userToken = userToken;
        String time = getTime();
        // The signature is the MD5 of appmark, appword and the 14-digit timestamp from getTime.
        // The same time string is also sent as a form field so the two can be matched.
        String sign = EncryptUtils.encryptMD5ToString(Constant.NEW_APPMARK + Constant.NEW_APPWORD + time);
        Map<String, String> par = new HashMap<>();
        par.put("token", userToken);
        // The token is wrapped as a JSON object {"token": ...} and sent as the params form field.
        String json = JSON.toJSONString(par);
        // "1" calls findUserByToken and "2" calls findCorUserByToken. Any other userType sends
        // nothing, and no listener callback fires.
        if (userType.equals("1")) {
            HttpUtils.post(Constant.USER_URL).upForms("appmark", Constant.NEW_APPMARK).upForms("time", time)
                    .upForms("sign", sign).upForms("servicename", "findUserByToken").upForms("params", json).execute(new RequestCallBack<String>() {
                @Override
                public void onSuccess(String data) {
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        // Only retcode "000000" is accepted. The data field is encrypted with
                        // NEW_APPWORD and is decrypted before parsing.
                        if (jsonObject.optString("retcode", "").equals("000000")) {
                            String encryptedData = jsonObject.optString("data", "");
                            String json = CryptoUtils.decrypt(Constant.NEW_APPWORD, encryptedData);
                            JSONObject userObject = new JSONObject(json);
                            realName = userObject.optString("name", "");
                            idCard = userObject.optString("cardid", "");
                            phone = userObject.optString("mobile", "");
                            authlevel = userObject.optString("authlevel", "");
                            uuid = userObject.optString("uuid", "");
                            // Liveness starts only when name, ID and mobile are all non-empty. The
                            // return skips the onFail call below.
                            if (!StringUtils.isEmpty(realName) && !StringUtils.isEmpty(idCard) && !StringUtils.isEmpty(phone)) {
                                startLive(realName, idCard, phone);
                                return;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // A bad retcode, a decryption or parse exception, or a missing field all end
                    // up here. The raw response goes into the same onFail path that reports
                    // "认证失败".
                    onFail(0, data);
                }

                @Override
                public void onFail(int code, String msg) {
                    //获取个人信息失败
                    if (CloudWalk.getInstance().faceListener != null) {
                        CloudWalk.getInstance().faceListener.realFaceResult("认证失败", false, "");
                    }
                }
            });
        } else if (userType.equals("2")) {
            HttpUtils.post(Constant.USER_URL).upForms("appmark", Constant.NEW_APPMARK).upForms("time", time)
                    .upForms("sign", sign).upForms("servicename", "findCorUserByToken").upForms("params", json).execute(new RequestCallBack<String>() {
                @Override
                public void onSuccess(String data) {
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        if (jsonObject.optString("retcode", "").equals("000000")) {
                            String encryptedData = jsonObject.optString("data", "");
                            String json = CryptoUtils.decrypt(Constant.NEW_APPWORD, encryptedData);
                            JSONObject userObject = new JSONObject(json);
                            realName = userObject.optString("name", "");
                            // For corporate users the ID comes from "corusercardid". authlevel and
                            // uuid are not touched here, and requestLevel does not read them for
                            // type "2".
                            idCard = userObject.optString("corusercardid", "");
                            phone = userObject.optString("mobile", "");
                            if (!StringUtils.isEmpty(realName) && !StringUtils.isEmpty(idCard) && !StringUtils.isEmpty(phone)) {
                                startLive(realName, idCard, phone);
                                return;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    onFail(0, data);
                }

                @Override
                public void onFail(int code, String msg) {
                    //获取个人信息失败
                    if (CloudWalk.getInstance().faceListener != null) {
                        CloudWalk.getInstance().faceListener.realFaceResult("认证失败", false, "");
                    }
                }
            });
        }
    }

    /**
     * 开始活体
     */
    private void startLive(String userName, String userCardId, String phone) {
        // A licence obtained in an earlier run or session can still start liveness, because the
        // static field or the preference cache is used when the current fetch left nothing.
        if (StringUtils.isEmpty(licence)) {
            if (StringUtils.isEmpty(SPUtils.init().getString("licenceCache", ""))) {
                ToastUtils.showShort("授权码获取失败，请重试");
                return;
            }
            licence = SPUtils.init().getString("licenceCache", "");
        }

        //活体动作列表
        List<Integer> lives = new ArrayList<>(2);
        lives.add(1005);
        lives.add(1000);
        lives.add(1001);
        lives.add(1004);
        // A fresh Builder for every run. It replaces the field that the asynchronous callbacks
        // further down report through.
        builder = new Builder();
        builder.setLicence(licence)
                .setFrontDetectCallback(new FrontDetectCallback() {

                    /**
                     * 活体检测成功后回调的事件，ori为最佳图像的列表
                     */
                    @Override
                    public void onLivenessSuccess(final List<byte[]> ori, final List<String> txt, final byte[] cliped_best) {
                        // The loop below pairs ori.get(i) with txt.get(i), so both lists must be
                        // non-empty and the same length. Otherwise the SDK gets a failure result
                        // and nothing is sent.
                        if (ori == null || ori.isEmpty() || txt == null || txt.isEmpty() || ori.size() != txt.size()) {
                            //最佳人脸集合为空处理
                            if (serverHackFlag) {
                                builder.setFaceLiveResult(mActivity, 9, 9);
                            } else {
                                builder.setFaceResult(mActivity, 6, 0.0, "", "");
                            }
                            return;
                        }
                        // For two images A and B with texts t1 and t2, the result is
                        // "base64(A),t1_base64(B),t2": commas join each pair and underscores
                        // separate the pairs.
                        StringBuilder hack = new StringBuilder();
                        for (int i = 0; i < ori.size(); i++) {
                            hack.append(Base64Util.encode(ori.get(i)));
                            hack.append(",");
                            hack.append(txt.get(i));
                            if (i != ori.size() - 1) {
                                hack.append("_");
                            }
                        }
                        // Kept in the field because requestData reads hack from there, not from a
                        // parameter.
                        CloudWalk.this.hack = hack.toString();
                        //获取截图bitmap
                        Bitmap bitmap = BitmapFactory.decodeByteArray(cliped_best, 0, cliped_best.length);
                        //截图进行压缩
                        String bitmapBase64 = bitmapToBase64(compressImage(bitmap));
                        // The identity sent is the one passed into startLive, held by the
                        // callback, not the current field values.
                        requestData(bitmapBase64, userName, userCardId, phone);//提交核验
                    }

                    /**
                     * 活体检测失败后回调事件，livenessCode为具体错误码
                     */
                    @Override
                    public void onLivenessFail(int livenessCode) {
                        // Any SDK liveness failure is reported back to the SDK only; faceListener
                        // is not called on this path.
                        if (serverHackFlag) {
                            builder.setFaceLiveResult(mActivity, 9, 9);
                        } else {
                            builder.setFaceResult(mActivity, 10, 0.0, "", "");
                        }
                    }

                    /**
                     * 取消活体的回调
                     */
                    @Override
                    public void onLivenessCancel() {

                    }
                }).isServerLive(serverHackFlag)//true为服务器hack检测false为本地hack检测
                .isFrontHack(!serverHackFlag)//是否开启本地hack检测
                .isResultPage(false)//false：活体结果不展示 true：活体结果展示
                .setPublicFilePath(publicFilePath)
                .setLives(lives, 2, true, false, Builder.liveLevel)
                .setLiveTime(15)//活体检测时间
                .setLogImagePath(saveLogFlag ? mActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getPath() + File.separator + "algo_log" : "")// 算法日志保存路径
                .startActivity(mActivity, LiveStartActivity.class);
        // Registered after startActivity. Only resultFlg -8 is handled, by opening the SDK's
        // failure activity; every other result is ignored here.
        builder.setResultCallBack((liveResult, cloudwalkResult, reason, liveScore, resultFlg, bestFaceImg, bestFaceImgData, bundle) -> {
            //结果码为-8时跳转失败页
            if (resultFlg == -8) {
                mActivity.startActivity(new Intent(mActivity, LivenessFailActivity.class));
            }
        });
    }

    /**
     * Writes each best-face image and its text to bestface_i.jpg and bestface_i.txt in a new
     * timestamped folder under the package file directory. It also records that folder in
     * publicFilePath and in the static Builder.publicFilePath.
     */
    private void getFaceInfo(List<byte[]> ori, List<String> txt, final byte[] cliped_best, Context context) {
        //本地存储文件夹
        publicFilePath = new StringBuilder(Util.getPackageFileBaseDir(context)).append(File.separator)
                .append("cloudwalk")
                .append(File.separator)
                .append("live")
                .append(File.separator)
                .append(sdf.format(new Date())).toString();
        FileUtil.mkDir(publicFilePath);
        Builder.publicFilePath = publicFilePath;
        for (int i = 0; i < ori.size(); i++) {
            String savePath = publicFilePath + File.separator + "bestface_" + i;
            FileUtil.writeByteArrayToFile(ori.get(i), savePath + ".jpg");
            FileUtil.writeByteArrayToFile(txt.get(i).getBytes(), savePath + ".txt");
        }
        // The clipped face is written only when present and non-empty, and no .txt file goes with
        // it.
        if (cliped_best != null && cliped_best.length > 0) {
            FileUtil.writeByteArrayToFile(cliped_best, publicFilePath + File.separator + "clipedbestface.jpg");
        }
    }

    /**
     * 请求数据开始核验
     */
    private void requestData(String bitmapBase64, String userName, String userCardId, String phone) {
        String jsonStr = "";
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("card_id", userCardId);
            jsonObject.put("card_name", userName);
            jsonObject.put("app_id", Constant.FACE_APPID);
            jsonObject.put("phone", phone);
            jsonObject.put("card_photo", bitmapBase64);
            jsonObject.put("hack", hack);
            // The whole JSON payload, including the compressed photo and the hack string, is
            // encrypted with RSA using the embedded public key. If building the JSON throws, param
            // is an empty string and the request is still sent.
            jsonStr = EncryptUtilsNew.encryptRSA(jsonObject.toString(),
                    "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCGOWmU9GaehoT/kPi+dkwi4EwyYFHu0L7IF/Oy9fkCUQ/3LeFh0NU95Z6+xzFBA27ynJUMPFndFT2IdWCwgNFW9gkUZBYrT3d5K9PC4noz1j7OL04x2SrovgjJNyQO5MRULv9IwCWf4mTPdCyZ9DZQpzOeKCTXQjzqVQMeOEY1bQIDAQAB");
        } catch (JSONException e) {
            e.printStackTrace();
            jsonStr = "";
        }
        // The "cloudWalk" preference file here is separate from the default one used by
        // SPUtils.init() elsewhere in this class.
        SPUtils.init("cloudWalk").putString("faceFrom", from);
        Map<String, String> map = new HashMap<>();
        map.put("param", jsonStr);
        JMASRequest.createSign("khdzyjk", "zjsrrzjk", map, new RequestCallBack<String>() {
            @Override
            public void onSuccess(String data) {
                if (!StringUtils.isEmpty(data)) {
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        // Code "200" moves on to the level step. Any other code reports the
                        // server's msg, or "认证失败" when msg is absent, and gives the SDK 9, 9.
                        if (jsonObject.optString("code").equals("200")) {
                            requestLevel();
                        } else {
                            if (CloudWalk.getInstance().faceListener != null) {
                                String msg = jsonObject.optString("msg", "认证失败");
                                CloudWalk.getInstance().faceListener.realFaceResult(msg, false, "");
                            }
                            builder.setFaceLiveResult(mActivity, 9, 9);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (CloudWalk.getInstance().faceListener != null) {
                            CloudWalk.getInstance().faceListener.realFaceResult("认证失败", false, "");
                        }
                        builder.setFaceLiveResult(mActivity, 9, 9);
                    }

                } else {
                    //请求失败
                    if (CloudWalk.getInstance().faceListener != null) {
                        CloudWalk.getInstance().faceListener.realFaceResult("认证失败", false, "");
                    }
                    builder.setFaceLiveResult(mActivity, 9, 9);
                }
            }

            @Override
            public void onFail(int code, String msg) {
                //请求失败
                if (CloudWalk.getInstance().faceListener != null) {
                    CloudWalk.getInstance().faceListener.realFaceResult("认证失败", false, "");
                }
                builder.setFaceLiveResult(mActivity, 9, 9);
            }
        });
    }

    /**
     * Runs only after verification succeeds. Every branch ends in uploadParameters, whether or not
     * an upgrade request is made.
     */
    private void requestLevel() {
        if ("1".equals(userType)) {
            if (authlevel.equals("4")) {
                //如果已经是4级了直接上传生成的随机数
                uploadParameters(getRandomString());
            } else if (!StringUtils.isEmpty(authlevel) && authlevel.equals("3")) {
                //如果是3级调用该接口升级，升到4级
                String time = getTime();
                // Signed the same way as requestMsg, but with a fresh timestamp.
                String sign = EncryptUtils.encryptMD5ToString(Constant.NEW_APPMARK + Constant.NEW_APPWORD + time);
                Map<String, String> map = new HashMap<>();
                map.put("token", userToken);
                map.put("name", realName);
                map.put("paperstype", "1");
                map.put("papersnumber", idCard);
                map.put("level", "4");
                // Stays null if encryption throws, and the post is still made with a null params
                // field.
                String params = null;
                try {
                    params = CryptoUtils.encrypt(Constant.NEW_APPWORD, JSON.toJSONString(map));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Asks the realNameAuth service to set level "4", with paperstype "1" and the
                // stored ID number.
                HttpUtils.post(Constant.USER_URL_Auth).upForms("appmark", Constant.NEW_APPMARK).upForms("time", time)
                        .upForms("sign", sign).upForms("servicename", "realNameAuth").upForms("params", params).execute(new RequestCallBack<String>() {
                    // The upgrade response is not inspected. Success and failure both go on to the
                    // upload, so verification finishes either way.
                    @Override
                    public void onSuccess(String data) {
                        //升级成功后上传随机数
                        uploadParameters(getRandomString());
                    }

                    @Override
                    public void onFail(int code, String msg) {
                        //升级失败也上传随机数
                        uploadParameters(getRandomString());
                    }
                });
            } else {
                //其他等级不升级，直接上传生成的随机数
                uploadParameters(getRandomString());
            }
        } else {
            //如果是法人不用升级直接上传生成的随机数
            uploadParameters(getRandomString());
        }
    }

    /**
     * Builds 12 characters, each picked by SecureRandom from the 52 ASCII letters. nextInt(52)
     * gives indices 0 to 51, which matches the alphabet length, so there are 52^12 possible codes.
     */
    private static String getRandomString() {
        String string = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
        Random random = new SecureRandom();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < 12; i++) {
            int number = random.nextInt(52);
            sb.append(string.charAt(number));
        }
        return sb.toString();
    }

    /**
     * Public, and it depends on builder and mActivity from an earlier startLive. Success here
     * means code "0", unlike the "200" checked by the other requests.
     */
    public void uploadParameters(final String randomNum) {
        Map<String, String> map = new HashMap<>();
        map.put("randomnum", randomNum);
        JMASRequest.createSign("khdzyjk", "setverification", map, new RequestCallBack<String>() {
            @Override
            public void onSuccess(String data) {
                if (!StringUtils.isEmpty(data)) {
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        if (jsonObject.optString("code").equals("0")) {
                            // On success the code is kept in the "cloudWalk" preferences as
                            // "faceCode" before the listener and the SDK (10, 10) are told.
                            SPUtils.init("cloudWalk").putString("faceCode", randomNum);
                            if (CloudWalk.getInstance().faceListener != null) {
                                CloudWalk.getInstance().faceListener.realFaceResult("认证成功", true, randomNum);
                            }
                            builder.setFaceLiveResult(mActivity, 10, 10);
                        } else {
                            //请求失败
                            if (CloudWalk.getInstance().faceListener != null) {
                                CloudWalk.getInstance().faceListener.realFaceResult("认证失败", false, "");
                            }
                            builder.setFaceLiveResult(mActivity, 9, 9);
                        }

                    } catch (JSONException e) {
                        // Bad JSON in the upload response is treated like a rejected upload: the
                        // listener gets "认证失败" and the SDK gets 9, 9.
                        e.printStackTrace();
                        if (CloudWalk.getInstance().faceListener != null) {
                            CloudWalk.getInstance().faceListener.realFaceResult("认证失败", false, "");
                        }
                        builder.setFaceLiveResult(mActivity, 9, 9);
                    }
                } else {
                    //请求失败
                    if (CloudWalk.getInstance().faceListener != null) {
                        CloudWalk.getInstance().faceListener.realFaceResult("认证失败", false, "");
                    }
                    builder.setFaceLiveResult(mActivity, 9, 9);
                }
            }

            @Override
            public void onFail(int code, String msg) {
                //请求失败
                if (CloudWalk.getInstance().faceListener != null) {
                    CloudWalk.getInstance().faceListener.realFaceResult("认证失败", false, "");
                }
                builder.setFaceLiveResult(mActivity, 9, 9);
            }
        });
    }

    /**
     * Returns null for a null bitmap. Otherwise it encodes at JPEG quality 100 with
     * Base64.DEFAULT, which inserts line breaks into the output.
     */
    private String bitmapToBase64(Bitmap bitmap) {
        String result = null;
        ByteArrayOutputStream baos = null;
        try {
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

                // Closing a ByteArrayOutputStream has no effect, so toByteArray still returns the
                // data afterwards.
                baos.flush();
                baos.close();

                byte[] bitmapBytes = baos.toByteArray();
                result = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The second flush and close in finally are no-ops on a ByteArrayOutputStream that is
            // already closed.
            try {
                if (baos != null) {
                    baos.flush();
                    baos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Re-encodes at quality 90, 80, and so on down to 0, until the size divided by 1024 (integer
     * division) is at most 15. Any size under 16384 bytes passes. For example, a 40 KB image that
     * first fits at quality 60 stops with options at 50. The result is decoded back into a Bitmap,
     * which bitmapToBase64 then encodes again at quality 100.
     */
    private Bitmap compressImage(Bitmap image) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);// 质量压缩方法，这里100表示不压缩，把压缩后的数据存放到baos中
        int options = 90;
        while (baos.toByteArray().length / 1024 > 15 && options >= 0) {  //循环判断如果压缩后图片是否大于15kb,大于继续压缩,质量最低为0
            baos.reset();//重置baos即清空baos
            image.compress(Bitmap.CompressFormat.JPEG, options, baos);//这里压缩options%，把压缩后的数据存放到baos中
            options -= 10;//每次都减少10
        }
        // Saves options, which is one step of 10 below the last quality used. It is 90 when no
        // re-encode was needed and -10 after the quality 0 pass.
        SPUtils.init().putInt("image_options", options);
        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());//把压缩后的数据baos存放到ByteArrayInputStream中
        return BitmapFactory.decodeStream(isBm, null, null);//把ByteArrayInputStream数据生成图片
    }


    /**
     * 获取精确到秒的时间字符串
     *
     * @return 时间字符串
     */
    private String getTime() {
        // yyyyMMddHHmmss gives 14 digits, precise to the second. Requests signed in the same
        // second share a time string and a signature.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        return format.format(new Date(System.currentTimeMillis()));
    }
}
