/*
 * Wraps the speech SDK's streaming recognition engine for one session at a time. initialize builds
 * and configures the engine and sends every engine message to handleSpeechMessage. listen installs
 * a wrapper listener and starts the engine, and the talking methods send recorder directives while
 * it runs. Volume messages go to the voice-level listener and errors are parsed into a code and
 * message. Only final results reach the caller, as a request id and the text with the highest
 * confidence. The isListening flag and asrListener field are shared by listen, stop and the
 * wrapper, which clears both after its first callback.
 */
package net.duohuo.magappx.common.speech.asr;

import android.app.Application;
import android.content.Context;
import android.util.Pair;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.bytedance.speech.speechengine.SpeechEngine;
import com.bytedance.speech.speechengine.SpeechEngineGenerator;
import com.umeng.ut.device.UTDevice;

import java.util.Optional;

import net.duohuo.core.ioc.Ioc;
import net.duohuo.core.util.LogUtil;
import net.duohuo.magappx.common.speech.SensitiveDefines;

public class VolcengineAsr {

    private static final String TAG = "VolcengineAsr";

    /**
     * Set by initialize and nulled by release or a failed initialize; every public method treats
     * null as not initialized and returns early.
     */
    private SpeechEngine engine;
    private SpeechStreamRecorder streamRecorder;
    
    /**
     * Set true by listen and reset only in the wrapper listener's finally block, so it stays true
     * until some result, error or stop callback passes through the wrapper.
     */
    private boolean isListening = false;
    private String lastAsrText = "";

    private final Context context;

    /**
     * Recorded before the engine is initialized and reported by isAutoStop.
     */
    private boolean autoStop = false;

    /**
     * The wrapper created in listen; engine results and stop() both reach the caller through it,
     * and it is null between sessions.
     */
    private AsrListener asrListener;
    private AsrVoiceLevelListener voiceLevelListener;

    public VolcengineAsr(Context context) {
        this.context = context;
    }

    public boolean isAutoStop() {
        return autoStop;
    }

    /**
     * 初始化ASR实例
     * @param autoStop 是否启用自动停止功能（VAD静音检测）
     */
    public boolean initialize(boolean autoStop) {
        // A repeat call keeps the existing engine and ignores the new autoStop value, so a
        // different value needs release() first.
        if (engine != null) {
            LogUtil.d(TAG, "ASR instance is already initialized");
            return true;
        }

        this.autoStop = autoStop;

        // The application context is cast to Application, so the given context must return one
        // from getApplicationContext.
        SpeechEngineGenerator.PrepareEnvironment(context, (Application) context.getApplicationContext());

        engine = SpeechEngineGenerator.getInstance();
        engine.createEngine();
        engine.setContext(context);

        // All options are applied between createEngine and initEngine.
        configParams(engine, autoStop);

        // Any nonzero code is a failure, and no message listener is registered in that case.
        int ret = engine.initEngine();
        if (ret != 0) {
            LogUtil.e(TAG, "Init Engine Failed: " + ret);
            engine.destroyEngine();
            engine = null;
            return false;
        }

        engine.setListener(new SpeechEngine.SpeechListener() {
            @Override
            public void onSpeechMessage(int type, byte[] data, int len) {
                handleSpeechMessage(type, data, len);
            }
        });
        LogUtil.d(TAG, "ASR instance initialized successfully");
        return true;
    }

    /**
     * 配置引擎参数
     */
    private void configParams(SpeechEngine engine, boolean autoStop) {

        engine.setOptionString("engine_name", "asr");

        engine.setOptionString("uid", SensitiveDefines.APPID);
        engine.setOptionString("log_level", "WARN");
        engine.setOptionString("device_id", UTDevice.getUtdid(Ioc.getApplicationContext()));

        engine.setOptionString("appid", SensitiveDefines.APPID);
        // The token is sent with a "Bearer;" prefix before the secret.
        engine.setOptionString("token", "Bearer;" + SensitiveDefines.TOKEN);

        engine.setOptionString("asr_address", "wss://openspeech.bytedance.com");
        engine.setOptionString("asr_uri", "/api/v2/asr");
        engine.setOptionString("asr_cluster", "volcengine_streaming_common");
        engine.setOptionInt("asr_conn_timeout", 12000);
        engine.setOptionInt("asr_recv_timeout", 8000);
        engine.setOptionInt("asr_max_retry_times", 0);

        engine.setOptionString("recorder_data_source_type", "Recorder");
        engine.setOptionInt("vad_max_speech_duration", 60000);
        engine.setOptionBoolean("asr_enable_ddc", true);

        // 显示标点，同时禁用句末标点
        engine.setOptionBoolean("asr_show_nlu_punctuation", true);
        engine.setOptionBoolean("asr_disable_end_punc", true);
        
        // 启用自动停止功能（VAD静音检测）
        engine.setOptionBoolean("asr_auto_stop", true);
        
        // 获取音量
        engine.setOptionBoolean("enable_get_volume", true);

        // 设置ASR结果类型为full，确保返回标准的ASR结果
        engine.setOptionString("asr_result_type", "full");
        engine.setOptionInt("recorder_preset", 4);

        // 按参数决定是否自动停止（覆盖上面的设置）
        engine.setOptionBoolean("asr_auto_stop", autoStop);
    }

