/*
 * Bridges native game code to rewarded video ads from the Google Mobile Ads SDK, with several
 * mediation networks set up for privacy first. Static entry points forward to one shared
 * RewardedAdImpl. It is created by the first initializeAds call that passes the Play services and
 * disabled-unit checks, and until then the other entry points do nothing or report no ads. The
 * impl stores the privacy flags, configures the SDKs, loads and shows an ad on the UI thread, and
 * reports each stage through the native methods at the end. A loaded ad sits in one field where
 * null means no ad, and showing, a show failure or a settings change clears it and asks for a new
 * one.
 */
package com.ea.fuel.ads;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.ea.ironmonkey.GameActivity;
import com.facebook.ads.AudienceNetworkAds;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.ironsource.mediationsdk.IronSource;
import com.unity3d.ads.metadata.MetaData;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

public class Utility {
	private static final String LOG_TAG = Utility.class.getName();
	/**
	 * verbose is a compile-time true, so debugPrint logs every message, including the ad unit and
	 * publisher id passed to initializeAds.
	 */
	private static final boolean verbose = true;
	/**
	 * Ad unit value that means ads are switched off; initializeAds returns before creating or
	 * touching the impl when it sees this value.
	 */
	private static final String DISABLED_AD_UNIT_ID = "ffffffff";

	/**
	 * The single impl used by all static entry points and also registered as the full-screen
	 * callback of each loaded ad; null until initializeAds succeeds and again after teardown.
	 */
	private static RewardedAdImpl s_rewardedAd = null;
	/**
	 * Static so MobileAds.initialize runs at most once per process, even if teardown drops the
	 * impl and a new one is configured later.
	 */
	private static boolean sInitialized = false;

	private static void debugPrint(String debug) {
		if (verbose) {
			Log.d(LOG_TAG, debug);
		}
	}

	/**
	 * Returns true only for ConnectionResult.SUCCESS, so missing, outdated or disabled Play
	 * services all count as unavailable.
	 */
	private static boolean checkPlayServices() {
		GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
		int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(GameActivity.GetActivity());
		return resultCode == ConnectionResult.SUCCESS;
	}

	public static void initializeAds(String rewardedAdUnitId,
									 String publisherProvidedId,
									 boolean testMode,
									 boolean eligibleAge,
									 boolean eu,
									 boolean optin) {
		debugPrint("initializeAds, " + rewardedAdUnitId + ", " + publisherProvidedId + ", " + testMode + ", " + eligibleAge + ", " + eu + ", " + optin);
		if (!checkPlayServices()) {
			debugPrint("Device does not have google play installed.");
			return;
		}
		if (rewardedAdUnitId == null || rewardedAdUnitId.equals(DISABLED_AD_UNIT_ID)) {
			debugPrint("Ads disabled by server setting");
			return;
		}
		// Reusing the existing impl sends repeat calls through initialize's unchanged-settings
		// check instead of redoing SDK setup.
		if (s_rewardedAd == null) {
			s_rewardedAd = new RewardedAdImpl(GameActivity.GetActivity());
		}
		s_rewardedAd.initialize(rewardedAdUnitId, publisherProvidedId, testMode, eligibleAge, eu, optin);
	}

	public static void loadAd(String rewardedAdUnitId) {
		if (s_rewardedAd != null) {
			s_rewardedAd.loadAd(rewardedAdUnitId);
		}
	}

	/**
	 * After this, every static entry point behaves as if ads were never initialized, until
	 * initializeAds runs again.
	 */
	static void teardown() {
		debugPrint("teardown");
		s_rewardedAd = null;
	}

	static boolean getAdsAvailable() {
		return s_rewardedAd != null && s_rewardedAd.getAdsAvailable();
	}

	static void showMovie(String customData) {
		if (s_rewardedAd != null) {
			s_rewardedAd.show(customData);
		}
	}

	static void enableTracking(boolean enabled) {
		if (s_rewardedAd != null) {
			s_rewardedAd.enableTracking(enabled);
		}
	}

	/**
	 * Holds the current settings and the loaded ad, and is both the full-screen content callback
	 * and the reward listener, so show, dismiss and reward events all come back to this object.
	 */
	static class RewardedAdImpl extends FullScreenContentCallback implements OnUserEarnedRewardListener {
		private Context activityContext;
		private String mAdUnit = null;
		private String mUID = null;
		private boolean mIsEligibleAge = false;
		private boolean mIsEU = false;
		private boolean mTrackingEnabled = true;
		private boolean mUseTestContent = false;
		private String mTestDeviceId = null;

		private RewardedAd mRewardedAd = null;
		/**
		 * Set by onUserEarnedReward and read on dismissal; a non-null type is what marks a view as
		 * rewarded.
		 */
		private String mRewardType = null;
		private int mRewardAmount = 0;

		public RewardedAdImpl(Context context) {
			activityContext = context;
		}

