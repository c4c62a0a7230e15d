/*
 * Inflates the main layout at 400 by 800 and checks that the header keeps its drawable's 4:1
 * shape: the width fills the 400, and the height becomes 400 / 4 = 100.
 */
package com.gallevik.gaza.Ringtones;

import static org.junit.Assert.assertEquals;

import android.view.LayoutInflater;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    @Test
    public void headerTakesItsDrawablesRatioFromTheLayoutAttributes() {
        View root = LayoutInflater.from(RunApp.app()).inflate(R.layout.main, null);
        // EXACTLY specs fix the root at 400 wide, so the header's width is known before its height
        // is checked.
        root.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        View header = root.findViewById(R.id.header);
        // The drawable is four times as wide as high; the width ratio flag makes the height follow.
        assertEquals(400, header.getMeasuredWidth());
        assertEquals(100, header.getMeasuredHeight());
    }
}
