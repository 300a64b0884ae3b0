/*
 * One DisplayHelper per process answers every question about levels, progress, settings, counters
 * and stats, and a new one replaces it when a different application context arrives. Level
 * definitions are parsed lazily into LevelInfo and cached. Per-level progress is one Progress row,
 * and every single-level write goes through writeProgress so the best medal survives. Won games go
 * to a separate table that feeds getStats and the average times. The playable count is raised by
 * onPackInstalled and capped by the data file, and every method taking a level id checks it
 * through level().
 */
package com.welnora.findthedifference;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Point;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.welnora.findthedifference.data.DiffProgress;
import com.welnora.findthedifference.data.GameStats;
import com.welnora.findthedifference.data.LevelData;
import com.welnora.findthedifference.data.LevelRecord;
import com.welnora.findthedifference.data.UserProfile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.TreeMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import app.download.PackDownloadController;
import exceptions.DataAccessException;
import model.DiffEntry;
import model.Difference;
import util.AdConfigKeys;
import utils.DensityUtils;

/**
 * The game's store. Settings and counters are kept in SharedPreferences, level progress and the
 * won games (for the stats) in SQLite, and the levels themselves come from res/raw/levels.json,
 * read once. Level ids run from 0; the first BUNDLED_LEVELS are available at once, the others once
 * the asset pack that holds them is installed (onPackInstalled).
 * <p>
 * One instance per application; the methods take the Context last, as their callers pass it, and
 * read the settings through it. A level id that is not available gives a DataAccessException.
 */
public class DisplayHelper {
    /** House ads between levels: on until the advertised app is found installed. */
    public static boolean cyteVioEnabled = false;

    /**
     * Available without any pack: ids 0 to 3.
     */
    private static final int BUNDLED_LEVELS = 4;
    /** getMoreLevelsStatus when every level of the data file is available: no more levels to get. */
    static final int NOTHING_MORE = 781;

    private static final String PREFERENCES = "game_settings";
    private static final String MUSIC = "music", SOUND = "sound", VIBRATION = "vibration",
            DOUBLE_TAP = "double_tap", COUNTERS = "counters",
            MUSIC_THEME = "music_theme", SOUND_THEME = "sound_theme", TUTORIAL_SEEN = "tutorial_seen",
            FEEDBACK_SENT = "feedback_sent", RATED = "rated",
            HOUSE_AD_HANDLED = "house_ad_handled", HOUSE_AD_VERSION = "house_ad_version",
            DOWNLOAD_FAILED = "download_failed", LEVEL_COUNT = "level_count",
            CURRENT_LEVEL = "current_level", START_COUNT = "start_count",
            TIMES_PLAYED = "times_played", INTERSTITIAL_COUNT = "interstitial_count",
            GAMES_LOST = "games_lost";

    private static DisplayHelper instance;

    private final Context appContext;
    /**
     * Owned by this instance and closed when getInstance replaces the store.
     */
    private final Database database;
    /**
     * Null until levels() has parsed the data file; after that it is indexed by level id.
     */
    private LevelInfo[] levels;

    private DisplayHelper(Context appContext) {
        this.appContext = appContext;
        this.database = new Database(appContext);
    }

    public static synchronized DisplayHelper getInstance(Context context) {
        // The contexts are compared by identity, so any other application object replaces the
        // store, and the old database helper is closed first.
        Context app = context.getApplicationContext();
        // A new application (as in each Robolectric test) gets a new store.
        if (instance == null || instance.appContext != app) {
            if (instance != null) {
                instance.database.close();
            }
            instance = new DisplayHelper(app);
        }
        return instance;
    }

    /**
     * The store the app already opened, for callers that hold no Context (StatsRecorder): they run
     * after the game screen loaded its level through getInstance.
     */
    public static synchronized DisplayHelper getOpenInstance() {
        // Null when getInstance has not yet been called in this process.
        return instance;
    }

