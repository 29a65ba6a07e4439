/*
 * STAND-IN for the ad service. The app's ad network is not rebuilt here: this plain stand-in
 * only fills the content-ad slot with a placeholder so the screen's layout is as it would be.
 */
package com.valtavel.raad.elkurdi;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class AdHelper {
    private AdHelper() {
    }

    /**
     * Fills the slot with one placeholder view; a slot that already holds it is left alone.
     */
    public static void showContentAd(Activity activity, LinearLayout slot) {
        if (slot != null && slot.getChildCount() == 0) {
            TextView placeholder = new TextView(activity);
            placeholder.setText("Ad");
            slot.addView(placeholder);
        }
    }

    public static void onActivityRestart() {
    }
}
