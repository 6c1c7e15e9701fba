package bradezo.halloween.parade.pumpkin;

import android.app.Activity;

import java.util.List;

/**
 * Pumpkin screen, started directly from the menu. The picker (choose_book) shows the images of
 * the current mode and hands the chosen position to the view held in viewRef.
 */
public class PumpkinMain extends Activity {
    /** The part a picture belongs to: pumpkin, mouth (rot), nose (nos) or eyes (glaza). */
    public enum Owner { pumpkin, rot, nos, glaza }

    public static Owner mode;
    public static List<Integer> pumpkinImages, rotImages, nosImages, glazaImages;
    public static final ThreadLocal<PumpkinView> viewRef = new ThreadLocal<>();
}
