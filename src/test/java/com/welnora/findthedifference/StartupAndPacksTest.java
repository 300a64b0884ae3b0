/*
 * Covers the app's start paths (normal, update, failed update), downloading the next level pack
 * from the levels list through the Play asset pack API, pack and path naming, the interstitial
 * rules and the house ad. A local HttpServer, started once for the class, serves whatever a test
 * puts into `served`. A URL stream handler factory sends requests for HOST to that server and
 * sends every other host through the default handlers. setUp clears the served files and resets
 * the static ad flags. Failures are set up with failNextFetch, which makes the next pack fetch
 * fail with a given error code. Asynchronous work is driven with waitFor, runTasksWhile and
 * ShadowLooper.
 */
package com.welnora.findthedifference;

import static com.welnora.findthedifference.GameActivity.GameState.*;
import static com.welnora.findthedifference.GameActivity.LoadStatus.*;
import static com.welnora.findthedifference.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;

import androidx.appcompat.app.AlertDialog;

import com.google.android.play.core.assetpacks.AssetPackManager;
import com.google.android.play.core.assetpacks.AssetPackManagerFactory;
import com.google.android.play.core.assetpacks.model.AssetPackErrorCode;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import app.cytevio.CyteVioHelper;
import app.download.PackDownloadController;
import model.Difference;
import startup.StartupTasks;

