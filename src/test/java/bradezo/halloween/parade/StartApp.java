package bradezo.halloween.parade;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): launches Open as the launcher does, taps the first character and
 * writes the launcher and the menu to target/screens/*.png, on a phone screen (411x891 dp, xxhdpi) where all
 * ten characters show. Not a test; surefire runs it only by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // Builds the Intent the home screen sends: MAIN action, LAUNCHER category and an explicit
        // component, so Open starts exactly as it does on a device.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName("bradezo.halloween.parade", Open.class.getName()));
        Open open = Robolectric.buildActivity(Open.class, launch).setup().get();
        shot(open, "launcher");
        open.findViewById(open.batButtonId).performClick();
        Intent menu = shadowOf(open).getNextStartedActivity();
        shot(Robolectric.buildActivity(Start.class, menu).setup().get(), "menu");
    }

    private static void shot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The decor view takes its size from the qualifiers. 411 x 891 dp at xxhdpi, a factor of
        // 3, gives a 1233 x 2673 px bitmap.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        // Creates target/screens on the first run. The relative path is resolved against the
        // working directory.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so Android ignores the quality argument here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + file.getAbsolutePath());
    }
}
