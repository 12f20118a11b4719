/*
 * Plays two short beeps through one shared, process-wide SoundPool. init loads both sounds once
 * and returns early on later calls until releaseSounds clears the pool. beep1 and beep2 call the
 * pool directly, so init must have run first.
 */
package sk.meldelor.qrpay_lib;

import android.content.Context;
import android.media.SoundPool;

public final class Sounds {

    private final static int MAX_SOUND_STREAMS = 2;
    private final static float VOLUME = 0.1f;

    private static SoundPool soundPool;
    private static int sndOk;
    private static int sndErr;

    private Sounds() {
    }

    public static void init(Context context) {
        if (soundPool != null)
            return;

        soundPool = new SoundPool.Builder().setMaxStreams(MAX_SOUND_STREAMS).build();

        // load returns the sound ids that play needs later; loading is asynchronous, so a beep
        // right after init may stay silent.
        sndOk = soundPool.load(context, R.raw.beep, 1);
        sndErr = soundPool.load(context, R.raw.beep2, 1);
    }

    public static void beep1() {
        soundPool.play(sndOk, VOLUME, VOLUME, 1, 0, 1f);
    }

    public static void beep2() {
        soundPool.play(sndErr, VOLUME, VOLUME, 1, 0, 1f);
    }

    // Uvolni SoundPool
    public static void releaseSounds() {
        // The field is cleared, so a later init builds a new pool.
        if (soundPool == null) return;
        soundPool.release();
        soundPool = null;
    }

}
