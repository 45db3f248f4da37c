/*
 * Connects an event bus to an app-tracking object in both directions. subscribe builds the
 * handler, registers it on the SDK command channel and the lifecycle channel, and stores the
 * returned token. Every later publish and the final unsubscribe use that token, so instances must
 * come from subscribe. Incoming SDK actions are unpacked from the event's data map and forwarded
 * to the tracking object, while lifecycle actions drive destroy, pause and resume. Outgoing values
 * from the callback methods are wrapped in fresh maps and published on the SDK event channel or
 * the general SDK status channel.
 */
package csdk.gluapptracking.eventbus;

import csdk.gluapptracking.IGluAppTracking;
import csdk.gluapptracking.PrivacyStatus;
import csdk.gluapptracking.eventbus.GluEventBus.Event;
import csdk.gluapptracking.eventbus.GluEventBus.IEventHandler;
import csdk.gluapptracking.util.Common;
import csdk.gluapptracking.util.ConfigUtil;

import java.util.Arrays;
import java.util.Map;

public class GluAppTrackingEventHandler implements IEventHandler, IAppTrackingInternalCallback {

    private static final String ID_HANDLER = "@csdk.gluAppTracking";
    private static final String CHANNEL_SDK = "#csdk.gluAppTracking";
    private static final String CHANNEL_SDK_EVT = "#csdk.gluAppTracking.evt";
    private static final String CHANNEL_SINGULAR_EVT = "#csdk.gluAppTracking.singular.evt";
    private static final String CHANNEL_LIFECYCLE_EVT = "#lifecycle.evt";


    private final GluEventBus mEventBus;
    private final IGluAppTracking mAppTracking;
    /**
     * Token returned by the bus in subscribe and used for every publish and for unsubscribe; it
     * stays null until subscribe assigns it.
     */
    private Object mToken;

    /**
     * Private so the only way to build a handler is subscribe, which also fills mToken.
     */
    private GluAppTrackingEventHandler(final GluEventBus eventBus, final IGluAppTracking appTracking) {
        mAppTracking = appTracking;
        mEventBus = eventBus;
    }

    public static GluAppTrackingEventHandler subscribe(final GluEventBus eventBus, final Object subscriber, final IGluAppTracking appTracking) {
        final GluAppTrackingEventHandler handler = new GluAppTrackingEventHandler(eventBus, appTracking);
        // Only the SDK command channel and the lifecycle channel are subscribed; the SDK event and
        // singular channels are used only for publishing.
        handler.mToken = eventBus.subscribe(subscriber, ID_HANDLER, Arrays.asList(CHANNEL_SDK, CHANNEL_LIFECYCLE_EVT), handler);
        return handler;
    }

    @Override
    public void onInit(final String version) {
        final Map<String, Object> data = Common.createMap();
        data.put("name", "GluAppTracking");
        data.put("version", version);
        mEventBus.publish(mToken, new Event("#sdk.evt", "initialized", null, data));
    }

    @Override
    public void onDestroy() {
        final Map<String, Object> data = Common.createMap();
        data.put("name", "GluAppTracking");
        // The destroyed notice is published while the token is still registered, and only then is
        // the token handed to unsubscribe.
        mEventBus.publish(mToken, new Event("#sdk.evt", "destroyed", null, data));
        mEventBus.unsubscribe(mToken);
    }

