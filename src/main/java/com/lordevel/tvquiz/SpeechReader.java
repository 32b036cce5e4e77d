package com.lordevel.tvquiz;

import android.content.Context;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;

import java.util.HashMap;
import java.util.Locale;

/**
 * Reads text aloud through the device's Chinese text-to-speech engine.
 *
 * <p>The engine is held by a process-global singleton: {@link #get} creates it
 * on first use and afterwards returns the resident instance, re-binding the
 * state listener to the latest caller. {@link #close} shuts the engine down and
 * drops the instance so the next {@link #get} builds a fresh one.
 */
public final class SpeechReader {

    /** Engine not created or still initialising. */
    public static final int STATE_UNKNOWN = 0;
    /** Chinese voice ready; {@link #speak} will read aloud. */
    public static final int STATE_READY = 1;
    /** No usable text-to-speech engine installed on this box. */
    public static final int STATE_NO_ENGINE = 2;
    /** Engine present but lacking Chinese data. */
    public static final int STATE_NO_DATA = 3;

    /** Receives engine state changes after initialisation settles. */
    public interface StateListener {
        void onState(int state);
    }

    /** Process-global instance. */
    private static volatile SpeechReader instance;

    private final TextToSpeech tts;
    private volatile int state = STATE_UNKNOWN;
    private volatile StateListener listener;

    /** Returns the process-global reader, creating it on first use and
     *  re-binding its state listener to the caller. */
    public static SpeechReader get(Context context, StateListener listener) {
        // Double-checked locking: the volatile field lets this unlocked read see only a fully
        // built reader, and the lock ensures only one engine is ever created.
        SpeechReader r = instance;
        if (r == null) {
            synchronized (SpeechReader.class) {
                r = instance;
                if (r == null) {
                    r = new SpeechReader(context, listener);
                    instance = r;
                }
            }
        }
        // Rebound outside the lock on every call, the creator included, so the latest caller wins
        // and an earlier listener stops hearing state changes.
        r.listener = listener;
        return r;
    }

    private SpeechReader(Context context, StateListener listener) {
        this.listener = listener;
        // Application context: the engine must not pin an Activity.
        tts = new TextToSpeech(context.getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                int result;
                if (status != TextToSpeech.SUCCESS) {
                    result = STATE_NO_ENGINE;
                } else {
                    // Force Mandarin.
                    int lang = tts.setLanguage(Locale.CHINA);
                    // Any other setLanguage result counts as ready; only missing data and no
                    // support map to STATE_NO_DATA.
                    boolean ready = lang != TextToSpeech.LANG_MISSING_DATA
                            && lang != TextToSpeech.LANG_NOT_SUPPORTED;
                    result = ready ? STATE_READY : STATE_NO_DATA;
                }
                setState(result);
            }
        });
    }

    /**
     * State is stored before notifying, so a listener that calls state() sees the new value.
     */
    private void setState(int s) {
        state = s;
        // Read once into a local so a concurrent rebind cannot change the listener between the
        // null check and the call.
        StateListener l = listener;
        if (l != null) l.onState(s);
    }

    /** Current state; one of the {@code STATE_*} constants. */
    public int state() {
        return state;
    }

    /** Short human-readable summary of {@link #state()} for the settings UI. */
    public static String stateLabel(int state) {
        switch (state) {
            case STATE_READY: return "已就绪";
            case STATE_NO_ENGINE: return "未检测到中文语音引擎";
            case STATE_NO_DATA: return "语音引擎缺少中文数据";
            default: return "尚未检测";
        }
    }

    /** Speaks {@code text}, interrupting anything already playing. Silently
     *  ignored when the engine is not ready. */
    public void speak(String text) {
        if (state != STATE_READY || text == null || text.length() == 0) return;
        HashMap<String, String> params = new HashMap<>();
        // Route through the music stream.
        params.put(TextToSpeech.Engine.KEY_PARAM_STREAM,
                String.valueOf(AudioManager.STREAM_MUSIC));
        // QUEUE_FLUSH drops whatever was queued or playing, so the newest text always wins.
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, params);
    }

    /** Stops any in-progress speech; no-op when the engine is not ready. */
    public void stop() {
        if (state == STATE_READY) tts.stop();
    }

    /** Shuts the engine down and drops the process-global instance so the next
     *  {@link #get} re-creates a fresh one. */
    public void close() {
        // Reset first so speak() and stop() on this reader become no-ops once it is closed.
        state = STATE_UNKNOWN;
        try {
            tts.stop();
        } catch (Exception ignored) {
            // Engine may already be gone; shutdown is the part that matters.
        }
        tts.shutdown();
        instance = null;
    }
}