		public void initialize(String adUnit, String uid, boolean useTestContent, boolean isEligibleAge, boolean isEU, boolean trackingEnabled) {
			// With identical settings there is no reconfiguration, only a load when no ad is held;
			// a second identical call while an ad is loaded does nothing.
			if (adUnit.equals(mAdUnit) && uid.equals(mUID) && mIsEligibleAge == isEligibleAge && mIsEU == isEU && mTrackingEnabled == trackingEnabled && mUseTestContent == useTestContent)  {
				debugPrint("Ads already initialized");
				if (mRewardedAd == null) {
					loadAd(adUnit);
				}
				return;
			}
			mAdUnit = adUnit;
			mUID = uid;
			mIsEligibleAge = isEligibleAge;
			mIsEU = isEU;
			mTrackingEnabled = trackingEnabled;
			mUseTestContent = useTestContent;
			// Any changed setting discards the held ad so the next one is requested under the new
			// settings.
			mRewardedAd = null;
			configure();
		}

		private void configure() {
			RequestConfiguration.Builder requestConfig = new RequestConfiguration.Builder();
			if (mUseTestContent) {
				// The hashed device id is computed once and cached for later configure calls.
				if (mTestDeviceId == null) {
					String devID = Settings.Secure.getString(GameActivity.GetActivity().getContentResolver(),
							Settings.Secure.ANDROID_ID);
					StringBuffer result = new StringBuffer();
					try {
						MessageDigest digest = MessageDigest.getInstance("MD5");
						digest.update(devID.getBytes());
						byte[] messageDigest = digest.digest();
						for (int i = 0; i < messageDigest.length; i++) {
							// OR-ing with 0x100 forces three hex digits, so the substring keeps
							// two with any leading zero, e.g. byte 0x0a gives "10a" then "0a", and
							// byte -1 gives "1ff" then "ff".
							result.append(Integer.toHexString(0x100 | messageDigest[i] & 0xff).substring(1, 3));
						}
					} catch (NoSuchAlgorithmException e) {
						debugPrint("Could not digest : " + e.getMessage());
					}
					mTestDeviceId = result.toString().toUpperCase();
				}
				debugPrint("Creating AdRequest with deviceId : " + mTestDeviceId);
				List<String> testDeviceIds = Arrays.asList(mTestDeviceId);
				requestConfig.setTestDeviceIds(testDeviceIds);
			}
			//	Set Children Directed Protections
			if (mIsEU) {
				//	If under required age, tag as under age of consent
				if (!mIsEligibleAge) {
					requestConfig.setTagForUnderAgeOfConsent(RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_TRUE);
				} else {
					requestConfig.setTagForUnderAgeOfConsent(RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_FALSE);
				}
			} else {
				//	If under required age, treat as COPPA
				if (!mIsEligibleAge) {
					requestConfig.setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE);
				} else {
					requestConfig.setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE);
				}
			}
			// The request configuration is global to the SDK, so it applies to every later
			// request; exactly one of the two age tags is set on each call.
			MobileAds.setRequestConfiguration(requestConfig.build());

			//	Apply GDPR to Applovin
			AppLovinPrivacySettings.setHasUserConsent(mTrackingEnabled, activityContext);
			// AppLovin receives the tracking flag and the age flag separately, while IronSource
			// and Unity below receive one combined consent that needs both.
			AppLovinPrivacySettings.setIsAgeRestrictedUser(!mIsEligibleAge, activityContext);

			//	Apply Consent to IronSource
			IronSource.setConsent(mIsEligibleAge && mTrackingEnabled);
			//	Apply GDPR to Unity
			if (mIsEU) {
				// Unity metadata is written only for EU users; outside the EU no consent value is
				// set here.
				MetaData optionsMetaData = new MetaData(activityContext);
				optionsMetaData.set("gdpr.consent", mIsEligibleAge && mTrackingEnabled);
				optionsMetaData.commit();
			}

			//	Initialize Facebook Audience Network
			AudienceNetworkAds.initialize(GameActivity.GetActivity());

