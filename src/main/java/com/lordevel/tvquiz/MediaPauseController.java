/*
 * Pauses other playback when a quiz appears and can resume it afterwards, driven by quizShown
 * followed by quizFinished or release. quizShown first requests transient audio focus and sends a
 * media pause key press only when focus is not granted. Three flags record what was done, so
 * releaseInternal sends a play key only if the pause key was used and abandons focus only if it
 * was held. It then clears all three flags.
 */
package com.lordevel.tvquiz;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;
import android.view.KeyEvent;

/**
 * Pauses the currently active playback app when a question pops and optionally
 * resumes it when the quiz finishes.
 *
 * Primary mechanism is a transient AudioFocus request. As a fallback the controller
 * injects KEYCODE_MEDIA_PAUSE / KEYCODE_MEDIA_PLAY via
 * AudioManager.dispatchMediaKeyEvent. The fallback only fires when focus is *not*
 * granted, so a focus-honouring player is not double-paused.
 */
public final class MediaPauseController {
    private static final String TAG = "PoHW.MediaPause";

    private final AudioManager am;
    /**
     * The listener only logs and does not react to focus loss or gain. The same instance must be
     * passed to abandonAudioFocus to drop the request.
     */
    private final AudioManager.OnAudioFocusChangeListener focusListener =
            new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    Log.d(TAG, "onAudioFocusChange=" + focusChange);
                }
            };

    /**
     * These describe the last quizShown call. All three are false after any release.
     */
    private boolean focusHeld = false;
    private boolean pauseRequested = false;
    private boolean usedMediaKey = false;

    public MediaPauseController(Context context) {
        // Uses the application context, so the controller keeps no reference to a shorter-lived
        // caller context.
        Context app = context.getApplicationContext();
        this.am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    }

    public void quizShown(SettingsStore settings) {
        // Returns without touching the flags, so a later release only undoes what an earlier
        // quizShown did.
        if (am == null || !settings.pauseOnQuiz()) return;
        pauseRequested = true;
        // Resets the flags so state left by an earlier quizShown without a matching finish cannot
        // cause an extra resume.
        focusHeld = false;
        usedMediaKey = false;
        try {
            int result = am.requestAudioFocus(focusListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            // Any result other than GRANTED counts as focus not held, which triggers the key
            // fallback below.
            focusHeld = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        } catch (Exception ex) {
            Log.w(TAG, "requestAudioFocus failed", ex);
            focusHeld = false;
        }
        if (!focusHeld) {
            usedMediaKey = true;
            dispatch(KeyEvent.KEYCODE_MEDIA_PAUSE);
        }
    }

    public void quizFinished(SettingsStore settings) {
        // Resumes only when both the pause and resume settings are on. Held focus is abandoned
        // either way.
        releaseInternal(settings.pauseOnQuiz() && settings.resumePlayback());
    }

    public void release() {
        // Always allows a resume, so a pause sent by key is undone.
        releaseInternal(true);
    }

    private void releaseInternal(boolean resume) {
        // A play key is sent only when a pause key was sent earlier, so a player paused through
        // focus is not sent a play key.
        if (usedMediaKey && pauseRequested && resume) {
            dispatch(KeyEvent.KEYCODE_MEDIA_PLAY);
        }
        if (am != null && focusHeld) {
            try {
                am.abandonAudioFocus(focusListener);
            } catch (Exception ex) {
                Log.w(TAG, "abandonAudioFocus failed", ex);
            }
        }
        focusHeld = false;
        pauseRequested = false;
        usedMediaKey = false;
    }

    private void dispatch(int keycode) {
        if (am == null) return;
        try {
            // A down event followed by an up event forms one full key press.
            am.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keycode));
            am.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keycode));
        } catch (Exception ex) {
            Log.w(TAG, "dispatchMediaKeyEvent failed", ex);
        }
    }
}
