/*
 * Checks three kinds of custom view under Robolectric with native graphics, so drawing lands in
 * real bitmap pixels. AspectRatioImageView is sized from its drawable's ratio and an optional
 * bound taken from an ancestor, the ScrimInsets layouts paint only their inset margins, and
 * ColumnGridLayoutManager changes its span count to suit the screen width. Each view is built on
 * one set-up Activity from an attribute set, then measured, laid out or attached, and the main
 * looper idled before its size or pixels are read.
 */
package com.valrotra.OmarAbdullah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomViewsTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void aspectRatioImageViewKeepsTheDrawablesRatio() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.fitToRatio, "fitWidth").build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        // Reports a 200x100 intrinsic size, a 2:1 ratio, with no image data behind it.
        ColorDrawable image = new ColorDrawable(Color.RED) {
            @Override public int getIntrinsicWidth() { return 200; }
            @Override public int getIntrinsicHeight() { return 100; }
        };
        view.setImageDrawable(image);
        // fitWidth with an exact 300 width gives a height of 300 * 100 / 200 = 150, inside the
        // 1000 AT_MOST limit.
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());

        // both fits, bounded by the ratio view: half of a 400x400 parent
        AttributeSet bounded = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.fitToRatio, "fitWidth|fitHeight")
            .addAttribute(R.attr.ratioViewId, "@+id/toolbar")
            .addAttribute(R.attr.widthRatio, "0.5")
            .addAttribute(R.attr.heightRatio, "0.5").build();
        FrameLayout parent = new FrameLayout(activity);
        // The parent carries the id that ratioViewId names, so the bound is half of its 400x400
        // size: 200x200.
        parent.setId(R.id.toolbar);
        parent.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        AspectRatioImageView fitted = new AspectRatioImageView(activity, bounded);
        fitted.setImageDrawable(image);
        parent.addView(fitted);
        // Inside a 200x200 bound the 2:1 image fills the width at 200 and takes 100 of height.
        fitted.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST),
            MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        assertEquals(200, fitted.getMeasuredWidth());
        assertEquals(100, fitted.getMeasuredHeight());

        // in a window, with a ratio view id that no ancestor has: the walk ends at the window's root
        AttributeSet unmatched = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.fitToRatio, "fitWidth")
            .addAttribute(R.attr.ratioViewId, "@+id/recycler")
            .addAttribute(R.attr.widthRatio, "0.5").build();
        AspectRatioImageView attached = new AspectRatioImageView(activity, unmatched);
        attached.setImageDrawable(image);
        activity.setContentView(attached);
        shadowOf(Looper.getMainLooper()).idle();
        // Only the relation is checked, since the root's size follows the emulated screen;
        // fitWidth keeps height at half the width.
        assertEquals(attached.getMeasuredWidth() / 2, attached.getMeasuredHeight());
    }

    @Test
    public void scrimInsetsLayoutsPaintTheInsetsOnly() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.insetForeground, "#ff00ff00").build();
        // Each of the three layouts gets the same opaque green inset foreground.
        View[] layouts = {
            new ScrimInsetsFrameLayout(activity, attrs),
            new ScrimInsetsLinearLayout(activity, attrs),
            new ScrimInsetsRelativeLayout(activity, attrs)};
        for (View layout : layouts) {
            layout.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY));
            layout.layout(0, 0, 100, 200);
            // Before any insets a layout skips its own drawing; fitSystemWindows turns drawing on.
            assertTrue(layout.willNotDraw());
            // Inset sizes, not coordinates: 5 left, 10 top, 5 right, 20 bottom.
            Rect insets = new Rect(5, 10, 5, 20);
            if (layout instanceof ScrimInsetsFrameLayout) ((ScrimInsetsFrameLayout) layout).fitSystemWindows(insets);
            if (layout instanceof ScrimInsetsLinearLayout) ((ScrimInsetsLinearLayout) layout).fitSystemWindows(insets);
            if (layout instanceof ScrimInsetsRelativeLayout) ((ScrimInsetsRelativeLayout) layout).fitSystemWindows(insets);
            assertFalse(layout.willNotDraw());

            Bitmap bitmap = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
            layout.draw(new Canvas(bitmap));
            // (50,5) lies in the 10 px top band, (50,190) in the bottom band from y 180, (2,100)
            // in the 5 px left band, (97,100) in the right band from x 95; (50,100) is in the
            // middle and stays 0, fully transparent.
            assertEquals(0xff00ff00, bitmap.getPixel(50, 5));
            assertEquals(0xff00ff00, bitmap.getPixel(50, 190));
            assertEquals(0xff00ff00, bitmap.getPixel(2, 100));
            assertEquals(0xff00ff00, bitmap.getPixel(97, 100));
            assertEquals(0, bitmap.getPixel(50, 100));
        }
    }

    /**
     * The qualifiers emulate a 640x360 dp landscape screen; at the default density dp equal px,
     * which the arithmetic below relies on.
     */
    @Test
    @Config(qualifiers = "w640dp-h360dp-land")
    public void columnGridLayoutManagerWidensTheGridInLandscape() {
        RecyclerView recycler = new RecyclerView(activity);
        // Built with 2 columns, the portrait count that the landscape span count is derived from.
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        recycler.setLayoutManager(manager);
        activity.setContentView(recycler);
        shadowOf(Looper.getMainLooper()).idle();
        // 640 px wide; portrait columns are 360 / 2 = 180 px, and 640 / 4 = 160 is the closest
        assertEquals(4, manager.getSpanCount());

        // attached again, the grid is worked out from its two columns once more, not from four
        activity.setContentView(new FrameLayout(activity));
        activity.setContentView(recycler);
        shadowOf(Looper.getMainLooper()).idle();
        // By the rule above, four columns as the basis would give 360 / 4 = 90 px columns and 7 of
        // them (640 / 7 is about 91), so 4 here shows the basis stayed at two.
        assertEquals(4, manager.getSpanCount());
    }
}
