/*
 * Describes one menu entry: its kind plus either a title or a DiffProgress record. compareTo
 * orders level entries by their progress index, and any comparison involving a non-level entry or
 * a missing DiffProgress returns 0.
 */
package com.welnora.findthedifference;

import com.welnora.findthedifference.data.DiffProgress;

public class MenuItem implements Comparable {
    public enum ItemKind {
        LEVEL,
        HEADER,
        MORE_GAMES,
        DIFF_VERSION,
        MORE_LEVELS
    }

    private ItemKind kind;
    private String title;
    private DiffProgress info;

    /**
     * Indexes 3 and 5 give -1 when the entry with 3 is compared against the one with 5, and 1 the
     * other way round.
     */
    public int compareLevels(MenuItem other) {
        int result = 0;
        if (!other.isLevel()) return result;
        if (!this.isLevel()) return result;
        if (other.getInfo() == null) return result;
        if (this.getInfo() == null) return result;

        if (this.getInfo().getIndex() > other.getInfo().getIndex()) {
            return 1;
        } else if (this.getInfo().getIndex() < other.getInfo().getIndex()) {
            return -1;
        }
        return result;
    }

    public MenuItem(ItemKind type, String title) {
        info = null;
        this.kind = type;
        this.title = title;
    }

    /**
     * With this constructor the title stays null.
     */
    public MenuItem(DiffProgress info, ItemKind type) {
        this.info = info;
        this.kind = type;
    }

    DiffProgress getInfo() {
        return info;
    }

    String getTitle() {
        return title;
    }

    @Override
    public int compareTo(Object o) {
        MenuItem other = (MenuItem) o;

        return compareLevels(other);
    }

    boolean isDiffVersion() {
        return kind == ItemKind.DIFF_VERSION;
    }

    boolean isHeader() {
        return kind == ItemKind.HEADER;
    }

    boolean isLevel() {
        return kind == ItemKind.LEVEL;
    }

    boolean isMoreGames() {
        return kind == ItemKind.MORE_GAMES;
    }

    boolean isMoreLevels() {
        return kind == ItemKind.MORE_LEVELS;
    }

    public void setInfo(DiffProgress info) {
        this.info = info;
    }
}
