/*
 * Connects an event bus to an IAdvertising implementation in both directions. Incoming lifecycle
 * and SDK-channel events are routed by action to advertising calls. Placement and reward callbacks
 * from the advertising side are turned into actions published on the "#csdk.gluAds.evt" channel.
 * Three placement lists follow rewarded-interstitial requests made through events: placements
 * being loaded, placements loaded and waiting, and placements to show as soon as their load ends.
 * The only way to build an instance is subscribe, which stores the token every publish uses;
 * onInit then resets the lists and stores the loading screen.
 */
package csdk.gluads.eventbus;

import android.text.TextUtils;

import csdk.gluads.IAdvertising;
import csdk.gluads.LoadingScreen;
import csdk.gluads.PlacementEvent;
import csdk.gluads.PrivacyStatus;
import csdk.gluads.Reward;
import csdk.gluads.util.Common;
import csdk.gluads.util.ConfigUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

public class GluAdsEventHandler implements GluEventBus.IEventHandler {

    /**
     * Handler id passed to the bus together with the three subscribed channels.
     */
    private static final String ID_HANDLER = "@csdk.gluAds";
    // Channels
    private static final String CHANNEL_GLOBAL_SDK = "#sdk";
    private static final String CHANNEL_LIFECYCLE = "#eb.lifecycle";
    private static final String CHANNEL_SDK = "#csdk.gluAds";
    // Out Channels
    private final static String CHANNEL_SDK_EVT = "#csdk.gluAds.evt";

    private final GluEventBus mEventBus;
    private final IAdvertising mAdvertising;
    private Object mToken;
    private LoadingScreen mLoadingScreen;

    /**
     * Holds the last non-null frequency config, so requests made with null resend it; stays empty
     * until a non-null config is given.
     */
    private String mDefaultFrequencyConfig = "";

    /**
     * When set, every showFinished placement event triggers a new rules config request.
     */
    private boolean mAutoRulesTagFetchOnShow = false;

    /**
     * Decides whether handleCrossPromotionTag reads the impressionMapping entry or passes null.
     */
    private boolean mEnabledImpressionMapping = false;

    /**
     * Placements whose rewarded-interstitial load was started by a preload or show-when-ready
     * event; each is added once and removed when its loadFinished event arrives.
     */
    private ArrayList<String> loadingPlacementsIAM = new ArrayList<>();
    /**
     * Placements whose event-started load succeeded with no show pending; a later show-when-ready
     * event shows them and removes them.
     */
    private ArrayList<String> readyPlacementsIAM = new ArrayList<>();
    /**
     * Placements asked to show while still loading; a successful load shows them at once.
     */
    private ArrayList<String> showOnceLoadedPlacementsIAM = new ArrayList<>();

    private GluAdsEventHandler(GluEventBus eventBus, final IAdvertising advertising)
    {
        mEventBus = eventBus;
        mAdvertising = advertising;
    }

    /**
     * The token returned by the bus is kept and used for every later publish and for unsubscribe,
     * so it must come from this call.
     */
    public static GluAdsEventHandler subscribe(GluEventBus eventBus, Object token, final IAdvertising advertising)
    {
        GluAdsEventHandler instance = new GluAdsEventHandler(eventBus, advertising);
        instance.mToken = eventBus.subscribe(token,
            ID_HANDLER,
            Arrays.asList(
                CHANNEL_SDK,
                CHANNEL_LIFECYCLE,
                CHANNEL_GLOBAL_SDK
            ),
        instance );

        return instance;
    }

    //region Public Methods
    public void onInit(String version, LoadingScreen loadingScreen) {

        Map<String, Object> eventData = Common.createMap();
        eventData.put("name", "GluAds");
        eventData.put("version", version );
        mEventBus.publish(mToken, new GluEventBus.Event( "#sdk.evt", "initialized", null, eventData ) );

        // create all arrays to track IAM
        loadingPlacementsIAM = new ArrayList<>();
        readyPlacementsIAM = new ArrayList<>();
        showOnceLoadedPlacementsIAM = new ArrayList<>();

        // May be null; every use below checks for null first.
        mLoadingScreen = loadingScreen;
    }

    public void onDestroy() {

        Map<String, Object> eventData = Common.createMap();
        eventData.put("name", "GluAds");
        mEventBus.publish(mToken, new GluEventBus.Event( "#sdk.evt", "destroyed", null, eventData ) );

        mEventBus.unsubscribe(mToken);
    }

