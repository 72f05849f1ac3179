package com.pelrario.froginphone.a;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import com.pelrario.froginphone.talking.Player;

/**
 * Wraps one MediaPlayer for a single sound resource; all state changes go through the synchronized
 * methods except the completion callback.
 */
public class SoundPlayer {
    private final String logTag = "KM";
    private MediaPlayer mediaPlayer;
    private boolean playing = false;
    private boolean looping = false;

    public SoundPlayer(Context context, int resource) {
        mediaPlayer = MediaPlayer.create(context, resource);
        mediaPlayer.setVolume(1000, 1000);
        // On completion the sound restarts while looping is set, and stays playing; otherwise
        // Player.suppressListening is cleared so listening can resume.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (looping) {
                    mp.start();
                } else {
                    playing = false;
                    Player.suppressListening = false;
                }
            }
        });
    }

    public synchronized void pause() {
        if (playing) {
            if (mediaPlayer != null) {
                playing = false;
                mediaPlayer.pause();
            }
        }
    }

    /**
     * Clears looping first so a completion that fires afterwards does not restart the sound;
     * pauses rather than releasing, so play() can start again. No completion follows a pause, so
     * stop() clears Player.suppressListening itself.
     */
    public synchronized void stop()

    {
        try {
            looping = false;
            if (playing) {
                playing = false;
                mediaPlayer.pause();
            }
            Player.suppressListening = false;
        } catch (Exception e) {
            Log.v(logTag, "Audio Stop failed", e);
        }
    }

    /**
     * Every play() turns looping on, so the sound repeats until stop() is called.
     */
    public synchronized void play()

    {
        looping = true;
        playing = true;
        mediaPlayer.start();
    }

}
