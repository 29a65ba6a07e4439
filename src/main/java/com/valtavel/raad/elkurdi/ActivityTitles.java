package com.valtavel.raad.elkurdi;

import android.content.Context;

public final class ActivityTitles {
    private ActivityTitles() {
    }

    /**
     * The title of the activity at index in R.array.activity_000_classes: the string named after
     * the class with "_activity_title" appended, or "" when there is none.
     */
    public static String getTitle(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= classes.length) {
            return "";
        }
        int id = context.getResources().getIdentifier(classes[index] + "_activity_title", "string",
                context.getPackageName());
        return id != 0 ? context.getString(id) : "";
    }
}
