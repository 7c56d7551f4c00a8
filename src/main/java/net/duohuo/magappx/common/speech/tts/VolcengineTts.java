/*
 * Wraps the speech SDK's synthesis engine and speaks a queue of text pieces in order. addSentence
 * splits input at punctuation, cuts long pieces into 80-character chunks and appends them to
 * ttsSynthesisText, and ttsSynthesisIndex marks the piece being sent. Each synthesis-end message
 * advances the index and sends the next piece. When the engine reports the player busy (-902), the
 * piece waits for a playback-finish message instead. mTtsSynthesisMap holds pieces that have begun
 * synthesis and not finished playing, and onPlaybackEnd fires when it empties. Call initialize
 * first; startSynthesis starts the engine, and stopSynthesis clears the queue and the map.
 */
package net.duohuo.magappx.common.speech.tts;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.bytedance.speech.speechengine.SpeechEngine;
import com.bytedance.speech.speechengine.SpeechEngineGenerator;
import com.umeng.ut.device.UTDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.duohuo.core.ioc.Ioc;
import net.duohuo.core.util.LogUtil;
import net.duohuo.magappx.common.speech.SensitiveDefines;

import org.apache.commons.lang3.StringUtils;

public class VolcengineTts {

    private static final String TAG = "VolcengineTts";

    private SpeechEngine engine;

    private TtsPlaybackListener playbackListener;
    private TtsVoiceLevelListener voiceLevelListener;

    /**
     * Position in ttsSynthesisText of the piece last sent or about to be sent; reset to 0 whenever
     * the queue is replaced, finished or stopped.
     */
    private int ttsSynthesisIndex = 0;
    /**
     * Replaced as-is by setTtsSynthesisText; addSentence appends to it and stopSynthesis and
     * synthesisNextSentence clear it in place.
     */
    private List<String> ttsSynthesisText;
    /**
     * Keyed by the payload of each synthesis-begin message, holding the queue index current at
     * that time. It is created only by a successful initialize.
     */
    private Map<String, Integer> mTtsSynthesisMap;
    /**
     * True after a send was rejected as busy. While it is set, synthesis-end messages do not
     * advance the queue, and the next playback finish resends the current piece.
     */
    private boolean ttsSynthesisFromPlayer = false;
    /**
     * Driven by the engine's start and stop messages, not by startSynthesis directly.
     */
    private boolean engineStarted = false;
    private boolean playerPaused = false;

    private final Context context;

    public VolcengineTts(Context context) {
        this.context = context;
    }

    /**
     * 初始化TTS实例
     */
    public boolean initialize(String voiceType, String cluster) {
        // A repeat call keeps the existing engine and ignores the new voice type and cluster.
        if (engine != null) {
            LogUtil.d(TAG, "TTS instance is already initialized");
            return true;
        }

        try {
            // Unlike initialization failures, a failure here is only logged and setup continues.
            SpeechEngineGenerator.PrepareEnvironment(context, (Application) context.getApplicationContext());
        } catch (Exception e) {
            LogUtil.e(TAG, "Prepare Environment Failed: " + e.getMessage());
        }

        engine = SpeechEngineGenerator.getInstance();
        engine.createEngine();

        configParams(engine, voiceType, cluster);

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

        mTtsSynthesisMap = new HashMap<>();
        LogUtil.d(TAG, "TTS instance initialized successfully");
        return true;
    }

    /**
     * 配置引擎参数
     */
    private void configParams(SpeechEngine engine, String voiceType, String cluster) {
        engine.setOptionString("engine_name", "tts");

        engine.setOptionString("log_level", "WARN");

        engine.setOptionString("appid", SensitiveDefines.APPID);
        engine.setOptionString("uid", SensitiveDefines.APPID);

        engine.setOptionString("device_id", UTDevice.getUtdid(Ioc.getApplicationContext()));

        engine.setOptionString("token", "Bearer;" + SensitiveDefines.TOKEN);

        engine.setOptionString("tts_address", "wss://openspeech.bytedance.com");
        engine.setOptionString("tts_uri", "/api/v1/tts/ws_binary");
        // defaultIfEmpty replaces both null and "" with the fallback, while the log line below
        // prints the values as passed.
        engine.setOptionString("tts_cluster", StringUtils.defaultIfEmpty(cluster, "volcano_tts"));

        engine.setOptionString("tts_voice_type_online", StringUtils.defaultIfEmpty(voiceType, "BV012_streaming"));
        LogUtil.d(TAG, "TTS voice type: " + voiceType + ", cluster: " + cluster);

        engine.setOptionDouble("tts_pitch_ratio", 1.0);

        engine.setOptionBoolean("enable_get_volume", true);

        engine.setOptionInt("tts_silence_duration", 0);

        engine.setOptionString("tts_scenario", "novel");

        engine.setOptionInt("audio_fadeout_duration", 200);
    }

