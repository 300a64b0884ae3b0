/*
 * Statistics screen that shows a list of totals and averages. onCreate attaches an empty adapter
 * and starts a single background thread that builds the rows from the stored game stats. The rows
 * are then handed to the adapter on the UI thread, where the loading views are hidden and loaded
 * is set. setLoadingVisible shows the loading frame and progress bar while the load runs, and
 * onDestroy releases the adapter.
 */
package com.welnora.findthedifference;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import utils.DensityUtils;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import logging.ErrorLogger;

public class StatsActivity extends MusicBoundActivity {

    /**
     * The list last given to the adapter: empty after onCreate, then the loaded rows.
     */
    ArrayList items;
    /**
     * Set true on the UI thread once the loaded rows are in the adapter.
     */
    boolean loaded = false;
    RecyclerView recyclerView;
    FrameLayout loadingLayout;
    ProgressBar progressBar;

    /**
     * Created in setupRecycler; it is normally present by the time rows arrive, since onCreate
     * builds it before loading starts.
     */
    private StatsAdapter adapter;

    /**
     * Called on the UI thread with the rows built in the background.
     */
    private void onStatsLoaded(ArrayList a_list) {

        // Fallback: if no adapter exists yet, one is built on the current list before the new rows
        // are set.
        if (adapter == null)
            setupRecycler(items);

        // The adapter gets the new list before the field is updated and the loading views are
        // hidden.
        adapter.setItems(a_list);
        items = a_list;
        setLoadingVisible(false);
        loaded = true;
    }

    /**
     * Runs on the executor thread: the rows are built there, and only the adapter update is posted
     * back to the UI thread.
     */
    private void loadStatsInBackground() {
        ArrayList a_list = buildStatsItems();
        runOnUiThread(() -> onStatsLoaded(a_list));
    }

    private void onBackClicked(View view) {
        onBackPressed();
    }

    /**
     * Builds 15 rows in display order: a totals header with nine counts, then an averages header
     * with four values. Counts are shown as plain integers, average times through formatTime and
     * average hints and lives through formatNumber.
     */
    ArrayList buildStatsItems() {
        // Stats are read through DisplayHelper with the application context, off the UI thread.
        com.welnora.findthedifference.data.GameStats stats = DisplayHelper.getInstance(getApplicationContext()).getStats(getApplicationContext());
        ArrayList items;
        items = new ArrayList();

        items.add(new StatsAdapter.StatItem(R.string.stats_title_total, StatsAdapter.ItemType.HEADER));
        items.add(new StatsAdapter.StatItem(R.string.stats_title_lv_played, Integer.toString(stats.getLevelsPlayed()), R.drawable.icon_stats_played, StatsAdapter.ItemType.ITEM));
        items.add(new StatsAdapter.StatItem(R.string.stats_title_games_gold, Integer.toString(stats.getGoldCount()), R.drawable.icon_stats_medal_gold, StatsAdapter.ItemType.ITEM));
        items.add(new StatsAdapter.StatItem(R.string.stats_title_games_silver, Integer.toString(stats.getSilverCount()), R.drawable.icon_stats_medal_silver, StatsAdapter.ItemType.ITEM));
        items.add(new StatsAdapter.StatItem(R.string.stats_title_games_bronze, Integer.toString(stats.getBronzeCount()), R.drawable.icon_stats_medal_bronze, StatsAdapter.ItemType.ITEM));
        items.add(new StatsAdapter.StatItem(R.string.stats_title_games_lost, Integer.toString(stats.getLostCount()), R.drawable.icon_stats_loose, StatsAdapter.ItemType.ITEM));
        items.add(new StatsAdapter.StatItem(R.string.stats_title_games_won, Integer.toString(stats.getWonCount()), R.drawable.icon_stats_won, StatsAdapter.ItemType.ITEM));
        items.add(new StatsAdapter.StatItem(R.string.stats_title_games_differences_found, Integer.toString(stats.getDifferencesFound()), R.drawable.icon_stats_diff_found, StatsAdapter.ItemType.ITEM));
        items.add(new StatsAdapter.StatItem(R.string.stats_title_games_miss, Integer.toString(stats.getMissCount()), R.drawable.icon_stats_miss, StatsAdapter.ItemType.ITEM));
        items.add(new StatsAdapter.StatItem(R.string.stats_title_games_hints, Integer.toString(stats.getHintsCount()), R.drawable.icon_stats_hint, StatsAdapter.ItemType.ITEM));
        // Second header; the four rows below show averages rather than totals.
        items.add(new StatsAdapter.StatItem(R.string.stats_title_average, StatsAdapter.ItemType.HEADER));
        items.add(new StatsAdapter.StatItem(R.string.stats_title_games_level_time, DensityUtils.formatTime(stats.getAverageLevelTime()), R.drawable.icon_stats_time, StatsAdapter.ItemType.ITEM));
        items.add(new StatsAdapter.StatItem(R.string.stats_title_games_difference_time, DensityUtils.formatTime(stats.getAverageDifferenceTime()), R.drawable.icon_stats_time, StatsAdapter.ItemType.ITEM));
        items.add(new StatsAdapter.StatItem(R.string.stats_title_games_hints_used, DensityUtils.formatNumber(stats.getAverageHintsUsed()), R.drawable.icon_stats_hint, StatsAdapter.ItemType.ITEM));
        items.add(new StatsAdapter.StatItem(R.string.stats_title_games_lives_used, DensityUtils.formatNumber(stats.getAverageLivesUsed()), R.drawable.icon_stats_miss, StatsAdapter.ItemType.ITEM));

        return items;
    }

