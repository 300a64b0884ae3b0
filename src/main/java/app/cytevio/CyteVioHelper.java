/*
 * Fetches a remote JSON description of a promoted app, caches it in a private file, downloads its
 * icon and header image into app-private storage, and builds an alert dialog from JSON with the
 * same keys. loadCyteVio does the fetching and caching, readCachedDialog returns the saved JSON,
 * and createAdDialog binds such JSON to a dialog layout without showing it. The dialog's close
 * icon and call-to-action button both dismiss it, and its dismiss listener restarts the game level
 * with the reason given when the dialog was built. A stored version string and an
 * installed-package check decide whether the cached copy is refreshed.
 */
package app.cytevio;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatRatingBar;
import androidx.appcompat.widget.AppCompatTextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import com.welnora.findthedifference.DisplayHelper;
import com.welnora.findthedifference.GameActivity;
import com.welnora.findthedifference.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;

import logging.ErrorLogger;

import org.json.JSONException;
import org.json.JSONObject;

import utils.DensityUtils;

/**
 * Declared abstract with only static members, so it cannot be instantiated itself and serves as a
 * holder for these helpers.
 */
public abstract class CyteVioHelper {

    /**
     * Runs in a fixed order: connect, read and parse the JSON, stop if the promoted package is
     * installed, stop if the version is already saved, write dialog.txt and save the version, then
     * start two asynchronous image downloads; each early exit logs and returns before any file is
     * touched.
     */
    public static void loadCyteVio(final Context context) {

        URLConnection urlConnection;
        try {
            URL url = new URL("https://www.games.example/findthedifference/dialog.json");
            urlConnection = url.openConnection();
            // The 1000 ms limit covers only establishing the connection, not reading the response.
            urlConnection.setConnectTimeout(1000);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            ex.printStackTrace();
            return;
        }

        // json stays null only on paths that return early, so the code after this try can use it
        // without a null check.
        JSONObject json = null;
        // Try-with-resources closes the stream whether parsing succeeds or throws.
        try (InputStream in = urlConnection.getInputStream()) {
            String response = DensityUtils.readStream(in);
            json = new JSONObject(response);
        } catch (JSONException e) {
            ErrorLogger.log(e);
            Log.e("configureAdsHouse: ", "input or output error");
            return;
        } catch (IOException e) {
            ErrorLogger.log(e);
            Log.e("configureAdsHouse: ", "input or output error");
            return;
        }

        // Skip the ad when the advertised app is already installed
        try {
            String app_uri = json.optString("app_uri");
            if (DensityUtils.isPackageInstalled(context.getApplicationContext(), app_uri.split("=")[1])) {
                // The handled flag is set and nothing is cached, so neither the file nor the
                // images are refreshed for an installed app.
                DisplayHelper.getInstance(context.getApplicationContext()).setCyteVioHandled(context, true);
                return;
            }
        } catch (ArrayIndexOutOfBoundsException ex) {
            ErrorLogger.log(ex);
            Log.e("configureAds: ", "ArrayIndexOutOfBoundsException");
            return;
        }

        String version = json.optString("version");

        // Because the version is saved only after dialog.txt is written, a match means the file
        // already holds this version's JSON and the whole refresh is skipped.
        if (version.equals(DisplayHelper.getInstance(context).getSavedVersion(context))) {
            return;
        }

        // This name must match the one readCachedDialog opens.
        String filename = "dialog.txt";
        String fileContents = json.toString();

        OutputStreamWriter outputStreamWriter = null;
        try {
            // MODE_PRIVATE replaces any earlier file instead of appending, so the file always
            // holds one JSON object.
            outputStreamWriter = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE));
            outputStreamWriter.write(fileContents);
            outputStreamWriter.flush();
            // The version is stored only once the file is written, so a failed write is tried
            // again by a later call.
            DisplayHelper.getInstance(context).saveVersion(context.getApplicationContext(), version);
        } catch (IOException e) {
            ErrorLogger.log(e);
            Log.e("configureAds", "File write failed: " + e.toString());
        } finally {
            // The finally block closes the writer after both success and failure; a failure while
            // closing is only logged, and the version may already be saved by then.
            if (outputStreamWriter != null) {
                try {
                    outputStreamWriter.flush();
                    outputStreamWriter.close();
                } catch (Exception x) {
                    ErrorLogger.log(x);
                    Log.e("configureAds", "File write failed: closing " + x.toString());
                }
            }
        }


        // The image URLs are read after the file step, so the downloads start even when the write
        // above failed.
        String app_icon_url = json.optString("app_icon");
        String app_header_image_url = json.optString("app_header_image");


        // Glide decodes the icon into a 256 by 256 bitmap and later calls onResourceReady; nothing
        // here handles a failed load, so an earlier icon.png is then left in place.
        Glide.with(context)
                .asBitmap()
                .load(app_icon_url)
                .into(new SimpleTarget<Bitmap>(256, 256) {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> t) {
                        saveBitmap(resource, t);
                    }

                    public void saveBitmap(Bitmap bitmap, Transition<? super Bitmap> transition) {
                        try {
                            // getDir creates the directory if it is missing; Android stores it
                            // under the app's private data with an "app_" prefix.
                            ContextWrapper cw = new ContextWrapper(context.getApplicationContext());
                            File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
                            File myPath = new File(directory, "icon.png");
                            Log.d("path", myPath.toString());

                            FileOutputStream fos = null;
                            try {
                                // Passing false overwrites the previous icon; for PNG the quality
                                // value of 100 is ignored because the format is lossless.
                                fos = new FileOutputStream(myPath, false);
                                // Use the compress method on the BitMap object to write image to the OutputStream
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                fos.flush();
                                fos.close();
                            } catch (IOException e) {
                                ErrorLogger.log(e);
                                e.printStackTrace();
                            }
                        } catch (Exception e) {
                            ErrorLogger.log(e);
                            Log.e("configureAds", "On resource ready file write failed: " + e.toString());
                        }
                    }
                });


        // Same flow as the icon, writing header.png into the same imageDir, so the two file names
        // must stay distinct.
        Glide.with(context)
                .asBitmap()
                .load(app_header_image_url)
                .into(new SimpleTarget<Bitmap>(256, 256) {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> t) {
                        saveBitmap(resource, t);
                    }

                    public void saveBitmap(Bitmap bitmap, Transition<? super Bitmap> transition) {
                        try {
                            ContextWrapper cw = new ContextWrapper(context.getApplicationContext());
                            File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
                            File myPath = new File(directory, "header.png");
                            Log.d("path", myPath.toString());

                            FileOutputStream fos = null;
                            try {
                                fos = new FileOutputStream(myPath, false);
                                // Use the compress method on the BitMap object to write image to the OutputStream
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                fos.flush();
                                fos.close();
                            } catch (IOException e) {
                                ErrorLogger.log(e);
                                e.printStackTrace();
                            }
                        } catch (Exception e) {
                            ErrorLogger.log(e);
                            Log.e("configureAds", "On resource ready file write failed: " + e.toString());
                        }
                    }
                });
    }

    /**
     * Builds the dialog from the given JSON and returns it unshown, or null when its window is
     * unavailable; the images are loaded straight from their URLs here, not from the files
     * loadCyteVio saved.
     */
    public static AlertDialog createAdDialog(final GameActivity gameActivity, final JSONObject data,
                                             final GameActivity.StartReason startReason) {
        final String app_icon_url = data.optString("app_icon");
        final String app_header_image_url = data.optString("app_header_image");
        final String app_uri = getAppUri(data);
        String app_title = data.optString("app_title");
        String app_desc = getAppDescription(data);
        String app_cta_text = data.optString("app_cta_text");
        // An app_rating that is missing or not a number shows as 0 stars.
        float app_rating = (float) data.optDouble("app_rating", 0);
        String app_price = data.optString("app_price");

        // The layout is inflated without a parent and then becomes the dialog's content view.
        View cyteVioDialogLayout = View.inflate(gameActivity, R.layout.game_ads_house_dialog_layout, null);
        AppCompatImageView cyteVioAppIcon = cyteVioDialogLayout.findViewById(R.id.cyteVio_app_icon);
        AppCompatImageView cyteVioHeaderImage = cyteVioDialogLayout.findViewById(R.id.cyteVio_header_image);
        AppCompatButton cyteVioCta = cyteVioDialogLayout.findViewById(R.id.cyteVio_cta);
        ((GradientDrawable) cyteVioCta.getBackground()).setCornerRadius(25.0f);
        AppCompatTextView cyteVioTitle = cyteVioDialogLayout.findViewById(R.id.cyteVio_title);
        AppCompatTextView cyteVioDescription = cyteVioDialogLayout.findViewById(R.id.cyteVio_description);
        AppCompatRatingBar cyteVioRating = cyteVioDialogLayout.findViewById(R.id.cyteVio_rating);
        AppCompatTextView cyteVioPrice = cyteVioDialogLayout.findViewById(R.id.cyteVio_price);

        // The placeholder shows while the icon loads and the error drawable replaces it if the
        // load fails; AUTOMATIC lets Glide choose what to keep in its disk cache.
        Glide.with(gameActivity)
                .load(app_icon_url)
                .fitCenter()
                .placeholder(R.drawable.ic_image_white)
                .error(R.drawable.ic_icon_broken_image)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .into(cyteVioAppIcon);

        int orientation = gameActivity.getResources().getConfiguration().orientation;
        // The header is shown only in portrait; in landscape GONE removes it from layout so it
        // takes no space.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            cyteVioHeaderImage.setVisibility(View.VISIBLE);
            Glide.with(gameActivity)
                    .load(app_header_image_url)
                    .fitCenter()
                    .placeholder(R.drawable.ic_broken_image_white_24dp)
                    .error(R.drawable.ic_broken_image_white_24dp)
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .into(cyteVioHeaderImage);
        } else {
            cyteVioHeaderImage.setVisibility(View.GONE);
        }
        cyteVioTitle.setText(app_title);
        cyteVioCta.setText(app_cta_text);
        cyteVioDescription.setText(app_desc);
        cyteVioRating.setRating(app_rating);
        // The price is shown after a fixed "Price: " label.
        cyteVioPrice.setText(String.format("Price: %s", app_price));

        AlertDialog.Builder builder = new AlertDialog.Builder(gameActivity);
        builder.setView(cyteVioDialogLayout);
        // create() builds the dialog without showing it; showing it is left to the caller.
        AlertDialog alertDialog = builder.create();
        try {
            // getWindow() can return null, which throws here; the catch returns null, so callers
            // must check the result before showing it.
            alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        } catch (NullPointerException e) {
            ErrorLogger.log(e);
            Log.e("getAdAlertDialog: ", "could not set background img");
            return null;
        }
        // The listeners attached below hold the activity and the dialog only through weak
        // references, so the click and dismiss handlers keep neither of them alive.
        final WeakReference<GameActivity> weakReferenceActivity = new WeakReference<>(gameActivity);
        final WeakReference<AlertDialog> weakReferenceAlertDialog = new WeakReference<>(alertDialog);

        cyteVioCta.setOnClickListener(v -> onCtaClicked(weakReferenceAlertDialog, weakReferenceActivity, app_uri,
                startReason, v));


        cyteVioDialogLayout.findViewById(R.id.cyteVio_close_icon)
                .setOnClickListener(v -> onCloseClicked(weakReferenceAlertDialog, v));

        // Dialog.cancel() also dismisses the dialog, so the dismiss listener alone restarts the
        // level once for every way of closing it.
        alertDialog.setOnDismissListener(v -> onDialogDismissed(weakReferenceActivity, startReason, v));

        return alertDialog;
    }

    /**
     * Every dismissal path ends here, including a cancel, the close icon and the CTA button. It
     * restarts the level with the reason the dialog was opened for; nothing happens if the
     * activity has been collected.
     */
    private static void onDialogDismissed(WeakReference<GameActivity> weakReferenceActivity,
                                          GameActivity.StartReason startReason, DialogInterface v) {
        GameActivity gameActivity = weakReferenceActivity.get();
        if (null != gameActivity) {
            gameActivity.restartLevel(startReason);
        }
    }

    /**
     * Dismissing triggers onDialogDismissed, which restarts the level; if the dialog has been
     * collected the tap does nothing.
     */
    private static void onCloseClicked(WeakReference<AlertDialog> weakReferenceAlertDialog, View v) {Dialog dialog = weakReferenceAlertDialog.get();
        if (null != dialog) {
            dialog.dismiss();
        }
    }

    /**
     * The dialog is dismissed before the store link opens, which fires the dismiss listener and
     * so restarts the level.
     */
    private static void onCtaClicked(WeakReference<AlertDialog> weakReferenceAlertDialog,
                                     WeakReference<GameActivity> weakReferenceActivity, String app_uri,
                                     GameActivity.StartReason startReason, View v) {Dialog dialog = weakReferenceAlertDialog.get();
        if (null != dialog) {
            dialog.dismiss();
        }

        GameActivity gameActivity = weakReferenceActivity.get();
        // ACTION_VIEW hands app_uri to whichever installed app handles that URI, such as a store
        // page for a market link.
        gameActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(app_uri)));
    }

    /**
     * Reads the same "app_uri" key that loadCyteVio splits to check the installed package.
     */
    public static String getAppUri(JSONObject data) {
        return data.optString("app_uri");
    }

    /**
     * Reads the "app_desc" key used as the dialog's description text.
     */
    public static String getAppDescription(JSONObject data) {
        return data.optString("app_desc");
    }

    /**
     * Returns the JSON that loadCyteVio saved, or null if the file is missing, cannot be read, or
     * does not parse.
     */
    public static JSONObject readCachedDialog(Context context) {
        // ret stays null unless the whole file was read, and failed marks a caught exception;
        // either one makes the method return null.
        String ret = null;
        boolean failed = false;
        try {
            InputStream inputStream = context.openFileInput("dialog.txt");
            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString;
                StringBuilder stringBuilder = new StringBuilder();
                // readLine drops line breaks, so lines are joined without them; the single line
                // JSONObject.toString() writes is read back unchanged.
                while ((receiveString = bufferedReader.readLine()) != null) {
                    stringBuilder.append(receiveString);
                }
                inputStream.close();
                ret = stringBuilder.toString();
            }
        } catch (FileNotFoundException e) {
            ErrorLogger.log(e);
            failed = true;
            Log.e("getJsonObject", "file not def_found: " + e.toString());
        } catch (IOException e) {
            ErrorLogger.log(e);
            failed = true;
            Log.e("getJsonObject", "can not read file: " + e.toString());
        }

        // Only text that was read without error reaches the parser, and a parse failure also
        // yields null, so callers see null for every failure.
        if (ret == null || failed) {
            return null;
        } else {
            try {
                return new JSONObject(ret);
            } catch (JSONException e) {
                ErrorLogger.log(e);
                e.printStackTrace();
                return null;
            }
        }
    }
}
