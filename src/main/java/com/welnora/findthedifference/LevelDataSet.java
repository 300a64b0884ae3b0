/*
 * Builds the ordered rows of the levels list and answers questions about them by position. The
 * constructor copies the levels and sorts them by index, reads the store's more-levels and
 * house-ad flags once, and then calls loadFilter. loadFilter clears and refills rows together with
 * levelOrdinals, so both lists stay the same length. The row-kind queries and getLevelIndex read
 * those lists by position, while the progress lookups work on the sorted levels and throw
 * LevelLoadException when the set has no data. reloadLevel swaps one level's progress in both
 * levels and its row without changing the row count.
 */
package com.welnora.findthedifference;

import android.content.Context;

import com.welnora.findthedifference.data.DiffProgress;

import java.util.ArrayList;
import java.util.Collections;

import app.cytevio.CyteVioHelper;
import exceptions.DataAccessException;
import exceptions.LevelLoadException;

/**
 * The rows of the levels list for one filter: a header, a row per level of the filter, then the
 * more-levels row (while the store has more levels to get), the house-ad row (a stored house ad,
 * shown to users who are not ad-free) and the more-games row.
 * Everything that needs the store is read in the constructor, which runs off the UI thread, so
 * loadFilter only rebuilds the rows.
 */
class LevelDataSet extends PuzzleStore {
    private final ArrayList<DiffProgress> levels;
    private final ArrayList<MenuItem> rows = new ArrayList<>();
    /**
     * Holds one entry per row, parallel to rows, giving the number of level rows before it. With
     * three levels, the header and the first level both get 0, the next levels get 1 and 2, and
     * every trailing row gets 3.
     */
    private final ArrayList<Integer> levelOrdinals = new ArrayList<>();
    private final Context context;
    private final boolean loaded;
    private final boolean moreLevels;
    private final boolean houseAd;
    private final String headerTitle;
    /**
     * The number of level rows added so far in the current loadFilter pass; once the pass ends,
     * the number of level rows.
     */
    private int levelRowCount;
    /**
     * Null while this filter shows no more-levels row, or while the set is not loaded.
     */
    private Integer moreLevelsRow;
    private Integer moreGamesRow;

    /**
     * An empty set, not loaded, shown until the first load arrives.
     */
    LevelDataSet() {
        levels = new ArrayList<>();
        context = null;
        loaded = false;
        moreLevels = false;
        houseAd = false;
        headerTitle = null;
    }

    LevelDataSet(ArrayList<DiffProgress> progress, Context context, FilterMode filterMode) {
        this.context = context.getApplicationContext();
        // The list is copied, so sorting leaves the caller's list in its order; a null progress
        // gives an empty set that is not loaded.
        levels = progress == null ? new ArrayList<>() : new ArrayList<>(progress);
        // Sorted by getIndex, so the rows, getProgressByIndex and getCurrentProgress all follow
        // level order.
        Collections.sort(levels, (a, b) -> Integer.compare(a.getIndex(), b.getIndex()));
        loaded = progress != null;
        DisplayHelper store = DisplayHelper.getInstance(this.context);
        // Any status other than NOTHING_MORE counts as more levels to get.
        moreLevels = store.getMoreLevelsStatus(this.context) != DisplayHelper.NOTHING_MORE;
        // The house-ad row needs all three conditions: the feature flag, a user who is not ad-free
        // and a cached dialog.
        houseAd = DisplayHelper.cyteVioEnabled && !store.isAdFree(this.context)
                && CyteVioHelper.readCachedDialog(this.context) != null;
        headerTitle = this.context.getString(R.string.levels_section_title);
        // Called last, once every field that loadFilter reads has been set.
        loadFilter(this.context, filterMode);
    }