    /**
     * 处理语音消息
     */
    private void handleSpeechMessage(int type, byte[] data, int len) {
        // The whole array is decoded with the platform default charset; len is not used.
        String value = new String(data);
        switch (type) {
            case 1001:
                LogUtil.d(TAG, "TTS engine start: " + value);
                speechStart(value);
                break;
            case 1002:
                LogUtil.d(TAG, "TTS engine stop: " + value);
                speechStop(value);
                break;
            case 1003:
                // Errors are only logged, so the playback listener hears nothing about them.
                Log.e("SpeechDemo", "Callback: 错误信息: " + value);
                break;
            case 1600:
                LogUtil.d(TAG, "Callback: volume level. data: " + value);
                if (voiceLevelListener != null) {
                    // Unlike recognition volume, the parsed value is forwarded unfiltered, and a
                    // non-numeric payload throws here.
                    voiceLevelListener.onVoiceLevel(Float.parseFloat(value));
                }
                break;
            case 1401:
                LogUtil.d(TAG, "TTS start playing: " + value);
                if (playbackListener != null) {
                    playbackListener.onPlaybackStart();
                }
                break;
            case 1402:
                LogUtil.d(TAG, "TTS finish playing: " + value);
                speechFinishPlaying(value);
                break;
            case 1403:
                LogUtil.d(TAG, "TTS synthesis begin: " + value);
                speechStartSynthesis(value);
                break;
            case 1404:
                LogUtil.d(TAG, "TTS synthesis end: " + value);
                speechFinishSynthesis(value);
                break;
        }
    }

    private void speechStartSynthesis(String value) {
        updateSynthesisMap(value);
    }

    private void updateSynthesisMap(String value) {
        // Nothing is recorded once the index is past the end of the queue.
        if (ttsSynthesisIndex < ttsSynthesisText.size()) {
            mTtsSynthesisMap.put(value, ttsSynthesisIndex);
        }
    }

    private void speechStop(String value) {
        engineStarted = false;
        if (playbackListener != null) {
            playbackListener.onSynthesisEnd();
        }
    }

    public void speechStart(String value) {
        engineStarted = true;
        if (playbackListener != null) {
            playbackListener.onSynthesisStart();
        }
    }

    public void speechFinishPlaying(String value) {
        // Removes the entry keyed by this message's payload, if there is one.
        mTtsSynthesisMap.remove(value);
        // A piece that was rejected as busy is sent again now that a playback has finished.
        if (ttsSynthesisFromPlayer) {
            ttsSynthesisFromPlayer = false;
            triggerSynthesis();
        }

        // For example, after three pieces have begun and finished playing in turn, the third
        // finish empties the map and ends playback.
        if (mTtsSynthesisMap.isEmpty()) {
            if (playbackListener != null) {
                playbackListener.onPlaybackEnd();
            }
        }

    }

    public void speechFinishSynthesis(String value) {
        // Advancing here while a rejected piece waits would move the index past that piece before
        // it is resent.
        if (!ttsSynthesisFromPlayer) {
            synthesisNextSentence();
        }

    }

    /**
     * 合成下一句文本
     */
    private void synthesisNextSentence() {
        if (ttsSynthesisText == null || ttsSynthesisText.isEmpty()) {
            LogUtil.e(TAG, "No text to synthesize");
            return;
        }

        // With three pieces, index 2 is the last. Its end clears the queue and resets the index,
        // so the next addSentence finds the queue empty and starts synthesis itself.
        if (ttsSynthesisIndex == ttsSynthesisText.size() - 1) {
            ttsSynthesisText.clear();
            ttsSynthesisIndex = 0;
            return;
        } else {
            ttsSynthesisIndex++;
        }

        LogUtil.d(TAG, "Synthesizing next sentence: " + ttsSynthesisIndex);
        triggerSynthesis();
    }

    /**
     * 触发语音合成
     */
    private void triggerSynthesis() {
        if (ttsSynthesisText == null || ttsSynthesisText.isEmpty()) {
            LogUtil.e(TAG, "No text to synthesize");
            return;
        }

        // Guards against a queue replaced or cleared while the index still points further along.
        if (ttsSynthesisIndex < 0 || ttsSynthesisIndex >= ttsSynthesisText.size()) {
            LogUtil.e(TAG, "Synthesis index out of bounds: " + ttsSynthesisIndex);
            return;
        }

        String currentText = ttsSynthesisText.get(ttsSynthesisIndex);
        // The text is handed over as an option before the directive that uses it.
        engine.setOptionString("tts_text", currentText);

        int ret = engine.sendDirective(1400, "");
        if (ret != 0) {
            // 播放器繁忙，等待当前播放结束后再合成
            if (ret == -902) {
                ttsSynthesisFromPlayer = true;
            } else {
                LogUtil.e(TAG, "Synthesis failed: " + ret);
            }
        }
    }

    /**
     * 暂停播放
     */
    public void pause() {
        if (engine != null) {
            engine.sendDirective(1500, "");
            // Set without checking whether anything is playing; resume acts only when this flag is
            // set.
            playerPaused = true;
        }
    }

