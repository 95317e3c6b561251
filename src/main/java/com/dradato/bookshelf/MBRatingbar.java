package com.dradato.bookshelf;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.RatingBar;

/**
 * The details page's star rating of a title: the average of its readers' ratings, out of five
 * stars, shown in half stars.
 */
public class MBRatingbar extends RatingBar {

    public MBRatingbar(Context context, AttributeSet attrs) {
        // The small style is passed as the default style attribute.
        super(context, attrs, android.R.attr.ratingBarStyleSmall);
        setNumStars(5);
        // With five stars and 0.5 steps, the rating is rounded to the nearest half star: an
        // average of 3.7 shows 3.5 and 3.8 shows 4.
        setStepSize(0.5f);
        // An indicator only: touches do not change it.
        setIsIndicator(true);
    }

    /**
     * Shows the title's rating from its details: averageRating is the average ("4.5"); the user's
     * own rating, its id and the action that a new rating would take ("create" or "update") come
     * with it.
     */
    public void initRating(int userRating, String averageRating, int ratingId, String updateAction, String titleId,
                           String titleName) {
        // A text that does not parse leaves 0, so no stars show.
        float average = 0;
        try {
            average = Float.parseFloat(averageRating);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        setRating(average);
    }

    /**
     * Light stars, for a dark background behind the rating.
     */
    public void changeRatingbarTint() {
        setProgressTintList(ColorStateList.valueOf(Color.WHITE));
        setSecondaryProgressTintList(ColorStateList.valueOf(Color.WHITE));
        // The empty stars are white at half opacity (0x80 of 0xFF).
        setProgressBackgroundTintList(ColorStateList.valueOf(Color.argb(0x80, 0xFF, 0xFF, 0xFF)));
    }
}