/**
 * Each test builds its own activities; the server, the static flags and the preferences are what
 * tests share.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupAndPacksTest {
    /** CyteVioHelper's house-ad host: this machine serves its paths (unknown ones fail with 500). */
    private static final String HOST = "www.games.example", PORT = "houseAd.port";
    /**
     * Values placed in the served house-ad JSON and expected back on screen and in started
     * intents.
     */
    private static final String LINK = "market://details?id=com.example.morepuzzles", DESC = "New pictures every week";
    /**
     * Maps a request path to the body it is served with; a concurrent map, because server threads
     * read it while the test thread fills it.
     */
    private static final Map<String, byte[]> served = new ConcurrentHashMap<>();
    private static HttpServer server;
    private Application app;
    private DisplayHelper store;

    @BeforeClass
    public static void serveHouseAds() throws IOException {
        // Port 0 lets the system pick a free port on the loopback address; the chosen port is
        // published in a system property.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = served.get(exchange.getRequestURI().getPath());
            // An unknown path gets 500 with length -1, which means no body.
            exchange.sendResponseHeaders(body == null ? 500 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty(PORT, String.valueOf(server.getAddress().getPort()));
        // These URLs are made before the factory is set, so they keep the JDK's default handlers;
        // using one as context gives a new URL of the same protocol that handler.
        URL http = new URL("http://localhost/"), https = new URL("https://localhost/"); // default handlers
        try { // once per JVM: the code's host goes to this machine, any other as before
            // The factory can be set only once per JVM, and a second call throws an Error, caught
            // below. Returning null for protocols other than http and https leaves those to the
            // defaults.
            URL.setURLStreamHandlerFactory(protocol -> !protocol.startsWith("http") ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    return HOST.equals(u.getHost())
                            ? new URL(http, "http://127.0.0.1:" + System.getProperty(PORT) + u.getFile()).openConnection()
                            : new URL(u.getProtocol().equals("https") ? https : http, u.toString()).openConnection();
                }
            });
        } catch (Error setBefore) {
            // by this class earlier in this JVM; that handler reads the port property too
        }
    }

    @AfterClass
    public static void stopServing() {
        // Stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    @Before
    public void setUp() {
        TestSupport.hostServices();
        served.clear();
        app = RuntimeEnvironment.getApplication();
        store = DisplayHelper.getInstance(app);
        // The house ad is off unless a test turns it on; it is static, so tearDown clears it
        // again.
        DisplayHelper.cyteVioEnabled = false;
        InterstitialAdHelper.enabled = true;
    }

    @After
    public void tearDown() {
        DisplayHelper.cyteVioEnabled = false;
    }

    /**
     * Compares the latest toast with a string resource.
     */
    private void toasted(int message) {
        assertEquals(app.getString(message), ShadowToast.getTextOfLatestToast());
    }

    private SplashActivity start() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Waits on the application's next started activity, whichever activity starts it.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        return splash;
    }

    @Test
    public void normalAndUpdateStartsTakeTheirPaths() {
        // as the first start (StartAppTest) leaves them
        SharedPreferences prefs = DisplayHelper.getPreferences(app);
        // The preferences a first start leaves behind: start done and the current update code.
        prefs.edit().putBoolean("ftsp", true).putInt("updatecode", 414).commit();

        // a stale mark for UpdateTasks: level 0 with a found difference the level data lacks
        LevelState level = store.getLevel(0, app);
        // Difference 99 is not in the level data; marked found and saved, it is the mark an update
        // is expected to clear.
        Difference stale = new Difference(99, 1, new Point[]{new Point(1, 1)}, new Point(1, 1));
        stale.setFound(true);
        level.addItem(stale);
        store.saveLevelState(level, app);
        SplashActivity normal = start();
        // A normal start goes to the levels list without FIRST_TIME and shows no update text.
        assertFalse(started(LevelsActivity.class).getBooleanExtra("FIRST_TIME", true));
        assertNull(normal.findViewById(R.id.update_text_view));
        // A normal start keeps the stale mark.
        assertEquals(1, store.getLevelProgress(0, app).getFoundCount());

        // An older stored code makes the start run the update: the update text shows, the stale
        // mark goes, and the code becomes 414.
        prefs.edit().putInt("updatecode", 413).commit();
        SplashActivity update = start();
        assertFalse(started(LevelsActivity.class).getBooleanExtra("FIRST_TIME", true));
        assertEquals(app.getString(R.string.update), text(update.getWindow().getDecorView(), R.id.update_text_view));
        assertEquals(0, store.getLevelProgress(0, app).getFoundCount());
        assertEquals(414, prefs.getInt("updatecode", 0));

        // a failing update keeps the old code, so it runs again next time
        prefs.edit().putInt("updatecode", 413).commit();
        // Dropping the progress table makes the update fail; the stored code then stays 413.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("progress.db").getPath(), null, 0)) {
            db.execSQL("DROP TABLE levels");
        }
        start();
        started(LevelsActivity.class);
        assertEquals(413, prefs.getInt("updatecode", 0));
    }

    /** Taps the more-levels row (after the header and the levels) offline (null) or on a network. */
    private AlertDialog tapMoreLevels(LevelsActivity activity, Integer transport, boolean idle) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // No network info means offline; otherwise a connected mobile NetworkInfo, plus
        // capabilities carrying the given transport so Wi-Fi and cellular can be told apart.
        shadowOf(cm).setActiveNetworkInfo(transport == null ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        if (transport != null) {
            NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
            shadowOf(caps).addTransportType(transport);
            shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        }
        // Row 0 is the header and rows 1 to count are levels, so count+1 is the more-levels row.
        row(activity, store.getLevelCount(app) + 1).findViewById(R.id.levels_slot_more_levels_container).performClick();
        // Without idling, a caller gets the download dialog before any progress has run.
        if (idle) ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void runTasksWhile(BooleanSupplier condition) {
        // Runs at most 20 single tasks and stops as soon as the condition is false, so a condition
        // that never changes cannot hang the test.
        for (int i = 0; i < 20 && condition.getAsBoolean(); i++) shadowOf(Looper.getMainLooper()).runOneTask();
    }

    @Test
    public void moreLevelsRowDownloadsThePackAndTheRestartedListShowsItsLevels() {
        // opened as on the first start, back from the last level: the hint and the more-levels prompt
        ActivityController<LevelsActivity> screen = Robolectric.buildActivity(LevelsActivity.class, new Intent(app, LevelsActivity.class)
                .putExtra("FIRST_TIME", true).putExtra("lv_rank_msg", 3)).setup();
        // Waits until the list has loaded before its rows are tapped.
        waitFor(() -> screen.get().levelsLoaded);
        // The child count with the first-start hint, compared once more after the restart.
        int withHint = ((ViewGroup) screen.get().findViewById(R.id.activity_levels)).getChildCount();
        // Offline: a dialog with the more-levels message, and the connection error as a toast.
        AlertDialog prompt = tapMoreLevels(screen.get(), null, true);
        assertEquals(app.getString(R.string.levels_more_levels), text(prompt.getWindow().getDecorView(), android.R.id.message));
        toasted(R.string.error_connection);
        // Wi-Fi downloads at once; a network error ends FAILED
        AssetPackManagerFactory.failNextFetch(AssetPackErrorCode.NETWORK_ERROR);
        // On Wi-Fi no dialog asks first; the failed fetch ends with the download-failed toast.
        assertFalse(tapMoreLevels(screen.get(), NetworkCapabilities.TRANSPORT_WIFI, true).isShowing());
        toasted(R.string.dlmlv_download_failed);

        // rotated, then on mobile data: asked first; yes downloads, the dialog following each state
        LevelsActivity levels = screen.recreate().get();
        // The recreated screen loads its list again before it is used.
        waitFor(() -> levels.levelsLoaded);
        // failing again: told once, by this screen only (the first one's controller is gone)
        int toasts = ShadowToast.shownToastCount();
        AssetPackManagerFactory.failNextFetch(AssetPackErrorCode.NETWORK_ERROR);
        assertFalse(tapMoreLevels(levels, NetworkCapabilities.TRANSPORT_WIFI, true).isShowing());
        // Exactly one new toast, so the screen that was replaced reports nothing.
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        AlertDialog ask = tapMoreLevels(levels, NetworkCapabilities.TRANSPORT_CELLULAR, true);
        assertEquals(app.getString(R.string.dlmlv_cellular_message), text(ask.getWindow().getDecorView(), android.R.id.message));
        // On cellular the download starts only after yes is chosen.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs tasks until the question dialog has been replaced by the download dialog.
        runTasksWhile(() -> ShadowDialog.getLatestDialog() == ask);
        AlertDialog download = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(download != ask && download.isShowing());
        ProgressBar bar = download.findViewById(R.id.levels_slot_download_level_progressBar);
        List<String> seen = new ArrayList<>();
        // Records status:progress for every pack state that follows, to check that the bar tracks
        // each state.
        AssetPackManagerFactory.getInstance(app).registerListener(state -> seen.add(state.status() + ":" + bar.getProgress()));
        // The finished install ends with an activity being started, which restarts the levels
        // list.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        // pending, downloading half and all, transferring, completed
        assertEquals(Arrays.asList("1:0", "2:50", "2:100", "3:100", "4:100"), seen);
        assertEquals(app.getString(R.string.dlmlv_message_text_transferring), text(download.getWindow().getDecorView(), R.id.levels_slot_download_level_text));
        assertFalse(download.isShowing());
        toasted(R.string.dlmlv_toast_pack_installed);
        // Gives other threads 200 ms of real time, then drains the main looper, so whatever they
        // posted runs before the checks below.
        LockSupport.parkNanos(200_000_000);
        ShadowLooper.idleMainLooper();
        LevelsActivity restarted = openLevels(started(LevelsActivity.class));
        assertNull(shadowOf(app).getNextStartedActivity()); // no second one for the rotated screen
        assertSame(download, ShadowDialog.getLatestDialog()); // no prompt again
        assertEquals(withHint - 1, ((ViewGroup) restarted.findViewById(R.id.activity_levels)).getChildCount()); // nor the hint
        // The restarted list shows levels 1 to 6, two more than the four bundled ones.
        for (int level = 1; level <= 6; level++) {
            assertEquals(String.valueOf(level), text(row(restarted, level), R.id.levels_slot_item_preview_thumbnail_id));
        }
    }

    @Test
    public void canceledAndFullStorageDownloadsCloseTheDialog() {
        LevelsActivity levels = openLevels(new Intent(app, LevelsActivity.class));
        int wifi = NetworkCapabilities.TRANSPORT_WIFI;
        // Not idled, so the dialog is caught before its progress moves.
        AlertDialog download = tapMoreLevels(levels, wifi, false);
        ProgressBar bar = download.findViewById(R.id.levels_slot_download_level_progressBar);
        // Runs tasks until the bar leaves 0, so that the cancel falls in the middle of the
        // download.
        runTasksWhile(() -> bar.getProgress() == 0);
        download.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // half way
        ShadowLooper.idleMainLooper();
        assertFalse(download.isShowing());

        // Not enough storage: a failed download, then the next try says so at once
        AssetPackManagerFactory.failNextFetch(AssetPackErrorCode.INSUFFICIENT_STORAGE);
        // The first failure with insufficient storage reports a failed download.
        assertFalse(tapMoreLevels(levels, wifi, true).isShowing());
        toasted(R.string.dlmlv_download_failed);
        // The next tap reports the pack error at once, without a dialog.
        assertFalse(tapMoreLevels(levels, wifi, true).isShowing());
        toasted(R.string.dlmlv_pack_error);
        // another pack's states (fetched elsewhere) are not this download's
        AssetPackManagerFactory.getInstance(app).fetch(Arrays.asList("apack200"));
        // The other pack's states are delivered here, and the level count must stay at 4.
        ShadowLooper.idleMainLooper();
        assertEquals(4, store.getLevelCount(app));
        // Nothing is started, because those states do not belong to this download.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void packNamesAndLevelUris() throws Exception {
        // nextHundred gives the next multiple of 100 strictly above its input: 99→100, 100→200.
        assertEquals(100, PackDownloadController.nextHundred(99));
        assertEquals(200, PackDownloadController.nextHundred(100));
        // A level's pack is "apack" followed by nextHundred of its number: 57→apack100,
        // 100→apack200.
        assertEquals("apack100", PackDownloadController.packNameFor(57));
        assertEquals("apack200", PackDownloadController.packNameFor(100));
        assertEquals("apack100", PackDownloadController.currentPackName(app)); // level 5 is next
        AssetPackManager packs = AssetPackManagerFactory.getInstance(app);
        // Before apack100 is fetched it has no location, so building a path for it throws.
        assertThrows(NameNotFoundException.class, () -> PackDownloadController.buildLevelPath(packs, 57, "a"));
        packs.fetch(Arrays.asList("apack100"));
        ShadowLooper.idleMainLooper();
        String assets = packs.getPackLocation("apack100").assetsPath();
        // The path is the pack's assets path plus level_<id><suffix>; level 57 ends in .jpg and
        // level 5 in .png.
        assertEquals(assets + "/level_57a.jpg", PackDownloadController.buildLevelPath(packs, 57, "a"));
        assertEquals(assets + "/level_5b.png", PackDownloadController.buildLevelPath(packs, 5, "b"));
        // Level 100 is in apack200, which was never fetched, so this throws.
        assertThrows(NameNotFoundException.class, () -> PackDownloadController.buildLevelPath(packs, 100, "a"));
    }

    /** Opens a level one find from won (all but its last difference found) or one miss from lost. */
    private GameActivity play(int id, boolean almostWon) {
        LevelState level = store.getLevel(id, app);
        List<?> items = level.getItems();
        // When almostWon, every difference except the last is marked found.
        for (int i = 0; almostWon && i < items.size() - 1; i++) ((Difference) items.get(i)).setFound(true);
        // When almost lost, one life is left, so a single miss ends the level.
        level.setLives(almostWon ? level.getLives() : 1);
        store.saveLevelState(level, app);
        Intent intent = new Intent(app, GameActivity.class).putExtra("LEVEL_SELECTED", id);
        GameActivity game = Robolectric.buildActivity(GameActivity.class, intent).setup().get();
        // Taps are only handled once the level is playing and its pictures are loaded.
        waitFor(() -> game.state == PLAYING && game.loadStatus == LOADED);
        return game;
    }

    /** Taps the board where it shows a point of the first picture: the last difference, or a miss. */
    private static void tap(GameActivity game, boolean find) {
        List<?> items = game.level.getItems();
        // The point (50, 50) is the one these tests use for a miss.
        Point picture = find ? ((Difference) items.get(items.size() - 1)).getPosition() : new Point(50, 50);
        TestSupport.tap(game, picture.x, picture.y, true);
        ShadowLooper.idleMainLooper();
    }

    /** Level 0 won on the interstitial's turn (the 3rd level played), its result shown. */
    private GameActivity wonOnTurn() {
        // Two earlier plays are registered, so this win is the third level played, an interstitial
        // turn.
        store.registerLevelPlayed(app);
        store.registerLevelPlayed(app);
        GameActivity game = play(0, true);
        tap(game, true);
        // Waits until the win has been counted as the third interstitial turn.
        waitFor(() -> store.getInterstitialCount(app) == 3);
        // Two seconds of looper time, for the delayed result panel to show.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        return game;
    }

    /** Clicks a button of the game, running until the ad stand-in reports if an ad shows. */
    private static GameActivity.LoadStatus clickForAd(GameActivity game, int button) {
        View view = game.findViewById(button);
        assertTrue(view.isShown());
        view.performClick();
        // Runs until the status leaves LOADED or the 20-task limit is reached; LOADED is returned
        // when no ad showed.
        runTasksWhile(() -> game.loadStatus == LOADED);
        return game.loadStatus;
    }

    @Test
    public void nextAndReplayShowTheInterstitialAndTheLevelGoesOnWhenItCloses() {
        GameActivity game = wonOnTurn();
        // Next shows the ad; once it closes, level 1 starts.
        assertEquals(DISPLAYED, clickForAd(game, R.id.game_finish_button_next));
        waitFor(() -> game.state == PLAYING && game.levelId == 1);

        GameActivity lost = play(2, false);
        tap(lost, false);
        // One miss with one life ends the level.
        assertEquals(END, lost.state);
        // One second of looper time lets the result panel with Replay appear.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Replay also shows the ad, and level 2 is played again.
        assertEquals(DISPLAYED, clickForAd(lost, R.id.game_finish_button_replay));
        waitFor(() -> lost.state == PLAYING && lost.levelId == 2);
    }

    @Test
    public void backFromALevelShowsTheInterstitialWhenInterstitialOnBackIsSet() {
        // Three plays are registered, so the count is on an interstitial turn before Back is
        // pressed.
        for (int i = 0; i < 3; i++) store.registerLevelPlayed(app);
        // Under the default config, Back shows no ad and goes straight to the levels list.
        assertEquals(LOADED, clickForAd(play(0, true), R.id.game_button_back));
        started(LevelsActivity.class);

        // These defaults turn interstitialOnBack on and drop the time since the last ad to 0.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(Map.<String, Object>of("INTERSTITIAL_TURN", 3,
                "TIME_FROM_LAST_AD", 0, "backButtonEnabled", true, "interstitialOnBack", true));
        assertEquals(DISPLAYED, clickForAd(play(0, true), R.id.game_button_back));
        // Nothing is started while the ad is showing; once the looper runs, the levels list
        // starts.
        assertNull(shadowOf(app).peekNextStartedActivity());
        ShadowLooper.idleMainLooper();
        started(LevelsActivity.class);
    }

    @Test
    public void interstitialTurnAndTimeRules() {
        // defaults: every 3rd level played, 60 s after the level started
        assertFalse(InterstitialAdHelper.isInterstitialTurn(0));
        assertFalse(InterstitialAdHelper.isInterstitialTurn(2));
        assertTrue(InterstitialAdHelper.isInterstitialTurn(3));
        assertFalse(InterstitialAdHelper.isInterstitialTurn(4));
        long now = System.currentTimeMillis();
        // Exactly 60000 ms since the level started is enough; 59000 is not.
        assertTrue(InterstitialAdHelper.shouldShowInterstitial(6, now - 60000));
        assertFalse(InterstitialAdHelper.shouldShowInterstitial(6, now - 59000));
        // Count 4 is not a turn however much time has passed, and count 0 is never a turn.
        assertFalse(InterstitialAdHelper.shouldShowInterstitial(4, now - 600000));
        assertFalse(InterstitialAdHelper.shouldShowInterstitial(0, now - 600000));
    }

    /** Serves a house ad of this version and its two pictures (2:1); returns its JSON. */
    private static String houseAd(String version) throws Exception {
        for (String image : new String[]{"icon", "header"}) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // 16×8 pictures, a 2:1 ratio, so served() can tell them from a square placeholder.
            ImageIO.write(new BufferedImage(16, 8, BufferedImage.TYPE_INT_RGB), "png", png);
            served.put("/ads/" + image + ".png", png.toByteArray());
        }
        String json = new JSONObject().put("version", version).put("app_uri", LINK).put("app_title", "More Puzzles")
                .put("app_desc", DESC).put("app_cta_text", "Get it").put("app_rating", "4.5").put("app_price", "Free")
                .put("app_icon", "https://" + HOST + "/ads/icon.png").put("app_header_image", "https://" + HOST + "/ads/header.png").toString();
        // The path of the house ad's JSON on HOST.
        served.put("/findthedifference/dialog.json", json.getBytes());
        return json;
    }

    /** The start-up work, waiting for its house-ad download. */
    private void runStartupWork() throws InterruptedException {
        // Runs the start-up tasks, then joins the "house-ad-download" thread for up to 5 s if it
        // is alive at that moment.
        StartupTasks.getInstance(app).run(app, DisplayHelper.getPreferences(app));
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("house-ad-download")) thread.join(5000);
        }
    }

    @Test
    public void houseAdIsDownloadedAtStartAndShownAsARowOfTheLevelsList() throws Exception {
        DisplayHelper.cyteVioEnabled = true;
        String json = houseAd("1");
        runStartupWork();
        File images = app.getDir("imageDir", 0);
        // The images are written to the app's imageDir; the wait ends once both files are
        // non-empty.
        waitFor(() -> new File(images, "icon.png").length() > 0 && new File(images, "header.png").length() > 0);
        // The cached JSON matches the served JSON, and version "1" is saved.
        assertEquals(json, CyteVioHelper.readCachedDialog(app).toString());
        assertEquals("1", store.getSavedVersion(app));

        // Row 6 comes after the header, the 4 levels and the more-levels row.
        View row = row(openLevels(new Intent(app, LevelsActivity.class)), 6); // after more levels
        waitFor(() -> text(row, R.id.ads_house_text).equals(DESC));
        row.performClick();
        // Tapping the row opens the advertised link.
        assertEquals(LINK, shadowOf(app).getNextStartedActivity().getDataString());

        served.clear(); // a failed download leaves what was stored
        runStartupWork();
        assertEquals(json, CyteVioHelper.readCachedDialog(app).toString());

        houseAd("2"); // the advertised app installed: only marked handled
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.morepuzzles";
        shadowOf(app.getPackageManager()).installPackage(installed);
        runStartupWork();
        // The house ad is switched off, while the saved version and the cached JSON stay as
        // before.
        assertFalse(DisplayHelper.cyteVioEnabled);
        assertEquals("1", store.getSavedVersion(app));
        assertEquals(json, CyteVioHelper.readCachedDialog(app).toString());
    }

    private static boolean served(ImageView view) {
        Drawable picture = view.getDrawable(); // 2:1 as served, not a square placeholder
        // For a 16×8 picture, width 16 equals 2 × height 8.
        return picture.getIntrinsicWidth() == 2 * picture.getIntrinsicHeight();
    }

    @Test
    public void storedHouseAdShowsBetweenLevels() throws Exception {
        // Writes the house ad straight into dialog.txt as the stored copy; only its images are
        // fetched from the server.
        try (OutputStream out = app.openFileOutput("dialog.txt", 0)) {
            out.write(houseAd("1").getBytes());
        }
        DisplayHelper.cyteVioEnabled = true;
        GameActivity game = wonOnTurn();
        game.findViewById(R.id.game_finish_button_next).performClick();
        // The house ad uses the platform AlertDialog class, not the AppCompat one the game's other
        // dialogs use.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog);
        View ad = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("More Puzzles", text(ad, R.id.cyteVio_title));
        assertEquals(DESC, text(ad, R.id.cyteVio_description));
        // The price is shown with a "Price: " prefix.
        assertEquals("Price: Free", text(ad, R.id.cyteVio_price));
        assertEquals(4.5f, ((RatingBar) ad.findViewById(R.id.cyteVio_rating)).getRating(), 0f);
        waitFor(() -> served(ad.findViewById(R.id.cyteVio_app_icon)) && served(ad.findViewById(R.id.cyteVio_header_image)));
        // The call-to-action closes the dialog and opens the link; the next level then starts.
        ad.findViewById(R.id.cyteVio_cta).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(LINK, shadowOf(app).getNextStartedActivity().getDataString());
        waitFor(() -> game.state == PLAYING && game.levelId == 1);

        // closed instead, the ad for the next level starts it as well; one with no rating shows no stars
        JSONObject unrated = new JSONObject(houseAd("1"));
        unrated.remove("app_rating");
        // Built directly with the NEXT reason, so that closing it must start the following level.
        android.app.AlertDialog next = CyteVioHelper.createAdDialog(game, unrated, GameActivity.StartReason.NEXT);
        next.show();
        // Without "app_rating", the rating bar shows 0 stars.
        assertEquals(0f, ((RatingBar) next.findViewById(R.id.cyteVio_rating)).getRating(), 0f);
        next.findViewById(R.id.cyteVio_close_icon).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(next.isShowing());
        waitFor(() -> game.state == PLAYING && game.levelId == 2);
        // left with the back key: the next level once
        android.app.AlertDialog back = CyteVioHelper.createAdDialog(game, unrated, GameActivity.StartReason.NEXT);
        back.show();
        // cancel() is what the back key does; it also starts the next level, level 3.
        back.cancel();
        waitFor(() -> game.state == PLAYING && game.levelId == 3);
    }
}
