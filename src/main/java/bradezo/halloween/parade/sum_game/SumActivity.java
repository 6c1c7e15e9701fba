/*
 * Shows the sum game in a portrait, full-screen activity. onCreate locks the orientation, removes
 * the title, action bar and status bar, and sets the layout. On a fresh start it then places a
 * GameFragment in the fragment container. When savedInstanceState is present, no new fragment is
 * created.
 */
package bradezo.halloween.parade.sum_game;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.bradezo.framework_library.activity.core.BaseActivity;

import fragments.BaseFragment;

import game.GameFragment;

import bradezo.halloween.parade.R;

public class SumActivity extends BaseActivity {
    private FrameLayout adViewContainer;

    protected int getLayoutId() {
        return R.layout.activity_sum_game;
    }
    
    @Override
    protected int getFragmentContainerId() {
        return R.id.fragment_container;
    }
    
    protected BaseFragment createFragment() {
        // Passes null, so the fragment starts without arguments.
        return GameFragment.newInstance(null);
    }
            
    protected void handleIntent(Intent intent) {
    }
    
    // Hide the action bar and the status bar
    public void applyFullscreen() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        // FULLSCREEN hides the status bar; the two layout flags keep content sized as if the bars
        // were absent, so it does not jump when they reappear; IMMERSIVE keeps them hidden after
        // the user swipes.
        getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation( ActivityInfo.
                SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        // Android only accepts this request before setContentView, which is why it precedes the
        // layout call.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        applyFullscreen();
        // Sets the full-screen flag on the window as well as through the view flags above.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(getLayoutId());

        if (getIntent() != null) {
            handleIntent(getIntent());
        }
        
        // Skipped on recreation so a second fragment is not created over the restored one.
        if (savedInstanceState == null) {
            BaseFragment frag = createFragment();
            if (frag != null) {
                showFragment(frag);
            }
        }

        adViewContainer = findViewById(R.id.ad_view_container);
    }

    /**
     * Passes straight to the base activity; no game state is saved or released here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
