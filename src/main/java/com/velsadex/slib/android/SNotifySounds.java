package com.velsadex.slib.android;

import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Plays the library's tones with Android's ToneGenerator. A tone id is a ToneGenerator TONE_*
 * constant (SConfigsBase lists the reminder tones); DTMF ids (0..15) are played as a short click.
 */
public class SNotifySounds {
    private static final String TAG = "SNotifySounds";

    private static final int STREAM = AudioManager.STREAM_NOTIFICATION;
    private static final int CLICK_DURATION = 120;
    private static final int TONE_DURATION = 2000;
    // The generator is kept a little past the tone's end, then released.
    private static final int RELEASE_DELAY = 500;

    private static SNotifySounds sInstance;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mReleaseRunnable = this::releaseGenerator;
    private ToneGenerator mGenerator;
    private int mVolume = -1;

    public static synchronized SNotifySounds getInstance() {
        if (sInstance == null) {
            sInstance = new SNotifySounds();
        }
        return sInstance;
    }

    private SNotifySounds() {
    }

    public void play(int tone) {
        play(tone, 1f);
    }

    /**
     * volume: 0..1 of the notification stream's volume.
     */
    public synchronized void play(int tone, float volume) {
        int vol = Math.round(volume * ToneGenerator.MAX_VOLUME);
        if (mGenerator == null || mVolume != vol) {
            releaseGenerator();
            try {
                mGenerator = new ToneGenerator(STREAM, vol);
            } catch (RuntimeException e) {
                // The audio system can refuse a generator (e.g. too many in use).
                Log.w(TAG, "no tone generator: " + e);
                return;
            }
            mVolume = vol;
        } else {
            mGenerator.stopTone();
        }
        int duration = tone <= ToneGenerator.TONE_DTMF_D ? CLICK_DURATION : TONE_DURATION;
        mGenerator.startTone(tone, duration);
        mHandler.removeCallbacks(mReleaseRunnable);
        mHandler.postDelayed(mReleaseRunnable, duration + RELEASE_DELAY);
    }

    public synchronized void stop() {
        mHandler.removeCallbacks(mReleaseRunnable);
        if (mGenerator != null) {
            mGenerator.stopTone();
        }
        releaseGenerator();
    }

    private synchronized void releaseGenerator() {
        if (mGenerator != null) {
            mGenerator.release();
            mGenerator = null;
            mVolume = -1;
        }
    }
}