    public void requestRewardConfig(String rewardConfig) {
        // singletonMap accepts a null value, so a null rewardConfig is published as a null entry.
        final Map<String, Object> eventData = Collections.singletonMap("rewardConfig", (Object) rewardConfig);
        GluEventBus.Event event = new GluEventBus.Event(CHANNEL_SDK_EVT, "rewardConfigRequested", null, eventData);
        mEventBus.publish(mToken, event);
    }

    /**
     * A null frequencyConfig reuses the stored one, which is how the calls from handleEvent and
     * onPlacementEvent resend it. For example, ("A", null) followed by (null, "s1") publishes
     * frequencyConfig "A" with sessionID "s1". A null sessionID is left out of the data.
     */
    public void requestRulesConfig(String frequencyConfig, String sessionID) {
        if(frequencyConfig != null) {
            mDefaultFrequencyConfig = frequencyConfig;
        }

        final Map<String, Object> eventData = Common.createMap();
        eventData.put("frequencyConfig", mDefaultFrequencyConfig );
        if(sessionID != null) {
            eventData.put("sessionID", sessionID );
        }

        GluEventBus.Event event = new GluEventBus.Event(CHANNEL_SDK_EVT, "rulesConfigRequested", null, eventData);
        mEventBus.publish(mToken, event);
    }

    public void enableAutoRulesTagFetchOnShow() {
        mAutoRulesTagFetchOnShow = true;
    }

    public void enableImpressionMapping() {
        mEnabledImpressionMapping = true;
    }
    //endregion

    //region Events
    @Override
    public void handleEvent(GluEventBus eventBus, Object originalToken, String id, GluEventBus.Event event) {

        final Map<String, Object> data = event.data;

        // Actions not listed below, and every event on the global SDK channel, pass through with
        // no effect.
        if (CHANNEL_LIFECYCLE.equals(event.channel)) {
            switch (event.action) {
                case "resume":
                    mAdvertising.onResume();
                    break;
                case "pause":
                    mAdvertising.onPause();
                    break;
                case "destroy":
                    mAdvertising.destroy();
                    break;
            }
        } else if (CHANNEL_SDK.equals(event.channel)) {
            switch (event.action) {
                case "updateRewardList":
                    mAdvertising.internal_updateRewardList(data);
                    break;
                case "sessionID":
                    // Resends the stored frequency config tagged with the new session id before
                    // the advertising side learns of the new session.
                    requestRulesConfig(null, ConfigUtil.getString(data, "id", null));
                    mAdvertising.internal_onNewSession();
                    break;
                case "setUserID":
                    setGemsData(data);
                    break;
                case "updateCrossPromo":
                    handleCrossPromotionTag(data);
                    break;
                case "updateFrequency":
                    // A missing frequency map is passed on as an empty map.
                    mAdvertising.internal_updateAdsFrequency(ConfigUtil.getMap(data, "frequency", Collections.EMPTY_MAP));
                    break;
                case "updateGDPRConsentStatus":
                    // Each of the six privacy flags defaults to false when absent.
                    mAdvertising.internal_updatePrivacyStatus(new PrivacyStatus(ConfigUtil.getBoolean(data, "gdprApplies", false), ConfigUtil.getBoolean(data, "hasConsent", false), ConfigUtil.getBoolean(data, "ccpaApplies", false), ConfigUtil.getBoolean(data, "ccpaOptOut", false), ConfigUtil.getBoolean(data, "underAgeUser", false), ConfigUtil.getBoolean(data, "teen", false)));
                    break;
                case "rewardedInterstitialPreLoad":
                    rewardedInterstitialIAMPreLoad(data);
                    break;
                case "rewardedInterstitialShowWhenReady":
                    rewardedInterstitialIAMShowWhenReady(data);
                    break;
                case "offerWallPreLoad":
                    offerWallIAMPreLoad(data);
                    break;
                case "offerWallShowWhenReady":
                    offerWallIAMShowWhenReady(data);
                    break;
            }
        }

    }

