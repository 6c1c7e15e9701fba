package m3;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the outline of the figure in a picture. The background is the colour of the top-left
 * pixel; a pixel belongs to the figure when it differs clearly from it. The walk starts at the
 * first figure pixel met row by row and goes clockwise round the figure's border (Moore neighbour
 * tracing) until it enters the start again the way it first left it. stepCount is the number of
 * steps of the trail found last.
 */
public class TrailFinder {

    /**
     * This is static, so each find() on any instance overwrites it.
     */
    public static int stepCount;

    // Clockwise from east, in screen coordinates.
    private static final Direction[] DIRECTIONS = {Direction.E, Direction.SE, Direction.S, Direction.SW,
            Direction.W, Direction.NW, Direction.N, Direction.NE};
    /**
     * DX and DY share DIRECTIONS' indexes, and index (d + 4) % 8 is the opposite step.
     */
    private static final int[] DX = {1, 1, 0, -1, -1, -1, 0, 1};
    private static final int[] DY = {0, 1, 1, 1, 0, -1, -1, -1};

    private final int width;
    private final int height;
    private final int[] pixels;

    public TrailFinder(int width, int height, int[] pixels) {
        this.width = width;
        this.height = height;
        this.pixels = pixels;
    }

    public Trail find() {
        List<Direction> moves = new ArrayList<>();
        int start = -1;
        for (int i = 0; i < width * height && start < 0; i++) {
            if (inFigure(i % width, i / width)) {
                start = i;
            }
        }
        int startX = start < 0 ? 0 : start % width;
        int startY = start < 0 ? 0 : start / width;
        if (start >= 0) {
            int x = startX;
            int y = startY;
            // The pixel west of the start is background: it was scanned before it.
            int back = 4;
            int firstMove = -1;
            while (true) {
                int found = -1;
                // The search starts one step clockwise from back. k = 8 checks back itself last.
                for (int k = 1; k <= 8; k++) {
                    int d = (back + k) % 8;
                    if (inFigure(x + DX[d], y + DY[d])) {
                        found = d;
                        break;
                    }
                }
                // A lone pixel has no outline to walk.
                if (found < 0) {
                    break;
                }
                // The outline is closed once the walk stands on the start and would take its first
                // step again. Returning to the start alone is not enough, because a thin figure
                // passes it more than once.
                if (x == startX && y == startY && found == firstMove) {
                    break;
                }
                if (firstMove < 0) {
                    firstMove = found;
                }
                // The neighbour checked just before the found one is background; it is the next
                // search's starting point, seen from the new pixel.
                int prev = (found + 7) % 8;
                int bx = x + DX[prev];
                int by = y + DY[prev];
                x += DX[found];
                y += DY[found];
                // prev and found are adjacent directions, so the backtrack pixel always neighbours
                // the new pixel.
                back = directionOf(bx - x, by - y);
                moves.add(DIRECTIONS[found]);
            }
        }
        stepCount = moves.size();
        return new Trail(startX, startY, moves);
    }

    private boolean inFigure(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height) {
            return false;
        }
        int pixel = pixels[y * width + x];
        int background = pixels[0];
        int difference = 0;
        // Sums the absolute difference of all four bytes, alpha included, giving 0..1020. For
        // example, opaque white against 0xFFE0E0E0 gives 3 * 31 = 93, which counts as background.
        for (int shift = 0; shift < 32; shift += 8) {
            difference += Math.abs(((pixel >> shift) & 0xFF) - ((background >> shift) & 0xFF));
        }
        return difference > 96;
    }

    private static int directionOf(int dx, int dy) {
        for (int d = 0; d < 8; d++) {
            if (DX[d] == dx && DY[d] == dy) {
                return d;
            }
        }
        // Falls back to W when the offset is not a neighbour.
        return 4;
    }
}
