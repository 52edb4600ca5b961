/*
 * Checks the item width that ViewUtils computes on a fixed screen, and its default background
 * color.
 */
package com.facebook.internal.app.hd.utils;

import static org.junit.Assert.assertEquals;

import com.movieanytime.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ViewUtilsTest {
    /**
     * 360dp wide at xxhdpi, 3 px a dp, makes a 1080 px screen.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void anItemIsAColumnOfTheScreenLessItsMargins() {
        // 1080 px / 3 = 360, less 2 x 4dp at 3 px a dp
        assertEquals(336f, ViewUtils.getWidthItemView(3), 0.01f);
        // The static field holds the transparentBlack95 color resource.
        assertEquals(RuntimeEnvironment.getApplication().getColor(R.color.transparentBlack95),
                ViewUtils.defaultBackgroundColor);
    }
}
