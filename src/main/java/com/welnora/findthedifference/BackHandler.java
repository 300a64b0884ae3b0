/*
 * Lays out and drives the two picture panes of a find-the-difference level, side by side in
 * landscape and stacked in portrait. calculateScreenAndLoadImages blocks on Glide futures for the
 * level's two images, so it runs off the UI thread. It draws the differences layer onto a copy of
 * the background and hands both bitmaps to applyLoadedBitmaps on the UI thread. That happens once
 * the pane sizes are known, either measured from the container or estimated from screen metrics.
 * Pan, pinch, fling and animated zoom all change shared offset, padding and zoom fields:
 * clampOffsets keeps them in range and applyTransform pushes them to both containers at once.
 * Found markers, the pending tap and hints use the same state, and cleanUp nulls the views and
 * sets released so that frames already posted stop.
 */
package com.welnora.findthedifference;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.OverScroller;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.FutureTarget;
import com.google.android.play.core.assetpacks.AssetPackManager;
import com.google.android.play.core.assetpacks.AssetPackManagerFactory;
import com.welnora.findthedifference.viewCustom.DifferenceImageView;

import app.download.PackDownloadController;
import debug.DebugFlags;
import model.Difference;
import level.DownloadedLevels;
import level.FoundViewPair;
import logging.ErrorLogger;
import toast.SafeToast;
import utils.DensityUtils;
import utils.ScreenMetrics;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Objects;

public class BackHandler {

    /**
     * Height of the bar in pixels: 48dp in calculateLayout. It is static, so it is shared by every
     * instance, and findTouchTarget reads it for its portrait threshold.
     */
    public static int barHeightPx;
    /**
     * Thickness of the separator between panes: 3dp in calculateLayout, or the separator's
     * measured width or height in calculateLayoutFromViews.
     */
    public static int separatorHeightPx;
    /**
     * Set by both layout methods as round(xdpi / 160 * 3); for example an xdpi of 480 gives 9.
     */
    public static int dpScale;

    /**
     * Configuration orientation captured during layout; it chooses how vertical padding is split
     * and which hit-test rules apply.
     */
    private int orientation;
    private FlingRunnable flingRunnable;
    private ZoomAnimator zoomAnimator;
    private View animatedViewFirst;
    private View animatedViewSecond;
    private View animatedViewThird;
    private View animatedViewFourth;
    /**
     * Display size in pixels after cutout insets or the long-side correction have been applied by
     * the layout methods.
     */
    public int displayWidth;
    public int displayHeight;
    /**
     * Size of the box available to one pane; in portrait each pane gets half the height and in
     * landscape half the width.
     */
    public int contentWidth;
    public int contentHeight;
    /**
     * Size of the fitted image at the current zoom, recomputed by clampOffsets.
     */
    private float zoomedWidth;
    private float zoomedHeight;
    /**
     * Visible part of the zoomed image: the smaller of content size and zoomed size on each axis.
     */
    private float clampedWidth;
    private float clampedHeight;
    /**
     * Pixel size of the source image; it stays 0 until a layout method runs, and showFoundMarker
     * uses that 0 to detect a missing layout.
     */
    private int imageWidth = 0;
    private int imageHeight = 0;
    /**
     * Size of the image fitted into the pane at zoom 1, keeping its aspect ratio.
     */
    public int scaledWidth = 0;
    public int scaledHeight = 0;
    /**
     * Pan in pane pixels; after clampOffsets each offset lies between clamped minus zoomed size
     * and 0, so it is never positive.
     */
    private float offsetX = 0.0f;
    private float offsetY = 0.0f;
    /**
     * Blank space beside the image when it is narrower or shorter than the pane; paddingYFirst and
     * paddingYSecond are the top offsets of the first and second pane's image.
     */
    private float paddingX = 0.0f;
    private float paddingYFirst = 0.0f;
    private float paddingYSecond = 0.0f;
    /**
     * Point of the image, as a fraction from 0 to 1, that clampOffsets keeps in place while zoom
     * changes; 0.5 is the centre.
     */
    private float focusX = .5f;
    private float focusY = .5f;
    /**
     * Defaults that both layout methods overwrite from the screen density and image width.
     */
    float maxZoom = 2.5f;
    float doubleTapZoom = 2.5f;
    /**
     * Bounds that setZoom accepts. The floor of 0.9 lets a pinch dip below 1, and
     * snapZoomIntoRange or the end of ZoomAnimator brings it back to 1.
     */
    float zoomCeiling = 2.75f;
    float zoomFloor = .9f;
    private final float minZoomFactor;
    /**
     * Factor from source image pixels to pane pixels at zoom 1; containers are scaled by baseScale
     * times zoomScale.
     */
    private float baseScale;
    private float zoomScale;
    /**
     * Zoom value at the last applyTransform; clampOffsets compares it with zoomScale to find how
     * much the zoom changed.
     */
    private float lastZoomScale;
    /**
     * Last percentage written to the zoom label, so updateZoomLabel can skip updates that change
     * nothing.
     */
    private int zoomPercent;
    /**
     * Which icon the zoom button shows: PLUS at or below 100 percent, MINUS above it.
     */
    private ZoomDirection zoomDirection;
    /**
     * Set by cleanUp; the fling and zoom runnables check it and stop instead of touching views
     * that have been nulled.
     */
    private boolean released;
    /**
     * Weak reference to the game activity, so that posted callbacks do not keep a closed activity
     * alive; each use checks it for null.
     */
    private WeakReference activityRef;
    private DifferenceImageView firstImageView;
    private DifferenceImageView secondImageView;
    private ConstraintLayout board;
    TapPointSelector tapTracker;
    /**
     * Holds the first tap of a two-tap selection for mapTouchPoint; applyTransform resets it
     * whenever the view moves.
     */
    TapPointSelector tapState;
    DiffFoundAnimator foundAnimator;
    MissStickerAnimator missStickerAnimator;
    /**
     * One FoundViewPair per difference marker drawn, so both markers of a pair can be removed
     * together.
     */
    private ArrayList foundViews;
    private FrameLayout firstFrame; // first image's frame
    private FrameLayout secondFrame; // second image's frame
    /**
     * Views that receive scale and translation; markers are added to them in source image
     * coordinates.
     */
    public FrameLayout firstContainer;
    public FrameLayout secondContainer;

    /**
     * The frames and containers are looked up by id, so the activity's content view must already
     * be set when this runs.
     */
    public BackHandler(GameActivity act, DifferenceImageView firstImageView, DifferenceImageView secondImageView, ConstraintLayout board) {
        this.minZoomFactor = 1.0f;
        this.baseScale = 1.0f;
        this.zoomScale = 1.0f;
        this.lastZoomScale = 1.0f;
        this.zoomPercent = 100;
        this.zoomDirection = ZoomDirection.PLUS;
        this.released = false;
        this.activityRef = new WeakReference<>(act);
        this.firstImageView = firstImageView;
        this.secondImageView = secondImageView;
        this.board = board;
        this.tapTracker = new TapPointSelector();
        this.tapState = new TapPointSelector();
        this.foundAnimator = new DiffFoundAnimator();
        this.missStickerAnimator = new MissStickerAnimator();
        this.foundViews = new ArrayList<>();
        this.firstFrame = act.findViewById(R.id.game_diff_frame_first);
        this.secondFrame = act.findViewById(R.id.game_diff_frame_second);
        this.firstContainer = act.findViewById(R.id.game_diff_container_first);
        this.secondContainer = act.findViewById(R.id.game_diff_container_second);
        DownloadedLevels.init(act);
    }

