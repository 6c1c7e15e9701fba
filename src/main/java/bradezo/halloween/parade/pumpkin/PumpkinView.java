package bradezo.halloween.parade.pumpkin;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The pumpkin board; select applies the picture the picker chose for PumpkinMain.mode.
 */
public class PumpkinView extends View {
    public PumpkinView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void select(int position) {
    }
}
