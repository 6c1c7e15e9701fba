package bradezo.halloween.parade.pumpkin;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import java.util.List;

import bradezo.halloween.parade.R;
import bradezo.halloween.parade.choose_book;

/**
 * Pumpkin screen, started directly from the menu. The picker (choose_book) shows the images of
 * the current mode and hands the chosen position to the view held in viewRef.
 */
public class PumpkinMain extends Activity {
    /** The part a picture belongs to: pumpkin, mouth (rot), nose (nos) or eyes (glaza). */
    public enum Owner { pumpkin, rot, nos, glaza }

    /**
     * PumpkinView.select reads this, so it must be set before the picker opens.
     */
    public static Owner mode;
    /**
     * Resource ids for each part, indexed by the picker's position.
     */
    public static List<Integer> pumpkinImages, rotImages, nosImages, glazaImages;
    /**
     * Set and read on the UI thread; a get from any other thread returns null.
     */
    public static final ThreadLocal<PumpkinView> viewRef = new ThreadLocal<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.game_pumpkin);
        // The view with id puzzle must be a PumpkinView.
        viewRef.set(findViewById(R.id.puzzle));
        findViewById(R.id.pumpkin_part).setOnClickListener(v -> choose(Owner.pumpkin));
        findViewById(R.id.mouth_part).setOnClickListener(v -> choose(Owner.rot));
        findViewById(R.id.nose_part).setOnClickListener(v -> choose(Owner.nos));
        findViewById(R.id.eyes_part).setOnClickListener(v -> choose(Owner.glaza));
    }

    /** Opens the picker on the pictures of the part. */
    void choose(Owner part) {
        mode = part;
        startActivity(new Intent(this, choose_book.class));
    }

    @Override
    protected void onDestroy() {
        // Removed so the UI thread's ThreadLocal no longer keeps the view and this screen after it
        // is destroyed.
        viewRef.remove();
        super.onDestroy();
    }
}
