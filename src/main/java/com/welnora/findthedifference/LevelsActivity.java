/*
 * Shows the grid of puzzle levels, lets the player filter it by all, unsolved or won, and starts
 * the game, tutorial, settings, stats, sharing and level downloads from it. Level progress is read
 * off the UI thread: onInstalled queues loadLevelsWorker on a single-thread executor, which builds
 * a LevelDataSet and posts it through applyLevelList to setLevelList, which feeds the adapter, the
 * spacing decoration and the remaining-count label. Taps go through onItemClick or the long-press
 * dialog to startLevel, which picks the tutorial, a play dialog or a replay dialog from the
 * level's completion. playLevel then finishes this activity and opens GameActivity with the level
 * and scroll position as extras. Background steps reach the activity through weak references and
 * return early once onDestroy has cleared selfRef; levelsLoaded gates taps while a load or filter
 * change is pending.
 */
package com.welnora.findthedifference;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.download.NetworkUtils;
import app.download.PackDownloadController;

import utils.DeviceInfo;
import utils.DensityUtils;

import com.bumptech.glide.Glide;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.welnora.findthedifference.data.DiffProgress;
import com.welnora.findthedifference.data.UserProfile;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import exceptions.DataAccessException;
import exceptions.LevelLoadException;
import logging.ErrorLogger;