    /**
     * 处理语音消息
     */
    private void handleSpeechMessage(int type, byte[] data, int len) {
        // The whole array is decoded with the platform default charset; len is not used.
        String value = new String(data);

        switch (type) {
            // 音量
            case 1600:
                if (voiceLevelListener != null) {
                    // parseFloat throws on a non-numeric payload. Only finite levels above zero
                    // are forwarded: "12.5" reaches the listener, while "0", "-3" and "NaN" are
                    // dropped.
                    float level = Float.parseFloat(value);
                    if (!Float.isInfinite(level) && !Float.isNaN(level) && level > 0) {
                        voiceLevelListener.onVoiceLevel(level);
                    }
                }
                break;
            case 1001:
                LogUtil.d(TAG, "engine start success. data: " + value);
                break;
            case 1002:
                LogUtil.d(TAG, "engine stop success. data: " + value);
                break;
            case 1003:
                LogUtil.e(TAG, "engine error. data: " + value);
                // Types not listed in this switch are ignored without logging.
                handleSpeechError(value);
                break;
            case 2301:
                LogUtil.d(TAG, "connection connected. data: " + value);
                break;
            // 中间结果
            case 1201:
                // Intermediate results are parsed, but speechAsrResult forwards only finished
                // ones.
                speechAsrResult(value, false);
                break;
            // 最终结果
            case 1204:
                LogUtil.d(TAG, "ASR final result. data: " + value);
                speechAsrResult(value, true);
                break;
        }
    }

    /**
     * 处理语音错误
     */
    private void handleSpeechError(String value) {
        // These defaults stay in place when the payload is JSON without err_msg or err_code. For
        // example, {"err_code":4001,"err_msg":"x"} gives onError(4001, "x").
        String errorMessage = "ASR error: " + value;
        int errorCode = -1;
        try {
            JSONObject json = JSON.parseObject(value);
            if (json.containsKey("err_msg")) {
                errorMessage = json.getString("err_msg");
            }
            if (json.containsKey("err_code")) {
                errorCode = json.getInteger("err_code");
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "handleSpeechError: " + e.getMessage());
            errorMessage = "ASR error: " + value;
        }

        // With no session running, the error is only logged.
        if (asrListener != null) {
            asrListener.onError(errorCode, errorMessage);
        }
    }

    /**
     * 处理ASR结果回调
     */
    private void speechAsrResult(String value, boolean finished) {
        Pair<String, String> asrResult = parseAsrResult(value);

        if (finished) {
            if (asrListener != null) {
                asrListener.onResult(asrResult.first, asrResult.second);
            }
        }
    }

    /**
     * 解析ASR结果
     */
    private Pair<String, String> parseAsrResult(String value) {
        try {

            String reqid = "";
            String text = "";

            AsrResponse asrResponse = JSON.parseObject(value, AsrResponse.class);

            // A missing or empty result list leaves both the request id and the text empty, even
            // if the response carries a reqid.
            if (asrResponse.getResult() != null && !asrResponse.getResult().isEmpty()) {

                // Stream.max keeps the first of equal elements, so confidences 0.8, 0.9 and 0.9
                // select the second entry.
                Optional<AsrResult> maxAsrResultOptional =
                        asrResponse.getResult().stream().max((ar1, ar2) -> Float.compare(ar1.getConfidence(), ar2.getConfidence()));

                AsrResult maxAsrResult = maxAsrResultOptional.orElse(null);

                reqid = asrResponse.getReqId();
                if (maxAsrResult != null) {
                    text = maxAsrResult.getText();
                }
            }

            return Pair.create(reqid, text);

        } catch (JSONException e) {

            LogUtil.e(TAG, "parseAsrResult JSONException error: " + e.getMessage());

            return Pair.create("", "");
        } catch (Exception e) {

            LogUtil.e(TAG, "parseAsrResult error: " + e.getMessage());

            return Pair.create("", "");
        }
    }


    /**
     * 释放ASR实例
     */
    public void release() {
        // Stopping first lets an active session pass through the wrapper and reset its state
        // before the engine is destroyed.
        if (isListening()) {
            stop();
        }

        if (engine != null) {
            engine.destroyEngine();
            engine = null;
        }
        LogUtil.d(TAG, "ASR instance has been released");
    }

