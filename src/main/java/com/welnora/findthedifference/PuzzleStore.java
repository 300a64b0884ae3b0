package com.welnora.findthedifference;

import android.content.Context;

import com.welnora.findthedifference.data.DiffProgress;

import exceptions.LevelLoadException;

/**
 * Source of menu levels for the current filter. Some methods take a level id and others a level
 * index; getLevelIndex converts an id to an index.
 */
abstract class PuzzleStore {
    public abstract int getSelectedFilter();

    abstract int getCount();

    abstract int getLevelIndex(int id);

    abstract boolean isLocked();

    abstract boolean hasUnsolved();

    abstract boolean isEmpty();

    abstract boolean isLoaded();

    abstract boolean isLockedAt(int levelIndex);

    abstract void loadFilter(Context context, FilterMode filterMode);

    abstract Integer getFirstUnsolved();

    abstract DiffProgress getProgress(int id) throws LevelLoadException;

    abstract boolean isWon(int levelIndex);

    abstract boolean isSolved(int levelIndex);

    abstract boolean isFavorite(int levelIndex);

    abstract boolean isSkipped(int levelIndex);

    abstract Integer getLastId();

    abstract void markSolved(int id) throws LevelLoadException;

    abstract MenuItem getPuzzle(int levelIndex);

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
