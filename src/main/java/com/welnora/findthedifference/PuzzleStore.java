package com.welnora.findthedifference;

import android.content.Context;

import com.welnora.findthedifference.data.DiffProgress;

import exceptions.LevelLoadException;

/**
 * Source of menu levels for the current filter. Some methods take a level id and others a row
 * position; getLevelIndex gives a row's place among the level rows.
 */
abstract class PuzzleStore {
    public abstract int getRowCount();

    abstract int getCount();

    abstract int getLevelIndex(int position);

    abstract boolean hasUnsolved();

    abstract boolean hasWon();

    abstract boolean isEmpty();

    abstract boolean isLoaded();

    abstract boolean isHeaderRow(int position);

    abstract void loadFilter(Context context, FilterMode filterMode);

    abstract Integer getMoreGamesRow();

    abstract DiffProgress getProgress(int id) throws LevelLoadException;

    abstract boolean isLevelRow(int position);

    abstract boolean isHouseAdRow(int position);

    abstract boolean isMoreLevelsRow(int position);

    abstract boolean isMoreGamesRow(int position);

    abstract Integer getMoreLevelsRow();

    abstract void reloadLevel(int id) throws LevelLoadException;

    abstract MenuItem getRow(int position);

    abstract DiffProgress getProgressByIndex(int levelIndex) throws LevelLoadException;

    abstract DiffProgress getCurrentProgress() throws LevelLoadException;

    /**
     * Choice passed to loadFilter to decide which levels are listed.
     */
    public enum FilterMode {
        ALL,
        UNSOLVED,
        WON,
    }

}
