// Stand-in for the maker's native core library's LSSoundManager (a plain stand-in, not the
// vendor's code): it plays filter sounds through MediaPlayer, one at a time.
package com.dalmenix.core;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;

public class LSSoundManager {
    private static final String TAG = "LSSoundManager";
    private static Context sContext;
    private static MediaPlayer sPlayer;

    public static void setContext(final Context context) {
        sContext = context.getApplicationContext();
    }

    public static boolean isVolumeOff() {
        final AudioManager audioManager = (AudioManager) sContext.getSystemService(Context.AUDIO_SERVICE);
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0;
    }

    /** Plays the sound file, stopping the one playing before. */
    public static synchronized void play(final String soundFilePath) {
        release();
        final MediaPlayer player = new MediaPlayer();
        try {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setDataSource(soundFilePath);
            player.prepare();
            player.start();
            sPlayer = player;
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "cannot play " + soundFilePath, e);
            player.release();
        }
    }

    public static synchronized void release() {
        if (sPlayer != null) {
            sPlayer.release();
            sPlayer = null;
        }
    }
}