    ExecutorService executor;

    /**
     * A new executor is made on each call; it ends its thread once the load has run.
     */
    void startLoading() {
        // The loading views are shown on the UI thread before the background work starts.
        setLoadingVisible(true);
        executor = Executors.newSingleThreadExecutor();
        Runnable loadStatsProgress = () -> loadStatsInBackground();
        executor.execute(loadStatsProgress);
        executor.shutdown();
    }

    public void setupButtons() {
        AppCompatButton button = findViewById(R.id.stats_button_back);
        button.setOnClickListener(view -> onBackClicked(view));
    }

    /**
     * Creates a new adapter on the given list and attaches it with a vertical linear layout and
     * the default item animator.
     */
    void setupRecycler(ArrayList list) {
        adapter = new StatsAdapter(this, list);
        LinearLayoutManager llm = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(llm);

        // configure animations
        // Creating DefaultItemAnimator
        RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();

        // Setting the animator to the RecyclerView
        recyclerView.setItemAnimator(itemAnimator);

        recyclerView.setAdapter(adapter);
    }

    /**
     * Only changes a view's visibility when it differs from the target. Showing resets the
     * progress to 0 and hiding sets it to 100; hidden views are INVISIBLE, so they keep their
     * space in the layout.
     */
    public void setLoadingVisible(boolean a_visible) {
        if (a_visible) {
            if (progressBar != null) {
                if (progressBar.getVisibility() != View.VISIBLE)
                    progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(0);
            }
            if (loadingLayout != null) {
                if (loadingLayout.getVisibility() != View.VISIBLE)
                    loadingLayout.setVisibility(View.VISIBLE);
            }
        } else {
            if (progressBar != null) {
                if (progressBar.getVisibility() != View.INVISIBLE)
                    progressBar.setVisibility(View.INVISIBLE);
                progressBar.setProgress(100);
            }
            if (loadingLayout != null) {
                if (loadingLayout.getVisibility() != View.INVISIBLE)
                    loadingLayout.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Only closes this screen; no result is set.
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stats);

        recyclerView = findViewById(R.id.stats_recycler_view);
        loadingLayout = findViewById(R.id.levels_loading);
        progressBar = findViewById(R.id.levels_progressBar);

        setupButtons();

        // An empty list lets the recycler be attached at once, before the background load has
        // produced any rows.
        items = new ArrayList();
        setupRecycler(items);

        // Called after setupRecycler, so the adapter exists when onStatsLoaded runs.
        startLoading();

        ErrorLogger.logStatsScreen(FirebaseAnalytics.getInstance(getApplicationContext()));
    }

    @Override
    protected void onDestroy() {
        // The adapter is released before the activity's own teardown.
        if (adapter != null)
            adapter.release();

        super.onDestroy();
    }
}
