package a5;

import java.util.ArrayList;
import java.util.List;

/**
 * Sokoban levels; the levels grid shows one icon per entry.
 */
public class LevelData {
    public static List<String[]> levels = new ArrayList<>();
}
