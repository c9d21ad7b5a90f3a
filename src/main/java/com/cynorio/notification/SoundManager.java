/*
 * At most one MediaPlayer is kept. Each play call stops and releases the current player, then
 * prepares a fresh one synchronously from the sound URI in preferences. Both methods lock on the
 * instance, so a play and a stop cannot interleave.
 */
package com.cynorio.notification;

import android.media.MediaPlayer;

import com.cynorio.App;

/**
 * Plays the sound of a personal order; one sound at a time.
 */
public class SoundManager {

    private final App app;
    private MediaPlayer player;

    public SoundManager(App app) {
        this.app = app;
    }

    public synchronized void playPersonalOrderSound() {
        stop();
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(app, app.getPreferences().getPersonalOrderSoundUri());
            mediaPlayer.prepare();
            mediaPlayer.start();
            // The player is stored only after start succeeds. On failure the new player is
            // released, and the field stays null from the earlier stop().
            player = mediaPlayer;
        } catch (Exception e) {
            e.printStackTrace();
            mediaPlayer.release();
        }
    }

    public synchronized void stop() {
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
    }
}
