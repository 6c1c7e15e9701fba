package m3;

/** One step of a Trail to a neighbouring pixel; y grows downward, so N is y - 1. */
public enum Direction {
    /**
     * This order differs from TrailFinder's clockwise table, so ordinal() is not a TrailFinder
     * direction index.
     */
    E, W, N, S, NE, NW, SE, SW
}