    /**
     * Maps the placement status to an outgoing action. An unknown status, or an error on any
     * status except loadFinished and showAttempt, leaves the action unset, and nothing is
     * published. loadFinished also moves placements through the rewarded-interstitial tracking
     * lists.
     */
    public void onPlacementEvent(final PlacementEvent placementEvent) {

        Map<String, Object> data = Common.createMap();
        data.put("placement", placementEvent.placement);
        // The mediation network is lifted to the top-level data and stripped from the copied extra
        // below.
        data.put("network", ConfigUtil.getString(placementEvent.extra, "mediationNetwork"));
        data.put("adType", placementEvent.advertisementType);

        Map<String, Object> extra = Common.createMap();

        // include extra information, if any, and purge pass-through extra data
        if (placementEvent.extra != null) {
            // Copying into a new map means removing mediationNetwork leaves the event's own extra
            // unchanged.
            extra.putAll(placementEvent.extra);
            extra.remove("mediationNetwork");
        }

        GluEventBus.Event triggerEvent = new GluEventBus.Event();
        triggerEvent.channel = CHANNEL_SDK_EVT;

        if (placementEvent.status.equals("loadFinished")) {
            // Dismisses the loading screen for event-started rewarded-interstitial loads, on
            // failure as well as success.
            if (loadingPlacementsIAM.contains(placementEvent.placement) && placementEvent.advertisementType.equals("rewardedInterstitial")) {
                if(mLoadingScreen != null && mLoadingScreen.isShowing()) {
                    mLoadingScreen.dismiss();
                }
            }

            if (placementEvent.error != null) {
                if (placementEvent.error.getCause() != null) {
                    // errorCode is added only when the error has a cause, and then comes from the
                    // cause's message.
                    extra.put("errorCode", placementEvent.error.getCause().getMessage());
                }
                triggerEvent.action = "advertisementFailedToLoad";

                // The flag is removed from the event's own extra, but it remains in the copy made
                // above, so the published extra still carries it.
                if(ConfigUtil.getBoolean(placementEvent.extra, "frequencyRefreshRequired", false)) {
                    placementEvent.extra.remove("frequencyRefreshRequired");
                    requestRulesConfig(null, null);
                }
            } else {
                triggerEvent.action = "advertisementLoaded";
                // Only event-started loads are tracked here: with a show pending the ad is shown
                // at once, otherwise the placement is marked ready for a later show-when-ready
                // event.
                if (loadingPlacementsIAM.contains(placementEvent.placement)) {
                    if(showOnceLoadedPlacementsIAM.contains(placementEvent.placement)) {
                        mAdvertising.show("rewardedInterstitial", placementEvent.placement, null);
                        showOnceLoadedPlacementsIAM.remove(placementEvent.placement);
                    } else {
                        readyPlacementsIAM.add(placementEvent.placement);
                    }
                }
            }
            // loading has finished for this placement, remove the placement from arrays
            if (loadingPlacementsIAM.contains(placementEvent.placement)) {
                // Runs on both success and failure, so a failed load also drops any pending show,
                // and the next request starts a fresh load.
                loadingPlacementsIAM.remove(placementEvent.placement);
                showOnceLoadedPlacementsIAM.remove(placementEvent.placement);
            }
        } else if (placementEvent.status.equals("showStarted")) {
            if (placementEvent.error == null) {
                triggerEvent.action = "advertisementShown";
                String adNetwork = ConfigUtil.getString(placementEvent.extra, "adNetwork");
                // servedByAdNetwork is added only when the adNetwork entry is non-empty.
                if(!TextUtils.isEmpty(adNetwork)) {
                    extra.put("servedByAdNetwork", adNetwork);
                }
            }
        } else if (placementEvent.status.equals("showBlocked")) {
            if (placementEvent.error == null) {
                triggerEvent.action = "crossPromoBlocked";
            }
        } else if (placementEvent.status.equals("showFinished")) {
            if (placementEvent.error == null) {
                triggerEvent.action = "advertisementDismissed";
            }
            // then request new config once showing has finished
            if(mAutoRulesTagFetchOnShow) {
                requestRulesConfig(null, null);
            }
        } else if (placementEvent.status.equals("clicked")) {
            if (placementEvent.error == null) {
                triggerEvent.action = "advertisementClicked";
            }
        } else if (placementEvent.status.equals("singularAdRevenueReport")) {

            if (placementEvent.error == null) {
                triggerEvent.action = "singularAdRevenueReport";
            }
        } else if (placementEvent.status.equals("showAttempt")) {
            // Unlike the other statuses, showAttempt is published even when an error is present.
            triggerEvent.action = "advertisementShowAttempt";
        }

        // Skips publishing when no branch above set an action.
        if (!TextUtils.isEmpty(triggerEvent.action)) {

            // complete data object of event
            data.put("extra", extra);
            triggerEvent.data = data;

            mEventBus.publish(mToken, triggerEvent);
        }
    }