			//	Initialize Admob
			if (sInitialized) {
				loadAd(mAdUnit);
				return;
			}
			sInitialized = true;
			MobileAds.initialize(activityContext,
					new OnInitializationCompleteListener() {
						@Override
						public void onInitializationComplete(InitializationStatus initializationStatus) {
							loadAd(mAdUnit);
						}
					});
		}

		public void loadAd(final String adUnit) {
			// Null-aware comparison: a different unit, including a switch to or from null, drops
			// the held ad so a fresh one is loaded for the new unit.
			if (adUnit == null ? mAdUnit != null : !adUnit.equals(mAdUnit)) {
				mRewardedAd = null;
				mAdUnit = adUnit;
			}
			// Only a held ad stops a new request; loads still in flight are not tracked here.
			if (getAdsAvailable()) {
				debugPrint("loadAd() - Ad already loaded, backing out...");
				return;
			}
			// Reported on the calling thread before the request is posted to the UI thread.
			NativeOnVideoAdRequested();
			GameActivity.GetActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AdManagerAdRequest.Builder builder = new AdManagerAdRequest.Builder();
					builder.setPublisherProvidedId(mUID);
					//	COPPA
					builder.addCustomTargeting("coppa", (!mIsEligibleAge) ? "yes" : "no");

					//	OPT-OUT
					builder.addCustomTargeting("optout", (!mTrackingEnabled) ? "yes" : "no");

					//	Non-Personal Advertising Flag (NPA)
					Bundle extras = new Bundle();
					// Ads are non-personalized unless age and tracking both allow: eligible with
					// tracking on gives "0"; eligible with tracking off, or under age, gives "1".
					extras.putString("npa", (mIsEligibleAge && mTrackingEnabled) ? "0" : "1");
					builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);

					//	Underage targeting for EU users
					if (mIsEU) {
						if (!mIsEligibleAge) {
							builder.addCustomTargeting("underage", "yes");
						} else {
							builder.addCustomTargeting("underage", "no");
						}
					}
					RewardedAd.load(activityContext, adUnit, builder.build(), new RewardedAdLoadCallback() {
						@Override
						public void onAdFailedToLoad(@NonNull LoadAdError adError) {
							debugPrint(adError.getMessage());
							NativeOnVideoAdError(adError.getMessage());
							// No retry is scheduled here; the next load comes from a later loadAd,
							// initialize, enableTracking or show-event call.
							mRewardedAd = null;
						}
						@Override
						public void onAdLoaded(@NonNull RewardedAd rewardedAd) {
							mRewardedAd = rewardedAd;
							// The shared static impl becomes the callback, so show failure and
							// dismissal reach the handlers below.
							mRewardedAd.setFullScreenContentCallback(s_rewardedAd);
							debugPrint("onRewardedVideoAdLoaded");
							NativeOnVideoAdLoaded();
						}
					});
				}
			});
		}

		/**
		 * The reward string goes out as server-side verification custom data together with the
		 * publisher id as user id.
		 */
		public void show(String reward) {
			if (getAdsAvailable()) {
				final ServerSideVerificationOptions.Builder builder = new ServerSideVerificationOptions.Builder();
				builder.setCustomData(reward);
				builder.setUserId(mUID);
				GameActivity.GetActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Options are applied on the UI thread just before showing, to whichever
						// ad is held when the runnable runs.
						mRewardedAd.setServerSideVerificationOptions(builder.build());
						mRewardedAd.show(GameActivity.GetActivity(), s_rewardedAd);
					}
				});
			} else {
				debugPrint("The rewarded ad wasn't ready yet.");
			}
		}

		/**
		 * Only the ad request built in loadAd reflects the new flag; the SDK privacy settings
		 * written by configure keep their earlier values.
		 */
		public void enableTracking(boolean enabled) {
			debugPrint("enableTracking - " + enabled);
			if (mTrackingEnabled == enabled) {
				return;
			}
			mTrackingEnabled = enabled;
			// Clearing the held ad lets loadAd pass its already-loaded check and request an ad
			// under the new flag.
			mRewardedAd = null;
			loadAd(mAdUnit);
		}

		public boolean getAdsAvailable() {
			return mRewardedAd != null;
		}

		@Override
		public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
			debugPrint("The user earned the reward.");
			int rewardAmount = rewardItem.getAmount();
			String rewardType = rewardItem.getType();
			debugPrint("onRewarded : rewardType=" + rewardType + ", rewardAmount=" + rewardAmount);
			mRewardType = rewardType;
			mRewardAmount = rewardAmount;
		}

		@Override
		public void onAdShowedFullScreenContent() {
			debugPrint("Ad was shown.");
			NativeOnVideoAdStarted();
		}

		@Override
		public void onAdFailedToShowFullScreenContent(AdError adError) {
			debugPrint("Ad failed to show.");
			mRewardType = null;
			mRewardAmount = 0;
			mRewardedAd = null;
			NativeOnVideoAdError(adError.getMessage());
			loadAd(mAdUnit);
		}

		@Override
		public void onAdDismissedFullScreenContent() {
			debugPrint("onRewardedVideoAdClosed");
			// Closed is reported before rewarded: a full view reports closed(true) then
			// rewarded(amount, type), while an early exit reports only closed(false).
			boolean didReward = mRewardType != null;
			NativeOnVideoAdClosed(didReward);
			if (didReward) {
				NativeOnVideoAdRewarded(mRewardAmount, mRewardType);
			}
			// Resetting here keeps this view's reward from being credited to the next ad, which is
			// then loaded.
			mRewardType = null;
			mRewardAmount = 0;
			mRewardedAd = null;
			loadAd(mAdUnit);
		}
	}

    /**
     * Implemented in native code; every ad event in this class reaches the game through one of
     * these.
     */
    public static native void NativeOnVideoAdStarted();
    public static native void NativeOnVideoAdRewarded(int numReward, String type);
    public static native void NativeOnVideoAdRequested();
    public static native void NativeOnVideoAdLoaded();
    public static native void NativeOnVideoAdError(String error);
    public static native void NativeOnVideoAdClosed(boolean rewarded);
}