    /**
     * 恢复播放
     */
    public void resume() {
        if (engine != null && playerPaused) {
            engine.sendDirective(1501, "");
            playerPaused = false;
        }
    }

    /**
     * 检查是否已暂停
     */
    public boolean isPaused() {
        return playerPaused;
    }

    /**
     * 添加句子进行合成
     */
    public void addSentence(String sentence) {
        // Input that is blank after trimming is ignored.
        sentence = sentence.trim();
        if (sentence.isEmpty()) {
            return;
        }

        // Checked before appending, so only a call that finds the queue empty, while the engine
        // has started, sends a piece. Otherwise the running chain of synthesis-end messages picks
        // up the new pieces.
        boolean ttsEmpty = (ttsSynthesisText == null || ttsSynthesisText.isEmpty());

        if (ttsSynthesisText == null) {
            ttsSynthesisText = new ArrayList<>();
            ttsSynthesisIndex = 0;
        }

        // The matched marks and the empty pieces between them are dropped; for example "你好。。再见！"
        // yields "你好" and "再见".
        String[] sentences = sentence.split("[;|!|?|。|！|？|；|…]");
        for (int i = 0; i < sentences.length; i++) {
            // A 200-character piece becomes chunks of 80, 80 and 40.
            if (sentences[i].length() > 80) {
                List<String> chunks = splitStringIntoChunks(sentences[i], 80);
                for (int j = 0; j < chunks.size(); j++) {
                    ttsSynthesisText.add(chunks.get(j));
                }
            } else if (!sentences[i].isEmpty()) {
                ttsSynthesisText.add(sentences[i]);
            }
        }

        if (engineStarted && ttsEmpty) {
            triggerSynthesis();
        }

        LogUtil.d(TAG, "Added sentence: " + sentence);
    }

    /**
     * 将字符串分割为指定大小的字符块
     */
    public static List<String> splitStringIntoChunks(String str, int chunkSize) {
        List<String> chunks = new ArrayList<>();
        int length = str.length();

        // chunkSize must be greater than zero. An empty string gives an empty list.
        for (int i = 0; i < length; i += chunkSize) {
            int end = Math.min(length, i + chunkSize);
            chunks.add(str.substring(i, end));
        }

        return chunks;
    }

    /**
     * 检查是否已开始合成
     */
    public boolean isSynthesisStarted() {
        return engineStarted;
    }


    /**
     * 设置待合成的文本列表
     */
    public void setTtsSynthesisText(List<String> texts) {
        // Does not start synthesis; the index restarts at the first text.
        this.ttsSynthesisText = texts;
        this.ttsSynthesisIndex = 0;
    }

    /**
     * 设置语音音量监听器
     */
    public void setVoiceLevelListener(TtsVoiceLevelListener voiceLevelListener) {
        this.voiceLevelListener = voiceLevelListener;
    }

    /**
     * 设置播放状态监听器
     */
    public void setPlaybackListener(TtsPlaybackListener playbackListener) {
        this.playbackListener = playbackListener;
    }

    /**
     * 开始合成
     */
    public void startSynthesis() {
        if (engine == null) {
            LogUtil.e(TAG, "TTS instance not initialized");
            return;
        }
        engine.sendDirective(1000, "");

        playerPaused = false;

        // Sends the piece at the current index right away, without waiting for the engine's start
        // message.
        triggerSynthesis();
    }

    /**
     * 停止合成
     */
    public void stopSynthesis() {
        if (engine == null) {
            LogUtil.e(TAG, "TTS instance not initialized");
            return;
        }

        // Cleared first so a later playback-finish message does not resend the stopped piece.
        ttsSynthesisFromPlayer = false;
        engine.sendDirective(1001, "");

        if (ttsSynthesisText != null) {
            ttsSynthesisText.clear();
        }
        if (mTtsSynthesisMap != null) {
            mTtsSynthesisMap.clear();
        }
        ttsSynthesisIndex = 0;
        playerPaused = false;

        LogUtil.d(TAG, "TTS synthesis stopped");
    }

    /**
     * 释放TTS实例
     */
    public void release() {
        // Queue, map and flags are left as they are, so a later initialize starts with the old
        // queue contents.
        if (engine != null) {
            engine.destroyEngine();
            engine = null;
        }
        LogUtil.d(TAG, "TTS instance has been released");
    }

    /**
     * 播放状态监听器
     */
    public interface TtsPlaybackListener {
        void onSynthesisStart();

        void onSynthesisEnd();

        void onPlaybackStart();

        void onPlaybackEnd();
    }

    /**
     * 语音音量监听器
     */
    public interface TtsVoiceLevelListener {
        void onVoiceLevel(float level);
    }

    /**
     * Instances built from the same context return the same value.
     */
    public int getOwner() {
        return context.hashCode();
    }

    public static VolcengineTts create(Context context) {
        return new VolcengineTts(context);
    }
}