    /**
     * Adds one found sticker to each container, centred on the difference's image coordinates.
     * Each sticker is laid out at 105 × sizeRatio pixels and then scaled by 1 / sizeRatio about
     * its centre. It therefore covers 105 image pixels while being drawn at a larger size. For
     * example, with scaled 540 and image 720, sizeRatio is 0.75 × 1.6 = 1.2, markerSize is 126,
     * half is 63, and the scale is about 0.833.
     */
    private void showFoundMarker(GameActivity act, Difference difference) {
        AppCompatImageView firstMarker = (AppCompatImageView) LayoutInflater.from(act)
                .inflate(R.layout.game_sticker_found_old, this.firstContainer, false);
        AppCompatImageView secondMarker = (AppCompatImageView) LayoutInflater.from(act)
                .inflate(R.layout.game_sticker_found_old, this.secondContainer, false);

        float scaledSize = this.scaledWidth;
        float imageSize = this.imageWidth;
        // If layout has not run yet, scaled and image sizes are 0, which would divide by zero.
        // Instead the real display width is used, halved in landscape where panes sit side by
        // side, against an assumed 720-pixel image.
        if (this.scaledWidth == 0 || this.imageWidth == 0) {
            // layout not calculated yet: estimate the image size from the screen width
            DisplayMetrics metrics = new DisplayMetrics();
            Display display;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                display = act.getDisplay();
                Objects.requireNonNull(display);
            } else {
                display = act.getWindowManager().getDefaultDisplay();
            }
            display.getRealMetrics(metrics);
            boolean landscape = act.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            scaledSize = metrics.widthPixels;
            if (landscape) {
                scaledSize /= 2.0f;
            }

            // The display metrics can report 0; in that case the long or short side from
            // DisplaySizeHelper is used instead.
            if (scaledSize == 0.0f) {
                DisplaySizeHelper sizeHelper = DisplaySizeHelper.getInstance(act.getApplicationContext());
                Context applicationContext = act.getApplicationContext();
                scaledSize = landscape
                        ? sizeHelper.getDisplayLongSizePx(applicationContext) / 2.0f
                        : sizeHelper.getDisplayShortSizePx(applicationContext);
            }
            imageSize = 720.0f;
        }

        float sizeRatio = scaledSize / imageSize * 1.6f;
        int markerSize = (int) (105.0f * sizeRatio);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(markerSize, markerSize);
        int halfSize = markerSize / 2;
        firstMarker.setLayoutParams(params);
        firstMarker.setVisibility(View.VISIBLE);
        this.firstContainer.addView(firstMarker);
        secondMarker.setLayoutParams(params);
        secondMarker.setVisibility(View.VISIBLE);
        this.secondContainer.addView(secondMarker);

        int differenceX = difference.getX();
        int differenceY = difference.getY();
        // The default scale pivot is the view's centre, so after the offset by half its size the
        // scaled sticker stays centred on the difference.
        float markerX = differenceX - halfSize;
        firstMarker.setX(markerX);
        secondMarker.setX(markerX);
        float markerY = differenceY - halfSize;
        firstMarker.setY(markerY);
        secondMarker.setY(markerY);

        float markerScale = 1.0f / sizeRatio;
        firstMarker.setScaleX(markerScale);
        firstMarker.setScaleY(markerScale);
        secondMarker.setScaleX(markerScale);
        secondMarker.setScaleY(markerScale);

        // The stickers are raised above the image and any earlier stickers; a failure here is only
        // logged, and the pair is still recorded below.
        try {
            firstMarker.bringToFront();
            secondMarker.bringToFront();
            ViewCompat.setZ(firstMarker, Float.MAX_VALUE);
            ViewCompat.setZ(secondMarker, Float.MAX_VALUE);
        } catch (Exception ex) {
            Log.e("drawDiffFoundVector", "error bringing front views");
            ErrorLogger.logException(ex);
        }

