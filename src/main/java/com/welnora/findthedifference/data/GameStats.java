/*
 * Holds a fixed snapshot of recorded game totals and derives counts and averages from them when
 * asked. The constructor takes every total already summed. getWonCount adds the three medal
 * counts, and the per-win averages divide time, hints and misses by that sum, while the
 * per-difference time divides by differences found. Every average goes through one helper that
 * returns 0 for a zero count instead of dividing.
 */
package com.welnora.findthedifference.data;

/**
 * Totals and averages of the recorded games, as the stats screen shows them. Each recorded game is
 * a win with its medal (3 gold, 2 silver, 1 bronze), time, differences found, hints and misses;
 * losses and levels played are counts only. With no recorded game every average is 0.
 */
public class GameStats {
    private final int levelsPlayed;
    private final int lostCount;
    private final int goldCount;
    private final int silverCount;
    private final int bronzeCount;
    private final int differencesFound;
    private final int missCount;
    private final int hintsCount;
    /**
     * Kept as a long; the averages widen it to double before dividing.
     */
    private final long totalSeconds;

    public GameStats(int levelsPlayed, int lostCount, int goldCount, int silverCount, int bronzeCount,
                     int differencesFound, int missCount, int hintsCount, long totalSeconds) {
        this.levelsPlayed = levelsPlayed;
        this.lostCount = lostCount;
        this.goldCount = goldCount;
        this.silverCount = silverCount;
        this.bronzeCount = bronzeCount;
        this.differencesFound = differencesFound;
        this.missCount = missCount;
        this.hintsCount = hintsCount;
        this.totalSeconds = totalSeconds;
    }

    private static double average(double total, int count) {
        // Dividing a double by zero would give NaN or infinity, so a zero count is caught first;
        // 300 seconds over 4 wins gives 75.0.
        return count == 0 ? 0 : total / count;
    }

    public int getLevelsPlayed() {
        return levelsPlayed;
    }

    public int getGoldCount() {
        return goldCount;
    }

    public int getSilverCount() {
        return silverCount;
    }

    public int getBronzeCount() {
        return bronzeCount;
    }

    public int getLostCount() {
        return lostCount;
    }

    /** Every recorded win has a medal, so the wins are the medals. */
    public int getWonCount() {
        return goldCount + silverCount + bronzeCount;
    }

    public int getDifferencesFound() {
        return differencesFound;
    }

    public int getMissCount() {
        return missCount;
    }

    public int getHintsCount() {
        return hintsCount;
    }

    /** Seconds per won level. */
    public double getAverageLevelTime() {
        return average(totalSeconds, getWonCount());
    }

    /** Seconds per difference found. */
    public double getAverageDifferenceTime() {
        // Differs from getAverageLevelTime only in the divisor: 600 seconds with 3 wins and 30
        // differences gives 200.0 per level and 20.0 per difference.
        return average(totalSeconds, differencesFound);
    }

    public double getAverageHintsUsed() {
        return average(hintsCount, getWonCount());
    }

    /** Each miss costs a life. */
    public double getAverageLivesUsed() {
        // With 5 misses over 2 wins, this gives 2.5.
        return average(missCount, getWonCount());
    }
}
