/*
 * Builds each tutorial page in code in instantiateItem and detaches it in destroyItem, so
 * ViewPager builds a page again when it scrolls back to it. The page view itself is the key object
 * that ViewPager gets back, which is why isViewFromObject compares the two by identity. The image
 * and title arrays are read by the same position.
 */
package tutorial;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewpager.widget.PagerAdapter;

import utils.DensityUtils;

/**
 * One tutorial page per image: the picture above its title. images and titles are paired by
 * index; a tap on a page goes to the given listener (the activity moves to the next page).
 */
public class TutorialPagerAdapter extends PagerAdapter {
    private final Context context;
    private final int[] images;
    /**
     * Must be at least as long as images, because the page count comes from images alone.
     */
    private final int[] titles;
    private final View.OnClickListener pageClickListener;

    public TutorialPagerAdapter(Context context, int[] images, int[] titles, View.OnClickListener pageClickListener) {
        this.context = context;
        this.images = images;
        this.titles = titles;
        this.pageClickListener = pageClickListener;
    }

    @Override
    public int getCount() {
        return images.length;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // For example, 16 dp at density 2.0 gives 32 px, used both around the page and between
        // image and title.
        int padding = DensityUtils.dpToPx(context, 16);

        LinearLayout page = new LinearLayout(context);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setGravity(Gravity.CENTER);
        page.setPadding(padding, padding, padding, padding);

        AppCompatImageView image = new AppCompatImageView(context);
        image.setImageResource(images[position]);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setAdjustViewBounds(true);
        // Height 0 with weight 1 gives the image all the height the title leaves, so a tall
        // picture shrinks rather than pushing the title off the page.
        page.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        AppCompatTextView title = new AppCompatTextView(context);
        title.setText(titles[position]);
        title.setGravity(Gravity.CENTER);
        // Sized in sp, so the title follows the user's font-size setting.
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        title.setPadding(0, padding, 0, 0);
        page.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // One listener serves all pages; it receives the page view, not the position.
        page.setOnClickListener(pageClickListener);
        // PagerAdapter expects instantiateItem to add the view to the container itself before
        // returning it.
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }
}
