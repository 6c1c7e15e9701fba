/*
 * Tracks screen state from system broadcasts and relays commands through
 * AdConfig.serviceMessenger. On screen off it clears screenOn, sends "update" and calls
 * Start.stopBackground. On screen on it sets screenOn, calls Start.startBackground and then sends
 * "update". A user-present broadcast is only logged.
 */
package bradezo.halloween.parade;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import java.util.Objects;

import m3.AdConfig;

public class ScreenReceiver extends BroadcastReceiver {

    /**
     * Starts as true. BackgroundSoundService's message handler reads this flag to decide whether
     * to pause.
     */
    public static boolean screenOn = true;

    public static void sendMessage(String command) {
        // Returns silently when no service is bound, so a command issued then is dropped rather
        // than queued.
        if (!AdConfig.serviceBound) return;
        // The command travels in a Bundle under the "MyString" key.
        Message msg = Message.obtain();
        Bundle bundle = new Bundle();
        bundle.putString("MyString", command);
        msg.setData(bundle);
        try {
            AdConfig.serviceMessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("LOB", "onReceive");

        // requireNonNull throws NullPointerException for a broadcast with no action, before any
        // branch runs.
        if (Objects.requireNonNull(intent.getAction()).equals(Intent.ACTION_SCREEN_OFF)) {
            screenOn = false;
            sendMessage("update");
            Start.stopBackground();
            Log.e("LOB", "wasScreenOn" + screenOn);
        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            screenOn = true;
            Start.startBackground();
            sendMessage("update");
        } else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
            Log.e("LOB", "userpresent");
            Log.e("LOB", "wasScreenOn" + screenOn);
        }


    }

}
