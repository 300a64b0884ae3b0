/*
 * Finds downloaded level files: init fixes the shared folder, and the other methods build file
 * names from it. Example: level 7 gives level_7a.jpg and level_7b.png.
 */
package level;

import android.content.Context;

import java.io.File;

/**
 * Levels downloaded as files into the "levels" folder of the app's files: level_<id>a.jpg, the
 * picture, and level_<id>b.png, its differences layer, named as in the asset packs.
 */
public final class DownloadedLevels {
    /**
     * Null until init runs; it is set again on each init call.
     */
    private static File directory;

    private DownloadedLevels() {
    }

    public static void init(Context context) {
        directory = new File(context.getApplicationContext().getFilesDir(), "levels");
    }

    /**
     * True only when both files of the level are there; false before init.
     */
    public static boolean isDownloaded(int levelId) {
        return directory != null && getImageFile(levelId, "a").isFile() && getImageFile(levelId, "b").isFile();
    }

    public static File getImageFile(int levelId, String part) {
        // Any part other than "a" gets ".png". Before init the parent is null, and File then
        // yields a bare relative name.
        String extension = part.equals("a") ? ".jpg" : ".png";
        return new File(directory, "level_" + levelId + part + extension);
    }
}
