/*
 * Base activity that builds a full-screen, title-less, portrait window and shows a first fragment
 * that subclasses choose. onCreate sets the order: window features and system UI flags first, then
 * setContentView with getLayoutId, then handleIntent with the launch intent, then the initial
 * fragment. getContainerId returns the container view used for fragments. The lifecycle overrides
 * only call through to BaseActivity.
 */
package bradezo.halloween.parade.hexagon;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.bradezo.framework_library.activity.core.BaseActivity;

import fragments.BaseFragment;

import bradezo.halloween.parade.R;

public abstract class HexagonActivity extends BaseActivity {

    private FrameLayout adContainer;

    /**
     * Called only from onCreate, and only on a fresh start; returning null shows no fragment.
     */
    protected abstract BaseFragment createInitialFragment();

    @Override
    protected int getContainerId() {
        return R.id.fragment_container;
    }

    protected int getLayoutId() {
        return R.layout.activity_hexagon;
    }

    /**
     * Empty hook that subclasses may override. onCreate calls it after the layout is set, so an
     * override can look up views.
     */
    protected void handleIntent(Intent intent) {
    }

    public void hideSystemUi() {
        // getSupportActionBar() may return null before the activity is fully attached, so it is
        // checked on each call.
        if(getSupportActionBar()!=null) {
            getSupportActionBar().hide();
        }

        View decorView = getWindow().getDecorView();
        // The flags set here replace any visibility flags already on the decor view, because
        // setSystemUiVisibility sets them rather than adding to them.
        decorView.setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_IMMERSIVE
                // Set the content to appear under the system bars so that the
                // content doesn't resize when the system bars hide and show.
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                // Hide the status bar
                | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        // requestWindowFeature must run before setContentView below, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        hideSystemUi();
        // Remove notification bar
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(getLayoutId());
        if (getIntent() != null) {
            handleIntent(getIntent());
        }
        // After a recreation the fragment manager restores the earlier fragments itself, so adding
        // the initial one again would stack a duplicate.
        if (savedInstanceState == null) {
            BaseFragment initialFragment = createInitialFragment();
            if (initialFragment != null) {
                addFragment(initialFragment);
            }
        }
        adContainer = findViewById(R.id.ad_view_container);
    }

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
