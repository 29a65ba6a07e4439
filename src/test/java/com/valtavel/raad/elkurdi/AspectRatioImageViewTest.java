/*
 * Robolectric tests that check how AspectRatioImageView sizes itself inside an exact box. The
 * measure helper builds the view from an attribute set holding the given aspect flags. It gives
 * the view a ShapeDrawable with a chosen intrinsic size, measures it with EXACTLY specs for the
 * box and returns the measured width and height. The last test builds the view inside a real
 * activity so that it has ancestors. It gives the view a ratio parent id that none of those
 * ancestors carries.
 */
package com.valtavel.raad.elkurdi;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private static int[] measure(String flags, int drawableW, int drawableH, int boxW, int boxH) {
        // The flag names are joined by "|", as in the first test, which keeps both ratios.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectFlags, flags).build();
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(drawableW);
        drawable.setIntrinsicHeight(drawableH);
        view.setImageDrawable(drawable);
        // Both specs are EXACTLY, so any size other than the box comes from the view's own
        // measuring.
        view.measure(View.MeasureSpec.makeMeasureSpec(boxW, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(boxH, View.MeasureSpec.EXACTLY));
        return new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    @Test
    public void bothRatiosFitTheDrawableInsideTheBox() {
        // A 100x100 drawable in a 300x200 box: keeping both ratios fits it to the smaller side,
        // giving 200x200.
        int[] size = measure("keepWidthRatio|keepHeightRatio", 100, 100, 300, 200);
        assertEquals(200, size[0]);
        assertEquals(200, size[1]);
    }

    @Test
    public void widthRatioSetsTheHeight() {
        // The width of 300 is kept, and the height follows the drawable's 200:100 ratio: 300 * 100
        // / 200 = 150.
        int[] size = measure("keepWidthRatio", 200, 100, 300, 500);
        assertEquals(300, size[0]);
        assertEquals(150, size[1]);
    }

    @Test
    public void heightRatioSetsTheWidth() {
        // The height of 300 is kept, and the width follows the drawable's 100:200 ratio: 300 * 100
        // / 200 = 150.
        int[] size = measure("keepHeightRatio", 100, 200, 500, 300);
        assertEquals(150, size[0]);
        assertEquals(300, size[1]);
    }

    @Test
    public void aRatioParentIdThatNoAncestorHasIsSkipped() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The width ratio of 0.5 is tied to an ancestor with id recycler, and the plain
        // FrameLayout has none. The measured size therefore stays the exact 300x200 box.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.ratioParent, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5").build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        FrameLayout frame = new FrameLayout(activity);
        frame.addView(view);
        activity.setContentView(frame);
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());
    }
}
