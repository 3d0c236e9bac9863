/*
 * Plays one alarm sound from the app's raw resources through a single-stream SoundPool, scaled to
 * the device's current music volume.
 */
package com.caltetor.pcassist.music;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.caltetor.pcassist.R;

public class SimpleSound {
    private Context _context;
    private SoundPool soundPool = null;
    AudioManager mgr = null;
    int soundID;
    private float streamVol;

    public SimpleSound(Context context) {
        _context = context;
        initSounds();
    }

    protected void finalize()
    {
        soundPool.release();
        soundPool = null;
    }

    private void initSounds()
    {
        mgr = (AudioManager)_context.getSystemService(Context.AUDIO_SERVICE);
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        // SoundPool loads asynchronously, so a play call made before loading finishes produces no
        // sound.
        soundID = soundPool.load(_context, R.raw.alarm_b, 1);
    }

    /**
     * resID is not used, so the sound loaded in initSounds is what plays; loop is passed to
     * SoundPool, where 0 plays once and -1 repeats until stopped.
     */
    public void playAlterms(int resID,int loop)
    {
        float streamVolumeCurrent = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
        float streamVolumeMax = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Example: music volume 6 of a maximum 15 gives 0.4 for both channels; the playback rate
        // of 0.5 is half speed.
        streamVol = streamVolumeCurrent / streamVolumeMax;
        soundPool.play(soundID,streamVol, streamVol, 0, loop, 0.5f);
    }
}
