/*
 * Holds values copied once from a LevelState, so later changes to that state are not seen through
 * the getters. enabled and hintsEnabled are always true.
 */
package com.welnora.findthedifference.data;

import com.welnora.findthedifference.LevelState;

public class GameConfig {
    private final int bestScore;
    private final int columns;
    private final boolean enabled;
    private final boolean hintsEnabled;
    private int level;
    private final int padding;
    private final int rows;
    private final float scale;
    private final int tileSize;
    private final int timeLimit;

    /**
     * Each field takes one LevelState getter's result as it stands; elapsed seconds goes into the
     * float field and the rest into ints.
     */
    public GameConfig(LevelState levelState) {
        this.level = levelState.getLevelId();
        this.enabled = true;
        this.hintsEnabled = true;
        this.columns = levelState.countSolved();
        this.scale = levelState.getElapsedSeconds();
        this.rows = levelState.getItemCount();
        this.tileSize = levelState.getLives();
        this.padding = levelState.getHintsUsed();
        this.timeLimit = levelState.getMistakes();
        this.bestScore = levelState.getWinBonus();
    }

    public int getTileSize() {
        return tileSize;
    }

    public int getRows() {
        return rows;
    }

    public int getColumns() {
        return columns;
    }

    public int getPadding() {
        return padding;
    }

    public int getLevel() {
        return level;
    }

    public int getBestScore() {
        return bestScore;
    }

    public int getTimeLimit() {
        return timeLimit;
    }

    public float getScale() {
        return scale;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
