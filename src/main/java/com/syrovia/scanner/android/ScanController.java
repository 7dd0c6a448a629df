/*
 * Plays a short beep on the music stream after a scan. prepare must run first: it routes the
 * volume keys to that stream and creates the ToneGenerator, and onScanned stays silent while no
 * generator exists.
 */
package com.syrovia.scanner.android;

import android.app.Activity;
import android.media.AudioManager;
import android.media.ToneGenerator;

/**
 * 扫码成功时的提示音。
 */
final class ScanController {

    private static final int BEEP_DURATION_MS = 150;

    private final Activity activity;
    private ToneGenerator toneGenerator;

    ScanController(Activity activity) {
        this.activity = activity;
    }

    /**
     * 音量键调节提示音所在的音频流，并准备提示音。
     */
    void prepare() {
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The generator is created once and then kept. If creation throws, the field stays null
        // and a later prepare call tries again.
        if (toneGenerator == null) {
            try {
                toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME / 2);
            } catch (RuntimeException e) {
                // 没有可用的音频输出时不响提示音
                ScanLog.d("ScanController", "no tone generator", e);
            }
        }
    }

    void onScanned() {
        if (toneGenerator != null) {
            toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, BEEP_DURATION_MS);
        }
    }
}
