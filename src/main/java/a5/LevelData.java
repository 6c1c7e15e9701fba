package a5;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Sokoban levels; the levels grid shows one icon per entry. Each level is its rows of text:
 * '#' wall, ' ' floor, '.' target, '$' box, '*' box on a target, '@' player, '+' player on a
 * target. The levels grow in size and each has as many boxes as targets.
 */
public class LevelData {
    /**
     * Every row of a level has the same length, 6 to 8 characters. A leading space sits outside
     * the wall, so it is padding rather than floor the player can reach.
     */
    public static List<String[]> levels = new ArrayList<>(Arrays.asList(
            new String[]{
                    "######",
                    "#  . #",
                    "#@$$.#",
                    "#    #",
                    "######"},
            new String[]{
                    "#######",
                    "#.    #",
                    "# $#$ #",
                    "#. @  #",
                    "#######"},
            new String[]{
                    " #####",
                    "##   #",
                    "#  $ #",
                    "# #.@#",
                    "# .$ #",
                    "######"},
            new String[]{
                    "#######",
                    "#.    #",
                    "# $## #",
                    "#  $. #",
                    "##  @ #",
                    "#######"},
            new String[]{
                    "  ######",
                    "  #    #",
                    "###$## #",
                    "#.  $  #",
                    "#  .#@ #",
                    "## $.  #",
                    " #######"}));
}
