package com.valtavel.raad.elkurdi;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Not a test: starts the app in its host (Robolectric) and prints what the screen shows.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        AppHost host = new AppHost();
        Audio626793 screen = Robolectric.buildActivity(Audio626793.class).setup().get();
        host.settle();
        System.out.println("Title: " + screen.getSupportActionBar().getTitle());
        for (String row : AppHost.rows((RecyclerView) screen.findViewById(R.id.recycler))) {
            System.out.println("  " + row);
        }
        System.out.println("Control bar: " + text(screen, R.id.track_title) + " | "
                + text(screen, R.id.time_current) + " / " + text(screen, R.id.time_total));
    }

    private static String text(Audio626793 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
