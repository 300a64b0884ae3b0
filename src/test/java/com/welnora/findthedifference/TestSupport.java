/*
 * Helpers for Robolectric tests of the app's screens. hostServices belongs ahead of building any
 * screen that binds the music service or plays a sound, since it registers media for every raw
 * sound, binds one MusicService instance and resets the remote config defaults. Tests then drive
 * screens and call idle or waitFor so that work posted to the main thread runs. openLevels and row
 * read the levels list, win writes saved wins through the app's own store, and tap sends a touch
 * onto a game board.
 */
package com.welnora.findthedifference;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.welnora.findthedifference.data.LevelData;
import com.welnora.findthedifference.services.MusicService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import model.Difference;

/**
 * What a device gives the app and Robolectric, its host here, does not by itself: a MusicService
 * behind bindService, and a playable source behind every R.raw sound; and the remote config
 * defaults, for the screens opened without the start screen. Then the steps several test
 * classes take: waiting for background work, opening the levels list and reading its rows, winning
 * a level as the game saves it, and tapping the game board.
 */
public final class TestSupport {
    private TestSupport() {
    }

    /**
     * Returns the bound service so that a test can inspect the same instance that the screens talk
     * to.
     */
    public static MusicService hostServices() {
        Application app = RuntimeEnvironment.getApplication();
        for (Field field : R.raw.class.getFields()) {
            try {
                Uri uri = Uri.parse("android.resource://" + app.getPackageName() + "/" + field.getInt(null));
                // MediaInfo(500, 0) gives each sound a duration of 500 ms and no preparation
                // delay. ShadowMediaPlayer looks it up by the DataSource built from the same
                // resource URI, so a player given that URI can be prepared.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), new ShadowMediaPlayer.MediaInfo(500, 0));
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        MusicService service = Robolectric.setupService(MusicService.class);
        // From here on, a bindService for the MusicService component connects to this instance's
        // binder, which comes from calling onBind with a null intent.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class), service.onBind(null));
        // what SplashActivity sets at every start (the stand-in keeps them from test to test)
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(R.xml.remote_config_defaults);
        return service;
    }

    /**
     * Runs the tasks queued on the main looper, such as the answers that the ad stubs post.
     */
    public static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Idles the main looper until background work has brought the condition about, 10 s at most. */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline uses wall-clock time because the work being waited for runs on other
        // threads.
        long end = System.currentTimeMillis() + 10_000;
        // Idling first lets a condition that already-posted work has met pass without any pause.
        idle();
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Parks for 20 ms so that background threads can progress, then idles to run what they
            // posted; 10 s allows about 500 rounds.
            LockSupport.parkNanos(20_000_000);
            idle();
        }
    }

    /** The next screen started, which must be this one. */
    public static Intent started(Class<?> screen) {
        // Takes the intent off Robolectric's queue of started activities, so a second call checks
        // the screen started after it. If nothing was started the result is null and the next line
        // fails.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    public static String text(View parent, int id) {
        // Throws ClassCastException when the id names a view that is not a TextView.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Opens the levels list and waits for its levels. */
    public static LevelsActivity openLevels(Intent intent) {
        // setup() takes the activity through create, start, postCreate and resume, and makes it
        // visible.
        LevelsActivity activity = Robolectric.buildActivity(LevelsActivity.class, intent).setup().get();
        waitFor(() -> activity.levelsLoaded);
        return activity;
    }

    /** A list row's view, laid out as the screen shows it. */
    public static View row(LevelsActivity activity, int position) {
        RecyclerView list = activity.levelsRecycler;
        // Scrolling first puts the position among the rows that the following layout binds.
        list.scrollToPosition(position);
        // An explicit measure and layout at 1080 by 1920 px creates the view holders now. A
        // position outside the list gives null below, then a NullPointerException.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Wins the levels as the game's end does: all found, won, saved through LevelData. */
    public static void win(int... ids) {
        Application app = RuntimeEnvironment.getApplication();
        DisplayHelper store = DisplayHelper.getInstance(app);
        for (int id : ids) {
            LevelState level = store.getLevel(id, app);
            // Every item is marked found before checkWin runs, so the check sees the level as
            // complete.
            for (Object item : level.getItems()) {
                ((Difference) item).setFound(true);
            }
            level.checkWin();
            level.setWinBonus(1);
            // Ids are handled in the order given; a repeated id is simply saved again.
            store.saveLevelData(new LevelData(level), app);
        }
    }

    /** Touches the board where picture point (x, y) of the first or second picture shows. */
    public static void tap(GameActivity game, int x, int y, boolean first) {
        View picture = first ? game.boardController.firstContainer : game.boardController.secondContainer;
        int[] at = new int[2], board = new int[2];
        picture.getLocationOnScreen(at);
        game.differencesContainer.getLocationOnScreen(board);
        // The picture point times the picture's scale, plus the picture's on-screen offset from
        // the board, gives the board coordinate. For example, a picture at (40, 300), a board at
        // (0, 200), scale 0.5 and point (100, 80) give (40 + 50, 100 + 40) = (90, 140).
        float bx = at[0] - board[0] + x * picture.getScaleX(), by = at[1] - board[1] + y * picture.getScaleY();
        long now = SystemClock.uptimeMillis();
        // DOWN then UP at the same time and spot make a tap with no movement, sent straight to the
        // board container.
        game.differencesContainer.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bx, by, 0));
        game.differencesContainer.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, bx, by, 0));
    }
}