public class LevelsActivity extends MusicBoundActivity implements PackDownloadController.DownloadListener, LevelsAdapter.ItemClickListener {
  /**
   * Set by startLevel before any dialog opens, and read later by the dialog callbacks
   * playCurrentLevelFromDialog, playCurrentLevelFromRetry and resetAndPlayCurrentLevel. Being
   * static, it is shared by every instance of this activity.
   */
  static int selectedLevel;
  AppCompatTextView remainingText;
  FrameLayout loadingView;
  ProgressBar progressBar;
  /**
   * Assigned on a background thread by initDatabase and cleared in onDestroy; the rest of this
   * class calls DisplayHelper.getInstance directly instead of reading this field.
   */
  DisplayHelper database;
  AppCompatTextView allFilterText;
  AppCompatTextView wonFilterText;
  AppCompatTextView unsolvedFilterText;
  AppCompatSpinner difficultySpinner;
  /**
   * Created on the first download request and reattached on later ones, so one controller serves
   * the activity; onDestroy calls stopFollowing on it.
   */
  PackDownloadController imageDownloader;
  RecyclerView levelsRecycler;
  /**
   * Replaced on each onInstalled, stopped and nulled by a tap in onItemClick, and recreated by
   * reloadLevelAt only when null.
   */
  ExecutorService loaderExecutor;
  /**
   * The last toast from showMessage, cancelled before a new one is shown so messages do not queue
   * up.
   */
  Toast currentToast = null;
  // Track filter state
  private PuzzleStore.FilterMode currentFilter = PuzzleStore.FilterMode.UNSOLVED;
  /**
   * True from launching TutorialActivity until onTutorialResult; while set, playLevel shows its
   * toast but does not start the game.
   */
  boolean tutorialStarted = false;
  /**
   * False while a load or filter change is pending; both click handlers ignore taps until
   * setLevelList or applyFilterAndLoad sets it again.
   */
  boolean levelsLoaded = false;
  /**
   * Applied once by setLevelList and then nulled. Bundle.getInt yields 0 for a missing key, so
   * whenever extras exist this holds 0 rather than null without a saved value.
   */
  Integer restoredScrollPosition = null;
  boolean firstTimeLaunch = false;
  /**
   * Read from DisplayHelper in onCreate; startLevel sets it and stores it so the tutorial opens at
   * most once through this path.
   */
  boolean tutorialSeen = false;
  /**
   * Weak references let background runnables reach the activity and views without holding them
   * after destruction.
   */
  private WeakReference<Activity> contextRef;
  private WeakReference<RecyclerView> recyclerRef;
  private WeakReference<FloatingActionButton> rankButtonRef;
  private WeakReference<LevelsActivity> selfRef;
  private LevelsAdapter levelsAdapter;
  private GridSpacingDecoration levelItemDecoration;
  /**
   * Starts as an empty LevelDataSet in onCreate so the recycler can be built at once; setLevelList
   * replaces it with each loaded set.
   */
  private PuzzleStore levelList;
  /**
   * Registered during field initialisation because registerForActivityResult must be called before
   * the activity reaches STARTED.
   */
  ActivityResultLauncher<Intent> tutorialLauncher =
          registerForActivityResult(
                  new ActivityResultContracts.StartActivityForResult(),
                  this::onTutorialResult);
  ActivityResultLauncher<Intent> settingsLauncher =
          registerForActivityResult(
                  new ActivityResultContracts.StartActivityForResult(),
                  this::onSettingsResult);
  ActivityResultLauncher<Intent> statsLauncher =
          registerForActivityResult(
                  new ActivityResultContracts.StartActivityForResult(),
                  this::onStatsResult);

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_levels);
    // Set before the database thread and rank loader start, since both return at once while
    // selfRef is null.
    selfRef = new WeakReference<>(this);
    new Thread(this::initDatabase).start();
    remainingText = findViewById(R.id.levels_text_remaining);
    loadingView = findViewById(R.id.levels_loading);
    progressBar = findViewById(R.id.levels_progressBar);
    FloatingActionButton rankButton = findViewById(R.id.levels_button_rank);
    rankButtonRef = new WeakReference<>(rankButton);
    bindViews();
    // Checks on a background thread whether the rank button should show; the result is posted back
    // to the UI thread.
    startRankLoader();
    AppLinkHelper.onLevelsCreated(this);
    remainingText.setOnClickListener(this::onRemainingTextClick);
    boolean firstTime;
    // Saved state wins over intent extras; both supply the same two keys, lv_scroll and
    // FIRST_TIME.
    if (savedInstanceState == null) {
      Bundle extras = getIntent().getExtras();
      if (extras == null) {
        firstTime = false;
      } else {
        restoredScrollPosition = extras.getInt("lv_scroll");
        firstTime = extras.getBoolean("FIRST_TIME");
      }
    } else {
      restoredScrollPosition = savedInstanceState.getInt("lv_scroll");
      firstTime = savedInstanceState.getBoolean("FIRST_TIME");
    }
    this.firstTimeLaunch = firstTime;
    if (firstTimeLaunch) {
      final ConstraintLayout layout = findViewById(R.id.activity_levels);
      // Posted so the hint is laid out against a layout that is already attached and measured.
      layout.post(() -> showTutorialOverlay(layout));
    }
    loaderExecutor = Executors.newSingleThreadExecutor();
    contextRef = new WeakReference<>(this);
    levelsRecycler = findViewById(R.id.levels_recycle_view);
    recyclerRef = new WeakReference<>(levelsRecycler);
    // Building the recycler with an empty set means a later setLevelList only swaps data instead
    // of rebuilding the layout manager and decoration.
    levelList = new LevelDataSet();
    setupRecycler(levelList);
    // A value of 3 under lv_rank_msg shows the more-levels prompt, unless the more-levels status is NOTHING_MORE, in
    // which case the all-levels-played message is shown; the saved state is read first and the
    // intent only on a fresh start.
    if (savedInstanceState != null) {
      if (savedInstanceState.getInt("lv_rank_msg") == 3) {
        if (DisplayHelper.getInstance(getApplicationContext()).getMoreLevelsStatus(getApplicationContext()) != DisplayHelper.NOTHING_MORE) {
          AppLinkHelper.showMoreLevelsMessage(this, this::checkConnectionAndDownload);
        } else {
          AppLinkHelper.showAllLevelsPlayed(this);
        }
      }
    } else {
      final Bundle extras = getIntent().getExtras();
      if (extras != null && extras.getInt("lv_rank_msg") == 3) {
        if (DisplayHelper.getInstance(getApplicationContext()).getMoreLevelsStatus(getApplicationContext()) != DisplayHelper.NOTHING_MORE) {
          AppLinkHelper.showMoreLevelsMessage(this, this::checkConnectionAndDownload);
        } else {
          AppLinkHelper.showAllLevelsPlayed(this);
        }
      }
    }
    tutorialSeen = DisplayHelper.getInstance(getApplicationContext()).isTutorialSeen(getApplicationContext());
    // The load runs last in onCreate because loadLevelsWorker returns at once while contextRef is
    // null, and its result is only applied once selfRef is set.
    onInstalled();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Clearing selfRef makes pending posted work such as applyLevelList, onLoadFailed and
    // updateRankButtonVisibility return without touching this instance.
    if (selfRef != null) {
      selfRef.clear();
      selfRef = null;
    }
    if (imageDownloader != null) {
      imageDownloader.stopFollowing();
    }
    if (loaderExecutor != null) {
      // shutdown lets a load already queued run to its end; loadLevelsWorker then sees isFinishing
      // through contextRef and applyLevelList sees the cleared selfRef.
      loaderExecutor.shutdown();
    }
    // Kept in its own try so a failure while unbinding still lets the remaining references be
    // released.
    try {
      DensityUtils.unbindDrawables(findViewById(R.id.activity_levels));
    } catch (Exception e) {
      e.printStackTrace();
      Log.e("onDestroy: ", "error unbinding levels drawables");
    }
    remainingText = null;
    loadingView = null;
    progressBar = null;
    currentToast = null;
    // Drops Glide's in-memory image cache, which holds the level thumbnails.
    Glide.get(getApplicationContext()).clearMemory();
    database = null;
  }

  public void setupRecycler(PuzzleStore in) {
    // Columns are the screen width divided by 128 dp in pixels, with a floor of 3. For example, if
    // dpToPx gives 336 for 128 dp, a 1080 px width yields 3 columns, and 1600 px yields 4 by
    // integer division.
    int columns = getApplicationContext().getResources().getDisplayMetrics().widthPixels / DensityUtils.dpToPx(getApplicationContext(), 128);
    if (columns < 3) {
      columns = 3;
    }
    int spacing = DensityUtils.dpToPx(getApplicationContext(), 16);
    levelsAdapter = new LevelsAdapter(this, this, in);
    final GridLayoutManager layoutManager = new GridLayoutManager(this, columns);
    // Preview items span as many columns as getItemType returns; every other row, such as the
    // more-levels or more-games row, spans the full width. Before the adapter exists each position
    // spans 1.
    layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
      @Override
      public int getSpanSize(int position) {
        if (levelsAdapter != null) {
          if (levelsAdapter.isPreviewItem(position)) {
            return levelsAdapter.getItemType();
          } else return layoutManager.getSpanCount();
        } else return 1;
      }
    });
    levelsRecycler.setLayoutManager(layoutManager);
    // The decoration receives the same column count and data set so its spacing matches the grid;
    // setLevelList later updates it through setLevels.
    levelItemDecoration = new GridSpacingDecoration(columns, spacing, true, in);
    levelsRecycler.addItemDecoration(levelItemDecoration);
    levelsRecycler.setAdapter(levelsAdapter);
  }

  /**
   * Showing resets the bar to 0 and hiding sets it to 100; visibility is only changed when it
   * differs. INVISIBLE keeps the views' layout space, so showing them does not shift the grid.
   */
  public void setLoadingVisible(boolean value) {
    if (value) {
      if (progressBar != null) {
        if (progressBar.getVisibility() != View.VISIBLE) {
          progressBar.setVisibility(View.VISIBLE);
        }
        progressBar.setProgress(0);
      }
      if (loadingView != null && loadingView.getVisibility() != View.VISIBLE) {
        loadingView.setVisibility(View.VISIBLE);
      }
    } else {
      if (progressBar != null) {
        if (progressBar.getVisibility() != View.INVISIBLE) {
          progressBar.setVisibility(View.INVISIBLE);
        }
        progressBar.setProgress(100);
      }
      if (loadingView != null && loadingView.getVisibility() != View.INVISIBLE) {
        loadingView.setVisibility(View.INVISIBLE);
      }
    }
  }

  /**
   * Later requests reuse the existing controller and reattach it to this activity rather than
   * starting a second one.
   */
  public void openImageDownloader() {
    if (imageDownloader == null) {
      imageDownloader = new PackDownloadController(this, this);
    } else imageDownloader.reattach(this);
  }

  /**
   * The chosen mode is stored first so applyFilterAndLoad and any later reload read it.
   */
  public void setFilter(final PuzzleStore.FilterMode mode) {
    currentFilter = mode;

    // With a list present the filter is applied in place; runOnUiThread runs the action at once
    // when already on the UI thread, so from a tab click it completes before setFilter returns.
    if (levelList != null) {
      setLoadingVisible(true);
      levelsLoaded = false;

      runOnUiThread(() -> applyFilterAndLoad(mode));
    } else {
      // no list yet, load it with the chosen filter
      onInstalled();
    }
  }

  public void setLevelList(LevelDataSet in) {

    // Once adapter and decoration exist only their data is swapped, keeping the current layout
    // manager and scroll handling.
    if (levelsAdapter != null && levelItemDecoration != null) {
      levelItemDecoration.setLevels(in);
      levelsAdapter.setData(in);
    } else {
      setupRecycler(in);
    }
    // save latest set
    levelList = in;
    // update indication of remaining
    setRemainingText(String.format("%s %s", in.getRemainingCount(), getApplicationContext().getResources().getString(R.string.levels_title_remaining)));

    // update filter label appearance
    updateFilterTabs(currentFilter);

    setLoadingVisible(false);
    levelsLoaded = true;

    // A saved position is applied only while it lies within getRowCount; otherwise, or if the
    // recycler is missing, it stays set and a later load may apply it. For example, 40 saved with
    // 30 rows is skipped and kept.
    if (restoredScrollPosition != null && restoredScrollPosition != -1
        && restoredScrollPosition <= in.getRowCount()) {
      if (levelsRecycler != null) {
        levelsRecycler.scrollToPosition(restoredScrollPosition);
        restoredScrollPosition = null;
      }
    }
  }

  public void checkConnectionAndDownload() {
    // Offline shows an error toast, Wi-Fi opens the downloader at once, and cellular data first
    // asks for confirmation with openImageDownloader as the confirm action; any other connection
    // type does nothing.
    final DensityUtils.ConnectionType cType = DensityUtils.getConnectionType(this);
    if (DensityUtils.ConnectionType.Offline == cType) {
      DensityUtils.showToast(getApplicationContext(), R.string.error_connection, Toast.LENGTH_LONG);
    } else if (DensityUtils.ConnectionType.Wifi == cType) {
      openImageDownloader();
    } else if (DensityUtils.ConnectionType.CellularData == cType) {
      NetworkUtils.confirmCellularData(this, this::openImageDownloader);
    }
  }

  public void cancelToast() {
    if (currentToast != null) {
      currentToast.cancel();
    }
  }

  @Override
  public void onItemClick(View sender, int viewPos) {
    // shutdownNow interrupts a running load and drops queued ones; nulling the field makes
    // reloadLevelAt create a fresh executor and onInstalled skip its shutdown step.
    if (loaderExecutor != null && !loaderExecutor.isShutdown()) {
      loaderExecutor.shutdownNow();
    }
    loaderExecutor = null;
    if (!levelsLoaded) {
      return;
    }
    DiffProgress level = null;
    // Rows without level info, such as the special rows, give null here and are handled by the row
    // checks below.
    if (levelsAdapter != null) level = levelsAdapter.getLevelInfo(viewPos);
    if (level != null) {
      AudioController.getInstance().playClickSound(getApplicationContext(), sender);
      startLevel(level.getIndex());
    }
    // levelList is set in onCreate, so it is not null here; the more-levels row starts the download
    // of more levels and the more-games row shows the maker's other games.
    if (levelList.getMoreLevelsRow() != null) {
      if (viewPos == levelList.getMoreLevelsRow()) {
        checkConnectionAndDownload();
      }
    }
    if (levelList.getMoreGamesRow() != null) {
      if (viewPos == levelList.getMoreGamesRow()) {
        AppLinkHelper.onMoreGamesRowTap(this);
      }
    }
  }

  @Override
  public void showMessage(String message) {
    try {
      // The previous toast is cancelled and replaced; any failure is logged so a messaging error
      // never reaches the caller.
      cancelToast();
      currentToast = DensityUtils.replaceToast(this, currentToast, message);
    } catch (Exception e) {
      ErrorLogger.logException(e);
      Log.e("toastLevel: ", "could not toast");
    }
  }

  @Override
  public void onItemLongClick(View sender, int viewPos) {
    if (!levelsLoaded) {
      return;
    }
    DiffProgress level = levelsAdapter.getLevelInfo(viewPos);
    // A long press on the more-games row behaves like a tap; other special rows have no level info
    // and do nothing.
    if (levelList.getMoreGamesRow() != null) {
      if (viewPos == levelList.getMoreGamesRow()) {
        AppLinkHelper.onMoreGamesRowTap(this);
      }
    }
    if (level != null) {
      final int index = level.getIndex();
      final String playLabel = getResources().getString(R.string.picture_info_play);
      final String licenseLabel = getResources().getString(R.string.picture_info_view_license);
      final String pictureLabel = getResources().getString(R.string.picture_info_view_picture);
      try {
        // Picture details are fetched by level index; a DataAccessException skips the dialog and
        // the click sound and shows the license error instead.
        final UserProfile profile = DisplayHelper.getInstance(getApplicationContext()).
                getPictureInfo(level.getIndex(), getApplicationContext());
        // The title shows index + 1, so level index 0 appears as level 1.
        final String title = String.format(getResources().getString(R.string.picture_info_level), level.getIndex() + 1);
        String message = getResources().getString(R.string.picture_info_author) + profile.getAuthor();
        String pictureTitle = profile.getTitle();
        String licenseName = profile.getLicenseName();
        String licenseUrl = profile.getLicenseUrl();
        String link = profile.getPictureUrl();
        final String changesNote = "\n\n" + getResources().getString(R.string.picture_info_changes_made);
        // One listener serves all three buttons; onPictureInfoDialogClick dispatches on the button
        // pressed, capturing the URLs and index now.
        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> onPictureInfoDialogClick(licenseUrl, link, index, dialog, which);
        try {
          final AlertDialog.Builder dialogBuilder
                  = new AlertDialog.Builder(this, R.style.DialogTheme);
          // Message layout: the author line, a blank line, the picture title, the license name,
          // then the changes note after another blank line.
          dialogBuilder.setMessage(message + "\n\n" + pictureTitle + "\n" + licenseName + changesNote);
          dialogBuilder.setTitle(title);
          dialogBuilder.setPositiveButton(playLabel, dialogClickListener);
          dialogBuilder.setNegativeButton(licenseLabel, dialogClickListener);
          dialogBuilder.setNeutralButton(pictureLabel, dialogClickListener);
          dialogBuilder.setCancelable(true);
          dialogBuilder.create().show();
        } catch (Exception e) {
          ErrorLogger.logException(e);
          Log.e("longTap: ", "error building message");
        }
        AudioController.getInstance().playClickSound(getApplicationContext(), sender);
      } catch (DataAccessException e) {
        Log.e("longTap: ", "cant get data");
        ErrorLogger.logException(e);
        ErrorsController.showLicenseError(this);
      }
    }
  }

  public void setRemainingText(String string) {
    remainingText.setVisibility(View.VISIBLE);
    remainingText.setText(string);
  }

  public void updateFilterTabs(PuzzleStore.FilterMode filter) {
    // The won and unsolved tabs are shown only when the set has such levels; without a list only
    // the bold state is updated.
    if (levelList != null) {
      // hide won if no solved
      if (!levelList.hasWon()) {
        // A fallback to ALL only changes which tab is drawn bold here; currentFilter keeps its value.
        wonFilterText.setVisibility(View.GONE);
        // return to all if won only
        if (filter == PuzzleStore.FilterMode.WON) {
          // For example, with no solved levels a requested WON draws ALL bold, matching the hidden
          // won tab.
          filter = PuzzleStore.FilterMode.ALL;
        }
      } else {
        wonFilterText.setVisibility(View.VISIBLE);
      }
      // hide unsolved and return to all if solved only
      if (!levelList.hasUnsolved()) {
        unsolvedFilterText.setVisibility(View.GONE);
        if (filter == PuzzleStore.FilterMode.UNSOLVED) {
          filter = PuzzleStore.FilterMode.ALL;
        }
      } else {
        unsolvedFilterText.setVisibility(View.VISIBLE);
      }
    }
    // Exactly one of the three tabs ends up bold for each filter value.
    if (filter == PuzzleStore.FilterMode.ALL) {
      allFilterText.setTypeface(null, Typeface.BOLD);
      unsolvedFilterText.setTypeface(null, Typeface.NORMAL);
      wonFilterText.setTypeface(null, Typeface.NORMAL);
    } else if (filter == PuzzleStore.FilterMode.UNSOLVED) {
      allFilterText.setTypeface(null, Typeface.NORMAL);
      unsolvedFilterText.setTypeface(null, Typeface.BOLD);
      wonFilterText.setTypeface(null, Typeface.NORMAL);
    } else if (filter == PuzzleStore.FilterMode.WON) {
      allFilterText.setTypeface(null, Typeface.NORMAL);
      unsolvedFilterText.setTypeface(null, Typeface.NORMAL);
      wonFilterText.setTypeface(null, Typeface.BOLD);
    }
  }

  private void bindViews() {
    findViewById(R.id.levels_button_back)
            .setOnClickListener(this::onBackClick);
    findViewById(R.id.levels_button_settings)
            .setOnClickListener(this::onSettingsClick);
    findViewById(R.id.levels_button_stats)
            .setOnClickListener(this::onStatsClick);
    findViewById(R.id.levels_button_share)
            .setOnClickListener(this::onShareClick);
    allFilterText = findViewById(R.id.levels_text_selector_all);
    allFilterText.setOnClickListener(this::onShowAllClick);
    unsolvedFilterText = findViewById(R.id.levels_text_selector_unsolved);
    unsolvedFilterText.setOnClickListener(this::onShowUnsolvedClick);
    wonFilterText = findViewById(R.id.levels_text_selector_won);
    wonFilterText.setOnClickListener(this::onShowWonClick);
    // The spinner is filled from difficulty_array with a custom item layout; its selection
    // listener has empty bodies, so choosing an entry runs no code in this class.
    difficultySpinner = findViewById(R.id.levels_text_selector_difficulty);
    ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getApplicationContext(), R.array.difficulty_array, R.layout.levels_selector);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    difficultySpinner.setAdapter(adapter);
    difficultySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {

      }
    });
  }

  /**
   * Finishes the given activity and opens GameActivity with only the level extra, so no scroll
   * position is handed on.
   */
  public static void startGameForLevel(Activity activity, int level) {
    Intent intent = new Intent(activity, GameActivity.class);
    intent.putExtra("LEVEL_SELECTED", level);
    activity.finish();
    activity.startActivity(intent);
  }

  /**
   * Runs on the UI thread after a load; it drops the result if this instance has been destroyed or
   * is finishing.
   */
  private void applyLevelList(LevelDataSet loadedSet) {
    if (selfRef == null) return;
    LevelsActivity levels = selfRef.get();
    if (levels == null || levels.isFinishing()) return;
    levels.setLevelList(loadedSet);
  }

  /**
   * Runs on the loader executor; it reads all level progress, builds the filtered set off the UI
   * thread and posts only the finished set back.
   */
  private void loadLevelsWorker(PuzzleStore.FilterMode startFilter) {
    if (contextRef == null) return;
    Activity ctx = contextRef.get();
    if (ctx == null || ctx.isFinishing()) return;
    ArrayList<DiffProgress> diff = null;
    try {
      diff = DisplayHelper.getInstance(ctx.getApplicationContext()).getLevelProgressList(ctx.getApplicationContext());
    } catch (SQLiteDatabaseLockedException | IllegalStateException e) {
      ErrorLogger.logException(e);
      ctx.runOnUiThread(this::onLoadFailed);
      return;
    }

    final LevelDataSet loadedSet = new LevelDataSet(diff, ctx.getApplicationContext(), startFilter);
    ctx.runOnUiThread(() -> applyLevelList(loadedSet));
  }

  /**
   * Applies the reloaded set and then opens the given level through startLevel, which shows the
   * tutorial or a play or replay dialog.
   */
  private void applyLevelListAndScroll(LevelDataSet loadedSet, int index) {
    if (selfRef == null) return;
    LevelsActivity levels = selfRef.get();
    if (levels == null || levels.isFinishing()) return;
    levels.setLevelList(loadedSet);
    levels.startLevel(index);
  }

  /**
   * Same steps as loadLevelsWorker, but it catches nothing, so a storage exception ends the task
   * without reaching onLoadFailed.
   */
  private void loadLevelsAndScrollTo(PuzzleStore.FilterMode startFilter, int index) {
    if (contextRef == null) return;
    Activity ctx = contextRef.get();
    if (ctx == null || ctx.isFinishing()) return;
    final ArrayList<DiffProgress> diff = DisplayHelper.getInstance(ctx.getApplicationContext()).getLevelProgressList(ctx.getApplicationContext());
    final LevelDataSet loadedSet = new LevelDataSet(diff, ctx.getApplicationContext(), startFilter);
    ctx.runOnUiThread(() -> applyLevelListAndScroll(loadedSet, index));
  }

  private void onTutorialResult(ActivityResult tutorialResult) {
    Intent data = tutorialResult.getData();
    // The tutorial is over, so playLevel may start the game again.
    tutorialStarted = false;
    // A result without data hides the loading view and starts the first unplayed level, using
    // DisplayHelper's current level as the fallback start.
    if (data == null) {
      setLoadingVisible(false);
      // starts the actually next unplayed level
      this.playUnplayedLevel(DisplayHelper.getInstance(getApplicationContext()).getCurrentLevel(getApplicationContext()));
      return;
    }
    // -1 stands for no level returned by the tutorial; only an index of 0 or more starts the game.
    int tutorialLevel = -1;

    if (data != null) {
      try {
        data.removeExtra("FIRST_TIME");
        tutorialLevel = data.getIntExtra("LEVEL_SELECTED", -1);
      } catch (Exception e) {
        ErrorLogger.logException(e);
        Log.e("onActivityResult: ", "remove data after first time");
      }
    }
    ErrorLogger.logTutorialResult(FirebaseAnalytics.getInstance(getApplicationContext()));
    if (tutorialLevel > -1) {
      // playLevel also passes the list's scroll position, for the way back from the game.
      playLevel(tutorialLevel);
      return;
    }
  }

  private void onSettingsResult(ActivityResult settingsResult) {
    // Any result rechecks the rank button; only the code -100 also reloads the full level list.
    final int res = settingsResult.getResultCode();
    setLoadingVisible(false);
    startRankLoader();
    if (res == -100) {
      onInstalled();
    }
  }

  private void onStatsResult(ActivityResult result) {
    // Hides the loading view that onStatsClick showed before launching the stats screen.
    setLoadingVisible(false);
  }

  /**
   * Runs on its own thread from onCreate and stores the DisplayHelper singleton on the live
   * instance.
   */
  private void initDatabase() {
    if (selfRef == null) return;
    LevelsActivity levels = selfRef.get();
    if (levels != null) {
      levels.database = DisplayHelper.getInstance(getApplicationContext());
    }
  }

  private void onRemainingTextClick(View sender) {
    DeviceInfo.showInfo(this);
  }

  private void showTutorialOverlay(ConstraintLayout layout) {
    DensityUtils.showFirstTimeHint(layout, this);
  }

  /**
   * Neutral opens the picture page, negative the license page, and positive or any other button
   * opens the level through startLevel.
   */
  private void onPictureInfoDialogClick(String licenseUrl, String link, int index, DialogInterface dialog, int which) {
    switch (which) {
      case DialogInterface.BUTTON_NEUTRAL:
        AppLinkHelper.openPicture(this, link);
        break;
      case DialogInterface.BUTTON_NEGATIVE:
        AppLinkHelper.openLicense(this, licenseUrl);
        break;
      default:
        startLevel(index);
        break;
    }
  }

  /**
   * Both this and the retry callback read selectedLevel when the button fires, so they play the
   * index of the latest startLevel call.
   */
  private void playCurrentLevelFromDialog() {
    playLevel(selectedLevel);
  }

  private void playCurrentLevelFromRetry() {
    playLevel(selectedLevel);
  }

  private void resetAndPlayCurrentLevel() {
    resetAndPlayLevel(selectedLevel);
  }

  /**
   * Empty callback passed to showRanking, which needs one but nothing follows the ranking here.
   */
  private static void noOp() {
  }

  /**
   * The button is hidden while the ranking is shown; showRankButton restores it on a later rank
   * check.
   */
  private void onRankButtonClick(View sender) {
    if (selfRef == null) return;
    LevelsActivity levels = selfRef.get();
    if (levels == null) return;
    levels.onMusicReady();
    FloatingActionButton button = rankButtonRef.get();
    if (button != null) button.hide();
    AppLinkHelper.showRanking(levels, LevelsActivity::noOp);
  }

  private void showRankButton() {
    FloatingActionButton button = rankButtonRef.get();
    if (button != null) {
      button.setOnClickListener(this::onRankButtonClick);
      button.show();
    }
  }

  private void hideRankButton() {
    FloatingActionButton button = rankButtonRef.get();
    if (button != null) button.hide();
  }

  /**
   * Each call starts a new thread, so repeated calls, such as after each settings result, run
   * independent checks.
   */
  public void startRankLoader() {
    new Thread(this::updateRankButtonVisibility).start();
  }

  /**
   * The enabled check runs off the UI thread; only the show or hide is posted back, and both reach
   * the button through its weak reference.
   */
  private void updateRankButtonVisibility() {
    if (selfRef == null) return;
    LevelsActivity levels = selfRef.get();
    if (levels == null || levels.isFinishing()) return;
    if (DisplayHelper.isRankButtonEnabled(getApplicationContext().getApplicationContext())) {
      levels.runOnUiThread(this::showRankButton);
    } else {
      levels.runOnUiThread(this::hideRankButton);
    }
  }

  /**
   * The grid is scrolled to the top before filtering so the new list starts at its first row.
   */
  private void onShowAllClick(View sender) {
    RecyclerView rc = recyclerRef.get();
    if (rc == null) return;
    if (selfRef == null) return;
    LevelsActivity levels = selfRef.get();
    if (levels == null || levels.isFinishing()) return;
    levelsRecycler.scrollToPosition(0);
    levels.setFilter(PuzzleStore.FilterMode.ALL);
  }

  private void onShowUnsolvedClick(View sender) {
    RecyclerView rc = recyclerRef.get();
    if (rc == null) return;
    if (selfRef == null) return;
    LevelsActivity levels = selfRef.get();
    if (levels == null || levels.isFinishing()) return;
    levelsRecycler.scrollToPosition(0);
    levels.setFilter(PuzzleStore.FilterMode.UNSOLVED);
  }

  private void onShowWonClick(View sender) {
    RecyclerView rc = recyclerRef.get();
    if (rc == null) return;
    if (selfRef == null) return;
    LevelsActivity levels = selfRef.get();
    if (levels == null || levels.isFinishing()) return;
    levelsRecycler.scrollToPosition(0);
    levels.setFilter(PuzzleStore.FilterMode.WON);
  }

  /**
   * Filters the existing set in place with currentFilter, refreshes every adapter row, then draws
   * the tabs from the passed filter; setFilter stores both as the same value.
   */
  private void applyFilterAndLoad(PuzzleStore.FilterMode startFilter) {
    if (selfRef == null) return;
    LevelsActivity levels = selfRef.get();
    if (levels == null || levels.isFinishing()) return;
    levels.levelList.loadFilter(levels.getApplicationContext(), levels.currentFilter);
    levels.levelsAdapter.notifyDataSetChanged();
    levels.updateFilterTabs(startFilter);
    levels.levelsLoaded = true;
    levels.setLoadingVisible(false);
  }

  private void onBackClick(View sender) {
    LevelsActivity levels = selfRef.get();
    if (levels != null) levels.onBackPressed();
  }

  private void onSettingsClick(View sender) {
    LevelsActivity levels = selfRef.get();
    if (levels != null) {
      levels.onMusicReady();
      Intent intent = new Intent(levels, SettingsActivity.class);
      levels.settingsLauncher.launch(intent);
    }
  }

  /**
   * The loading view stays up until onStatsResult hides it.
   */
  private void onStatsClick(View sender) {
    LevelsActivity levels = selfRef.get();
    if (levels != null) {
      onMusicReady();
      levels.setLoadingVisible(true);
      Intent intent = new Intent(levels, StatsActivity.class);
      levels.statsLauncher.launch(intent);
    }
  }

  /**
   * The shared text is the game title plus the app's store page address; the chooser has an empty
   * title, and the share is logged even if starting it failed.
   */
  private void onShareClick(View sender) {
    String shareText = getString(R.string.title_activity_game) + " " + Uri.parse("https://play.google.com/store/apps/details?id=com.welnora.findthedifference");
    try {
      Intent shareIntent = new Intent(Intent.ACTION_SEND);
      shareIntent.setType("text/plain");
      shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.title_activity_game));
      shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
      startActivity(Intent.createChooser(shareIntent, ""));
    } catch (Exception e) {
      ErrorLogger.logException(e);
    }
    ErrorLogger.logShare(FirebaseAnalytics.getInstance(getApplicationContext()));
  }

  public void playLevel(int index) {
    // Any explicit play ends the first-launch state for this instance.
    firstTimeLaunch = false;
    // The toast shows the level as index + 1 and appears even when the tutorial blocks the start.
    showMessage(getResources().getString(R.string.levels_toast_level) + " " + (index + 1));
    if (tutorialStarted) {
      return;
    }
    Intent intent = new Intent(this, GameActivity.class);
    // GridLayoutManager extends LinearLayoutManager, so the cast holds; a cleared weak reference
    // or missing manager lands in the NullPointerException catch.
    if (recyclerRef != null) {
      int scrollPosition;
      try {
        RecyclerView.LayoutManager layoutManager = recyclerRef.get().getLayoutManager();
        Objects.requireNonNull(layoutManager);
        scrollPosition = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
      } catch (NullPointerException e) {
        Log.e("playLevel", "could not save state sc");
        scrollPosition = -1;
      }
      // findFirstVisibleItemPosition also returns -1 when nothing is visible, so lv_scroll is only
      // sent for a real position, which onCreate reads back on return.
      if (scrollPosition != -1) {
        intent.putExtra("lv_scroll", scrollPosition);
      }
    }

    intent.putExtra("LEVEL_SELECTED", index);
    setLoadingVisible(true);
    // This activity finishes before GameActivity starts, so returning to the list recreates it
    // from the intent extras.
    finish();
    startActivity(intent);
  }

  public void startLevel(int index) {
    DiffProgress levelInfo = null;
    // Stored before any lookup so the dialog callbacks use this index even when they fire later.
    selectedLevel = index;
    // The in-memory list is tried first; a missing or unloaded list, or a LevelLoadException,
    // falls back to a direct DisplayHelper lookup.
    if (levelList != null && levelList.isLoaded()) {
      try {
        levelInfo = levelList.getProgress(index);
      } catch (LevelLoadException e) {
        Log.e("playLevel ", "cant get lvInfo");
      }
    }
    try {
      if (levelInfo == null) {
        levelInfo = DisplayHelper.getInstance(getApplicationContext()).getLevelProgress(index, getApplicationContext());
      }
    } catch (DataAccessException e) {
      Log.e("playLevel ", "cant play level");
      ErrorLogger.logException(e);
      ErrorsController.showRestoringLevelError(this);
      return;
    }
    // Unfinished levels get the tutorial once or else the play dialog; finished levels get the
    // replay dialog, whose action resets progress before playing.
    if (!levelInfo.isComplete()) {
      // show the tutorial before the first unfinished level unless already seen
      int startCount = DisplayHelper.getInstance(getApplicationContext()).getStartCount(getApplicationContext());
      // The tutorial is marked seen and stored before launch, so later calls skip straight to the
      // play dialog.
      if (!tutorialSeen) {
        tutorialSeen = true;
        DisplayHelper.getInstance(getApplicationContext()).setTutorialSeen(true, getApplicationContext());
        if (!tutorialStarted) {
          ErrorLogger.logTutorialBegin(FirebaseAnalytics.getInstance(getApplicationContext()));
          Intent intent = new Intent(this, TutorialActivity.class);
          intent.putExtra("LEVEL_SELECTED", index);
          tutorialStarted = true;
          setLoadingVisible(true);
          tutorialLauncher.launch(intent);
          return;
        }
      }
      AppLinkHelper.showPlayDialog(startCount, this, LevelsActivity.this::playCurrentLevelFromDialog, LevelsActivity.this::playCurrentLevelFromRetry);
      return;
    } else {
      AppLinkHelper.showReplayDialog(this, LevelsActivity.this::resetAndPlayCurrentLevel);
    }
  }

  public void playNextLevel(int lIndex) {
    int index = -1;
    // Without a loaded list one is built synchronously on the calling thread with the current
    // filter.
    if (levelList == null || !levelList.isLoaded()) {
      levelList = new LevelDataSet(DisplayHelper.getInstance(getApplicationContext()).getLevelProgressList(getApplicationContext()), getApplicationContext(), currentFilter);
    }
    try {
      // An index of -1 means no level was found in the list, which then asks DisplayHelper for the
      // first level not played or not finished from lIndex.
      DiffProgress lInfo = levelList.getProgressByIndex(lIndex);
      if (lInfo != null) {
        index = lInfo.getIndex();
      }
    } catch (NullPointerException | LevelLoadException e) {
      ErrorLogger.logException(e);
      index = -1;
      Log.e("playNextLevel: ", "could not get level from lis");
    }
    if (index == -1) {
      try {
        index = DisplayHelper.getInstance(getApplicationContext()).getFirstLevelNotPlayedOrNotFinish(getApplicationContext(), lIndex);
      } catch (DataAccessException e) {
        Log.e("playNextLevel: ", "could not get getFirstLevelNotPlayedOrNotFinish");
        ErrorLogger.logException(e);
        // On a storage failure the level error is shown and nothing starts, as in startLevel.
        ErrorsController.showRestoringLevelError(this);
        return;
      }
    }
    // With no level left the grid switches to ALL and the all-levels-played message is shown.
    if (index > -1) {
      startLevel(index);
    } else {
      setFilter(PuzzleStore.FilterMode.ALL);
      AppLinkHelper.showAllLevelsPlayed(this);
    }
  }

  /**
   * Loads the level list on a background thread
   */
  @Override
  public void onInstalled() {
    // Each call makes a new single-thread executor; the one it replaces is shut down, so its thread
    // ends once its queued load has run. The filter is captured now, so a later change of
    // currentFilter does not affect this load.
    setLoadingVisible(true);
    levelsLoaded = false;
    PuzzleStore.FilterMode startFilter = currentFilter;
    Runnable load = () -> loadLevelsWorker(startFilter);
    if (loaderExecutor != null) {
      loaderExecutor.shutdown();
    }
    loaderExecutor = Executors.newSingleThreadExecutor();
    loaderExecutor.execute(load);
  }

  public void playUnplayedLevel(int level) {
    // The passed level is only the fallback start; the list's current progress takes precedence
    // when available.
    int indx = level;
    if (levelList != null) {
      try {
        indx = levelList.getCurrentProgress().getIndex();
        startLevel(indx);
        return;
      } catch (NullPointerException | LevelLoadException e) {
        Log.e("playUnplayedLevel: ", "could not get level");
        ErrorLogger.logException(e);
      }
    }
    playNextLevel(level);
  }

  public void resetAndPlayLevel(int index) {
    // Progress is reset in storage first; the steps below only refresh what the list shows.
    DisplayHelper.getInstance(getApplicationContext()).resetLevel(index, getApplicationContext(), true);
    boolean updateFailed = false;
    // First attempt: refresh just this entry in memory and open it; a failure flags the list as
    // stale.
    try {
      levelList.reloadLevel(index);
      startLevel(index);
    } catch (LevelLoadException | NullPointerException e) {
      updateFailed = true;
      Log.e("resetAndPlayLevel", "error restoring level");
      ErrorLogger.logException(e);
    }
    if (updateFailed) {
      try {
        // Second attempt: queue a list reload that opens the level afterwards; execute throws if
        // the executor has been shut down.
        reloadLevelAt(index);
        updateFailed = false;
      } catch (Exception e) {
        updateFailed = true;
        Log.e("resetAndPlayLevel", "error restoring level2");
        ErrorLogger.logException(e);
      }
    }
    // Last resort: a full reload through onInstalled, which creates a fresh executor.
    if (updateFailed) {
      onInstalled();
    }
  }

  public void reloadLevelAt(final int level) {
    setLoadingVisible(true);
    levelsLoaded = false;
    PuzzleStore.FilterMode startFilter = currentFilter;
    Runnable load = () -> loadLevelsAndScrollTo(startFilter, level);
    // An executor is created only when the field is null, such as after a tap cleared it;
    // otherwise the load queues behind any pending one.
    if (loaderExecutor == null) {
      loaderExecutor = Executors.newSingleThreadExecutor();
    }
    loaderExecutor.execute(load);
  }

  /**
   * Hides the loading view and shows the load error, whose retry action runs onInstalled again.
   */
  private void onLoadFailed() {
    if (selfRef == null) return;
    LevelsActivity levels = selfRef.get();
    if (levels == null || levels.isFinishing()) return;
    levels.setLoadingVisible(false);
    AppLinkHelper.showLoadError(levels, this::onInstalled);
  }
}