    public void onRewardReceived(Reward reward) {

        Map<String, Object> eventData = Common.createMap();
        eventData.put("placement", reward.placement);
        eventData.put("network", reward.mediationNetwork);
        eventData.put("adType", reward.advertisementType);
        eventData.put("item", reward.item);
        eventData.put("amount", reward.amount);
        GluEventBus.Event event = new GluEventBus.Event(CHANNEL_SDK_EVT, "rewardReceived", null, eventData);
        mEventBus.publish(mToken, event);
    }
    //endregion

    //region Private Methods
    private void setGemsData(Map<String, Object> gemsData) {
        // No default is given, so only a present id reaches the advertising side.
        String id = ConfigUtil.getString(gemsData, "id");

        if (id != null) {
            mAdvertising.internal_setGemsData(id, null);
        }
    }

    private void offerWallIAMShowWhenReady(Map<String, Object> eventData) {
        // A missing placement becomes "*", and the offer wall is shown directly, with no load or
        // tracking step.
        String forPlacement = ConfigUtil.getString(eventData, "placement", "*");
        mAdvertising.show("offerWall", forPlacement, null);
    }

    private void offerWallIAMPreLoad(Map<String, Object> eventData) {
    }

    /**
     * A load starts only if the placement is not already loading, so repeated preload events
     * trigger one load until its loadFinished arrives.
     */
    private void rewardedInterstitialIAMPreLoad(Map<String, Object> eventData) {

        String forPlacement = ConfigUtil.getString(eventData, "placement", "*");

        if(!loadingPlacementsIAM.contains(forPlacement)) {
            loadingPlacementsIAM.add(forPlacement);
            mAdvertising.load("rewardedInterstitial", forPlacement, null);
        }
    }

    /**
     * A ready placement is shown and removed from the ready list. Otherwise a load starts if none
     * is running, the placement is queued to show once loaded, and the loading screen is shown.
     * The screen is dismissed when the load finishes.
     */
    private void rewardedInterstitialIAMShowWhenReady(Map<String, Object> eventData) {

        String forPlacement = ConfigUtil.getString(eventData, "placement", "*");

        if(readyPlacementsIAM.contains(forPlacement)) {
            // Ad is loaded and ready, show directly
            mAdvertising.show("rewardedInterstitial", forPlacement, null);
            readyPlacementsIAM.remove(forPlacement);
        } else {

            if(!loadingPlacementsIAM.contains(forPlacement)) {
                loadingPlacementsIAM.add(forPlacement);
                mAdvertising.load("rewardedInterstitial", forPlacement, null);
            }
            // add this placement to list of placement to show once loaded
            if(!showOnceLoadedPlacementsIAM.contains(forPlacement)) {
                showOnceLoadedPlacementsIAM.add(forPlacement);
            }

            if(mLoadingScreen != null) {

                // Showing is posted to the UI thread because this handler may run on another
                // thread.
                Common.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        mLoadingScreen.show();
                    }
                });
            }
        }
    }

    private void handleCrossPromotionTag(Map<String, Object> eventData) {

        // Keyed by ad type; each entry becomes one internal_updateCrossPromotion call.
        final Map<String, Map<String, Object>> adsConfig = Common.createMap();

        // Default to an empty cross promotion config for both ad types
        adsConfig.put("rewardedInterstitial", Collections.<String, Object>emptyMap());

        adsConfig.put("interstitial", Collections.<String, Object>emptyMap());

        // Update config based on EventBus
        final boolean isCrossPromo = ConfigUtil.getBoolean(eventData, "crossPromo", false);
        // Without crossPromo both ad types get empty configs. With it, mapping entries replace
        // defaults or add other ad types. For example, a mapping with only interstitial leaves
        // rewardedInterstitial empty.
        if (isCrossPromo) {

            final Map<String, Object> crossPromoCampaignsPerAdType =
                    ConfigUtil.getMap( eventData, "crossPromoPlacementMapping", Collections.<String, Object>emptyMap() );

            // Override or introduce new values
            for (final Map.Entry<String, Object> entry : crossPromoCampaignsPerAdType.entrySet()) {
                adsConfig.put(entry.getKey(), (Map<String, Object>) entry.getValue());
            }
        }

        // Null unless impression mapping was enabled; the same map goes with every ad type.
        final Map<String, Object> impressionMap = mEnabledImpressionMapping ? ConfigUtil.getMap(eventData, "impressionMapping") : null;

        // Notify the advertising
        for (final Map.Entry<String, Map<String, Object>> entry : adsConfig.entrySet()) {
            // Called once per entry, so at least twice: once each for rewardedInterstitial and
            // interstitial.
            mAdvertising.internal_updateCrossPromotion(entry.getKey(), entry.getValue(), impressionMap);
        }
    }

    //endregion
}
