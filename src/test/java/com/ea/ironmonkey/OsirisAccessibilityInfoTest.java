/*
 * Checks that each accessibility node takes the next ID from a shared counter and keeps the frame
 * and content description set on it.
 */
package com.ea.ironmonkey;

import static org.junit.Assert.*;

import android.graphics.Rect;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Accessibility nodes the engine describes for its views. */
@RunWith(RobolectricTestRunner.class)
public class OsirisAccessibilityInfoTest {

    @Test
    public void nodesGetDistinctIdsNeverMinusOneWithTheirFrameAndDescription() {
        View view = new View(RuntimeEnvironment.getApplication());
        // With the shared counter set to -1, the first node is expected to get 0, so no node is
        // ever given -1 as its ID.
        OsirisAccessibilityInfo.s_NodeCount = -1;
        OsirisAccessibilityInfo first = new OsirisAccessibilityInfo(view);
        OsirisAccessibilityInfo second = new OsirisAccessibilityInfo(view);
        assertEquals(0, first.GetNodeID());
        assertEquals(1, second.GetNodeID());

        // The arguments are x, y, width and height: 10,20 with 30 wide and 40 high gives Rect(10,
        // 20, 40, 60) as left, top, right, bottom.
        first.UpdateFrame(10, 20, 30, 40);
        first.UpdateContentDesc("Play");
        assertEquals(new Rect(10, 20, 40, 60), first.GetFrame());
        assertEquals("Play", first.GetContentDesc());
    }
}
