package se.pridatra.android.client.loader;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import se.pridatra.core.Settings;
import se.pridatra.core.Sound;
import se.pridatra.android.client.config.AppConfig;
import se.pridatra.android.client.util.audio.AssetFileUtils;
import se.pridatra.android.client.util.audio.SoundQueuePlayer;
import se.pridatra.speech.SpeechItem;
import se.pridatra.support.FrameSink;

public class SoundPlayer implements FrameSink {

    private Context context;

    private boolean playing = false;

    public SoundPlayer(Context context) {
        this.context = context;
    }

    /**
     * Builds a player for one sound id. Sounds come from bundled assets or from the app's external
     * files directory, depending on the language setting.
     */
    private MediaPlayer createPlayer(int soundId) throws IOException {
        AssetFileDescriptor afd = null;
        MediaPlayer mp = null;

        final boolean swedish = se.pridatra.core.Settings.getInstance().getLanguage().externalSounds;

        String storageState = Environment.getExternalStorageState();
        File root = context.getExternalFilesDir(null);
        String name = Sound.getSoundFile(soundId, true);

        try {
            // Extended sounds, or all sounds when external sounds are off, come from the bundled assets
            if (Sound.isExtendedSound(soundId) || !swedish) {
                afd = AssetFileUtils.openAssetFd(context, name);
                mp = new MediaPlayer();
                mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } else {
                // External sounds can only be read while storage is mounted; otherwise this
                // throws, and play logs it and skips that sound.
                if (storageState.equals(Environment.MEDIA_MOUNTED)) {
                    File f = new File(root.getAbsolutePath() + "/" + name);
                    mp = new MediaPlayer();
                    mp.setDataSource(f.getAbsolutePath());
                } else {
                    throw new IllegalStateException("Could not locate sound file: " + name + " status: " + storageState);
                }
            }

            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
            return mp;
        } finally {
            if (afd != null) afd.close();
        }
    }

    /**
     * Builds a player for the media bytes of a speech clip, written to the cache directory first.
     */
    private MediaPlayer createPlayer(SpeechItem item) throws IOException {
        File f = new File(context.getCacheDir(), "speech_" + item.getId());
        FileOutputStream out = new FileOutputStream(f);
        try {
            out.write(item.getText());
        } finally {
            out.close();
        }
        MediaPlayer mp = new MediaPlayer();
        mp.setDataSource(f.getAbsolutePath());
        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
        return mp;
    }

    @Override
    public void play(byte[] frame, int length, SpeechItem item) {
        if (Settings.getInstance().debugMode) {
            return;
        }

        // isPlaying reports the playing flag, so a new request is dropped while an earlier queue is
        // still running.
        if (isPlaying()) {
            if (AppConfig.debug) {
                Log.d("AndroidMediaSoundPlayer",
                        "Sound has not been played, some other sound is already playing");
            }
            return;
        }

        ArrayList<MediaPlayer> players = new ArrayList<MediaPlayer>();

        for (int i = 0; i < length; i++) {
            try {
                // A sound that fails to load is logged and left out, and the rest of the queue
                // still plays.
                // Code 127 marks where the server's speech clip for this instruction is played.
                players.add(frame[i] == 127 && item != null && item.hasMedia()
                        ? createPlayer(item) : createPlayer(frame[i]));
            } catch (Exception e) {
                Log.e("AndroidMediaSoundPlayer", "Failed to load media player", e);
            }
        }

        if (players.size() > 0) {
            // The flag is set before the queue starts. It is cleared here only if starting fails;
            // otherwise markStopped must clear it, or every later request is dropped.
            playing = true;

            try {
                AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

                new SoundQueuePlayer(players, audioManager).start();
            } catch (Exception e) {
                Log.e("AndroidMediaSoundPlayer", "Failed to start media player", e);
                playing = false;
            }
        }
    }

    @Override
    public boolean isPlaying() {
        return playing;
    }

    public void markStopped() {
        playing = false;
    }
}