    /**
     * A filter that would list no level (Won with nothing won, Unsolved with nothing left) lists
     * all levels, as LevelsActivity.updateFilterTabs then marks All as the chosen tab.
     */
    @Override
    void loadFilter(Context context, FilterMode filterMode) {
        // Every pass starts from empty lists, so loading a filter twice never doubles the rows.
        rows.clear();
        levelOrdinals.clear();
        levelRowCount = 0;
        moreLevelsRow = null;
        moreGamesRow = null;
        // A set that is not loaded keeps no rows at all, not even the header or the more-games
        // row.
        if (!loaded) {
            return;
        }
        FilterMode mode = filterMode == null ? FilterMode.ALL : filterMode;
        // && binds tighter than ||, so either empty case alone falls back to ALL.
        if (mode == FilterMode.WON && !hasWon() || mode == FilterMode.UNSOLVED && !hasUnsolved()) {
            mode = FilterMode.ALL;
        }
        addRow(new MenuItem(MenuItem.ItemKind.HEADER, headerTitle));
        for (DiffProgress level : levels) {
            // Under WON a level passes when it is complete; under any other mode, such as
            // UNSOLVED, it passes when it is not. With level 1 won and level 2 open, WON lists 1
            // and UNSOLVED lists 2.
            if (mode == FilterMode.ALL || (mode == FilterMode.WON) == level.isComplete()) {
                addRow(new MenuItem(level, MenuItem.ItemKind.LEVEL));
            }
        }
        if (moreLevels && mode != FilterMode.WON) {
            // The size is read before addRow, so it is the index the new row receives.
            moreLevelsRow = rows.size();
            addRow(new MenuItem(MenuItem.ItemKind.MORE_LEVELS, null));
        }
        if (houseAd) {
            addRow(new MenuItem(MenuItem.ItemKind.DIFF_VERSION, null));
        }
        // The more-games row is always the last row of every loaded filter.
        moreGamesRow = rows.size();
        addRow(new MenuItem(MenuItem.ItemKind.MORE_GAMES, null));
    }

    private void addRow(MenuItem item) {
        // The ordinal is stored before the count is raised, so a level row gets the number of
        // level rows before it, not counting itself.
        levelOrdinals.add(levelRowCount);
        rows.add(item);
        if (item.isLevel()) {
            levelRowCount++;
        }
    }

