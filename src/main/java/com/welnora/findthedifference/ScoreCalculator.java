/*
 * Turns a finished level's hints, mistakes and seconds into a 1 to 3 star rating and maps a rating
 * to a medal image name.
 */
package com.welnora.findthedifference;

public abstract class ScoreCalculator {
    /**
     * Each measure scores 0 to 3 points; 9 points rate 3 stars, 7 or 8 rate 2, anything less 1.
     * For 100 seconds, no mistakes and one hint: 2 + 3 + 2 = 7, so 2 stars.
     */
    static int rateLevel(int hintsUsed, int mistakes, int seconds) {
        int points = 0;

        if (seconds < 90) {
            points += 3;
        } else if (seconds < 120) {
            points += 2;
        } else if (seconds < 180) {
            points += 1;
        }

        if (mistakes == 0) {
            points += 3;
        } else if (mistakes < 2) {
            points += 2;
        } else if (mistakes < 3) {
            points += 1;
        }

        if (hintsUsed == 0) {
            points += 3;
        } else if (hintsUsed == 1) {
            points += 2;
        } else if (hintsUsed < 3) {
            points += 1;
        }

        if (points == 9) {
            return 3;
        } else if (points > 6) {
            return 2;
        } else {
            return 1;
        }
    }

    /**
     * Any value other than 3 or 2 maps to bronze.
     */
    static String medalImageName(int star) {
        if (star == 3) {
            return "medal_gold";
        } else if (star == 2) {
            return "medal_silver";
        } else {
            return "medal_bronze";
        }
    }
}
