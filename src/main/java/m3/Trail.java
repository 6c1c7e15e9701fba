package m3;

import java.util.List;

/** A walk over a picture's pixels: its start and the Direction of each step. */
public class Trail {
    /**
     * The first figure pixel met row by row, or (0, 0) when the picture has none.
     */
    private final int startX;
    private final int startY;
    /**
     * The list is kept as passed, so the caller's later changes show through moves().
     */
    private final List<Direction> moves;

    public Trail(int startX, int startY, List<Direction> moves) {
        this.startX = startX;
        this.startY = startY;
        this.moves = moves;
    }

    public int startX() {
        return startX;
    }

    public int startY() {
        return startY;
    }

    public List<Direction> moves() {
        return moves;
    }
}
