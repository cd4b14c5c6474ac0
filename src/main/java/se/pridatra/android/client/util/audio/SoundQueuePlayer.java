/*
 * Plays a list of MediaPlayer tracks in order on its own thread, holding transient audio focus
 * with the music stream soloed. The constructor registers listeners and starts preparing every
 * player. Prepared players go into preparedPlayers, and each completion releases its player and
 * advances currentPlayer, notifying lock. run() waits until currentPlayer is prepared and starts
 * it. It stops once currentPlayer is null or preparation stalls, then marks the SoundPlayer
 * stopped.
 */
package se.pridatra.android.client.util.audio;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import se.pridatra.android.client.loader.SoundPlayer;
import se.pridatra.support.Services;

public class SoundQueuePlayer extends Thread implements AudioManager.OnAudioFocusChangeListener {

    /**
     * Advanced only by onCompletion; it ends at trackCount once the last track completes.
     */
    private AtomicInteger playIndex = new AtomicInteger(0);
    
    private final int trackCount;
    
    private final Object lock = new Object();
    private volatile List<MediaPlayer> preparedPlayers = Collections.synchronizedList(new ArrayList<MediaPlayer>());
    /**
     * Set to null after the last track completes, which ends run().
     */
    private volatile MediaPlayer currentPlayer = null;
    private boolean running = true;
    private float volume = 1.0f;
    private int waitCount = 0;
    
    private final AudioManager audioManager;
    
    /**
     * players must be non-empty because the first one becomes currentPlayer.
     */
    public SoundQueuePlayer(final ArrayList<MediaPlayer> players, final AudioManager audioManager) {
        this.audioManager = audioManager;
        this.trackCount = players.size();
        this.currentPlayer = players.get(0);
        
        if (audioManager.getMode() == AudioManager.MODE_IN_CALL || audioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION) {
            // Lower audio volume
            volume = 0.1f;
        }
        for (int i = 0; i < trackCount; i++) {
            final MediaPlayer player = players.get(i);

            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // volume was fixed before any preparation started, so during a call every
                    // track plays at 0.1.
                    if (volume != 1.0f) {
                        mp.setVolume(volume, volume);
                    }
                    preparedPlayers.add(mp);
                    synchronized (lock) {
                        lock.notify();
                    }
                }
            });

            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // The finished player is released before advancing: with trackCount 3,
                    // completing index 1 moves to index 2, and completing index 2 sets
                    // currentPlayer to null and the index to 3.
                    mp.reset();
                    mp.release();
                    if (playIndex.get() >= trackCount - 1) {
                        currentPlayer = null;
                        playIndex.incrementAndGet();
                    }
                    else {
                        playIndex.incrementAndGet();
                        currentPlayer = players.get(playIndex.get());
                    }
                    synchronized (lock) {
                        lock.notify();
                    }
                }
            });

            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Log.e("AndroidMediaPlayer", "Error in media player what " + what + " extra " + extra);
                    // Returning false makes MediaPlayer then call the completion listener, so a
                    // failed track still advances the queue.
                    return false;
                }
            });
            player.prepareAsync();
        }
    }

    @Override
    public void run() {
        try {
            int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                Log.e("AndroidMediaPlayer", "requestAudioFocus failed: " + result);
            }
            audioManager.setStreamSolo(AudioManager.STREAM_MUSIC, true);
            try {
                MediaPlayer startedPlayer = null;
                while (running) {
                    // A started player was removed from preparedPlayers, so this waits for its
                    // completion. Only an unprepared new player is counted, and waitCount++ > 7
                    // gives up on the ninth such wait.
                    while (currentPlayer != null && !preparedPlayers.contains(currentPlayer)) {
                        synchronized (lock) {
                            lock.wait(1000);
                        }
                        // Give up if the current player takes too long to get prepared
                        if (currentPlayer != startedPlayer && waitCount++ > 7) {
                            running = false;
                            break;
                        }
                    }
                    waitCount = 0;
                    // This is false after a timeout or after the last track, and both cases end
                    // the loop.
                    if (currentPlayer != null && running) {
                        // Removing it keeps the inner loop from restarting the same player on the
                        // next pass.
                        preparedPlayers.remove(currentPlayer);
                        startedPlayer = currentPlayer;
                        currentPlayer.start();
                    }
                    else {
                        running = false;
                        break;
                    }
                }
            }
            catch (Exception e) {
                Log.e("AndroidMediaPlayer", "Sound loop threw exception, should it be running? " + running, e);
            }
            // Runs whether the loop ends normally or with a caught exception, undoing the focus
            // request and the stream solo.
            if (audioManager.abandonAudioFocus(this) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                Log.e("AndroidMediaPlayer", "abandonAudioFocus failed!");
            }
            audioManager.setStreamSolo(AudioManager.STREAM_MUSIC, false);
        }
        catch (Exception e) {
            Log.e("AndroidMediaPlayer", "Failed to play sound", e);
        }
        finally {
            ((SoundPlayer) Services.frameSink).markStopped();
        }
    }

    /**
     * Focus changes are ignored, so playback is neither paused nor ducked when focus is lost.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
    }

}