    /**
     * The listener is stored before the directives are sent, so messages from the newly started
     * engine can find it.
     */
    private void listenInner(AsrListener listener) {
        if (engine == null) {
            LogUtil.e(TAG, "ASR instance not initialized");
            // In listen this is the wrapper, so the caller gets the error and isListening is
            // reset.
            listener.onError(-1, "ASR instance not initialized");
            return;
        }

        this.asrListener = listener;

        engine.sendDirective(2001, "");
        engine.sendDirective(1000, "");
    }

    /**
     * 开始语音识别
     * @param listener 识别结果监听器
     */
    public void listen(AsrListener listener) {
        // A second listen is rejected on the new listener only; the running session keeps its
        // listener.
        if (isListening()) {
            LogUtil.e(TAG, "ASR is already listening");
            listener.onError(-1, "ASR is already listening");
            return;
        }
        // Set before listenInner, so a failure inside listenInner is undone by the wrapper's
        // finally block.
        isListening = true;
        LogUtil.d(TAG, "ASR listening started " + this);

        listenInner(new AsrListener() {

            private void resumeWithoutComplain(String reqId, String asrText, int code, String message){
                try {
                    // "-1001" is the request id that stop() passes. The caller gets no callback
                    // for a stopped session, but the finally block still clears the session state.
                    if ("-1001".equals(reqId)) {
                        // 被打断了
                        return;
                    }

                    // An error with a null or empty message is delivered as onResult with the
                    // empty id and text that onError passes in.
                    if (message != null && !message.isEmpty()) {
                        listener.onError(code, message);
                    } else {
                        listener.onResult(reqId, asrText);
                    }
                } catch (Exception e) {
                    // 忽略回调过程中的异常
                } finally {
                    // This runs even when the caller's callback throws, so one exception cannot
                    // leave the instance stuck as listening.
                    isListening = false;
                    asrListener = null;
                    lastAsrText = "";

                    LogUtil.d(TAG, "ASR listening finished");
                }
            }

            @Override
            public void onResult(String reqId, String asrText) {
                resumeWithoutComplain(reqId, asrText, 0, null);
            }

            @Override
            public void onError(int code, String message) {
                resumeWithoutComplain("", "", code, message);
            }
        });
    }

    /**
     * 检查ASR是否正在监听
     */
    public boolean isListening() {
        return isListening;
    }

    /**
     * 设置语音音量监听器
     */
    public void setVoiceLevelListener(AsrVoiceLevelListener voiceLevelListener) {
        this.voiceLevelListener = voiceLevelListener;
    }

    /**
     * The talking methods check only that the engine exists; they do not check whether a session
     * is listening.
     */
    public void startTalking() {
        if (engine == null) {
            LogUtil.e(TAG, "ASR instance not initialized");
            return;
        }

        // 开始录音
        engine.sendDirective(1099, "");
    }

    public void pauseTalking() {
        if (engine == null) {
            LogUtil.e(TAG, "ASR instance not initialized");
            return;
        }

        engine.sendDirective(1101, "");
    }

    public void resumeTalking() {
        if (engine == null) {
            LogUtil.e(TAG, "ASR instance not initialized");
            return;
        }

        engine.sendDirective(1102, "");
    }

    public void finishTalking() {
        if (engine == null) {
            LogUtil.e(TAG, "ASR instance not initialized");
            return;
        }

        engine.sendDirective(1100, "");
    }

    /**
     * 停止语音识别
     */
    public void stop() {
        if (engine == null) {
            LogUtil.e(TAG, "ASR instance not initialized");
            return;
        }
        LogUtil.d(TAG, "ASR listening stopped " + this);

        // Calling stop with no session is a no-op apart from the log line.
        if (!isListening()) {
            return;
        }

        engine.sendDirective(1100, "");

        engine.sendDirective(2001, "");

        // Ends the session through the wrapper using the "-1001" id. A final result that arrives
        // later finds asrListener null and is dropped.
        if (asrListener != null) {
            asrListener.onResult("-1001", "");
        }
    }

    public interface AsrVoiceLevelListener {
        void onVoiceLevel(float level);
    }

    /**
     * ASR结果回调接口
     */
    public interface AsrListener {
        /**
         * ASR结果回调
         * @param requestId 请求ID
         * @param text 识别的文字
         */
        void onResult(String requestId, String text);

        /**
         * 错误回调
         * @param errorCode 错误码
         * @param errorMessage 错误信息
         */
        void onError(int errorCode, String errorMessage);
    }

    /**
     * Instances built from the same context return the same value.
     */
    public int getOwner() {
        return context.hashCode();
    }

    public static VolcengineAsr create(Context context) {
        return new VolcengineAsr(context);
    }
}
