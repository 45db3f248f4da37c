/*
 * Connects native game code to a rewarded-video mediation SDK, using static state shared by all
 * methods. initializeSupersonic creates the agent through createSupersonic and starts rewarded
 * video for an app ID and user ID; if either ID changes, it shuts down and starts again.
 * shutdownSupersonic detaches the listener and drops the agent. VideoListener turns SDK events
 * into native calls: availability changes become has-ads or no-more-ads, failures become an error
 * string, and closing an ad reports whether a reward event arrived since showMovie. The lifecycle
 * methods forward resume and pause to the agent and shut it down on destroy.
 */
package com.ea.game.nba;

import com.supersonic.mediationsdk.logger.SupersonicError;
import com.supersonic.mediationsdk.model.Placement;
import com.supersonic.mediationsdk.sdk.RewardedVideoListener;
import com.supersonic.mediationsdk.sdk.Supersonic;
import com.supersonic.mediationsdk.sdk.SupersonicFactory;

public class SupersonicUtility
{
    //
    // Native interface methods (calling from java->native)
    //
    public static native void  NativeOnSupersonicHasAds();
    /**
     * Implemented in native code and called from VideoListener and from the error paths in this
     * class.
     */
    public static native void  NativeOnSupersonicNoMoreAds();
    public static native void  NativeOnSupersonicAdComplete( boolean rewardGranted);
    public static native void  NativeOnSupersonicError(String err);

    /*---------------------------------------------------------------------------------*/
    // SUPERSONIC PRIVATE VARS
    /*---------------------------------------------------------------------------------*/
    private static Supersonic s_mediationAgent = null;
    private static VideoListener s_videoListener = null;
    /**
     * The app ID and user ID passed to the last initRewardedVideo, compared against the arguments
     * of the next initializeSupersonic call.
     */
    private static String s_appId = null;
    private static String s_uid = null;
    /**
     * True from showMovie until the ad closes.
     */
    private static boolean s_moviePlaying = false;
    /**
     * True only after initRewardedVideo returned without throwing; createSupersonic and
     * shutdownSupersonic set it back to false.
     */
    private static boolean s_initialized = false;
    /**
     * Set by a reward event during an ad, then reported and reset when the ad closes. showMovie
     * also resets it.
     */
    private static boolean s_rewardGranted = false;
    
    static class VideoListener implements RewardedVideoListener
    {
        @Override
        public void onRewardedVideoInitSuccess()
        {
            debugPrint("onRewardedVideoInitSuccess");
        }
        
        @Override
        public void onRewardedVideoInitFail ( SupersonicError se )
        {
            debugPrint("onRewardedVideoInitFail");
            // Failures reach native code as one string, for example
            // Supersonic::onRewardedVideoInitFail (ErrorCode=N): message.
            int errCode = se.getErrorCode();
            String errMsg = se.getErrorMessage();
            NativeOnSupersonicError("Supersonic::onRewardedVideoInitFail (ErrorCode=" + errCode + "): " + errMsg);
        }

        @Override
        public void  onRewardedVideoShowFail ( SupersonicError se )
        {
            debugPrint("onRewardedVideoShowFail");
            int errCode = se.getErrorCode();
            String errMsg = se.getErrorMessage();
            NativeOnSupersonicError("Supersonic::onRewardedVideoShowFail (ErrorCode=" + errCode + "): " + errMsg);
        }

        @Override
        public void onRewardedVideoAdOpened()
        {
            debugPrint("onRewardedVideoAdOpened");
        }
        
        @Override
        public void onRewardedVideoAdClosed()
        {
            debugPrint("onRewardedVideoAdClosed");
            s_moviePlaying = false;
            // The flag is read before it is reset, so a reward event before the close is reported
            // as true exactly once, and a close with no reward event reports false.
            NativeOnSupersonicAdComplete(s_rewardGranted);
            s_rewardGranted = false;
        }

        @Override
        public void  onVideoAvailabilityChanged ( boolean available )
        {
            debugPrint("onVideoAvailabilityChanged available=" + available);
            // True maps to NativeOnSupersonicHasAds and false to NativeOnSupersonicNoMoreAds.
            if (available)
                NativeOnSupersonicHasAds();
            else
                NativeOnSupersonicNoMoreAds();
        }

        @Override
        public void onVideoStart()
        {
            debugPrint("onVideoStart");
        }

        @Override
        public void onVideoEnd()
        {
            debugPrint("onVideoEnd");
        }

        @Override
        public void onRewardedVideoAdRewarded ( Placement placement )
        {
            String rewardName = placement.getRewardName();
            int rewardAmount = placement.getRewardAmount();
            debugPrint("onRewardedVideoAdRewarded rewardName=" + rewardName + ", rewardAmount=" + rewardAmount);
            // Only the flag is kept; the reward name and amount go to debugPrint and are not
            // passed to native code.
            s_rewardGranted = true;
        }
    }
    
    /**
     * The body is empty, so every debug message, including stack traces, is discarded.
     */
    private static void debugPrint(String debug)
    {
    }
    
    /**
     * Only obtains the agent and leaves s_initialized false; initializeSupersonic then calls
     * initRewardedVideo. A failure here is reported to native and leaves the agent null.
     */
    static void  createSupersonic() /*---------------------------------------------*/
    {
        // Does nothing if an agent already exists.
        if ( s_mediationAgent == null )
        {
            try
            {
                debugPrint("SupersonicFactory.getInstance");
                
                s_mediationAgent = SupersonicFactory.getInstance();

                s_initialized = false;
            }
            catch(Exception e)
            {
                debugPrint("SupersonicFactory.getInstance threw an exception: " + e);
                
                // The stack trace goes only to debugPrint, so native code receives only the fixed
                // message.
                StackTraceElement[] traceline = e.getStackTrace();
                
                for (StackTraceElement line:traceline)
                {
                    debugPrint(line.toString());
                }
                
                NativeOnSupersonicError("SupersonicFactory.getInstance threw an exception");
            }

        }
    } 