    @Override
    public void handleEvent(
            final GluEventBus eventBus,
            final Object subscriber,
            final String id,
            final Event e) {

        final Map<String, Object> data = e.data;
        // On the SDK channel an unrecognised action throws UnsupportedOperationException; on the
        // lifecycle channel unknown actions fall through silently.
        if (CHANNEL_SDK.equals(e.channel)) {
            switch (e.action) {
                case "destroy":
                    mAppTracking.destroy();
                    break;
                case "trackRevenue":
                    // Both the localized price and the base price are read from the same data map
                    // and passed together, along with the nested "data" map.
                    mAppTracking.internal_trackRevenue(
                            ConfigUtil.getString(data, "sku"),
                            ConfigUtil.getString(data, "localizedCurrencyCode"),
                            ConfigUtil.getDouble(data, "localizedPrice"),
                            ConfigUtil.getDouble(data, "price"),
                            ConfigUtil.getMap(data, "data")
                    );
                    break;
                case "trackRevenueInUSD":
                    mAppTracking.trackRevenueInUsd(
                            ConfigUtil.getString(data, "sku"),
                            ConfigUtil.getDouble(data, "price"),
                            ConfigUtil.getMap(data, "data"));
                    break;
                case "updateGDPRConsentStatus":
                    // Each missing flag defaults to false, so data holding only gdprApplies=true
                    // yields PrivacyStatus(true, false, false, false).
                    final Boolean gdprApplies = ConfigUtil.getBoolean(data, "gdprApplies", false);
                    final Boolean underAgeUser = ConfigUtil.getBoolean(data, "underAgeUser", false);
                    final Boolean teen = ConfigUtil.getBoolean(data, "teen", false);
                    final Boolean eaTargetedMarketing = ConfigUtil.getBoolean(data, "eaTargetedMarketing", false);
                    mAppTracking.internal_updatePrivacyStatus(new PrivacyStatus(gdprApplies, underAgeUser, teen, eaTargetedMarketing));
                    break;
                case "logEvent":
                    mAppTracking.logEvent(ConfigUtil.getString(data, "name"));
                    break;
                case "setPushToken":
                    mAppTracking.setPushToken(
                            ConfigUtil.getString(data, "val"));
                    break;
                // Listed so this action is accepted without reaching the default branch that
                // throws.
                case "getAppTrackingDeviceID":
                    // not handled
                    break;
                case "setUserID":
                    mAppTracking.internal_SetUserID(
                            ConfigUtil.getString(data, "id"));
                    break;
                case "logAdRevenueInUSD":
                    mAppTracking.internal_logAdRevenueInUSD(
                            ConfigUtil.getDouble(data, "rev")
                    );
                    break;
                case "inAppPurchaseValidated":
                case "singularAdRevenueReport":
                    // The received event object itself is changed and republished, so whoever
                    // holds that object sees the new channel. This handler is subscribed only to
                    // the SDK and lifecycle channels, not the singular channel.
                    e.channel = CHANNEL_SINGULAR_EVT;
                    mEventBus.publish(mToken, e);
                    break;
                case "setRevID":
                    mAppTracking.internal_SetRevID(ConfigUtil.getString(data, "revID"));
                    break;
                default:
                    throw new UnsupportedOperationException();
            }
        } else if (CHANNEL_LIFECYCLE_EVT.equals(e.channel)) {
            // No default branch, so lifecycle actions other than these three are ignored.
            switch (e.action) {
                case "destroy":
                    mAppTracking.destroy();
                    break;
                case "pause":
                    mAppTracking.onPause();
                    break;
                case "resume":
                    mAppTracking.onResume();
                    break;
            }
        }
    }

    @Override
    public void publishFirebaseEvent(final String eventName, final Map<String, Object> data) {
        // A new map is built so the caller's map is not modified. eventName is stored first, so a
        // key "eventName" inside data overwrites it; for example data {eventName: "b"} with
        // eventName "a" publishes "b".
        final Map<String, Object> eventData = Common.createMap();
        eventData.put("eventName", eventName);
        if (data != null) {
            eventData.putAll(data);
        }
        mEventBus.publish(mToken, new Event(CHANNEL_SDK_EVT, "logFirebaseEvent", null, eventData));
    }

    @Override
    public void publishPushToken(final String pushToken) {
        final Map<String, Object> eventData = Common.createMap();
        eventData.put("pushToken", pushToken);
        mEventBus.publish(mToken, new Event(CHANNEL_SDK_EVT, "publishPushToken", null, eventData));
    }

    @Override
    public void publishValidateInAppPurchase(final Map<String, Object> data) {
        // A null data map publishes an empty payload instead of failing.
        final Map<String, Object> eventData = Common.createMap();
        if (data != null) {
            eventData.putAll(data);
        }
        mEventBus.publish(mToken, new Event(CHANNEL_SDK_EVT, "validateInAppPurchase", null, eventData));
    }

    @Override
    public void publishRevenueReportingStatusUpdated(final Map<String, Object> data) {
        final Map<String, Object> eventData = Common.createMap();
        if (data != null) {
            eventData.putAll(data);
        }
        mEventBus.publish(mToken, new Event(CHANNEL_SDK_EVT, "revenueReportingStatusUpdated", null, eventData));
    }
}
