package bradezo.halloween.parade.puzzle;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import java.time.Duration;

import org.robolectric.Robolectric;

import bradezo.halloween.parade.FromMenu;
import bradezo.halloween.parade.R;
import bradezo.halloween.parade.Start;
import bradezo.halloween.parade.levels;
import util.PuzzlePiece;

/** Test support for the picture puzzles: the way in from the menu, a finger on the board, the board's pieces. */
public final class Touches {

    /** The menu (first character), the game's menu button, then the level at position in the grid: the game's Intent. */
    public static Intent level(int menuButtonId, int position) {
        return level(FromMenu.start(), menuButtonId, position);
    }

    /** The game's button on the given menu, then the level at position in the grid: the game's Intent. */
    public static Intent level(Start menu, int menuButtonId, int position) {
        levels grid = Robolectric.buildActivity(levels.class, FromMenu.click(menu, menuButtonId)).setup().get();
        ((GridView) grid.findViewById(R.id.gridview)).performItemClick(null, position, position);
        // The Intent the grid would start; the game activity itself is not launched.
        return shadowOf(grid).getNextStartedActivity();
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A finger put down at (x0, y0), moved to (x1, y1) and lifted there; then the board is drawn. */
    public static void drag(View board, int x0, int y0, int x1, int y1) {
        send(board, MotionEvent.ACTION_DOWN, x0, y0);
        // No move when the finger stays put, so a tap is just DOWN then UP.
        if (x1 != x0 || y1 != y0)
            send(board, MotionEvent.ACTION_MOVE, x1, y1);
        send(board, MotionEvent.ACTION_UP, x1, y1);
        // Drawn once into a throwaway bitmap, as a frame would be after the gesture.
        board.draw(new Canvas(Bitmap.createBitmap(board.getWidth(), board.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    public static void tap(View board, int x, int y) {
        drag(board, x, y, x, y);
    }

    /** Drags the piece from the middle of where it is onto the middle of its home. */
    public static void dragHome(View board, PuzzlePiece piece) {
        int w = piece.getWidth() / 2, h = piece.getHeight() / 2;
        // Middle to middle, so the drop lands inside the home cell whatever the piece's size.
        drag(board, piece.getX() + w, piece.getY() + h, piece.getCorrectX() + w, piece.getCorrectY() + h);
    }

    public static boolean home(PuzzlePiece piece) {
        // Only exact pixel positions count as home.
        return piece.getX() == piece.getCorrectX() && piece.getY() == piece.getCorrectY();
    }

    /** The board's private array of pieces. */
    @SuppressWarnings("unchecked")
    public static <T> T pieces(View board, String field) {
        try {
            // getDeclaredField looks at the board's own class only. A field declared only in a
            // superclass, or a missing one, fails as AssertionError.
            java.lang.reflect.Field f = board.getClass().getDeclaredField(field);
            f.setAccessible(true);
            return (T) f.get(board);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void send(View board, int action, int x, int y) {
        // Time 0 for every event. The event is recycled after dispatch, so the view must not keep
        // it.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        board.dispatchTouchEvent(event);
        event.recycle();
    }
}
