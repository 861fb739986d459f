/*
 * Plays three short raw-resource sounds (focus, beep and beep x4) through prepared MediaPlayer
 * instances kept in static fields. initPlayers must run before any play call; until it does, or
 * when a sound failed to load, the matching play method does nothing. Each player's completion
 * listener seeks back to the start, so the next start replays the sound from the beginning.
 * Playback also depends on the ringer mode checked by isRingerAudible.
 */
package app.camera.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;

import cysaza.snapremote.camera.R;
import cysaza.snapremote.camera.application.MyApplication;

public class SoundEffects {

    private static MediaPlayer focusPlayer = null;
    private static MediaPlayer beepPlayer = null;
    private static MediaPlayer beepx4Player = null;
    /**
     * Each flag is set true only after a successful prepare in its create method. Together with
     * the non-null player, it gates playback.
     */
    private static boolean focusLoaded = false;
    private static boolean beepLoaded = false;
    private static boolean beepx4Loaded = false;

    public static void playBeep() {
        if (beepPlayer != null && beepLoaded && isRingerAudible()) {
            beepPlayer.start();
        }
    }

    public static void playBeepx4() {
        if (beepx4Player != null && beepx4Loaded && isRingerAudible()) {
            beepx4Player.start();
        }
    }

    private static MediaPlayer createBeepPlayer() {
        MediaPlayer player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.seekTo(0);
            }
        });

        Resources res = MyApplication.getInstance().getResources();
        AssetFileDescriptor afd = res.openRawResourceFd(R.raw.beep);
        // The descriptor is closed once the data source is set. If any step throws, null is
        // returned and the flag is cleared, so playBeep stays a no-op.
        try {
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            player.setVolume(100, 100);
            player.prepare();
            beepLoaded = true;
        } catch (Exception e) {
            e.printStackTrace();
            player = null;
            beepLoaded = false;
        }
        return player;
    }

    /**
     * Same steps as createBeepPlayer, but for R.raw.beepx4 and beepx4Loaded.
     */
    private static MediaPlayer createBeepx4Player() {
        MediaPlayer player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.seekTo(0);
            }
        });

        Resources res = MyApplication.getInstance().getResources();
        AssetFileDescriptor afd = res.openRawResourceFd(R.raw.beepx4);
        try {
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            player.setVolume(100, 100);
            player.prepare();
            beepx4Loaded = true;
        } catch (Exception e) {
            e.printStackTrace();
            player = null;
            beepx4Loaded = false;
        }
        return player;
    }

    /**
     * Same steps as createBeepPlayer, but for R.raw.camera_focus and focusLoaded.
     */
    private static MediaPlayer createFocusPlayer() {
        MediaPlayer player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.seekTo(0);
            }
        });

        Resources res = MyApplication.getInstance().getResources();
        AssetFileDescriptor afd = res.openRawResourceFd(R.raw.camera_focus);
        try {
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            player.setVolume(100, 100);
            player.prepare();
            focusLoaded = true;
        } catch (Exception e) {
            e.printStackTrace();
            player = null;
            focusLoaded = false;
        }
        return player;
    }

    public static void playFocus() {
        if (focusPlayer != null && focusLoaded && isRingerAudible()) {
            focusPlayer.start();
        }
    }

    /**
     * Builds the three players in turn on the calling thread, since prepare is synchronous. A
     * failure in one leaves the others usable, and each call replaces all three static players.
     */
    public static void initPlayers() {
        focusPlayer = createFocusPlayer();
        beepPlayer = createBeepPlayer();
        beepx4Player = createBeepx4Player();
    }

    /**
     * Only RINGER_MODE_NORMAL counts as audible, so silent and vibrate modes return false and keep
     * every sound quiet.
     */
    private static boolean isRingerAudible() {
        AudioManager manager = (AudioManager)MyApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = manager.getRingerMode();
        if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
            return true;
        }
        return false;
    }
}
