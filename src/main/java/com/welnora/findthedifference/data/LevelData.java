package com.welnora.findthedifference.data;

import com.welnora.findthedifference.LevelState;

import java.util.ArrayList;
import java.util.Iterator;

import model.Difference;
import model.DiffEntry;

public class LevelData {
    ArrayList diffs;
    boolean completed;
    int tileCount;
    int maxHints;
    int hints;
    float endScale;
    float aspect;
    int diffCount;
    int timeLimit;
    int diffTotal;
    int width;
    int levelId;
    float startScale;
    int height;

    /**
     * Copies a LevelState at construction. takePendingHints() is called twice, and maxHints and
     * hints each get one result, in that order.
     */
    public LevelData(LevelState levelState) {
        this.levelId = levelState.getHintLimit();
        this.diffCount = levelState.countSolved();
        this.completed = levelState.isWon();
        this.width = levelState.getRemainingHints();
        this.height = levelState.getHintsUsed();
        this.tileCount = levelState.getMistakes();
        this.maxHints = levelState.takePendingHints();
        this.hints = levelState.takePendingHints();
        this.startScale = levelState.getHintProgress();
        this.endScale = levelState.getTimeLimit();
        this.aspect = levelState.getElapsedSeconds();
        this.timeLimit = levelState.getWinBonus();
        // One DiffEntry per difference: its id plus 1 if found, else 0.
        this.diffs = new ArrayList();
        ArrayList items = levelState.getItems();
        // diffTotal is the number of differences and is separate from diffCount, which comes from
        // countSolved(). For example, 5 differences give diffTotal 5.
        this.diffTotal = items.size();
        Iterator it = items.iterator();
        while (it.hasNext()) {
            Difference next = (Difference) it.next();
            this.diffs.add(new DiffEntry(next.getId(), next.isFound() ? 1 : 0));
        }
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    public int getTileCount() {
        return this.tileCount;
    }

    /**
     * Returns the internal list, so changes made by callers alter this object.
     */
    public ArrayList getDiffs() {
        return this.diffs;
    }

    public int getDiffCount() {
        return this.diffCount;
    }

    public float getAspect() {
        return this.aspect;
    }

    public int getLevelId() {
        return this.levelId;
    }

    public int getTimeLimit() {
        return this.timeLimit;
    }

    public float getStartScale() {
        return this.startScale;
    }

    public float getEndScale() {
        return this.endScale;
    }

    public boolean isCompleted() {
        return this.completed;
    }
}
