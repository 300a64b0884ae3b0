/*
 * Gson-mapped pair of a difference id and a found flag. The JSON keys "id" and "fo" are what saved
 * data contains, so renaming them breaks existing saves.
 */
package model;

import com.google.gson.annotations.SerializedName;

/**
 * One difference of a saved level: its id and 1 when found, 0 when not. Element of the
 * LevelRecord list that is exported to and imported from a saved game.
 */
public class DiffEntry {
    @SerializedName("id")
    int id;
    @SerializedName("fo")
    int found;

    public DiffEntry(int id, int found) {
        this.id = id;
        this.found = found;
    }

    public int getId() {
        return id;
    }

    public boolean isFound() {
        // Only exactly 1 counts as found; 0 or any other value reads as not found.
        return found == 1;
    }
}
