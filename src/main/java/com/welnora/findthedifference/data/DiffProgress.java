/*
 * Immutable snapshot of one level's progress, read through counts and state checks. For example, 3
 * found of 5 is in progress, and 0 of 5 is untouched.
 */
package com.welnora.findthedifference.data;

public class DiffProgress {
    private final int index;
    private final boolean played;
    private final int foundCount;
    private final int totalCount;
    private final boolean forcedComplete;
    private final int score;

    public DiffProgress(int index, boolean played, int foundCount, int totalCount, int score) {
        this.index = index;
        this.played = played;
        this.foundCount = foundCount;
        this.totalCount = totalCount;
        // The first constructor completes only on an exact match, while the second can mark a
        // level complete with differences left. With 0 of 0, a level is both untouched and
        // complete.
        this.forcedComplete = foundCount == totalCount;
        this.score = score;
    }
    public DiffProgress(int index,boolean played, boolean forcedComplete, int foundCount, int totalCount, int score) {
        this.index = index;
        this.played = played;
        this.foundCount = foundCount;
        this.totalCount = totalCount;
        this.forcedComplete = forcedComplete;
        this.score = score;
    }

    public int getFoundCount() {
        return foundCount;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public int getIndex() {
        return index;
    }

    public int getScore() {
        return score;
    }

    public boolean isInProgress() {
        return foundCount > 0 && foundCount < totalCount;
    }
    public boolean isUntouched() {
        return foundCount == 0;
    }
    public boolean isComplete() {
        return forcedComplete || foundCount == totalCount;
    }

}