    private boolean isKind(int position, MenuItem.ItemKind kind) {
        // An out-of-range position answers false for every kind instead of throwing.
        if (position < 0 || position >= rows.size()) {
            return false;
        }
        MenuItem item = rows.get(position);
        switch (kind) {
            case LEVEL:
                return item.isLevel();
            case HEADER:
                return item.isHeader();
            case MORE_LEVELS:
                return item.isMoreLevels();
            case MORE_GAMES:
                return item.isMoreGames();
            // Any kind not listed above, such as DIFF_VERSION, checks for the house-ad row.
            default:
                return item.isDiffVersion();
        }
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    /** Level rows in the list. */
    @Override
    int getCount() {
        return levelRowCount;
    }

    /** How many level rows come before this row: its place in the grid's columns. */
    @Override
    int getLevelIndex(int position) {
        // An out-of-range position gives 0, the same value as the header and the first level row.
        return position >= 0 && position < levelOrdinals.size() ? levelOrdinals.get(position) : 0;
    }

    /** Some level is not won yet (the Unsolved tab shows). */
    @Override
    boolean hasUnsolved() {
        return getRemainingCount() > 0;
    }

    /** Some level is won (the Won tab shows). */
    @Override
    boolean hasWon() {
        // With no levels, both hasWon and hasUnsolved are false.
        return getRemainingCount() < levels.size();
    }

    @Override
    boolean isEmpty() {
        return getCount() == 0;
    }

    @Override
    boolean isLoaded() {
        return loaded;
    }

    @Override
    boolean isHeaderRow(int position) {
        return isKind(position, MenuItem.ItemKind.HEADER);
    }

    @Override
    boolean isLevelRow(int position) {
        return isKind(position, MenuItem.ItemKind.LEVEL);
    }

    @Override
    boolean isHouseAdRow(int position) {
        return isKind(position, MenuItem.ItemKind.DIFF_VERSION);
    }

    @Override
    boolean isMoreLevelsRow(int position) {
        return isKind(position, MenuItem.ItemKind.MORE_LEVELS);
    }

    @Override
    boolean isMoreGamesRow(int position) {
        return isKind(position, MenuItem.ItemKind.MORE_GAMES);
    }

    /** The more-levels row, or null when the store has nothing more. */
    @Override
    Integer getMoreLevelsRow() {
        return moreLevelsRow;
    }

    /**
     * The more-games row: LevelsActivity sends its tap to AppLinkHelper.onMoreGamesRowTap, which
     * opens the maker's other games.
     */
    @Override
    Integer getMoreGamesRow() {
        return moreGamesRow;
    }

    @Override
    MenuItem getRow(int position) {
        // Unlike the is…Row checks, an out-of-range position here throws IndexOutOfBoundsException
        // from ArrayList.get.
        return rows.get(position);
    }

    /** Levels not won yet, over all levels whatever the filter. */
    int getRemainingCount() {
        // Walks every level on each call, so hasWon and hasUnsolved each cost one full pass.
        int remaining = 0;
        for (DiffProgress level : levels) {
            if (!level.isComplete()) {
                remaining++;
            }
        }
        return remaining;
    }

    @Override
    DiffProgress getProgress(int id) throws LevelLoadException {
        // id is a level's getIndex value, not its place in the list; positionOf maps one to the
        // other.
        return levels.get(positionOf(id));
    }

    /** The level at this place in the list of all levels, or null past its end. */
    @Override
    DiffProgress getProgressByIndex(int levelIndex) throws LevelLoadException {
        if (!loaded) {
            throw new LevelLoadException("levels not loaded");
        }
        // Unlike getProgress, the argument here is a place in the sorted list, so 0 means the
        // level with the lowest index.
        return levelIndex >= 0 && levelIndex < levels.size() ? levels.get(levelIndex) : null;
    }

    /** The first level not won yet. */
    @Override
    DiffProgress getCurrentProgress() throws LevelLoadException {
        if (!loaded) {
            throw new LevelLoadException("levels not loaded");
        }
        for (DiffProgress level : levels) {
            if (!level.isComplete()) {
                return level;
            }
        }
        // Throws rather than returning null when every level is won, so callers must expect the
        // exception.
        throw new LevelLoadException("every level is won");
    }

    /**
     * Reads the level's progress from the store again (after it was reset) into the set and its
     * row; the rows themselves stay, so the list's adapter stays in step.
     */
    @Override
    void reloadLevel(int id) throws LevelLoadException {
        // Looked up first, so an unknown id or an unloaded set fails before the store is read.
        int position = positionOf(id);
        DiffProgress fresh;
        try {
            fresh = DisplayHelper.getInstance(context).getLevelProgress(id, context);
        } catch (DataAccessException e) {
            throw new LevelLoadException("could not read level " + id, e);
        }
        if (fresh == null) {
            throw new LevelLoadException("no progress for level " + id);
        }
        levels.set(position, fresh);
        // Every row whose level has this id gets the fresh progress too, so the rows and levels
        // agree.
        for (MenuItem item : rows) {
            if (item.isLevel() && item.getInfo() != null && item.getInfo().getIndex() == id) {
                item.setInfo(fresh);
            }
        }
    }

    private int positionOf(int id) throws LevelLoadException {
        if (!loaded) {
            throw new LevelLoadException("levels not loaded");
        }
        // A linear scan by getIndex; if indexes repeat, the first match wins.
        for (int i = 0; i < levels.size(); i++) {
            if (levels.get(i).getIndex() == id) {
                return i;
            }
        }
        throw new LevelLoadException("no level " + id);
    }
}
