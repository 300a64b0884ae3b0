/*
 * Starts the app from SplashActivity on a new Robolectric device, using native graphics and a
 * 360×640 dp xxhdpi screen, and follows it to LevelsActivity. It checks what the first start
 * stores and what the levels screen shows, and the test fails if either differs. It then lays out
 * the window at 1080×1920 px until every thumbnail has decoded. After that it prints every visible
 * text and writes a PNG of the window. collectTexts walks the view tree and skips hidden subtrees.
 */
package com.welnora.findthedifference;

import static com.welnora.findthedifference.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app from its launcher activity, as a device does, on a first start, and shows the
 * levels screen it ends on: its texts on standard output and a picture in target/levels-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartAppTest {

    @Test
    public void firstStartOpensTheLevelsScreenWithTheBundledLevels() throws Exception {
        // Services are hosted before the splash runs its start-up work.
        TestSupport.hostServices();
        SharedPreferences prefs = DisplayHelper.getPreferences(RuntimeEnvironment.getApplication());
        // The house ad's server is not on this machine: no download is tried.
        prefs.edit().putBoolean("house_ad_handled", true).commit();
        // Cleared first, so that the later check proves the first start turns interstitials on
        // again.
        InterstitialAdHelper.enabled = false;

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Waits until the splash has started its next activity; started() then checks which class
        // it is.
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent started = started(LevelsActivity.class);
        assertTrue(started.getBooleanExtra("FIRST_TIME", false));
        assertTrue(splash.isFinishing());
        assertTrue(InterstitialAdHelper.enabled);
        // The first start marks "ftsp", stores update code 414 and writes a music preference.
        assertTrue(prefs.getBoolean("ftsp", false) && prefs.getInt("updatecode", 0) == 414 && prefs.contains("music"));

        LevelsActivity levels = openLevels(started);
        int count = DisplayHelper.getInstance(levels).getLevelCount(levels);
        // With 4 bundled levels, for example, the adapter holds 7 items.
        assertEquals(count + 3, levels.levelsRecycler.getAdapter().getItemCount()); // + header, more levels, more games
        assertEquals(count + " " + levels.getString(R.string.levels_title_remaining), levels.remainingText.getText().toString());
        // The filter for won levels is hidden because no level has been won yet.
        assertEquals(View.GONE, levels.wonFilterText.getVisibility()); // nothing won
        ViewGroup layout = levels.findViewById(R.id.activity_levels);
        // The first-start hint is the last child of the layout and shows the tap text.
        assertEquals(levels.getString(R.string.tutorial_tap), ((TextView) layout.getChildAt(layout.getChildCount() - 1)).getText().toString());
        View decor = levels.getWindow().getDecorView();
        RecyclerView list = levels.findViewById(R.id.levels_recycle_view);
        // Glide decodes the thumbnails on its own threads and hands them to the main thread.
        waitFor(() -> {
            layout(decor);
            for (int i = 0; i < list.getChildCount(); i++) {
                ImageView thumbnail = list.getChildAt(i).findViewById(R.id.levels_slot_item_preview_thumbnail);
                if (thumbnail != null && thumbnail.getDrawable() == null) {
                    return false;
                }
            }
            return true;
        });

        List<String> numbers = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView number = list.getChildAt(i).findViewById(R.id.levels_slot_item_preview_thumbnail_id);
            if (number != null) {
                numbers.add(number.getText().toString());
            }
        }
        // The bundled levels show the numbers 1 to 4, in list order.
        assertEquals(List.of("1", "2", "3", "4"), numbers);

        List<String> texts = new ArrayList<>();
        collectTexts(decor, texts);
        for (String text : texts) {
            System.out.println("screen: " + text);
        }
        // The bitmap takes the decor's measured size, 1080×1920 after layout().
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/levels-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // compress returns false on failure, so a picture that was not written fails the test.
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
        System.out.println("screen picture: " + png.getAbsolutePath());
    }

    private static void layout(View decor) {
        idle();
        // 1080×1920 px is 360×640 dp at the xxhdpi scale of 3.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        idle();
    }

    private static void collectTexts(View view, List<String> texts) {
        // A hidden or gone view is skipped along with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
