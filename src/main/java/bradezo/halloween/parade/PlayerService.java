/*
 * Service that plays GameData.backgroundMusicId in a loop. Each onStartCommand records the
 * intent's data URI when an intent is present and calls startPlayback, which releases any previous
 * player before creating a new one. onDestroy releases the current player.
 */
package bradezo.halloween.parade;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;

import data.GameData;

public class PlayerService extends Service {
    MediaPlayer mediaPlayer;
    SharedPreferences sp;
    Uri sourceUri;

    private final IBinder binder = new LocalBinder();

    /**
     * Empty binder returned by onBind; it gives bound clients no methods of their own.
     */
    public class LocalBinder extends Binder {
    }

    public void startPlayback(Uri url) {
        // Each call releases the previous player and starts a new looping one in its place.
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        // create returns null on failure, and then nothing plays until the next call to
        // startPlayback.
        mediaPlayer = MediaPlayer.create(this, GameData.backgroundMusicId);
        if (mediaPlayer != null) {
            mediaPlayer.setLooping(true);
            mediaPlayer.setVolume(100, 100);
            mediaPlayer.start();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {

        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart after the system killed the service delivers no intent.
        if (intent != null) {
            sourceUri = intent.getData();
        }
        // If no intent has ever arrived, sourceUri is still null and is passed as is.
        startPlayback(sourceUri);

        // The preferences handle is reopened on every start command.
        sp = getSharedPreferences("sp", Context.MODE_PRIVATE);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
    }
}
