/*
 * A timer-based pacing loop: each run reports the undrained permits as missed vsyncs, releases one
 * render permit and posts itself again 33 ms later.
 */
package com.ea.ironmonkey;

import android.os.Looper;

class VsyncTickRunnable implements Runnable {
  final GameActivity activity;

  VsyncTickRunnable(GameActivity activity) {
    this.activity = activity;
  }
  
  @Override
  public void run()
  {
    if( activity.m_Lifecycle == GameActivity.Lifecycle_Destroyed )
    {
      Looper.myLooper().quit();
      return;
    }
    
    activity.nativeCountMissedVsync( activity.m_EnableRender.drainPermits() );
    activity.m_EnableRender.release();
    
    activity.m_Handler.postDelayed(this, 33);
  }
}
