/*
 * Plays looping background music from GameData.backgroundMusicId in a service that is both started
 * and bound. A timer polls every 500 ms. While GameData.soundOn is set, it pauses or resumes the
 * player to match ActivityTracker.isForeground(). Clients send Bundle messages keyed "MyString"
 * through the Messenger that onBind returns: "on" starts playback and "off" pauses it. Any message
 * also pauses playback first when ScreenReceiver.screenOn is false. onDestroy cancels the timer
 * before it stops and releases the player.
 */
package bradezo.halloween.parade;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import i4.ActivityTracker;
import data.GameData;

import m3.AdConfig;

import java.util.Timer;
import java.util.TimerTask;

public class BackgroundSoundService extends Service {
    MediaPlayer mediaPlayer;
    TelephonyManager telephonyManager;
    PhoneStateListener phoneListener;
    private Timer timer;

    final Messenger messenger = new Messenger(new IncomingHandler());

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // MediaPlayer.create returns null when the resource cannot be prepared, so this setup, the
        // handler, onStartCommand and onDestroy all check for null first.
        mediaPlayer = MediaPlayer.create(this, GameData.backgroundMusicId);
        if (mediaPlayer != null) {
            mediaPlayer.setLooping(true);
            mediaPlayer.setVolume(100, 100);
        }

        // keep playback in sync with the app's foreground state every 500 ms
        timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                // Exceptions are caught inside run because an uncaught one would end the Timer's
                // thread and stop every later poll.
                try {
                    // While sound is off the poll does nothing. The else-if pairs with the inner
                    // if, so playback starts only when the player is idle and the app is in the
                    // foreground.
                    if (GameData.soundOn)
                        if (mediaPlayer.isPlaying() && !ActivityTracker.isForeground()) {
                            mediaPlayer.pause();
                            Log.d("SOUND", "Pereodic pause");
                        } else if (!mediaPlayer.isPlaying() && ActivityTracker.isForeground()) {
                            mediaPlayer.start();
                            Log.d("SOUND", "Pereodic start");
                        }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 0, 500);

    }

    /**
     * Receives the messages sent to the Messenger returned from onBind. The no-argument Handler
     * constructor ties it to the looper of the thread that constructs the service.
     */
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (mediaPlayer != null)
                try {
                    Log.d("SOUND", "IncomingHandler start foreground == " + AdConfig.foreground);
                    // The screen check runs for every message, so with the screen off playback is
                    // paused before the command is read. An "on" command that follows still
                    // restarts it.
                    if (ScreenReceiver.screenOn) {
                        Log.d("SOUND", "Screen is on");
                    } else {
                        Log.d("SOUND", "Screen is off");
                        {
                            if (mediaPlayer.isPlaying()) {
                                mediaPlayer.pause();
                                Log.d("SOUND", "pause");
                            }
                        }
                    }

                    // Commands other than "on" and "off", such as "update", change nothing beyond
                    // the screen-off pause above.
                    String dataString = msg.getData().getString("MyString");
                    Log.d("SOUND", "dataString=" + dataString);
                    if ("on".equals(dataString)) {
                        if (!mediaPlayer.isPlaying()) {
                            mediaPlayer.start();
                            Log.d("SOUND", "start");
                        }
                    } else if ("off".equals(dataString)) {
                        if (mediaPlayer.isPlaying()) {
                            mediaPlayer.pause();
                            Log.d("SOUND", "pause");
                        }
                    }
                } catch (IllegalStateException e) {
                    Log.d("SOUND", "IncomingHandler exeception");
                    e.printStackTrace();
                }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The timer is cancelled first, so no later run of its task reaches the released player.
        if (timer != null)
            timer.cancel();
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
        }
        if (telephonyManager != null) {
            telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (GameData.soundOn)
            if (mediaPlayer != null)
                mediaPlayer.start();

        // START_STICKY asks the system to recreate the service after killing it. This method then
        // runs again with a null intent, which it never reads.
        return START_STICKY;
    }
}
