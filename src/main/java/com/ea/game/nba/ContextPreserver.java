/*
 * Implements ContextPreserverInterface by casting the surface to GLSurfaceView and keeping its EGL
 * context across pause.
 */
package com.ea.game.nba;

import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.SurfaceView;

public class ContextPreserver implements ContextPreserverInterface {
    @Override
    public void preserve(SurfaceView surface) {
        Log.d("ContextPreserver", "Context is finally preserved");
        ((GLSurfaceView)surface).setPreserveEGLContextOnPause(true);
    }
}
