/*
 * Looks up a screen's title in the activity_000_titles string array; an index that is negative or
 * at or past the array's length gives the app name instead.
 */
package com.jaldevio.airport;

import android.content.Context;

final class ActivityTitles {
    private ActivityTitles() {
    }

    /**
     * The title of the screen at index in activity_000_classes, or the app name for an unknown index.
     */
    static String getTitle(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        return index >= 0 && index < titles.length ? titles[index] : context.getString(R.string.app_name);
    }
}
