/*
 * ContextPreserver, used through its interface, turns on EGL context preservation for a
 * GLSurfaceView it is given.
 */
package com.ea.game.nba;

import static org.junit.Assert.*;

import android.opengl.GLSurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The engine asks to keep its GL context across a pause. */
@RunWith(RobolectricTestRunner.class)
public class ContextPreserverTest {

    @Test
    public void preserveKeepsTheGlContextOnPause() {
        GLSurfaceView surface = new GLSurfaceView(RuntimeEnvironment.getApplication());
        ContextPreserverInterface preserver = new ContextPreserver();
        preserver.preserve(surface);
        assertTrue(surface.getPreserveEGLContextOnPause());
    }
}
