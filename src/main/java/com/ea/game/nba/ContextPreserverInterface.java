/*
 * One-method contract: an implementer gets the SurfaceView whose context must be kept.
 */
package com.ea.game.nba;

import android.view.SurfaceView;

/**
 * Keeps the rendering context of a surface across a pause.
 */
public interface ContextPreserverInterface {
    void preserve(SurfaceView surface);
}
