/*
 * Takes a snapshot of a LevelState's counters, timers and medal, plus one found mark per
 * difference, and returns them through plain getters. getDiffs returns the stored list itself, so
 * changes a caller makes to it are seen by every later reader.
 */
package com.welnora.findthedifference.data;

import com.welnora.findthedifference.LevelState;

import java.util.ArrayList;
import java.util.Iterator;

import model.Difference;
import model.DiffEntry;

public class LevelData {
    ArrayList diffs;
    boolean completed;
    int mistakes;
    int pendingHints;
    int hints;
    float livesTimer;
    float elapsedSeconds;
    int foundCount;
    int medal;
    int diffTotal;
    int lives;
    int levelId;
    float hintTimer;
    int hintsUsed;

    /**
     * Copies a LevelState at construction. takePendingHints() is called twice, and pendingHints and
     * hints each get one result, in that order.
     */
    public LevelData(LevelState levelState) {
        this.levelId = levelState.getLevelId();
        this.foundCount = levelState.countSolved();
        this.completed = levelState.isWon();
        this.lives = levelState.getLives();
        this.hintsUsed = levelState.getHintsUsed();
        this.mistakes = levelState.getMistakes();
        this.pendingHints = levelState.takePendingHints();
        this.hints = levelState.takePendingHints();
        this.hintTimer = levelState.getHintTimeLeft();
        this.livesTimer = levelState.getLivesTimeLeft();
        this.elapsedSeconds = levelState.getElapsedSeconds();
        this.medal = levelState.getWinBonus();
        // A new list, so later changes to the state's item list do not change this snapshot's
        // entries.
        this.diffs = new ArrayList();
        ArrayList items = levelState.getItems();
        // diffTotal is the number of differences and is separate from foundCount, which comes from
        // countSolved(). For example, 5 differences give diffTotal 5.
        this.diffTotal = items.size();
        Iterator it = items.iterator();
        while (it.hasNext()) {
            Difference next = (Difference) it.next();
            // Each difference becomes an entry holding its id and 1 if found or 0 if not. For
            // example, ids 4 and 7, with only 4 found, give (4, 1) and (7, 0).
            this.diffs.add(new DiffEntry(next.getId(), next.isFound() ? 1 : 0));
        }
    }

    public int getLives() {
        return this.lives;
    }

    public int getHintsUsed() {
        return this.hintsUsed;
    }

    public int getMistakes() {
        return this.mistakes;
    }

    public ArrayList getDiffs() {
        return this.diffs;
    }

    public int getFoundCount() {
        return this.foundCount;
    }

    public float getElapsedSeconds() {
        return this.elapsedSeconds;
    }

    public int getLevelId() {
        return this.levelId;
    }

    public int getMedal() {
        return this.medal;
    }

    public float getHintTimer() {
        return this.hintTimer;
    }

    public float getLivesTimer() {
        return this.livesTimer;
    }

    public boolean isCompleted() {
        return this.completed;
    }
}
