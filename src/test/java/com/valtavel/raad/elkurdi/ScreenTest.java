/*
 * Starts the activity under Robolectric, lets it settle, and checks the title, the five track
 * titles in order, the music control bar with its initial text and tinting, and a filled ad
 * layout.
 */
package com.valtavel.raad.elkurdi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    @Test
    public void screenOpensWithTitleTracksControlsAndAd() {
        AppHost host = new AppHost();
        Audio626793 screen = Robolectric.buildActivity(Audio626793.class).setup().get();
        // Settling lets the playlist load before the rows are read.
        host.settle();

        assertEquals("Audio Player", screen.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("Asset tone", "Remote file", "Live stream", "Asset chime",
                "Second remote file"), AppHost.rows((RecyclerView) screen.findViewById(R.id.recycler)));
        assertNotNull(screen.findViewById(R.id.music_controls));
        assertEquals("No track", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        // The toolbar theme's control colour (white) is applied to the controls.
        assertEquals(0xffffffff, ((TextView) screen.findViewById(R.id.time_total)).getCurrentTextColor());
        // A colour filter on the play button shows that the tint was applied.
        assertNotNull(((ImageView) screen.findViewById(R.id.play)).getColorFilter());
        // The ad layout must have at least one child view.
        assertTrue(((LinearLayout) screen.findViewById(R.id.contentAdLayout)).getChildCount() > 0);
    }
}