    static void  shutdownSupersonic() /*--------------------------------------*/
    {
        // only release the layer if we actually have something to release
        if ( s_mediationAgent != null )
        {
            debugPrint("releasing the supersonic library");
            
            try
            {
                // The listener is removed before the agent is dropped. If removal throws, the
                // agent and s_initialized keep their values and native code receives an error.
                s_mediationAgent.removeRewardedVideoListener();
                s_mediationAgent = null;
                s_initialized = false;
            }
            catch(Exception e)
            {
                debugPrint("release threw an exception: " + e);
                
                StackTraceElement[] traceline = e.getStackTrace();
                
                for (StackTraceElement line:traceline)
                {
                    debugPrint(line.toString());
                }
                
                NativeOnSupersonicError("Supersonic::release threw an exception");
            }
        }
        else
        {
            debugPrint("supersonic library already released");
        }

    }

    /**
     * A null appId or "ffffffff" disables Supersonic. With no agent, the call creates the agent
     * and then initializes it, also after a user change triggers a shutdown.
     */
    static void  initializeSupersonic(String appId, String uid) /*----------------*/
    {
        debugPrint("Supersonic.initializeSupersonic");

        if (appId==null || appId.equals("ffffffff"))
        {
            debugPrint("Supersonic is disabled by server setting");
            return;
        }

        // An agent that exists but is not initialized, for example after initRewardedVideo threw,
        // skips this block and is initialized again below.
        if (s_mediationAgent!=null && s_initialized)
        {
            // A different appId or uid on an initialized agent forces a shutdown, so the agent is
            // created and initialized again for the new user.
            if (!appId.equals(s_appId) || !uid.equals(s_uid))
            {
                debugPrint("Supersonic is initialized with wrong user - shutting down");
                shutdownSupersonic();
            }
            else
            {
                debugPrint("Supersonic is already initialized");
                return;
            }
        }
        
        if (s_mediationAgent==null)
        {
            // creates the agent; initialization follows below
            debugPrint("Init creating new supersonic publisher");
            createSupersonic();
            
            if (s_mediationAgent==null)
            {
                debugPrint("Supersonic is broken");
                return;
            }
        }

        // The identity is recorded before initRewardedVideo, so a failed init still stores it.
        // s_initialized stays false, and the next call tries again.
        s_appId = appId;
        s_uid = uid;

        // A new listener is created on every initialization pass.
        s_videoListener = new VideoListener();

        s_moviePlaying = false;

        if ( s_mediationAgent != null )
        {
            debugPrint("calling supersonic code");

            try
            {
                debugPrint("initRewardedVideo(" + s_appId + "," + s_uid + ")");
                
                // The listener is attached before initRewardedVideo so that init success or
                // failure events reach it.
                s_mediationAgent.setRewardedVideoListener(s_videoListener);
                s_mediationAgent.initRewardedVideo(NBAMainActivity.instance, s_appId, s_uid);
                s_initialized = true;
            }
            catch(Exception e)
            {
                debugPrint("initRewardedVideo threw an exception: " + e);
                NativeOnSupersonicError("SSA::initRewardedVideo threw an exception");
            }
            
            
        
            debugPrint("returned from the supersonic code");
        }
    } 

    static void  onResume() /*-------------------------------------------------------*/
    {
        debugPrint("supersonic onResume");
        if ( s_mediationAgent != null )
        {
            // Resume and pause are forwarded whenever an agent exists, whether or not
            // initialization succeeded.
            s_mediationAgent.onResume(NBAMainActivity.instance);
        }
    } 

    static void  onPause() /*-------------------------------------------------------*/
    {
        debugPrint("supersonic onPause");
        if ( s_mediationAgent != null )
        {
            s_mediationAgent.onPause(NBAMainActivity.instance);
        }
    } 

    static void  onDestroy() /*-----------------------------------------------------*/
    {
        debugPrint("supersonic onDestroy");
        // Releases the agent; a later initializeSupersonic creates a new one.
        shutdownSupersonic();
    } 

    static boolean getAdsAvailable() /*-----------------------------------------------------*/
    {
        boolean retval = false;
        // Returns false without asking the SDK when there is no agent or it is not initialized.
        if (s_mediationAgent!=null && s_initialized)
        {
            retval = s_mediationAgent.isRewardedVideoAvailable();
        }
        else
        {
            debugPrint("supersonic is not initialized - no ads");
        }
        return retval;
    }
    
    static void showMovie()
    {
        debugPrint("showMovie");
        // Unlike getAdsAvailable, only an agent is required here, not s_initialized. The reward
        // flag is cleared before showing, so a reward from an earlier ad cannot carry over.
        if (s_mediationAgent!=null)
        {
            try
            {
                debugPrint("s_mediationAgent.showRewardedVideo");
                s_moviePlaying = true;
                s_rewardGranted = false;
                s_mediationAgent.showRewardedVideo(); 
            }
            catch(Exception e)
            {
                debugPrint("showRewardedVideo threw an exception: " + e);
            }
            
        }
    }
    
} // end SupersonicUtility
