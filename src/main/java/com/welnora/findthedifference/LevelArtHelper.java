/*
 * Sets a level preview's star and medal images by looking up drawable resources by name at run
 * time. showStars builds the star drawable's name from the star set and the found count. showMedal
 * takes the medal's name from ScoreCalculator.medalImageName, or hides the view when there is no
 * score.
 */
package com.welnora.findthedifference;

import android.content.Context;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * The stars and the medal of a level's preview in the levels list, from the drawables the game
 * screen uses: star_differences_<count>_<found> and medal_gold / medal_silver / medal_bronze.
 */
abstract class LevelArtHelper {

    /**
     * Counts of 4 to 10 differences have their own star set, any other count the 3-set, as on the
     * game screen's counter; found is shown up to the set's count.
     */
    static void showStars(AppCompatImageView view, int found, int total) {
        // A total of 6 picks set 6, while a total of 2 or 12 picks set 3; with set 3, a found
        // count of 5 is capped and shows star_differences_3_3.
        int set = total >= 4 && total <= 10 ? total : 3;
        view.setImageResource(drawable(view.getContext(), "star_differences_" + set + "_" + Math.min(found, set)));
    }

    /**
     * A level with a score (its best medal: 1 bronze, 2 silver, 3 gold, 0 none) shows its medal
     * whatever it has found since, so a level played again keeps it; a level without one keeps
     * the medal's place empty.
     */
    static void showMedal(AppCompatImageView view, int score, int found) {
        // INVISIBLE, unlike GONE, keeps the view's space in the layout.
        if (score <= 0) {
            view.setVisibility(View.INVISIBLE);
            return;
        }
        view.setImageResource(drawable(view.getContext(), ScoreCalculator.medalImageName(score)));
        view.setVisibility(View.VISIBLE);
    }

    private static int drawable(Context context, String name) {
        // getIdentifier returns 0 when no drawable of that name exists.
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }
}
