/*
 * Plays short feedback sounds. One shared instance loads two raw sounds into a SoundPool on the
 * first ok or warning call and plays them at low volume. releaseSounds frees the pool and zeroes
 * the ids, so the next call loads them again. beep plays a 200 ms tone on the alarm stream and
 * ignores any failure.
 */
package cz.calnora;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.media.ToneGenerator;

import cz.calnora.eet.babisjevul.R;

public class Sounds {
    private SoundPool soundPool;
    /**
     * These are sound ids from SoundPool.load; zero means the pool is not loaded.
     */
    private int sndOk, sndErr;

    static Sounds instance;

    private Sounds(){}

    public static Sounds getInstance(){
        if(instance == null)
            instance = new Sounds();

        return instance;
    }

    private void loadSounds(Context context){
        soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 0);
        sndOk = soundPool.load(context, R.raw.beep, 1);
        sndErr = soundPool.load(context, R.raw.beep2, 1);
    }

    public void releaseSounds(){
        // The pool is created only on first use, so it may not exist yet.
        if(soundPool == null)
            return;
        soundPool.release();
        soundPool = null;
        sndOk = 0;
        sndErr = 0;
    }

    public void warning(Context context){
        if(sndErr == 0)
            loadSounds(context);

        // Plays on both channels at 0.1 volume, with priority 1, no loop and normal rate.
        soundPool.play(sndErr, 0.1f, 0.1f, 1, 0, 1.0f);
    }

    public void ok(Context context){
        if(sndOk == 0)
            loadSounds(context);

        soundPool.play(sndOk, 0.1f, 0.1f, 1, 0, 1.0f);
    }

    public static void beep() {
        try {
            ToneGenerator toneGen = new ToneGenerator(AudioManager.STREAM_ALARM, 100);
            toneGen.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 200);
        } catch (Exception e) {}
    }
}
