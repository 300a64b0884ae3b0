package com.welnora.findthedifference.data;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import model.DiffEntry;

/**
 * A level's saved progress in a saved game (DisplayHelper.exportLevelData / importLevelData):
 * diffOffset the differences found, finished won, cellLow lives left, cellHigh hints used,
 * cellUnitLimit misses, ratingHigh and ratingLow the hint and lives timers (ms), elapsedTime
 * seconds played, rank the best medal, diffs each difference's found mark.
 */
public class LevelRecord {
    @SerializedName("cH")
    int cellHigh;
    @SerializedName("cL")
    int cellLow;
    @SerializedName("cUL")
    int cellUnitLimit;
    @SerializedName("dCo")
    int diffCount;
    @SerializedName("dFo")
    int diffOffset;
    @SerializedName("dif")
    ArrayList<DiffEntry> diffs;
    @SerializedName("eT")
    float elapsedTime;
    @SerializedName("fi")
    boolean finished;
    @SerializedName("id")
    int levelId;
    @SerializedName("rank")
    int rank;
    @SerializedName("rHT")
    float ratingHigh;
    @SerializedName("rLT")
    float ratingLow;

    public LevelRecord(int levelId, int diffOffset, boolean finished, int cellLow, int cellHigh, int cellUnitLimit, float ratingHigh, float ratingLow, float elapsedTime, int rank, ArrayList diffs) {
        this.levelId = levelId;
        this.diffOffset = diffOffset;
        this.finished = finished;
        this.cellLow = cellLow;
        this.cellHigh = cellHigh;
        this.cellUnitLimit = cellUnitLimit;
        this.ratingHigh = ratingHigh;
        this.ratingLow = ratingLow;
        this.elapsedTime = elapsedTime;
        this.rank = rank;
        // The count is taken once from the list size. A null list throws NullPointerException
        // here, and later changes to the list do not update diffCount.
        this.diffCount = diffs.size();
        this.diffs = diffs;
    }

    public int getCellLow() {
        return cellLow;
    }

    public int getCellHigh() {
        return cellHigh;
    }

    public int getCellUnitLimit() {
        return cellUnitLimit;
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public ArrayList getDiffs() {
        return diffs;
    }

    public int getDiffOffset() {
        return diffOffset;
    }

    public float getElapsedTime() {
        return elapsedTime;
    }

    public int getLevelId() {
        return levelId;
    }

    public int getRank() {
        return rank;
    }

    public float getRatingHigh() {
        return ratingHigh;
    }

    public float getRatingLow() {
        return ratingLow;
    }

    public boolean isFinished() {
        return finished;
    }
}
