/*
 * Launch activity for the hexagon screens: it shows ModeSelectFragment first, with a null
 * argument, and locks the screen to sensor-driven portrait.
 */
package bradezo.halloween.parade.hexagon;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import fragments.BaseFragment;
import app.hexagon.ModeSelectFragment;

public class Hexagon extends HexagonActivity {

    @Override
    protected BaseFragment createInitialFragment() {
        return ModeSelectFragment.newInstance(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Repeats the portrait lock that HexagonActivity.onCreate has already set by this point.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }
}