    public static SharedPreferences getPreferences(Context context) {
        // Always resolved through the application context, so every caller reads the same
        // preferences file whatever Context it passes.
        return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /** Opens the database, reads the level data and sets the house-ad switch; off the UI thread. */
    public static void initialize(Context context) {
        DisplayHelper store = getInstance(context);
        // Parsing the JSON and opening the database here spares the first UI call both costs. A
        // broken data file throws DataAccessException at this point.
        store.levels();
        store.database.getWritableDatabase();
        // The house-ad switch starts on unless an earlier run stored that the advertised app was
        // handled.
        cyteVioEnabled = !getPreferences(context).getBoolean(HOUSE_AD_HANDLED, false);
    }

    /** Re-applies the full-screen display, e.g. after a result screen has been shown. */
    public static void updateDisplay(MusicBoundActivity activity) {
        activity.applyImmersiveMode();
    }

    /** The rank button shows once enough levels are won, until the player rated or wrote to us. */
    public static boolean isRankButtonEnabled(Context context) {
        DisplayHelper store = getInstance(context);
        // The comparison is strict: with a threshold of 5, the button appears at the sixth level
        // with a medal.
        return store.getRankScore(context) > FirebaseRemoteConfig.getInstance().getLong(AdConfigKeys.RANK_BUTTON_THRESHOLD)
                && !store.isFeedbackEmailSent(context) && !store.isRankDone(context);
    }

    // ---------------------------------------------------------------- levels and progress

    public LevelState getLevel(int id, Context context) {
        // level() rejects an id that is not yet unlocked before anything is read from the
        // database.
        LevelInfo info = level(id);
        Progress saved = readProgress(id);
        LevelState state = new LevelState();
        state.setLevelId(id);
        for (int i = 0; i < info.ids.length; i++) {
            Difference difference = new Difference(info.ids[i], info.shapes[i], info.points[i], info.positions[i]);
            // A difference counts as found only when a saved row exists and lists its id. Ids in
            // the row that the level no longer has are ignored.
            difference.setFound(saved != null && saved.found.contains(info.ids[i]));
            state.addItem(difference);
        }
        // The pause screen shows "photography by" the author and the licence text.
        state.setTitle(info.title);
        state.setAuthor(info.author);
        state.setLicenseText(info.title + " · " + info.licenseName);
        if (saved == null) {
            state.resetLivesAndTimers();
        } else {
            // Every saved counter and timer is restored as stored, and the medal comes back as the
            // win bonus.
            state.setElapsedSeconds(saved.seconds);
            state.setHintsUsed(saved.hints);
            state.setMistakes(saved.mistakes);
            state.setWinBonus(saved.score);
            state.setLives(saved.lives);
            state.setLivesTimeLeft(saved.livesTimer);
            state.setHintTimeLeft(saved.hintTimer);
            state.setResult(LevelState.resultFromCode(saved.result));
            // Reads as (result < 0) || (result == 0 && lives <= 0). A won level (1) is never reset
            // here, even with no lives left.
            if (saved.result < 0 || saved.result == 0 && saved.lives <= 0) {
                // A lost level (also one imported without its result) opens as a new try: lives
                // and timers refilled, differences kept.
                state.resetLevel();
            }
        }
        // Opening a level makes it the current one, which getCurrentLevel and getNextLevelId read
        // later.
        put(context, CURRENT_LEVEL, id);
        return state;
    }

    /** Saves a level being played (on pause). */
    public void saveLevelState(LevelState state, Context context) {
        Progress p = new Progress();
        // Items come back untyped, so each is cast to Difference. Only the ids of found
        // differences are stored.
        for (Object item : state.getItems()) {
            Difference difference = (Difference) item;
            if (difference.isFound()) {
                p.found.add(difference.getId());
            }
        }
        // Values are copied as they are; writeProgress then keeps the higher of this medal and the
        // stored one.
        p.result = state.getResultCode();
        p.score = state.getWinBonus();
        p.seconds = state.getElapsedSeconds();
        p.hints = state.getHintsUsed();
        p.mistakes = state.getMistakes();
        p.lives = state.getLives();
        p.livesTimer = state.getLivesTimeLeft();
        p.hintTimer = state.getHintTimeLeft();
        writeProgress(state.getLevelId(), p);
    }

    /** Saves a level at its end; it was won when completed, otherwise lost when no life is left. */
    public void saveLevelData(LevelData data, Context context) {
        Progress p = new Progress();
        p.addFound(data.getDiffs());
        // Nested ternary: a completed level gives 1, otherwise no lives gives -1, otherwise 0 for
        // an open level. A level completed with 0 lives still counts as won.
        p.result = data.isCompleted() ? 1 : data.getLives() <= 0 ? -1 : 0;
        p.score = data.getMedal();
        p.seconds = data.getElapsedSeconds();
        p.hints = data.getHintsUsed();
        p.mistakes = data.getMistakes();
        p.lives = data.getLives();
        p.livesTimer = data.getLivesTimer();
        p.hintTimer = data.getHintTimer();
        writeProgress(data.getLevelId(), p);
    }

    /** Starts a level over; its best medal stays (the one caller passes keepMedal true). */
    public void resetLevel(int id, Context context, boolean keepMedal) {
        // Called for its check: an unavailable id throws before any row is written.
        level(id);
        // A fresh Progress has nothing found, result 0 and full lives. writeProgress carries the
        // stored medal over into it.
        writeProgress(id, new Progress());
    }

    /** Forgets the progress of every level; settings, packs and stats stay. */
    public void resetProgress(Context context) {
        // Deletes every levels row but leaves won_games, so the stats survive.
        database.getWritableDatabase().delete("levels", null, null);
        // The current level is forgotten too, so getCurrentLevel falls back to 0.
        getPreferences(context).edit().remove(CURRENT_LEVEL).apply();
    }

    public ArrayList<DiffProgress> getLevelProgressList(Context context) {
        // One query for all rows instead of one per level. Ids with no row map to null, which
        // progressOf turns into unplayed.
        Map<Integer, Progress> saved = readAllProgress();
        ArrayList<DiffProgress> list = new ArrayList<>();
        int count = getLevelCount(context);
        for (int id = 0; id < count; id++) {
            // Every available level gets an entry, played or not, so the list has exactly
            // getLevelCount entries in id order.
            list.add(progressOf(id, saved.get(id)));
        }
        return list;
    }

    public DiffProgress getLevelProgress(int id, Context context) {
        level(id);
        return progressOf(id, readProgress(id));
    }

    public DiffProgress loadSave(int id, Context context) {
        return getLevelProgress(id, context);
    }

    /** The level last opened, or 0. */
    public int getCurrentLevel(Context context) {
        int current = getPreferences(context).getInt(CURRENT_LEVEL, 0);
        // A stored id at or past the available count also gives 0.
        return current < getLevelCount(context) ? current : 0;
    }

    /** The level after the one last opened, round to the first. */
    public int getNextLevelId(Context context) {
        // The modulo wraps: with 4 levels and current level 3, the next level is 0.
        return (getCurrentLevel(context) + 1) % getLevelCount(context);
    }

    /** The first unfinished level after the given one, round to the first; -1 when none is left. */
    public int getNextLevelId(Context context, int id) {
        return firstUnfinished(context, id, false);
    }

    /** The first unfinished level; -1 when all are complete. */
    public int getFallbackLevelId(Context context) {
        // Starts at 0 and includes it, so level 0 itself is checked first.
        return firstUnfinished(context, 0, true);
    }

    /** The first unfinished level from the given one on, round to the first; -1 when none is left. */
    public int getFirstLevelNotPlayedOrNotFinish(Context context, int from) {
        return firstUnfinished(context, from, true);
    }

    public UserProfile getPictureInfo(int id, Context context) {
        LevelInfo info = level(id);
        return new UserProfile(info.author, info.title, info.licenseName, info.licenseUrl, info.pictureUrl);
    }

    /** The saved levels, for a saved game. */
    public ArrayList<LevelRecord> exportLevelData(Context context) {
        ArrayList<LevelRecord> records = new ArrayList<>();
        for (Map.Entry<Integer, Progress> row : readAllProgress().entrySet()) {
            int id = row.getKey();
            Progress p = row.getValue();
            // Rows with ids past the data file are left out of the export.
            if (id >= levels().length) {
                continue;
            }
            ArrayList<DiffEntry> diffs = new ArrayList<>();
            for (int diffId : levels()[id].ids) {
                // Every difference of the level is listed in the data file's order, 1 for found
                // and 0 for not found.
                diffs.add(new DiffEntry(diffId, p.found.contains(diffId) ? 1 : 0));
            }
            // The found count is the size of the stored set, which can include ids the level no
            // longer has.
            records.add(new LevelRecord(id, p.found.size(), p.result == 1, p.lives, p.hints, p.mistakes,
                    p.hintTimer, p.livesTimer, p.seconds, p.score, diffs));
        }
        return records;
    }

    /** Replaces the progress of every level with that of a saved game; unknown levels are skipped. */
    public void importLevelData(ArrayList<LevelRecord> records, Context context) {
        SQLiteDatabase db = database.getWritableDatabase();
        // The delete and all inserts commit together. If an insert throws,
        // setTransactionSuccessful is never reached, and the old progress stays.
        db.beginTransaction();
        try {
            db.delete("levels", null, null);
            // A null list imports nothing, but it still empties the table.
            for (LevelRecord record : records == null ? new ArrayList<LevelRecord>() : records) {
                // Null records and ids outside the data file are skipped. The bound is the file's
                // length, not the unlocked count.
                if (record == null || record.getLevelId() < 0 || record.getLevelId() >= levels().length) {
                    continue;
                }
                Progress p = new Progress();
                p.addFound(record.getDiffs());
                // An imported level is either won (1) or open (0), never lost. getLevel later
                // treats an open level with no lives as lost.
                p.result = record.isFinished() ? 1 : 0;
                p.score = record.getRank();
                p.seconds = record.getElapsedTime();
                p.hints = record.getCellHigh();
                p.mistakes = record.getCellUnitLimit();
                p.lives = record.getCellLow();
                p.livesTimer = record.getRatingLow();
                p.hintTimer = record.getRatingHigh();
                // insertOrThrow: a record that repeats an id hits the primary key and aborts the
                // whole import.
                db.insertOrThrow("levels", null, p.toValues(record.getLevelId()));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * After an update of the level data: drops the progress of levels the data no longer has and
     * the found marks of differences a level no longer has (UpdateTasks).
     */
    public void dropStaleProgress(Context context) {
        SQLiteDatabase db = database.getWritableDatabase();
        db.beginTransaction();
        try {
            // With N levels in the data file, rows with id N and up are deleted first, so the loop
            // below meets only ids below N.
            db.delete("levels", "id >= ?", new String[]{String.valueOf(levels().length)});
            for (Map.Entry<Integer, Progress> row : readAllProgress().entrySet()) {
                LevelInfo info = levels()[row.getKey()];
                // removeIf reports whether anything was removed, so only rows that lost marks are
                // rewritten.
                if (row.getValue().found.removeIf(diffId -> !info.has(diffId))) {
                    // Updated in place rather than through writeProgress, so the stored medal goes
                    // back unchanged.
                    db.update("levels", row.getValue().toValues(row.getKey()), "id = ?",
                            new String[]{String.valueOf(row.getKey())});
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // ---------------------------------------------------------------- levels available

    /** The levels that can be played: the bundled ones and those of the installed packs. */
    public int getLevelCount(Context context) {
        // Without a stored count the bundled levels are playable, and the data file's length caps
        // either value. For example, a stored 99 with 60 levels in the file gives 60.
        return Math.min(levels().length, getPreferences(context).getInt(LEVEL_COUNT, BUNDLED_LEVELS));
    }

    /** The pack named after the current level count is installed: its levels become available. */
    public void onPackInstalled(Context context) {
        int count = getLevelCount(context);
        int unlocked = Math.min(levels().length, PackDownloadController.nextHundred(count + 1) - 1);
        // max keeps the count from going down when the computed value is lower. The failed flag is
        // cleared in the same edit.
        getPreferences(context).edit().putInt(LEVEL_COUNT, Math.max(count, unlocked))
                .putBoolean(DOWNLOAD_FAILED, false).apply();
    }

    /** NOTHING_MORE once every level of the data file is available; 0 while a pack is left. */
    public int getMoreLevelsStatus(Context context) {
        return getLevelCount(context) >= levels().length ? NOTHING_MORE : 0;
    }

    public void setDownloadFailed(boolean failed, Context context) {
        put(context, DOWNLOAD_FAILED, failed);
    }

    // ---------------------------------------------------------------- counters and stats

    /** Counts a start of the app (StartupTasks). */
    public void registerStart(Context context) { increment(context, START_COUNT); }

    public int getStartCount(Context context) { return getPreferences(context).getInt(START_COUNT, 0); }

    /** A level ended, won or lost: it counts as played and towards the interstitial turn. */
    public void registerLevelPlayed(Context context) {
        increment(context, TIMES_PLAYED);
        increment(context, INTERSTITIAL_COUNT);
    }

    public void registerLoss(Context context) { increment(context, GAMES_LOST); }

    /** A level left unfinished after a while counts towards the interstitial turn too. */
    public void onLevelAbandoned(Context context) { increment(context, INTERSTITIAL_COUNT); }

    public int getTimesPlayed(Context context) { return getPreferences(context).getInt(TIMES_PLAYED, 0); }

    public int getInterstitialCount(Context context) { return getPreferences(context).getInt(INTERSTITIAL_COUNT, 0); }

    /** Records a won game for the stats, with the medal the game gives it (StatsRecorder). */
    public void recordWin(int levelId, int seconds, int hints, int mistakes) {
        ContentValues values = new ContentValues();
        values.put("level_id", levelId);
        values.put("seconds", seconds);
        // levelId indexes the data file directly, so it must be an id the file has. found is the
        // level's full difference count, since a win finds them all.
        values.put("found", levels()[levelId].ids.length);
        values.put("hints", hints);
        values.put("mistakes", mistakes);
        // getStats and getAverageWinTime group the stored medal by value.
        values.put("score", ScoreCalculator.rateLevel(hints, mistakes, seconds));
        database.getWritableDatabase().insertOrThrow("won_games", null, values);
    }

    /** Average seconds of the recorded wins of a level with the given medal; 0 with none. */
    public int getAverageWinTime(int levelId, int score) {
        try (Cursor c = database.getReadableDatabase().rawQuery(
                "SELECT AVG(seconds) FROM won_games WHERE level_id = ? AND score = ?",
                new String[]{String.valueOf(levelId), String.valueOf(score)})) {
            // AVG is NULL when no row matches, hence the isNull check. The float is rounded to
            // whole seconds, so 12.5 gives 13.
            return c.moveToFirst() && !c.isNull(0) ? Math.round(c.getFloat(0)) : 0;
        }
    }

    public GameStats getStats(Context context) {
        // Sized 4 so medal values 1 to 3 index it directly. Index 0 counts wins without a medal
        // and is not returned.
        int[] medals = new int[4];
        int found = 0, misses = 0, hints = 0;
        long seconds = 0;
        try (Cursor c = database.getReadableDatabase().rawQuery(
                "SELECT score, COUNT(*), SUM(found), SUM(mistakes), SUM(hints), SUM(seconds) FROM won_games GROUP BY score", null)) {
            while (c.moveToNext()) {
                // score is the medal ScoreCalculator.rateLevel gave: 3 gold, 2 silver, 1 bronze.
                medals[c.getInt(0)] += c.getInt(1);
                found += c.getInt(2);
                misses += c.getInt(3);
                hints += c.getInt(4);
                seconds += c.getLong(5);
            }
        }
        SharedPreferences prefs = getPreferences(context);
        // Plays and losses come from the preference counters, not from won_games, which holds wins
        // only.
        return new GameStats(prefs.getInt(TIMES_PLAYED, 0), prefs.getInt(GAMES_LOST, 0),
                medals[3], medals[2], medals[1], found, misses, hints, seconds);
    }

    /** The number of levels with a medal. */
    public int getRankScore(Context context) {
        // Counts levels rows whose kept best medal is above 0. resetProgress brings this back to
        // 0.
        try (Cursor c = database.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM levels WHERE score > ?", new String[]{"0"})) {
            // COUNT always returns one row; the 0 branch covers only an empty cursor.
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    // ---------------------------------------------------------------- settings

    public boolean isMusicEnabled(Context context) { return getPreferences(context).getBoolean(MUSIC, true); }
    public void setMusicEnabled(boolean enabled, Context context) { put(context, MUSIC, enabled); }
    public boolean isSoundEnabled(Context context) { return getPreferences(context).getBoolean(SOUND, true); }
    public void setSoundEnabled(boolean enabled, Context context) { put(context, SOUND, enabled); }
    public boolean isVibrationEnabled(Context context) { return getPreferences(context).getBoolean(VIBRATION, true); }
    public void setVibrationEnabled(boolean enabled, Context context) { put(context, VIBRATION, enabled); }
    public boolean isDoubleTapEnabled(Context context) { return getPreferences(context).getBoolean(DOUBLE_TAP, false); }
    public void setDoubleTapEnabled(boolean enabled, Context context) { put(context, DOUBLE_TAP, enabled); }
    public boolean isCountersEnabled(Context context) { return getPreferences(context).getBoolean(COUNTERS, true); }
    public void setCountersEnabled(boolean enabled, Context context) { put(context, COUNTERS, enabled); }
    /** No setting turns the medals off. */
    public boolean isMedalEnabled(Context context) { return true; }
    /** The win screen's time, hint and lives counters follow the Settings counters toggle. */
    public boolean isStatsEnabled(Context context) { return isCountersEnabled(context); }

    /** 0 classic, 1 relax. */
    public int getMusicTheme(Context context) { return getPreferences(context).getInt(MUSIC_THEME, 0); }
    public void setMusicTheme(int theme, Context context) { put(context, MUSIC_THEME, theme); }

    /** 0 classic, 1 relax, 2 kids. */
    public int getSoundTheme(Context context) { return getPreferences(context).getInt(SOUND_THEME, 0); }
    public void setSoundTheme(int theme, Context context) { put(context, SOUND_THEME, theme); }
    public boolean isTutorialSeen(Context context) { return getPreferences(context).getBoolean(TUTORIAL_SEEN, false); }
    public void setTutorialSeen(boolean seen, Context context) { put(context, TUTORIAL_SEEN, seen); }

    /** Only a purchase would make the game ad-free; there is no billing here. */
    public boolean isAdFree(Context context) { return false; }
    public boolean shouldShowAds(Context context) { return !isAdFree(context); }
    public boolean isFeedbackEmailSent(Context context) { return getPreferences(context).getBoolean(FEEDBACK_SENT, false); }
    public void setFeedbackEmailSent(boolean sent, Context context) { put(context, FEEDBACK_SENT, sent); }

    /** Whether the player has rated the game. */
    public boolean isRankDone(Context context) { return getPreferences(context).getBoolean(RATED, false); }
    public void setRankDone(boolean done, Context context) { put(context, RATED, done); }

    /** The advertised app is installed: the house ad is not shown any more. */
    public void setCyteVioHandled(Context context, boolean handled) {
        put(context, HOUSE_AD_HANDLED, handled);
        // The static switch changes at once, so the running session stops house ads without a
        // restart.
        cyteVioEnabled = !handled;
    }

    /** The version of the stored house ad, "" before the first download. */
    public String getSavedVersion(Context context) { return getPreferences(context).getString(HOUSE_AD_VERSION, ""); }
    public void saveVersion(Context context, String version) { put(context, HOUSE_AD_VERSION, version); }

    // ---------------------------------------------------------------- inside

    private static void put(Context context, String key, boolean value) {
        // apply() writes to disk in the background, but a read right after already sees the new
        // value.
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    private static void put(Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).apply();
    }

    private static void put(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    /**
     * synchronized on the class, so two increments in this process cannot read the same old value.
     * apply() updates the in-memory value at once.
     */
    private static synchronized void increment(Context context, String key) {
        SharedPreferences prefs = getPreferences(context);
        prefs.edit().putInt(key, prefs.getInt(key, 0) + 1).apply();
    }

    /** An available level, or a DataAccessException. */
    private LevelInfo level(int id) {
        // The bound is the available count, not the data file's length, so a level from a pack not
        // yet installed is rejected too.
        if (id < 0 || id >= getLevelCount(appContext)) {
            throw new DataAccessException("Level " + id + " is not available");
        }
        return levels()[id];
    }

    private int firstUnfinished(Context context, int from, boolean includeFrom) {
        ArrayList<DiffProgress> list = getLevelProgressList(context);
        int n = list.size();
        // Visits at most n positions counting from from, and step 0 only when includeFrom is set.
        // For example, with n 4 and from 3, exclusive, it checks 0, 1 and 2, then stops without 3.
        // With n 0 the loop never runs, so there is no modulo by zero and -1 comes back.
        for (int step = includeFrom ? 0 : 1; step < n; step++) {
            // The double modulo keeps the index in 0..n-1 even for a negative from: from -1 with n
            // 4 gives 3.
            DiffProgress progress = list.get(((from + step) % n + n) % n);
            if (!progress.isComplete()) {
                // Returns getIndex, not the list position; the two match because the list is built
                // in id order.
                return progress.getIndex();
            }
        }
        return -1;
    }

    private DiffProgress progressOf(int id, Progress saved) {
        int total = levels()[id].ids.length;
        if (saved == null) {
            return new DiffProgress(id, false, false, 0, total, 0);
        }
        // found is capped at total, so a row holding ids the level dropped cannot report more
        // found than the level has.
        return new DiffProgress(id, true, saved.result == 1, Math.min(saved.found.size(), total), total, saved.score);
    }

    private Progress readProgress(int id) {
        try (Cursor c = database.getReadableDatabase().query("levels", null, "id = ?",
                new String[]{String.valueOf(id)}, null, null, null)) {
            // Null when the level has no row, which callers read as never played.
            return c.moveToFirst() ? new Progress(c) : null;
        }
    }

    private Map<Integer, Progress> readAllProgress() {
        // The TreeMap keeps ids ascending, so the export lists levels in id order.
        Map<Integer, Progress> rows = new TreeMap<>();
        try (Cursor c = database.getReadableDatabase().query("levels", null, null, null, null, null, "id")) {
            while (c.moveToNext()) {
                rows.put(c.getInt(c.getColumnIndexOrThrow("id")), new Progress(c));
            }
        }
        return rows;
    }

    /** Writes a level's row; the best medal it ever had is kept. */
    private void writeProgress(int id, Progress p) {
        SQLiteDatabase db = database.getWritableDatabase();
        // The read and the write share one transaction, so the medal comparison and the replace
        // see the same row.
        db.beginTransaction();
        try {
            Progress old = readProgress(id);
            if (old != null) {
                // For example, a stored medal 3 and a new 1 write 3, so replaying cannot lower a
                // medal.
                p.score = Math.max(p.score, old.score);
            }
            // CONFLICT_REPLACE on the id primary key overwrites the whole row, found set and
            // timers included.
            db.insertWithOnConflict("levels", null, p.toValues(id), SQLiteDatabase.CONFLICT_REPLACE);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * synchronized so two threads never parse the file at once. levels is assigned only after the
     * whole array has parsed, so a failure leaves it null and the next call tries again.
     */
    private synchronized LevelInfo[] levels() {
        if (levels == null) {
            try (InputStream in = appContext.getResources().openRawResource(R.raw.levels)) {
                JSONArray list = new JSONObject(DensityUtils.readStream(in)).getJSONArray("levels");
                LevelInfo[] parsed = new LevelInfo[list.length()];
                for (int i = 0; i < list.length(); i++) {
                    JSONObject level = list.getJSONObject(i);
                    int id = level.getInt("id");
                    // The array is indexed by id, so an out-of-range or repeated id fails the
                    // whole load. With n unique ids in range, every slot from 0 to n-1 is filled.
                    if (id < 0 || id >= parsed.length || parsed[id] != null) {
                        throw new JSONException("Level ids must run from 0, once each: " + id);
                    }
                    parsed[id] = new LevelInfo(level);
                }
                levels = parsed;
            } catch (IOException | JSONException e) {
                // Read and parse errors both surface as the unchecked DataAccessException, with
                // the cause kept.
                throw new DataAccessException("Cannot read the level data", e);
            }
        }
        return levels;
    }

    /** A level of the data file: its picture's credits and its differences. */
    private static final class LevelInfo {
        final String author, title, licenseName, licenseUrl, pictureUrl;
        final int[] ids, shapes;
        /**
         * points[i] holds the corner points of difference i; positions[i] holds its single
         * position point.
         */
        final Point[][] points;
        final Point[] positions;

        LevelInfo(JSONObject level) throws JSONException {
            author = level.getString("author");
            title = level.getString("title");
            licenseName = level.getString("licenseName");
            licenseUrl = level.getString("licenseUrl");
            pictureUrl = level.getString("pictureUrl");
            JSONArray differences = level.getJSONArray("differences");
            int n = differences.length();
            ids = new int[n];
            shapes = new int[n];
            points = new Point[n][];
            positions = new Point[n];
            for (int i = 0; i < n; i++) {
                JSONObject difference = differences.getJSONObject(i);
                ids[i] = difference.getInt("id");
                shapes[i] = difference.getInt("shape");
                JSONArray corners = difference.getJSONArray("points");
                points[i] = new Point[corners.length()];
                for (int j = 0; j < corners.length(); j++) {
                    points[i][j] = point(corners.getJSONArray(j));
                }
                positions[i] = point(difference.getJSONArray("position"));
            }
        }

        /**
         * Linear scan over the level's ids; dropStaleProgress calls it once per stored found id.
         */
        boolean has(int diffId) {
            for (int id : ids) {
                if (id == diffId) {
                    return true;
                }
            }
            return false;
        }

        private static Point point(JSONArray xy) throws JSONException {
            // Each point is a two-element [x, y] array of ints.
            return new Point(xy.getInt(0), xy.getInt(1));
        }
    }

    /** A row of the levels table; a level without a row has not been played. */
    private static final class Progress {
        /**
         * A set, so an id that appears twice in the input is stored once.
         */
        final Set<Integer> found = new HashSet<>();
        int result;
        int score;
        float seconds;
        int hints;
        int mistakes;
        int lives;
        float livesTimer;
        float hintTimer;

        /** A level started over: nothing found, full lives (LevelState's start), no result. */
        Progress() {
            // Lives and timers are taken from a freshly reset LevelState, so they follow
            // LevelState's own defaults. result and score stay 0.
            LevelState start = new LevelState();
            start.resetLivesAndTimers();
            lives = start.getLives();
            livesTimer = start.getLivesTimeLeft();
            hintTimer = start.getHintTimeLeft();
        }

        Progress(Cursor c) {
            String ids = c.getString(c.getColumnIndexOrThrow("found"));
            // The stored text is comma separated. An empty text splits into one empty token, which
            // is skipped, so a row with nothing found parses to an empty set.
            for (String id : ids.split(",")) {
                if (!id.isEmpty()) {
                    found.add(Integer.parseInt(id));
                }
            }
            result = c.getInt(c.getColumnIndexOrThrow("result"));
            score = c.getInt(c.getColumnIndexOrThrow("score"));
            seconds = c.getFloat(c.getColumnIndexOrThrow("seconds"));
            hints = c.getInt(c.getColumnIndexOrThrow("hints"));
            mistakes = c.getInt(c.getColumnIndexOrThrow("mistakes"));
            lives = c.getInt(c.getColumnIndexOrThrow("lives"));
            livesTimer = c.getFloat(c.getColumnIndexOrThrow("lives_timer"));
            hintTimer = c.getFloat(c.getColumnIndexOrThrow("hint_timer"));
        }

        /** Marks the found ones of a list of DiffEntry (none for no list). */
        void addFound(ArrayList<?> diffs) {
            // Each entry is cast to DiffEntry, so a list of any other type throws
            // ClassCastException.
            for (Object entry : diffs == null ? new ArrayList<>() : diffs) {
                if (((DiffEntry) entry).isFound()) {
                    found.add(((DiffEntry) entry).getId());
                }
            }
        }

        ContentValues toValues(int id) {
            StringBuilder ids = new StringBuilder();
            for (int diffId : found) {
                // A comma goes only between ids: {3, 7} becomes "3,7". The text follows HashSet
                // order, so its id order is not fixed.
                ids.append(ids.length() == 0 ? "" : ",").append(diffId);
            }
            ContentValues values = new ContentValues();
            values.put("id", id);
            values.put("found", ids.toString());
            values.put("result", result);
            values.put("score", score);
            values.put("seconds", seconds);
            values.put("hints", hints);
            values.put("mistakes", mistakes);
            values.put("lives", lives);
            values.put("lives_timer", livesTimer);
            values.put("hint_timer", hintTimer);
            return values;
        }
    }

    private static final class Database extends SQLiteOpenHelper {
        Database(Context context) {
            // Stored as progress.db with schema version 1.
            super(context, "progress.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // levels: one row per level played; found holds the ids of the differences found,
            // comma separated; result 1 won, -1 lost, 0 open; score the best medal (0 none);
            // seconds played; lives left; the lives and hint timers in ms.
            db.execSQL("CREATE TABLE levels (id INTEGER PRIMARY KEY, found TEXT NOT NULL, result INTEGER NOT NULL,"
                    + " score INTEGER NOT NULL, seconds REAL NOT NULL, hints INTEGER NOT NULL, mistakes INTEGER NOT NULL,"
                    + " lives INTEGER NOT NULL, lives_timer REAL NOT NULL, hint_timer REAL NOT NULL)");
            // won_games: one row per won game, for the stats.
            db.execSQL("CREATE TABLE won_games (_id INTEGER PRIMARY KEY AUTOINCREMENT, level_id INTEGER NOT NULL,"
                    + " seconds INTEGER NOT NULL, found INTEGER NOT NULL, hints INTEGER NOT NULL,"
                    + " mistakes INTEGER NOT NULL, score INTEGER NOT NULL)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Version 1 is the first schema: there is no older one to migrate.
        }
    }
}
