/*
 * Checks game rules away from any screen: where a tap lands among the differences in a LevelState,
 * how a hint charges as its time drains, how GameTimer schedules ticks on the main looper, and how
 * ScoreCalculator picks a medal. GameTimer's running flag is the only static state shared between
 * tests.
 */
package com.welnora.findthedifference;

import static org.junit.Assert.*;

import android.graphics.Point;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import model.Difference;

@RunWith(RobolectricTestRunner.class)
public class GameRulesTest {
    /**
     * Pairs the numbers into points, so eight numbers make four. The first point is passed again
     * as the last constructor argument.
     */
    private static Difference shape(int id, int shape, int... xy) {
        Point[] points = new Point[xy.length / 2];
        for (int i = 0; i < points.length; i++) {
            points[i] = new Point(xy[2 * i], xy[2 * i + 1]);
        }
        return new Difference(id, shape, points, points[0]);
    }

    @Test
    public void hitTestsCircleAndPolygonEdgesAndPreferTheUnfoundShape() {
        LevelState level = new LevelState();
        // These points bound a circle centred at (50,50) with radius 40. So (90,50), on its edge,
        // hits, while (91,50) and (79,79), about 41 away, miss.
        Difference circle = shape(0, 1, 10, 50, 50, 10, 90, 50, 50, 90);
        // Spans x 220 to 260. The expectations below count the left edge as inside and the right
        // edge as outside.
        Difference square = shape(1, 2, 220, 280, 260, 280, 260, 320, 220, 320);
        Difference triangle = shape(2, 3, 90, 480, 125, 420, 160, 480);
        level.addItem(circle);
        level.addItem(square);
        level.addItem(triangle);
        assertSame(circle, level.findItemAt(90, 50));
        assertSame(circle, level.findItemAt(50, 50));
        assertNull(level.findItemAt(91, 50));
        assertNull(level.findItemAt(79, 79));
        assertSame(square, level.findItemAt(240, 300));
        assertSame(square, level.findItemAt(220, 300));
        assertNull(level.findItemAt(260, 300));
        assertNull(level.findItemAt(219, 300));
        assertSame(triangle, level.findItemAt(125, 470));
        assertNull(level.findItemAt(95, 425));
        // Shares x 220 to 250 and y 280 to 310 with the square. Once the square is found, a point
        // in both picks this unfound shape, but (225,315), below it, still gives the found square.
        Difference overlap = shape(3, 2, 200, 260, 250, 260, 250, 310, 200, 310);
        level.addItem(overlap);
        square.setFound(true);
        assertSame(overlap, level.findItemAt(240, 300));
        assertSame(square, level.findItemAt(225, 315));
    }

    @Test
    public void theHintChargesThroughItsStagesAndStaysChargedAtZero() throws Exception {
        HintController hint = new HintController(null);
        // The state field is private, so it is read by reflection, and String.valueOf compares it
        // as text.
        Field state = HintController.class.getDeclaredField("state");
        state.setAccessible(true);
        hint.setTimeLeft(4500);
        String[] stages = {"empty", "loadingOne", "loadingTwo", "loadingThree", "full"};
        for (int i = 0; i < stages.length; i++) {
            // From 4500 ms the time goes 4499, 3374, 2249, 1124 and then below zero. Seconds left
            // are the whole seconds: 4, 3, 2, 1, 0.
            hint.reduceTime(i == 0 ? 1 : 1125);
            assertEquals(stages[i], String.valueOf(state.get(hint)));
            assertEquals(4 - i, hint.getSecondsLeft());
        }
        hint.reduceTime(500);
        assertTrue(hint.isTimeUp());
        assertEquals(0, hint.getTimeLeft(), 0);
    }

    @Test
    public void theGameTimerTicksOnceASecondAfterAStopAndStart() throws Exception {
        int[] ticks = {0};
        GameTimer.setRunning(true); // as another timer may have left it
        // Ticks on the main looper add 1 and any others add 100, so the total shows both the count
        // and the thread.
        GameTimer timer = new GameTimer(delta -> ticks[0] += Looper.myLooper() == Looper.getMainLooper() ? 1 : 100);
        timer.tickFuture.get(); // its first run, off the main thread, ticks nothing
        assertEquals(0, ticks[0]);
        timer.stop();
        timer.start(); // within the first second
        timer.start(); // while running
        // Exactly 3 means neither the early restart nor the repeated start queued extra ticks.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(3, ticks[0]);
        timer.release();
    }

    @Test
    public void theMedalComesFromTimeMistakesAndHints() {
        // The third argument acts as seconds: with nothing else, 89 keeps gold and 90 drops to
        // silver. A 1 in the first argument alone gives silver even at 60.
        assertEquals(3, ScoreCalculator.rateLevel(0, 0, 89));
        assertEquals(2, ScoreCalculator.rateLevel(0, 0, 90));
        assertEquals(2, ScoreCalculator.rateLevel(0, 1, 119));
        assertEquals(1, ScoreCalculator.rateLevel(1, 1, 120));
        assertEquals(2, ScoreCalculator.rateLevel(1, 0, 60));
        assertEquals(1, ScoreCalculator.rateLevel(3, 3, 200));
        assertEquals("medal_gold", ScoreCalculator.medalImageName(3));
        assertEquals("medal_silver", ScoreCalculator.medalImageName(2));
        assertEquals("medal_bronze", ScoreCalculator.medalImageName(1));
        assertEquals("medal_bronze", ScoreCalculator.medalImageName(0));
    }
}