        this.foundViews.add(new FoundViewPair(firstMarker, secondMarker, difference));
    }

    /**
     * Recomputes zoomed and visible sizes and padding, then clamps the pan. Example: scaled
     * 1000×800 in a 1000×900 pane at zoom 1 leaves a free height of 100. Portrait puts all 100
     * above the first image and none above the second, so both images meet at the separator;
     * landscape gives each pane 50 and centres them.
     */
    private void clampOffsets() {
        this.zoomedWidth = this.scaledWidth * this.zoomScale;
        this.zoomedHeight = this.scaledHeight * this.zoomScale;
        this.clampedWidth = this.contentWidth <= this.zoomedWidth ? this.contentWidth : this.zoomedWidth;
        this.clampedHeight = this.contentHeight <= this.zoomedHeight ? this.contentHeight : this.zoomedHeight;

        float freeHeight = this.contentHeight - this.clampedHeight;
        if (this.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.paddingYFirst = freeHeight * 0.5f;
            this.paddingYSecond = this.paddingYFirst;
        } else {
            this.paddingYFirst = freeHeight;
            this.paddingYSecond = 0.0f;
        }
        this.paddingX = (this.contentWidth - this.clampedWidth) * 0.5f;

        // keep the focus point in place while the zoom changes
        float zoomDelta = this.zoomScale - this.lastZoomScale;
        if (zoomDelta != 0.0f) {
            if (this.paddingX == 0.0f) {
                this.offsetX -= this.scaledWidth * zoomDelta * this.focusX;
            }

            if (this.paddingYFirst == 0.0f && this.paddingYSecond == 0.0f) {
                this.offsetY -= this.scaledHeight * zoomDelta * this.focusY;
            }
        }

        // The pan range is from clamped minus zoomed size up to 0. For example, zoomed 2000 in a
        // 1000 pane allows −1000 to 0, and an image that fits allows only 0.
        if (this.offsetX > 0.0f) {
            this.offsetX = 0.0f;
        } else if (this.offsetX < this.clampedWidth - this.zoomedWidth) {
            this.offsetX = this.clampedWidth - this.zoomedWidth;
        }
        if (this.offsetY > 0.0f) {
            this.offsetY = 0.0f;
        } else if (this.offsetY < this.clampedHeight - this.zoomedHeight) {
            this.offsetY = this.clampedHeight - this.zoomedHeight;
        }
    }

    /**
     * Cancels the toast stored on the activity, if any, so a new toast replaces it instead of
     * queueing behind it.
     */
    public static void cancelToast(GameActivity act) {
        Toast toast = act.toast;
        if (toast != null) {
            toast.cancel();
        }
    }

    /**
     * Hit-tests a point against the image drawn inside a frame, leaving out the padding bands. The
     * point is compared with getX and getY, so it must be in the frame's parent coordinates. In
     * portrait the first pane's band is above the image, and the second pane's band, of the same
     * height paddingYFirst, is below it.
     */
    private boolean isPointInsideImage(ConstraintLayout parent, FrameLayout child, int targetX, int targetY) {
        int frameLeft = (int) child.getX();
        int frameTop = (int) child.getY();
        // Only firstFrame and secondFrame can match; any other frame fails the horizontal test.
        boolean insideHorizontal = (child == this.firstFrame || child == this.secondFrame)
                && targetX >= frameLeft + this.paddingX
                && targetX <= frameLeft + child.getWidth() - this.paddingX;
        boolean insideVertical;
        if (this.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (child == this.firstFrame) {
                insideVertical = targetY >= frameTop + this.paddingYFirst
                        && targetY <= frameTop + child.getHeight() - this.paddingYFirst;
            } else {
                insideVertical = (child == this.secondFrame)
                        && targetY >= frameTop + this.paddingYSecond
                        && targetY <= frameTop + child.getHeight() - this.paddingYSecond;
            }
        } else {
            if (child == this.firstFrame) {
                insideVertical = targetY >= frameTop + this.paddingYFirst && targetY <= frameTop + child.getHeight();
            } else {
                insideVertical = (child == this.secondFrame) && targetY >= frameTop
                        && targetY <= frameTop + child.getHeight() - this.paddingYFirst;
            }
        }
        return insideVertical && insideHorizontal;
    }

    /**
     * Fills the debug overlay with measured heights and display densities; it runs from a post,
     * after the views have been laid out.
     */
    private static void showDebugText(
            Context context,
            GameActivity activity,
            String debugInfo,
            AppCompatTextView debugView
    ) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        View separator = activity.findViewById(R.id.game_difference_separator);
        View differencesContainer = activity.findViewById(R.id.game_container_differences);
        View boardBar = activity.findViewById(R.id.game_board_bar_include);
        View counterView = activity.findViewById(R.id.game_image_differences_counter);

        String debugTextInfo =
                debugInfo
                        + " bar height : "
                        + separator.getHeight()
                        + System.getProperty("line.separator")
                        + " gameContainer height : "
                        + differencesContainer.getHeight()
                        + System.getProperty("line.separator")
                        + " guideBar getX: "
                        + boardBar.getX()
                        + " getHeight: "
                        + boardBar.getHeight()
                        + System.getProperty("line.separator")
                        + " starCounter : "
                        + counterView.getHeight()
                        + System.getProperty("line.separator")
                        + " displayMetrics.xdpi : "
                        + metrics.xdpi
                        + System.getProperty("line.separator")
                        + " displayMetrics.ydpi : "
                        + metrics.ydpi
                        + System.getProperty("line.separator")
                        + " displayMetrics.densityDpi : "
                        + metrics.densityDpi;

        debugView.setText(debugTextInfo);
    }

    /**
     * Hides the separator, adds the debug text to the root frame 100 pixels down, and shows the
     * initial text. It then posts a fuller version that needs measured view heights.
     */
    private static void showDebugView(GameActivity activity, AppCompatTextView debugView, String debugInfo, Context context) {
        activity.findViewById(R.id.game_difference_separator).setVisibility(View.INVISIBLE);
        ((FrameLayout) activity.findViewById(R.id.activity_game)).addView(debugView);
        debugView.setTranslationY(100.0f);
        debugView.setText(debugInfo);
        debugView.post(() -> showDebugText(context, activity, debugInfo, debugView));
    }

    /**
     * Runs on the UI thread once layout is known. If the earlier measurement failed, it retries
     * from the views and then falls back to screen metrics. It recomputes baseScale as the smaller
     * of the two axis ratios. Each container gets the image's own pixel size and a pivot at 0,0,
     * so the scale maps image pixels onto the pane from its top-left corner. Then it sets the
     * bitmaps and resumes the game.
     */
    private void applyLoadedBitmaps(
            boolean isCalculated,
            GameActivity activity,
            int width,
            int height,
            DifferenceImageView firstView,
            Bitmap firstBitmap,
            DifferenceImageView secondView,
            Bitmap secondBitmap
    ) {
        if (activityRef == null) return;
        GameActivity currentActivity = (GameActivity) activityRef.get();
        if (currentActivity == null) return;

        // A finishing or closing activity gets nothing, so bitmaps are not set on views that are
        // going away.
        if (!currentActivity.isFinishing() && !currentActivity.isClosing()) {
            try {
                boolean needsFallback;
                if (!isCalculated) {
                    Log.e("load", "li: Couldnt calculate values");
                    needsFallback = !calculateLayoutFromViews(activity, width, height);
                } else {
                    needsFallback = false;
                }
                if (needsFallback) {
                    Log.e("load", "last calculate values");
                    calculateLayout(activity, width, height);
                }

                // Taking the smaller ratio makes the image fit both axes. For example, scaled
                // 1080×810 from a 720×600 image gives min(1.5, 1.35) = 1.35.
                baseScale = Math.min(
                        scaledWidth / (imageWidth * 1.0f),
                        scaledHeight / (imageHeight * 1.0f)
                );

                firstContainer.setLayoutParams(new FrameLayout.LayoutParams(imageWidth, imageHeight));
                firstContainer.setPivotX(0f);
                firstContainer.setPivotY(0f);
                firstContainer.setScaleX(baseScale);
                firstContainer.setScaleY(baseScale);

                secondContainer.setLayoutParams(new FrameLayout.LayoutParams(imageWidth, imageHeight));
                secondContainer.setPivotX(0f);
                secondContainer.setPivotY(0f);
                secondContainer.setScaleX(baseScale);
                secondContainer.setScaleY(baseScale);

                firstView.setDifferenceBitmap(currentActivity, firstBitmap);
                secondView.setDifferenceBitmap(currentActivity, secondBitmap);

                GameController.resumeGame(currentActivity);
            } catch (OutOfMemoryError | NullPointerException e) {
                Log.e("cScLoadImages: ", "error setting memory");
                ErrorLogger.logThrowable(e);
                ErrorsController.showOutOfMemoryError(currentActivity);
            }
        }
    }

    /**
     * Makes the differences container visible and requests layout. That layout pass is what fires
     * the global layout listener added in calculateScreenAndLoadImages.
     */
    private void showContainer(GameActivity activity) {
        if (this.activityRef == null) {
            return;
        }

        GameActivity currentActivity = (GameActivity) this.activityRef.get();
        if (currentActivity == null) {
            return;
        }

        if (!currentActivity.isFinishing() && !currentActivity.isClosing()) {
            activity.differencesContainer.setVisibility(View.VISIBLE);
            currentActivity.differencesContainer.requestLayout();
        }
    }

    /**
     * Shows the level text through DensityUtils if the activity is still referenced; failures are
     * logged and swallowed.
     */
    private static void toastLevelText(WeakReference weak, String levelText) {
        if (weak == null) {
            return;
        }

        GameActivity activity = (GameActivity) weak.get();
        if (activity == null) {
            return;
        }

        try {
            DensityUtils.showToast(activity, activity.toast, levelText);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
            ex.printStackTrace();
            Log.e("toastLevel: ", "could not toast level");
        }
    }

    /**
     * Any running zoom animation is cancelled first so two animators never write zoomScale in the
     * same frame. The new one starts on the next animation frame.
     */
    private void startZoomAnimation(GameActivity act, float targetZoom) {
        ZoomAnimator current = this.zoomAnimator;
        if (current != null && !current.isFinished()) {
            this.zoomAnimator.cancel();
        }

        this.zoomAnimator = new ZoomAnimator(act, this, targetZoom);
        this.postFrame(this.zoomAnimator);
    }

    public static void showInfoToast(GameActivity activity, String message) {
        try {
            cancelToast(activity);
            // On Android 7.1, detected by SDK level or a release string starting with "7.1", a
            // SafeToast is used instead of a plain Toast.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1 || Build.VERSION.RELEASE.startsWith("7.1")) {
                activity.toast = SafeToast.makeText(activity.getApplicationContext(),
                        message, Toast.LENGTH_SHORT);
            } else {
                activity.toast = Toast.makeText(activity.getApplicationContext(),
                        message, Toast.LENGTH_SHORT);
            }
            activity.toast.show();
        } catch (Exception e) {
            ErrorLogger.logException(e);
            Log.e("toast: ", "could not toast info in game");
        }
    }

    /**
     * The level shown is the id plus 1. The toast is posted to the UI thread through a weak
     * reference, so it does not keep a finishing activity alive.
     */
    public static void showLevelToast(GameActivity activity, int levelId) {
        WeakReference weak = new WeakReference<>(activity);
        String text = activity.getApplicationContext().getResources().getString(R.string.levels_toast_level)
                + " " + (levelId + 1);

        cancelToast(activity);

        activity.runOnUiThread(() -> toastLevelText(weak, text));
    }

    /**
     * The pan delta is multiplied by the zoom; for example, a 10-pixel move at zoom 2 adds 20 to
     * the offset. It is then clamped and applied.
     */
    private void applyScrollDelta(float dx, float dy) {
        offsetX += dx * zoomScale;
        offsetY += dy * zoomScale;

        clampOffsets();
        applyTransform();
    }

    /**
     * Sets the zoom focus from a touch on one of the panes; a touch on neither pane centres the
     * focus at 0.5, 0.5.
     */
    private void focusOnTarget(float touchX, float touchY, TouchTarget target) {
        FrameLayout activeFrame;
        switch (target) {
            case FirstView:
                activeFrame = firstFrame;
                break;
            case SecondView:
                activeFrame = secondFrame;
                break;
            default:
                focusX = .5f;
                focusY = .5f;
                return;
        }
        computeFocus(activeFrame, touchX, touchY);
    }

    /**
     * Returns the pane under the point, or guesses from position when the point is on neither
     * frame. In landscape, x greater than twice displayHeight means FirstView; x = 0 gives an
     * infinite ratio and so Container. In portrait, for example, height 2000 and bar 144 give a
     * threshold of 928, and any y below it counts as FirstView.
     */
    private TouchTarget findTouchTarget(float x, float y) {
        if (DensityUtils.isPointInside(firstFrame, x, y)) return TouchTarget.FirstView;
        if (DensityUtils.isPointInside(secondFrame, x, y)) return TouchTarget.SecondView;

        try {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                float ratio = displayHeight / x;
                return (ratio < 0.5f) ? TouchTarget.FirstView : TouchTarget.Container;
            }

            int threshold = (displayHeight - barHeightPx) / 2;
            return (y > threshold) ? TouchTarget.FirstView : TouchTarget.Container;
        } catch (ArithmeticException e) {
            return TouchTarget.Container;
        }
    }

    /**
     * Converts a screen touch into a fraction of the source image. The touch is made relative to
     * the frame's on-screen position and clamped to the frame. Pan and padding are removed, and
     * the result is scaled by image ÷ (scaled × zoom). For example, image 720, scaled 540 and zoom
     * 2 give a ratio of 0.667, so userX 540 maps to 360 and focusX to 0.5.
     */
    private void computeFocus(FrameLayout frame, float touchX, float touchY) {
        int[] location = new int[2];
        frame.getLocationOnScreen(location);

        int frameWidth = frame.getWidth();
        int frameHeight = frame.getHeight();

        int relX = (int) (touchX - location[0]);
        int relY = (int) (touchY - location[1]);

        int clampedX = Math.max(Math.min(relX, frameWidth), 0);
        int clampedY = Math.max(Math.min(relY, frameHeight), 0);

        int userX, userY;
        // Only the vertical padding differs between panes: the first uses paddingYFirst and the
        // second paddingYSecond.
        if (frame.getId() == R.id.game_diff_frame_first) {
            userX = (int) (clampedX - offsetX - paddingX);
            userY = (int) (clampedY - offsetY - paddingYFirst);
        } else {
            userX = (int) (clampedX - offsetX - paddingX);
            userY = (int) (clampedY - offsetY - paddingYSecond);
        }

        double scaleXRatio = imageWidth / (scaledWidth * zoomScale);
        double scaleYRatio = imageHeight / (scaledHeight * zoomScale);

        float finalX = Math.max(Math.min((int) (userX * scaleXRatio), imageWidth), 0.0f);
        float finalY = Math.max(Math.min((int) (userY * scaleYRatio), imageHeight), 0.0f);

        focusX = finalX / imageWidth;
        focusY = finalY / imageHeight;
    }

    /**
     * Fling and zoom runnables run on the next animation frame through the first image view, so
     * they are tied to that view's frames.
     */
    private void postFrame(Runnable r) {
        firstImageView.postOnAnimation(r);
    }

    /**
     * Redraws markers for every difference already marked found, without animation, for example
     * when a saved level is shown again.
     */
    public void showFoundMarkers(GameActivity activity, LevelState levelState) {
        for (Difference located : (ArrayList<Difference>) levelState.getItems()) {
            if (located.isFound()) {
                this.showFoundMarker(activity, located);
            }
        }
    }

    /**
     * Shows a hint: the pending tap and the found animation stop, a zoomed view animates back to
     * 1, and the hint stars start.
     */
    public void showHint(GameActivity activity, HintController hintController) {
        tapState.reset();
        foundAnimator.stopAnimation();

        if (isZoomed()) {
            resetZoomAnimated(activity);
        }

        hintController.startHintAnimation(activity, this);
    }

    /**
     * Delegates to the miss sticker animator, placing the sticker on the board at the tap
     * position.
     */
    public void showMissSticker(GameActivity activity, int tapX, int tapY) {
        this.missStickerAnimator.showMissSticker(activity, this.board, tapX, tapY);
    }

    /**
     * Uses two taps. The first starts a selection and returns null. The next call resets the
     * selection and confirms with the new touch, returning null if confirmation fails, or
     * otherwise a new Point from the selector. Any pan or zoom between the taps also resets the
     * selection, through applyTransform.
     */
    public Point mapTouchPoint(GameActivity activity, ConstraintLayout parent, int touchX, int touchY) {
        if (!tapState.isActive()) {
            tapState.start(activity, parent, touchX, touchY);
            return null;
        }

        tapState.reset();

        if (!tapState.confirm(activity, touchX, touchY)) {
            tapState.reset();
            return null;
        }

        int mappedX = tapState.getPoint().x;
        int mappedY = tapState.getPoint().y;

        return new Point(mappedX, mappedY);
    }

    public void animateFoundDifference(GameActivity act, Difference difference) {
        this.foundAnimator.showDifference(act, difference, this.firstContainer, this.secondContainer);
    }

    /**
     * Brings a zoom left outside the range back into it with an animation. For example, 0.95 after
     * a pinch animates to 1, and 3.1 with maxZoom 3 animates to 3. Values within 1 to maxZoom
     * start nothing.
     */
    public void snapZoomIntoRange(GameActivity activity) {
        float target = zoomScale;
        boolean shouldAnimate = true;

        if (target > maxZoom) {
            target = maxZoom;
        } else if (target < 1.0f) {
            target = 1.0f;
        } else {
            shouldAnimate = false;
        }

        if (shouldAnimate) {
            startZoomAnimation(activity, target);
        }
    }

    /**
     * Any earlier fling is cancelled first; its cancel sets the touch mode to NONE before the new
     * fling's constructor sets FLING.
     */
    public void startFling(GameActivity activity, float velocityX, float velocityY) {
        FlingRunnable current = flingRunnable;
        if (current != null) {
            current.cancel(activity);
            flingRunnable = null;
        }

        flingRunnable = new FlingRunnable(activity, this, (int) velocityX, (int) velocityY);
        postFrame(flingRunnable);
    }

    public float getZoom() {
        return zoomScale;
    }

    /**
     * Exact comparison with 1.0f; resetScale sets exactly 1.
     */
    public boolean isZoomed() {
        return zoomScale != 1.0f;
    }

    /**
     * Loads image "a" (background) and image "b" (differences overlay) for the level. They come
     * from a bundled drawable named level_<id>a or level_<id>b, from a downloaded file, or from an
     * asset pack path, in that order of checks. Glide.get blocks, so this must not run on the UI
     * thread. Each load skips both caches and uses Integer.MIN_VALUE, Glide's original-size
     * marker, so the full-resolution bitmap is decoded.
     */
    void calculateScreenAndLoadImages(GameActivity activity, int levelId, int width, int height) {
        boolean isBundled = PackDownloadController.isEnabled(levelId);
        boolean isDownloaded = DownloadedLevels.isDownloaded(levelId);

        AssetPackManager assetPackManager;
        // The asset pack manager is only needed when the level is neither bundled nor downloaded.
        if (!isBundled && !isDownloaded) {
            assetPackManager = AssetPackManagerFactory.getInstance(activity.getApplicationContext());
        } else {
            assetPackManager = null;
        }

        Bitmap backgroundBitmap;
        try {
            if (isBundled) {
                int imgResId = activity.getApplicationContext().getResources()
                        .getIdentifier(String.format("level_%1$s%2$s", levelId, "a"), "drawable",
                                ((GameActivity) activityRef.get()).getPackageName());
                backgroundBitmap = Glide.with(activity).asBitmap()
                        .load(imgResId).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).submit(Integer.MIN_VALUE, Integer.MIN_VALUE).get();
            } else if (isDownloaded) {
                File file = DownloadedLevels.getImageFile(levelId, "a");
                backgroundBitmap = Glide.with(activity).asBitmap()
                        .load(file).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).submit(Integer.MIN_VALUE, Integer.MIN_VALUE).get();
            } else {
                String path = PackDownloadController.buildLevelPath(assetPackManager, levelId, "a");
                backgroundBitmap = Glide.with(activity).asBitmap()
                        .load(Uri.fromFile(new File(path))).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)
                        .submit(Integer.MIN_VALUE, Integer.MIN_VALUE).get();
            }
        } catch (Exception ex) {
            Log.e("cScLoadImages: ", "error getting d A IOe");
            ErrorLogger.logException(ex);
            if (activity != null) {
                ErrorsController.showBitmapError(activity);
            }
            // Nothing can be shown without the picture; the error's OK leaves the game.
            return;
        }

        // randomly choose which side shows the image with the differences
        DifferenceImageView backgroundImageView;
        DifferenceImageView differencesImageView;
        // Either pane may hold the background or the composite, with about even odds on each load.
        if (Math.random() <= 0.5) {
            backgroundImageView = this.firstImageView;
            differencesImageView = this.secondImageView;
        } else {
            backgroundImageView = this.secondImageView;
            differencesImageView = this.firstImageView;
        }

        // The activity is checked again between each slow step, because the user can leave while
        // bitmaps decode.
        if (activity != null && !activity.isFinishing() && !activity.isClosing()) {
            FutureTarget<Bitmap> bitmapTarget = null;
            Bitmap bitmapB;
            try {
                if (isBundled) {
                    int imgResId = activity.getResources()
                            .getIdentifier(String.format("level_%1$s%2$s", levelId, "b"), "drawable",
                                    activity.getPackageName());
                    bitmapTarget = Glide.with(activity).asBitmap()
                            .load(imgResId).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).submit(Integer.MIN_VALUE, Integer.MIN_VALUE);
                    bitmapB = bitmapTarget.get();
                } else if (isDownloaded) {
                    File file = DownloadedLevels.getImageFile(levelId, "b");
                    bitmapB = Glide.with(activity)
                            .asBitmap().load(file).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).submit(Integer.MIN_VALUE, Integer.MIN_VALUE).get();
                    bitmapTarget = null;
                } else {
                    String path = PackDownloadController.buildLevelPath(assetPackManager, levelId, "b");
                    Log.d("SARAZA", "calculateScreenAndLoadImages: " + path);
                    bitmapTarget = Glide.with(activity).asBitmap()
                            .load(Uri.fromFile(new File(path))).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)
                            .submit(Integer.MIN_VALUE, Integer.MIN_VALUE);
                    bitmapB = bitmapTarget.get();
                }
            } catch (Exception ex) {
                Log.e("cScLoadImages: ", "error getting d B PackMa notf");
                ErrorLogger.logException(ex);
                ErrorsController.showBitmapError(activity);
                return;
            }

            if (!activity.isFinishing() && !activity.isClosing()) {
                // draw the differences layer over a copy of the background image
                Bitmap resultBitmap;
                try {
                    // The overlay is made mutable with an alpha channel so its transparent pixels
                    // let the background show through. It is drawn at 0,0 onto a mutable copy of
                    // the background, so the result is the picture with the differences.
                    if (!bitmapB.isMutable()) {
                        bitmapB = DensityUtils.toMutableBitmap(bitmapB);
                    }
                    bitmapB.setHasAlpha(true);
                    resultBitmap = backgroundBitmap.copy(backgroundBitmap.getConfig(), true);
                    new Canvas(resultBitmap).drawBitmap(bitmapB, 0.0f, 0.0f, null);
                } catch (OutOfMemoryError | NullPointerException ex) {
                    Log.e("cScLoadImages: ", "error mutable memory");
                    ErrorsController.showOutOfMemoryError(activity);
                    ErrorLogger.logThrowable(ex);
                    resultBitmap = null;
                }

                if (!activity.isFinishing() && !activity.isClosing()) {
                    // This measures the container on the calling thread; a 0 size means layout has
                    // not happened yet, and the load then waits for the layout listener.
                    boolean isCalculated = this.calculateLayoutFromViews(activity, width, height);

                    final Bitmap loadedBackground = backgroundBitmap;
                    final Bitmap loadedResult = resultBitmap;
                    Runnable loadTask = () -> applyLoadedBitmaps(
                            isCalculated,
                            activity,
                            width,
                            height,
                            backgroundImageView,
                            loadedBackground,
                            differencesImageView,
                            loadedResult
                    );

                    if (!activity.isFinishing() && !activity.isClosing()) {
                        if (isCalculated) {
                            activity.runOnUiThread(loadTask);
                        } else {
                            // The tree observer is read and the listener added on the UI thread: from
                            // this worker, a view attached meanwhile can drop the listener (merged
                            // floating observer), and the level would never show.
                            activity.runOnUiThread(() -> {
                                if (activity.isFinishing() || activity.isClosing()) {
                                    return;
                                }

                                // wait for the container to be laid out before calculating sizes
                                ViewTreeObserver viewTreeObserver;
                                try {
                                    viewTreeObserver = activity.differencesContainer.getViewTreeObserver();
                                    // The listener removes itself on its first call, so the load
                                    // task runs once even though global layout fires repeatedly.
                                    viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                        @Override
                                        public void onGlobalLayout() {
                                            if (BackHandler.this.activityRef == null) {
                                                return;
                                            }
                                            GameActivity currentActivity = (GameActivity) BackHandler.this.activityRef.get();
                                            if (currentActivity == null) {
                                                return;
                                            }
                                            if (!currentActivity.isFinishing() && !currentActivity.isClosing()) {
                                                currentActivity.differencesContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                                currentActivity.runOnUiThread(loadTask);
                                            }
                                        }
                                    });
                                } catch (IllegalStateException ex) {
                                    viewTreeObserver = null;
                                }
                                if (viewTreeObserver == null) {
                                    ErrorsController.showRestoreError(activity);
                                    return;
                                }
                                // This already runs on the UI thread, so showContainer runs right
                                // away; making the container visible and requesting layout leads
                                // to the pass the listener waits for.
                                activity.runOnUiThread(() -> showContainer(activity));
                            });
                        }

                        // Only the bundled and asset pack branches keep a future target, so only
                        // they clear a Glide request here.
                        if (bitmapTarget != null) {
                            try {
                                Glide.with(activity).clear(bitmapTarget);
                            } catch (NullPointerException ex) {
                                ErrorLogger.logException(ex);
                                Log.e("cScLoadImages: ", "error clearing target");
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Animates the zoom back to 1, keeping the current pan as the starting point.
     */
    public void resetZoomAnimated(GameActivity activity) {
        startZoomAnimation(activity, 1.0f);
    }

    /**
     * Clears markers, hides the board and releases both image views and the layout controller's
     * image. Glide's memory cache is cleared only while the activity is not finishing.
     */
    public void release(GameActivity activity) {
        try {
            clearFoundViews();

            if (board != null) {
                board.setVisibility(View.GONE);
            }

            if (firstImageView != null) {
                firstImageView.releaseImage(activity);
            }

            if (secondImageView != null) {
                secondImageView.releaseImage(activity);
            }

            if (activity.layoutController != null) {
                activity.layoutController.releaseImage(activity);
            }

            if (!activity.isFinishing()) {
                Glide.get(activity.getApplicationContext()).clearMemory();
            }
        } catch (NullPointerException e) {
            ErrorLogger.logException(e);
            Log.e("rDiffIFromView: ", "error releasing");
        }
    }

    /**
     * Resets pan and zoom and removes markers; the views are not re-transformed until the next
     * clampOffsets and applyTransform.
     */
    public void reset() {
        resetPan();
        resetScale();
        clearFoundViews();
    }

    /**
     * lastZoomScale is not changed here, so the next clampOffsets sees the jump as a zoom change
     * and shifts the pan by it before clamping.
     */
    public void resetScale() {
        zoomScale = 1f;
    }

    /**
     * Returns the pan to the top-left limit and the focus to the centre of the image.
     */
    public void resetPan() {
        offsetX = 0f;
        offsetY = 0f;
        focusY = .5f;
        focusX = .5f;
    }

    /**
     * Clamps to zoomFloor through zoomCeiling; for example, maxZoom 3 gives a ceiling of 3.3, so 4
     * becomes 3.3. It then clamps the pan and applies the result.
     */
    public void setZoom(float scale) {
        zoomScale = Math.max(zoomFloor, Math.min(zoomCeiling, scale));
        clampOffsets();
        applyTransform();
    }

    /**
     * The layout must already be known: the offsets are clamped against the computed sizes before
     * the board is shown and transformed.
     */
    public void show() {
        clampOffsets();
        board.setVisibility(View.VISIBLE);
        applyTransform();
    }

    /**
     * Switches the activity to drag mode so other gestures know a pan is in progress, then applies
     * the move.
     */
    public void onDrag(GameActivity activity, float dx, float dy) {
        activity.setTouchMode(GameActivity.TouchMode.DRAG);
        applyScrollDelta(dx, dy);
    }

    /**
     * Pushes the shared state to both containers: the same scale and horizontal position, with
     * vertical positions differing only by each pane's padding. Because the pivot was set to 0,0,
     * translation is the image's top-left corner within the pane.
     */
    public void applyTransform() {
        if (tapState.isActive()) {
            tapState.reset();
        }

        firstContainer.setScaleX(baseScale * zoomScale);
        firstContainer.setScaleY(baseScale * zoomScale);
        firstContainer.setTranslationX(offsetX + paddingX);
        firstContainer.setTranslationY(offsetY + paddingYFirst);

        secondContainer.setScaleX(baseScale * zoomScale);
        secondContainer.setScaleY(baseScale * zoomScale);
        secondContainer.setTranslationX(offsetX + paddingX);
        secondContainer.setTranslationY(offsetY + paddingYSecond);

        firstContainer.requestLayout();
        firstContainer.invalidate();

        secondContainer.requestLayout();
        secondContainer.invalidate();

        // Must be set after the transform so the next clampOffsets measures the zoom change from
        // what is now on screen.
        lastZoomScale = zoomScale;

        updateZoomLabel();
    }

    /**
     * Shows the zoom as a truncated percentage, for example 1.999 becomes 199%, and hides the
     * label at 100%. It swaps the button icon to minus above 100% and to plus otherwise.
     * zoomDirection makes each swap happen once per crossing, not on every frame.
     */
    public void updateZoomLabel() {
        if (activityRef == null) return;

        GameActivity activity = (GameActivity) activityRef.get();
        if (activity == null) return;

        AppCompatTextView zoomText = activity.zoomText;
        AppCompatButton zoomButton = activity.zoomButton;

        int zoomPercentValue;
        if (zoomScale == 1.0f) {
            zoomPercentValue = 100;
        } else {
            zoomPercentValue = (int) (zoomScale * 100.0f);
        }

        if (zoomPercent == zoomPercentValue) return;

        zoomPercent = zoomPercentValue;

        zoomText.setText(zoomPercent + "%");

        if (zoomPercent == 100) {
            if (zoomText.getVisibility() != View.GONE) {
                zoomText.setVisibility(View.GONE);
            }
        } else {
            if (zoomText.getVisibility() != View.VISIBLE) {
                zoomText.setVisibility(View.VISIBLE);
            }
        }

        if (zoomPercent > 100) {
            if (zoomDirection != ZoomDirection.PLUS) return;

            zoomButton.setBackgroundResource(R.drawable.zoom_minus);
            zoomDirection = ZoomDirection.MINUS;
        } else {
            if (zoomDirection != ZoomDirection.MINUS) return;

            zoomButton.setBackgroundResource(R.drawable.zoom_plus);
            zoomDirection = ZoomDirection.PLUS;
        }
    }

    /**
     * A double tap when zoomed in animates back to 1. Otherwise it recentres the focus and pans to
     * the top-left limit, then animates up to doubleTapZoom.
     */
    public void onDoubleTap(GameActivity activity) {
        if (zoomScale > 1.0f) {
            resetZoomAnimated(activity);
        } else {
            resetPan();
            startZoomAnimation(activity, doubleTapZoom);
        }
    }

    /**
     * Sets the zoom focus from a raw screen touch before a zoom starts.
     */
    public void focusAt(float touchX, float touchY) {
        TouchTarget target = findTouchTarget(touchX, touchY);
        focusOnTarget(touchX, touchY, target);
    }

    /**
     * Computes the pane and image sizes from screen metrics when the container cannot be measured.
     * Cutout insets are subtracted on Android 10 and later. On Android 9 the display size is only
     * trimmed against DisplaySizeHelper's long side. Panes are then fitted and zoom limits
     * derived.
     */
    void calculateLayout(GameActivity activity, int width, int height) {
        Context context = activity.getApplicationContext();
        ScreenMetrics metrics = new ScreenMetrics(activity);
        this.displayHeight = metrics.displayHeight;
        this.displayWidth = metrics.displayWidth;
        this.imageWidth = width;
        this.imageHeight = height;
        double aspectRatio = (double) width / height;
        this.orientation = context.getResources().getConfiguration().orientation;
        barHeightPx = DensityUtils.dpToPx(context, 48);
        separatorHeightPx = DensityUtils.dpToPx(context, 3);

        String debugInfo = DebugFlags.enabled
                ? " preDisplayWidth : " + this.displayWidth + " |  preDisplayHeight : " + this.displayHeight + System.getProperty("line.separator")
                : "";

        int newContentHeight;
        if (this.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            try {
                int sdk = Build.VERSION.SDK_INT;
                if (sdk >= Build.VERSION_CODES.P) {
                    if (sdk >= Build.VERSION_CODES.Q) {
                        DisplayCutout cutout = activity.getWindowManager().getDefaultDisplay().getCutout();
                        if (DebugFlags.enabled) {
                            debugInfo = debugInfo
                                    + " preDisplayWidth : "
                                    + this.displayWidth
                                    + System.getProperty("line.separator")
                                    + " preDisplayHeight : "
                                    + this.displayHeight
                                    + System.getProperty("line.separator")
                                    + " coutRight: "
                                    + cutout.getSafeInsetRight()
                                    + " | coutLeft: "
                                    + cutout.getSafeInsetLeft()
                                    + System.getProperty("line.separator")
                                    + " coutTop: "
                                    + cutout.getSafeInsetTop()
                                    + " | coutBottom: "
                                    + cutout.getSafeInsetBottom()
                                    + System.getProperty("line.separator");
                        }

                        this.displayHeight = this.displayHeight - cutout.getSafeInsetTop() - cutout.getSafeInsetBottom();
                        this.displayWidth = this.displayWidth - cutout.getSafeInsetLeft() - cutout.getSafeInsetRight();
                    } else {
                        int displayLongSize = DisplaySizeHelper.getInstance(context).getDisplayLongSizePx(context);
                        // On Android 9 in landscape the width is capped at the long side only when
                        // that side is known, that is not 0.
                        if (this.displayWidth > displayLongSize && displayLongSize != 0) {
                            this.displayWidth = displayLongSize;
                        }
                    }
                }
            } catch (Exception ex) {
                Log.e("notch", "error");
                ErrorLogger.logException(ex);
                int displayLongSize = DisplaySizeHelper.getInstance(context).getDisplayLongSizePx(context);
                if (this.displayWidth > displayLongSize && displayLongSize != 0) {
                    this.displayWidth = displayLongSize;
                }
            }

            // Landscape panes share the width minus the separator, and each gets the full height
            // minus the bar.
            this.contentWidth = (int) ((this.displayWidth - separatorHeightPx) / 2.0f);
            newContentHeight = this.displayHeight - barHeightPx;
        } else {
            int sdk = Build.VERSION.SDK_INT;
            if (sdk >= Build.VERSION_CODES.P) {
                try {
                    if (sdk >= Build.VERSION_CODES.Q) {
                        DisplayCutout cutout = activity.getWindowManager().getDefaultDisplay().getCutout();
                        if (DebugFlags.enabled) {
                            debugInfo = debugInfo
                                    + " coutRight: "
                                    + cutout.getSafeInsetRight()
                                    + " | coutLeft: "
                                    + cutout.getSafeInsetLeft()
                                    + System.getProperty("line.separator")
                                    + " coutTop: "
                                    + cutout.getSafeInsetTop()
                                    + " | coutBottom: "
                                    + cutout.getSafeInsetBottom()
                                    + System.getProperty("line.separator");
                        }

                        this.displayHeight = this.displayHeight - cutout.getSafeInsetTop() - cutout.getSafeInsetBottom();
                        this.displayWidth = this.displayWidth - cutout.getSafeInsetLeft() - cutout.getSafeInsetRight();
                    } else {
                        int maxHeight = DisplaySizeHelper.getInstance(context).getDisplayLongSizePx(context);
                        int currentHeight = this.displayHeight;
                        // The height is replaced only when it exceeds the long side by less than
                        // 25%. For example, 2400 against 2200 gives 1920 < 2200, so 2200 is used;
                        // 3000 would be kept.
                        if (currentHeight > maxHeight && currentHeight * 0.8f < maxHeight) {
                            this.displayHeight = maxHeight;
                        }
                    }
                } catch (Exception ex) {
                    Log.e("notch", "error");
                    ErrorLogger.logException(ex);
                    int maxHeight = DisplaySizeHelper.getInstance(context).getDisplayLongSizePx(context);
                    int currentHeight = this.displayHeight;
                    if (currentHeight > maxHeight && currentHeight * 0.8f < maxHeight) {
                        this.displayHeight = maxHeight;
                    }
                }
            }

            this.contentWidth = this.displayWidth;
            // Example: height 2200, bar 144 and separator 9 give (2200 − 144 − 9) / 2 = 1023 per
            // pane.
            newContentHeight = (int) ((this.displayHeight - barHeightPx - separatorHeightPx) / 2.0f);
        }
        this.contentHeight = newContentHeight;

        // A pane narrower than the image's aspect fits by width, otherwise by height. For example,
        // a 1080×1023 pane (1.056) with a 4:3 image (1.333) fits by width, giving 1080×810.
        if ((double) this.contentWidth / this.contentHeight <= aspectRatio) {
            this.scaledWidth = this.contentWidth;
            this.scaledHeight = (int) Math.round(this.contentWidth * ((double) this.imageHeight / this.imageWidth));
        } else {
            this.scaledWidth = (int) Math.round(this.contentHeight * aspectRatio);
            this.scaledHeight = this.contentHeight;
        }

        this.baseScale = this.scaledWidth * 1.0f / this.imageWidth;

        float xdpi = metrics.xdpi;
        float ydpi = metrics.ydpi;
        // The fitted size in inches along the axis with lower dpi, so maxZoom becomes image pixels
        // per inch divided by 125. For example, a 720-pixel image at 1080 px and 400 dpi covers
        // 2.7 inches, which gives 266.7 / 125 = 2.13.
        float scaledDimension = xdpi < ydpi ? this.scaledWidth / xdpi : this.scaledHeight / ydpi;
        this.maxZoom = width / scaledDimension / 125.0f;

        if (this.maxZoom < 2.0f) {
            this.maxZoom = 2.0f;
        } else if (this.maxZoom > 4.0f) {
            this.maxZoom = 4.0f;
        }

        // The double-tap zoom is three quarters of maxZoom, kept between 1.6 and 2.8; for example,
        // maxZoom 2.13 gives 1.6.
        this.doubleTapZoom = this.maxZoom * 0.75f;
        if (this.doubleTapZoom < 1.6f) {
            this.doubleTapZoom = 1.6f;
        } else if (this.doubleTapZoom > 2.8f) {
            this.doubleTapZoom = 2.8f;
        }

        // The activity's zoom span is a quarter of the shorter screen side; for example, 1080
        // gives 270.
        activity.zoomSpan = Math.min(metrics.heightPixels, metrics.widthPixels) / 4;
        this.zoomCeiling = this.maxZoom * 1.1f;
        dpScale = Math.round(metrics.xdpi / DisplayMetrics.DENSITY_DEFAULT * 3.0f);

        if (DebugFlags.enabled) {
            this.logDebugInfo(debugInfo, activity);
        }
    }

    /**
     * Same derivation as calculateLayout, but from the measured differences container and
     * separator. It returns false, leaving the content sizes unchanged, when the container has not
     * been laid out and reports 0.
     */
    boolean calculateLayoutFromViews(GameActivity activity, int width, int height) {
        Context context = activity.getApplicationContext();
        ScreenMetrics metrics = new ScreenMetrics(activity);

        displayHeight = metrics.displayHeight;
        displayWidth = metrics.displayWidth;
        imageWidth = width;
        imageHeight = height;

        double aspectRatio = (double) width / height;

        orientation = context.getResources().getConfiguration().orientation;

        String debugInfo = DebugFlags.enabled
                ? " preDisplayWidth : " + displayWidth + " |  preDisplayHeight : " + displayHeight + System.getProperty("line.separator")
                : "";

        int containerHeight = activity.differencesContainer.getHeight();
        int containerWidth = activity.differencesContainer.getWidth();

        // The separator thickness is stored even when the method returns false below; it is
        // overwritten with the orientation's proper side when sizes are known.
        separatorHeightPx = activity.differencesContainer.findViewById(R.id.game_difference_separator).getWidth();

        if (containerHeight == 0 || containerWidth == 0) {
            return false;
        }

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            int separatorWidth = activity.differencesContainer.findViewById(R.id.game_difference_separator).getWidth();
            separatorHeightPx = separatorWidth;
            contentWidth = (int) ((containerWidth - separatorWidth) / 2f);
            contentHeight = containerHeight;
        } else {
            int separatorHeight = activity.differencesContainer.findViewById(R.id.game_difference_separator).getHeight();
            separatorHeightPx = separatorHeight;
            contentWidth = containerWidth;
            contentHeight = (int) ((containerHeight - separatorHeight) / 2f);
        }

        if ((double) contentWidth / contentHeight <= aspectRatio) {
            scaledWidth = contentWidth;
            scaledHeight = (int) Math.round(contentWidth * ((double) imageHeight / imageWidth));
        } else {
            scaledWidth = (int) Math.round(contentHeight * aspectRatio);
            scaledHeight = contentHeight;
        }

        baseScale = scaledWidth * 1f / imageWidth;

        float xdpi = metrics.xdpi;
        float ydpi = metrics.ydpi;
        float refDimension;
        if (xdpi < ydpi) {
            refDimension = scaledWidth / xdpi;
        } else {
            refDimension = scaledHeight / ydpi;
        }

        maxZoom = width / refDimension / 125f;

        if (maxZoom < 2f) {
            maxZoom = 2f;
        } else if (maxZoom > 4f) {
            maxZoom = 4f;
        }

        doubleTapZoom = maxZoom * 0.75f;

        if (doubleTapZoom < 1.6f) {
            doubleTapZoom = 1.6f;
        } else if (doubleTapZoom > 2.8f) {
            doubleTapZoom = 2.8f;
        }

        activity.zoomSpan = Math.min(metrics.heightPixels, metrics.widthPixels) / 4;
        zoomCeiling = maxZoom * 1.1f;
        dpScale = Math.round(metrics.xdpi / DisplayMetrics.DENSITY_DEFAULT * 3.0f);

        if (DebugFlags.enabled) {
            logDebugInfo(debugInfo, activity);
        }

        return true;
    }

    /**
     * Final teardown. released is set first, so fling and zoom frames already posted return
     * without touching the views nulled below. Each helper is released before its reference is
     * dropped.
     */
    public void cleanUp() {
        this.released = true;

        try {
            this.board = null;
            this.firstImageView = null;
            this.secondImageView = null;
            this.firstFrame = null;
            this.secondFrame = null;
            this.firstContainer = null;
            this.secondContainer = null;

            if (this.tapState != null) {
                this.tapState.release();
                this.tapState = null;
            }

            if (this.foundAnimator != null) {
                this.foundAnimator.cleanUp();
                this.foundAnimator = null;
            }

            if (this.missStickerAnimator != null) {
                this.missStickerAnimator.release();
                this.missStickerAnimator = null;
            }

            if (this.activityRef != null) {
                this.activityRef.clear();
                this.activityRef = null;
            }

            if (this.foundViews != null) {
                for (FoundViewPair foundView : (ArrayList<FoundViewPair>) this.foundViews) {
                    foundView.release();
                }

                this.foundViews.clear();
                this.foundViews = null;
            }

            if (this.zoomAnimator != null) {
                this.zoomAnimator.release();
                this.zoomAnimator = null;
            }

            if (this.flingRunnable != null) {
                this.flingRunnable.release();
                this.flingRunnable = null;
            }

            // An animated view is cleared only when an animation is attached to it.
            if (this.animatedViewFirst != null && this.animatedViewFirst.getAnimation() != null) {
                this.animatedViewFirst.clearAnimation();
                this.animatedViewFirst = null;
            }

            if (this.animatedViewSecond != null && this.animatedViewSecond.getAnimation() != null) {
                this.animatedViewSecond.clearAnimation();
                this.animatedViewSecond = null;
            }

            if (this.animatedViewThird != null && this.animatedViewThird.getAnimation() != null) {
                this.animatedViewThird.clearAnimation();
                this.animatedViewThird = null;
            }

            if (this.animatedViewFourth != null && this.animatedViewFourth.getAnimation() != null) {
                this.animatedViewFourth.clearAnimation();
                this.animatedViewFourth = null;
            }
        } catch (NullPointerException ex) {
            ErrorLogger.logException(ex);
            Log.e("cleanUp: ", "error screen");
        }
    }

    /**
     * Removes each marker pair from both containers, then starts a fresh list.
     */
    public void clearFoundViews() {
        for (FoundViewPair foundView : (ArrayList<FoundViewPair>) this.foundViews) {
            foundView.remove(this.firstContainer, this.secondContainer);
        }

        this.foundViews.clear();
        this.foundViews = new ArrayList<>();
    }

    /**
     * Maps a point in a view to source image pixels. It takes the view's screen offset from the
     * reference view plus the point, divided by baseScale times zoom. For example, with total
     * scale 1.5, a view 30 pixels right of the reference and point x 120 give 150 / 1.5 = 100.
     */
    public Point convertPoint(View view, View referenceView, Point point) {
        int[] viewLocation = new int[2];
        int[] referenceLocation = new int[2];

        view.getLocationOnScreen(viewLocation);
        referenceView.getLocationOnScreen(referenceLocation);

        float totalScale = this.baseScale * this.zoomScale;

        float pointX = ((viewLocation[0] - referenceLocation[0]) + point.x) / totalScale;
        float pointY = ((viewLocation[1] - referenceLocation[1]) + point.y) / totalScale;

        return new Point((int) pointX, (int) pointY);
    }

    /**
     * Builds the debug text from the computed sizes and adds the overlay on the UI thread, since
     * layout can be computed on a worker thread.
     */
    void logDebugInfo(String info, GameActivity activity) {
        Context context = activity.getApplicationContext();
        AppCompatTextView debugView = new AppCompatTextView(activity);
        debugView.setTag("DEBUG_VIEW_START");
        debugView.setTextColor(Color.WHITE);
        String debugInfo =
                info
                        + " displayHeight : "
                        + displayHeight
                        + System.getProperty("line.separator")
                        + " getDisplayLongSizePx : "
                        + DisplaySizeHelper.getInstance(context).getDisplayLongSizePx(context)
                        + System.getProperty("line.separator")
                        + " getDisplayShortSizePx : "
                        + DisplaySizeHelper.getInstance(context).getDisplayShortSizePx(context)
                        + System.getProperty("line.separator")
                        + " displayWidth : "
                        + displayWidth
                        + System.getProperty("line.separator")
                        + " BAR_HEIGHT_PX : "
                        + barHeightPx
                        + System.getProperty("line.separator")
                        + " SEPARATOR_HEIGHT_PX : "
                        + separatorHeightPx
                        + System.getProperty("line.separator");

        activity.runOnUiThread(() -> showDebugView(activity, debugView, debugInfo, context));
    }

    /**
     * The first frame is tested first; a point on neither image, padding included, gives null.
     */
    public DifferenceImageView findImageAt(int x, int y, ConstraintLayout container) {
        if (this.isPointInsideImage(container, this.firstFrame, x, y)) {
            return this.firstImageView;
        }
        if (this.isPointInsideImage(container, this.secondFrame, x, y)) {
            return this.secondImageView;
        }

        return null;
    }

    /**
     * Draws markers without animation using the activity held in the weak reference.
     */
    public void showFoundDifference(Difference difference) {
        showFoundMarker((GameActivity) activityRef.get(), difference);
    }

    /**
     * Icon state of the zoom button, tracked so updateZoomLabel swaps it once per crossing of
     * 100%.
     */
    enum ZoomDirection {PLUS, MINUS}

    /**
     * Animates a fling by stepping an OverScroller each frame and feeding its position changes
     * into applyScrollDelta. It stops when the scroller finishes, the owner is released, or either
     * weak reference is gone.
     */
    private class FlingRunnable implements Runnable {
        private WeakReference scrollerRef;
        private WeakReference ownerRef;
        private int lastX;
        private int lastY;

        FlingRunnable(GameActivity activity, BackHandler owner, int velocityX, int velocityY) {
            OverScroller scroller = new OverScroller(activity);
            this.scrollerRef = new WeakReference<>(scroller);
            this.ownerRef = new WeakReference<>(owner);
            activity.setTouchMode(GameActivity.TouchMode.FLING);
            // The offsets are clamped first so the fling starts from a valid position. On an axis
            // where the image fits the pane, the minimum equals the maximum equals the start, so
            // the fling cannot move along it.
            owner.clampOffsets();
            int startX = (int) owner.offsetX;
            int startY = (int) owner.offsetY;
            float zoomedWidth = owner.scaledWidth * owner.zoomScale;
            float zoomedHeight = owner.scaledHeight * owner.zoomScale;
            int minX, maxX, minY, maxY;
            if (zoomedWidth > owner.contentWidth) {
                minX = owner.contentWidth - (int) zoomedWidth;
                maxX = 0;
            } else {
                minX = startX;
                maxX = minX;
            }
            if (zoomedHeight > owner.contentHeight) {
                minY = owner.contentHeight - (int) zoomedHeight;
                maxY = 0;
            } else {
                minY = startY;
                maxY = minY;
            }
            scroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY);
            lastX = startX;
            lastY = startY;
        }

        /**
         * Stops the scroller at once and returns the activity to touch mode NONE.
         */
        public void cancel(GameActivity activity) {
            OverScroller scroller = (OverScroller) scrollerRef.get();
            if (scroller != null) {
                scroller.forceFinished(true);
            }
            activity.setTouchMode(GameActivity.TouchMode.NONE);
        }

        /**
         * Stops the scroller and drops both references, so any frame already posted returns at its
         * null checks.
         */
        public void release() {
            OverScroller scroller = (OverScroller) scrollerRef.get();
            if (scroller != null) {
                scroller.forceFinished(true);
            }
            if (this.scrollerRef != null) {
                this.scrollerRef.clear();
                this.scrollerRef = null;
            }
            if (this.ownerRef != null) {
                this.ownerRef.clear();
                this.ownerRef = null;
            }
        }

        @Override
        public void run() {
            if (scrollerRef == null) return;
            OverScroller scroller = (OverScroller) scrollerRef.get();
            if (scroller == null) return;
            if (ownerRef == null) return;
            BackHandler backHandler = (BackHandler) ownerRef.get();
            if (backHandler == null) return;
            if (backHandler.released) return;
            if (scroller.isFinished()) return;
            // Only the change since the last frame is applied, because applyScrollDelta adds to
            // the offsets; the runnable re-posts itself while the scroller is still moving.
            if (scroller.computeScrollOffset()) {
                int currentX = scroller.getCurrX();
                int currentY = scroller.getCurrY();
                float deltaX = currentX - lastX;
                float deltaY = currentY - lastY;
                lastX = currentX;
                lastY = currentY;
                backHandler.applyScrollDelta(deltaX, deltaY);
                backHandler.postFrame(this);
            }
        }
    }

    /**
     * Animates zoomScale from its value at construction to a target over 350 ms with
     * accelerate-decelerate easing. Each frame calls setZoom, which clamps and applies the value.
     * It ends early if cancelled, released, or the activity is closing.
     */
    private class ZoomAnimator implements Runnable {
        private AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();
        private final long startTime = System.currentTimeMillis();
        private final float startZoom = BackHandler.this.zoomScale;
        private final float targetZoom;
        private boolean finished;
        private WeakReference ownerRef;
        private WeakReference activityRef;

        ZoomAnimator(GameActivity activity, BackHandler owner, float targetZoom) {
            this.targetZoom = targetZoom;
            this.finished = false;
            this.ownerRef = new WeakReference<>(owner);
            this.activityRef = new WeakReference<>(activity);
            activity.setTouchMode(GameActivity.TouchMode.ANIMATE_ZOOM);
        }

        /**
         * Linear step between start and target by an already eased fraction; for example, start 1,
         * target 2.5 and t 0.5 give 1.75.
         */
        private float interpolate(float t) {
            return startZoom + t * (targetZoom - startZoom);
        }

        /**
         * Time since creation as a fraction of 350 ms, capped at 1 and eased. At 175 ms the raw
         * 0.5 eases to 0.5, because the curve is symmetric about its midpoint.
         */
        private float elapsedFraction() {
            float fraction = Math.min(1f, (System.currentTimeMillis() - startTime) / 350.0f);
            return interpolator.getInterpolation(fraction);
        }

        /**
         * Marks the animation finished and releases it, returning the activity's touch mode to
         * NONE if it is still there.
         */
        public void cancel() {
            if (activityRef != null) {
                GameActivity activity = (GameActivity) activityRef.get();
                if (activity != null) {
                    activity.setTouchMode(GameActivity.TouchMode.NONE);
                }
            }
            finished = true;
            release();
        }

        public void release() {
            if (ownerRef != null) {
                ownerRef.clear();
                ownerRef = null;
            }
            if (activityRef != null) {
                activityRef.clear();
                activityRef = null;
            }
            interpolator = null;
            finished = true;
        }

        public boolean isFinished() {
            return finished;
        }

        @Override
        public void run() {
            if (finished) return;

            float progress = elapsedFraction();

            if (ownerRef == null) return;
            BackHandler owner = (BackHandler) ownerRef.get();
            if (owner == null) return;
            if (owner.released) return;
            if (activityRef == null) return;
            GameActivity activity = (GameActivity) activityRef.get();
            if (activity == null) return;
            if (activity.isClosing()) return;
            if (activity.isFinishing()) return;

            boolean animationContinues = true;
            float nextZoom = interpolate(progress);

            // At the end the current zoom, not the interpolated one, is checked: above maxZoom or
            // below 1 snaps to that bound, and otherwise the target is used.
            if (progress >= 1f) {
                // snap back into the allowed zoom range at the end of the animation
                if (owner.zoomScale > owner.maxZoom) {
                    nextZoom = owner.maxZoom;
                } else if (owner.zoomScale < 1.0f) {
                    nextZoom = 1.0f;
                }
                animationContinues = false;
                finished = true;
            }

            // The touch mode is reset only when no pinch is in progress, so a pinch that takes
            // over keeps its own mode.
            if (finished && !activity.scaleDetector.isInProgress()) {
                activity.setTouchMode(GameActivity.TouchMode.NONE);
            }

            setZoom(nextZoom);

            if (animationContinues) {
                owner.postFrame(this);
            }
        }
    }

    /**
     * Result of findTouchTarget: one of the two panes, or Container when the point is on neither
     * and focus falls back to the centre.
     */
    enum TouchTarget {
        FirstView,
        SecondView,
        Container
    }
}
