package bradezo.halloween.parade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import data.GameData;

/** Background music: the menu binds the service; it follows the app's activities, the screen and the music flag. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundMusicTest {

    @Test
    public void musicFollowsActivitiesScreenAndFlag() throws Exception {
        // Every source reports 60 s of audio with no preparation delay, so players prepare at
        // once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<Open> launcher = Robolectric.buildActivity(Open.class).setup();
        Open open = launcher.get();
        // This click is how Open starts the menu, picked up below as its next started activity.
        open.findViewById(open.batButtonId).performClick();
        // Paused before the menu comes up, as the system does.
        launcher.pause();
        // Saved off before the service starts, so it starts silent.
        GameData.editor.putBoolean("SoundIsOn", false).commit();
        // The system creates the service when the menu binds it.
        ServiceController<BackgroundSoundService> music = Robolectric.buildService(BackgroundSoundService.class).create();
        BackgroundSoundService service = music.get();
        // Binding to the service from the app returns this instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BackgroundSoundService.class), service.onBind(null));
        ActivityController<Start> menu = Robolectric.buildActivity(Start.class, shadowOf(open).getNextStartedActivity()).setup();
        // Stopped only after the menu is set up, so some activity is always in front.
        launcher.stop();
        idle();

        // Music flag saved off: nothing plays.
        Thread.sleep(700);
        assertFalse(service.mediaPlayer.isPlaying());

        // The music toggle turns it on; the service's timer starts playing.
        menu.get().findViewById(R.id.music).performClick();
        assertTrue(waitFor(service, true));

        // Screen off (the system also stops the activity, so none is in front) pauses it, and the
        // timer leaves it paused; screen on with the menu in front plays again.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertFalse(ScreenReceiver.screenOn);
        // The system stops the activity when the screen goes off, so the test does the same.
        menu.pause().stop();
        assertTrue(waitFor(service, false));
        Thread.sleep(700);
        assertFalse(service.mediaPlayer.isPlaying());
        // The menu is back in front before the screen turns on, so playback may resume.
        menu.restart().resume();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertTrue(waitFor(service, true));
        assertTrue(ScreenReceiver.screenOn);

        // Everything is torn down so no timer or player outlives the test.
        menu.pause().stop().destroy();
        music.destroy();
    }

    /** The player service: a sticky restart brings no intent; it plays, and lets go of each player it drops. */
    @Test
    public void playerServicePlaysAfterARestartAndReleasesItsPlayers() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        Robolectric.buildActivity(Open.class).setup();
        // Flags 0 and start id 1: an ordinary first start.
        ServiceController<PlayerService> player = Robolectric.buildService(PlayerService.class).create().startCommand(0, 1);
        MediaPlayer first = player.get().mediaPlayer;
        assertTrue(first.isPlaying());
        player.get().onStartCommand(null, Service.START_FLAG_RETRY, 2);
        // A second start releases the first player before making a new one.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        MediaPlayer second = player.get().mediaPlayer;
        player.destroy();
        // Destroying the service releases the player it holds.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());
    }

    private static void idle() {
        // Runs only tasks due now, without moving the looper clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean waitFor(BackgroundSoundService service, boolean playing) throws InterruptedException {
        // Up to 30 tries 50 ms apart, about 1.5 s in all.
        for (int i = 0; i < 30; i++) {
            idle();
            if (service.mediaPlayer.isPlaying() == playing)
                return true;
            Thread.sleep(50);
        }
        return false;
    }
}
