/*
 * Gives each level-grid cell its insets from its adapter position, asking the puzzle store which
 * kind of row it is. Ordinary levels get their column from the level index, so the header and ad
 * rows do not shift the grid's columns.
 */
package com.welnora.findthedifference;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Sets item insets in the level grid. Header, house-ad, more-games and more-levels rows get fixed
 * insets. Ordinary levels split the spacing by column.
 */
public class GridSpacingDecoration extends RecyclerView.ItemDecoration {

    /**
     * Number of columns; the level index modulo this gives the column.
     */
    private final int spanCount;
    private final int spacing;
    private final boolean vertical;

    /**
     * Answers the row-kind questions; setLevels can replace it.
     */
    private PuzzleStore levels;


    public GridSpacingDecoration(int spanCount, int spacing, boolean vertical, PuzzleStore levels) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.vertical = vertical;
        this.levels = levels;

    }
    @Override
    public void getItemOffsets(Rect outRect, View itemView, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(itemView);

        // A negative position, such as for a view without an adapter position, leaves the insets
        // unchanged.
        if (position < 0) {
            return;
        }
        if (levels.isHeaderRow(position)) {
            outRect.left = spacing;
            outRect.right = spacing;
            if (position == 0) {
                outRect.top = spacing;
            }
            return;
        } else if (levels.isHouseAdRow(position)) {
            outRect.left = 0;
            outRect.right = 0;
            outRect.top = outRect.bottom = spacing;
            return;
        } else if (levels.isMoreGamesRow(position) || levels.isMoreLevelsRow(position)) {
            int gap = spacing;
            outRect.left = gap;
            outRect.right = gap;
            outRect.bottom = gap;
            return;
        }
        int level = levels.getLevelIndex(position);
        int column = level % spanCount;


        if (this.vertical) {
            // Example with spanCount 3 and spacing 30: the columns get left/right of 30/10, 20/20
            // and 10/30, so the outer edges get full spacing and each inner gap adds up to 30.
            outRect.left = spacing - column * spacing / spanCount;
            outRect.right = (column + 1) * spacing / spanCount;

            if (level < spanCount) {
                outRect.top = spacing;
            }
            outRect.bottom = spacing;


        } else {
            // Same example: 0/20, 10/10 and 20/0, so the outer edges get none; only rows after the
            // first get top spacing, and bottom is not set.
            outRect.left = column * spacing / spanCount;
            outRect.right = spacing - (column + 1) * spacing / spanCount;
            if (level >= spanCount) {
                outRect.top = spacing;
            }
        }
    }

    public void setLevels(LevelDataSet levels) {
        this.levels = levels;
    }
}
