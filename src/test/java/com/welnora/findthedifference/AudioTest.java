/*
 * Exercises AudioController, MusicService, HomeWatcher and VibrationHelper under Robolectric, with
 * MediaPlayer, Vibrator, AudioManager, toasts and broadcasts handled by shadows. Every MediaPlayer
 * created is collected in players, so lastPlayer and lastName give the most recent player and its
 * raw resource name. The audio controller and DisplayHelper are singletons whose settings persist,
 * so each test sets the music, sound and theme values it relies on before acting. Where the system
 * would call the service, the tests call onStartCommand and onDestroy themselves.
 */
package com.welnora.findthedifference;

import static com.welnora.findthedifference.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;

import com.welnora.findthedifference.services.HomeWatcher;
import com.welnora.findthedifference.services.MusicService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Background music, home key, sound effects and vibration. */
@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the create listener set in setUp, in creation order, so the last entry is the
     * newest player.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private final AudioController audio = AudioController.getInstance();

    @Before
    public void setUp() {
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        audio.loadPreferences(app); // the singleton outlives the application of an earlier test
    }

    /**
     * Fails with an index error when no player has been created yet.
     */
    private MediaPlayer lastPlayer() {
        return players.get(players.size() - 1);
    }

    private String lastName() {
        // Looks up the raw resource the shadow player was given, by its entry name, for example
        // rel_background_theme.
        return app.getResources().getResourceEntryName(shadowOf(lastPlayer()).getSourceResId());
    }

    /**
     * Counts registered receivers listening for ACTION_CLOSE_SYSTEM_DIALOGS, which is how
     * HomeWatcher registrations are observed below.
     */
    private int homeReceivers() {
        int n = 0;
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            n += w.getIntentFilter().hasAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void screenBindsAndStartsMusicOfStoredThemeAndStopsIt() {
        MusicService service = TestSupport.hostServices();
        DisplayHelper.getInstance(app).setMusicTheme(1, app);
        // Music is off at first, so the first start command can be checked to play nothing.
        audio.setMusicEnabled(false, app);
        ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class).setup();
        // Binding completes asynchronously, so the test waits until the screen holds the service
        // returned by hostServices.
        waitFor(() -> screen.get().getMusicService() == service);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MusicService.class.getName(), started.getComponent().getClassName());

        service.onStartCommand(started, 0, 1); // what the system does with the start
        assertTrue("music off plays nothing", players.isEmpty());
        audio.setMusicEnabled(true, app);
        service.onStartCommand(started, 0, 2);
        MediaPlayer relax = lastPlayer();
        assertEquals("rel_background_theme", lastName());
        assertTrue(relax.isLooping());
        assertTrue(relax.isPlaying()); // pause, resume and theme switches: ScreensTest, from the settings

        // switched on while the service is lost (the system stopped it): bound and started again, no error
        audio.setMusicEnabled(false, app);
        // Disconnecting every bound connection acts like the system stopping the service.
        shadowOf(app).getBoundServiceConnections().forEach(connection -> connection.onServiceDisconnected(null));
        // Music was switched off just above, so this click turns it on and must rebind and restart
        // the service.
        screen.get().findViewById(R.id.settings_toggleButton_music).performClick();
        waitFor(() -> screen.get().getMusicService() == service);
        assertFalse(ShadowToast.showedToast(app.getString(R.string.error_loading_music)));
        assertEquals(MusicService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        screen.pause().stop().destroy();
        // Destroying the screen stops the service; the player reaching END below means it was
        // released.
        assertEquals(MusicService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.onDestroy(); // what the system does with the stop
        assertEquals(State.END, shadowOf(relax).getState());
    }

    @Test
    public void musicThatFailsToPlayShowsTheErrorWithoutCrashing() {
        MusicService service = TestSupport.hostServices();
        Uri classic = Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.def_background_theme);
        // Makes the classic theme's data source throw when it is set, so theme 0 fails at start.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, classic), new IOException("unreadable"));
        DisplayHelper.getInstance(app).setMusicTheme(0, app);
        audio.setMusicEnabled(true, app);
        String error = app.getString(R.string.error_loading_music);

        service.onStartCommand(new Intent(), 0, 1);
        assertEquals(error, ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        audio.setMusicTheme(service, app, 1); // the relax track plays, then fails while playing
        MediaPlayer relax = lastPlayer();
        assertTrue(relax.isPlaying());
        // An error reported while playing must release the player and show the same toast.
        shadowOf(relax).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals(State.END, shadowOf(relax).getState());
        assertEquals(error, ShadowToast.getTextOfLatestToast());
        // Pausing and destroying after the failure must run without throwing for the test to pass.
        service.pauseMusic();
        service.onDestroy();
    }

    @Test
    public void homeAndRecentAppsKeysReachTheListenerAndPauseTheMusic() {
        List<String> calls = new ArrayList<>();
        HomeWatcher watcher = new HomeWatcher(app);
        watcher.setOnHomePressedListener(new HomeWatcher.OnHomePressedListener() {
            @Override public void onHomePressed() { calls.add("home"); }
            @Override public void onHomeLongPressed() { calls.add("long"); }
        });
        int before = homeReceivers();
        watcher.startWatch();
        // A second startWatch must not register twice, as the count check shows.
        watcher.startWatch();
        assertEquals(before + 1, homeReceivers());
        // homekey maps to onHomePressed and recentapps to onHomeLongPressed; assist reaches
        // neither.
        for (String reason : new String[] {"homekey", "recentapps", "assist"}) {
            app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", reason));
            // Broadcasts are delivered on the main looper, so it is idled after each one.
            ShadowLooper.idleMainLooper();
        }
        assertEquals(List.of("home", "long"), calls);
        watcher.stopWatch();
        assertEquals(before, homeReceivers());

        MusicService service = TestSupport.hostServices();
        audio.setMusicEnabled(true, app);
        ActivityController<LevelsActivity> screen = Robolectric.buildActivity(LevelsActivity.class).setup();
        // The screen both binds the service and starts its own watcher, which adds one receiver.
        waitFor(() -> screen.get().getMusicService() == service && homeReceivers() == before + 1);
        for (String reason : new String[] {"homekey", "recentapps"}) {
            // Resumed before each key, so the pause that follows can be observed.
            service.resumeMusic();
            assertTrue(lastPlayer().isPlaying());
            app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", reason));
            ShadowLooper.idleMainLooper();
            assertEquals(reason, State.PAUSED, shadowOf(lastPlayer()).getState());
        }
        screen.pause().stop().destroy();
        assertEquals(before, homeReceivers());
        service.onDestroy();
    }

    @Test
    public void effectsPlayTheStoredSoundThemeOnlyWhileSoundIsOnAndSilentRingerTurnsAudioOff() {
        TestSupport.hostServices();
        audio.setSoundEnabled(true, app);
        // Indexed by sound theme: themes 0, 1 and 2 give these resource prefixes.
        String[] prefixes = {"def_", "rel_", "kid_"};
        for (int theme = 0; theme < 3; theme++) {
            DisplayHelper.getInstance(app).setSoundTheme(theme, app);
            List<String> played = new ArrayList<>();
            Runnable[] effects = {() -> audio.playFound(app), () -> audio.playDifference(app), () -> audio.playHint(app),
                    () -> audio.playWin(app), () -> audio.playLoose(app), () -> audio.playMiss(app)};
            for (Runnable effect : effects) {
                effect.run();
                assertTrue(lastPlayer().isPlaying());
                played.add(lastName());
            }
            String p = prefixes[theme];
            assertEquals(List.of(p + "found", p + "difference", p + "hint", p + "win", p + "loose", p + "miss"), played);
        }
        // One second of looper time lets each effect finish, so its player is released.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        for (MediaPlayer effect : players) {
            assertEquals("released when done", State.END, shadowOf(effect).getState());
        }

        audio.setSoundEnabled(false, app);
        // With sound off, no player is created at all.
        int count = players.size();
        audio.playFound(app);
        audio.playMiss(app);
        assertEquals(count, players.size());

        AudioManager am = app.getSystemService(AudioManager.class);
        int[] modes = {AudioManager.RINGER_MODE_NORMAL, AudioManager.RINGER_MODE_VIBRATE, AudioManager.RINGER_MODE_SILENT};
        for (int mode : modes) {
            // Both are switched back on in each round, so every ringer mode is tested from the
            // same starting point.
            audio.setMusicEnabled(true, app);
            audio.setSoundEnabled(true, app);
            am.setRingerMode(mode);
            audio.checkSilenceMode(app);
            // Only the normal ringer keeps audio on; vibrate and silent both switch music and
            // sound off and store that.
            boolean on = mode == AudioManager.RINGER_MODE_NORMAL;
            assertEquals(on, audio.isMusicEnabled(app));
            assertEquals(on, audio.isSoundEnabled(app));
            assertEquals("stored", on, DisplayHelper.getInstance(app).isSoundEnabled(app) && DisplayHelper.getInstance(app).isMusicEnabled(app));
        }
    }

    @Test
    public void vibrationsFollowTheStoredSettingLoadedAtStart() {
        Vibrator vibrator = app.getSystemService(Vibrator.class);
        DisplayHelper.getInstance(app).setVibrationEnabled(true, app);
        // Each store change is followed by loadEnabled, matching how the setting is loaded at
        // start.
        VibrationHelper.loadEnabled(app);
        VibrationHelper.vibrateShort(app);
        assertEquals(25, shadowOf(vibrator).getMilliseconds());
        VibrationHelper.vibrateMedium(app);
        assertEquals(50, shadowOf(vibrator).getMilliseconds());
        VibrationHelper.vibrateLong(app);
        assertEquals(100, shadowOf(vibrator).getMilliseconds());

        DisplayHelper.getInstance(app).setVibrationEnabled(false, app);
        VibrationHelper.loadEnabled(app);
        VibrationHelper.vibrateShort(app);
        VibrationHelper.vibrateMedium(app);
        // Still 100 from the long vibration above, since neither call made while disabled
        // vibrated.
        assertEquals(100, shadowOf(vibrator).getMilliseconds());
    }
}
