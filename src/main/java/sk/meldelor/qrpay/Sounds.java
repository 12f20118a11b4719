/*
 * Plays two short beeps through one shared static SoundPool. init builds the pool and loads both
 * sounds once. beep1 and beep2 play them at a fixed low volume. releaseSounds frees the pool, so a
 * later init builds it again. The beep methods need init to have run and no release since, because
 * they use the pool without a null check.
 */
package sk.meldelor.qrpay;

import android.content.Context;
import android.media.SoundPool;

public final class Sounds {
    private Sounds() {}

    private static final int MAX_SOUND_STREAMS = 2;
    private static final float VOLUME = 0.1F; // 0f .. 1f
    private static SoundPool soundPool;
    private static int sndOk;
    private static int sndErr;

    public static void init(Context context) {
        // A repeated init is a no-op while the pool exists.
        if (soundPool != null) return;
        soundPool = new SoundPool.Builder()
                .setMaxStreams(MAX_SOUND_STREAMS)
                .build();

        // load returns a sound ID at once and decodes in the background, so playing right after
        // init may be silent.
        sndOk  = soundPool.load(context, R.raw.beep, 1);
        sndErr = soundPool.load(context, R.raw.beep2, 1);
    }

    public static void beep1() {
        // Arguments are left and right volume, priority 1, no loop and normal playback rate.
        soundPool.play(sndOk, VOLUME, VOLUME, 1, 0, 1f);
    }

    public static void beep2() {
        soundPool.play(sndErr, VOLUME, VOLUME, 1, 0, 1f);
    }

    public static void releaseSounds() {
        if (soundPool == null) return;
        soundPool.release();
        soundPool = null;
    }

}
