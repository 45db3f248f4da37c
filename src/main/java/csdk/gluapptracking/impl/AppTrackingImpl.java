/*
 * Fans tracking calls out to a map of named trackers. The constructor copies the tracker map, and
 * init hands the internal callback to each tracker and hooks application and activity lifecycle
 * events. Most methods loop over the trackers and forward the same call. Privacy status goes
 * instead to a separate list of handlers, fed either directly or from custom properties carrying
 * all four privacy keys. destroy tears down the trackers and empties the map, so later forwarding
 * calls do nothing; it then notifies the callback and releases the lifecycle hook.
 */
package csdk.gluapptracking.impl;

import android.app.Activity;
import android.text.TextUtils;

import csdk.gluapptracking.IAppTrackingListener;
import csdk.gluapptracking.IGluAppTracking;
import csdk.gluapptracking.PrivacyStatus;
import csdk.gluapptracking.eventbus.IAppTrackingInternalCallback;
import csdk.gluapptracking.util.Common;
import csdk.gluapptracking.util.ConfigUtil;
import csdk.gluapptracking.util.GluActivityLifecycleCallbacks;
import csdk.gluapptracking.util.IAction1;
import csdk.gluapptracking.util.IAction2;

import java.util.List;
import java.util.Map;

public class AppTrackingImpl implements IGluAppTracking {

    private IAppTrackingInternalCallback mCallback;
    /**
     * The activity whose own resume and pause events are forwarded; destroy sets it to null.
     */
    private Activity mActivity;
    private GluActivityLifecycleCallbacks mActivityLifeCycleCallbacks;
    /**
     * Kept as passed in, not copied, so entries added to that list later are still called on
     * privacy updates.
     */
    private final List<IAction1<PrivacyStatus>> mPrivacyStatusUpdateHandlers;
    private final boolean mDisableCustomPrivacyFlags;

    /**
     * A private copy of the trackers; destroy clears it, which turns every forwarding method into
     * a no-op.
     */
    private final Map<String, IGluAppTracking> mHandlers = Common.createMap();

    public AppTrackingImpl(final Activity activity, final Map<String, IGluAppTracking> handlers, final List<IAction1<PrivacyStatus>> privacyStatusUpdateHandlers, final boolean disableCustomPrivacyFlags) {
        // putAll copies the entries, so later changes to the caller's map are not seen here; a
        // null map throws NullPointerException.
        mHandlers.putAll(handlers);
        mPrivacyStatusUpdateHandlers = privacyStatusUpdateHandlers;
        mActivity = activity;
        mDisableCustomPrivacyFlags = disableCustomPrivacyFlags;
    }

    public void init(final IAppTrackingInternalCallback callback) {
        // Each tracker is cast to IGluAppTrackingInternal, so a tracker that does not implement it
        // throws ClassCastException here. Trackers receive the callback before it is stored and
        // before lifecycle events are hooked.
        for (final IGluAppTracking appTracking : mHandlers.values()) {
            ((IGluAppTrackingInternal) appTracking).init(callback);
        }

        mCallback = callback;

        // subscribe to lifecycle events
        mActivityLifeCycleCallbacks = new GluActivityLifecycleCallbacks(mActivity, new IAction2<String, Activity>() {
            @Override
            public void apply(final String event, final Activity activity) {
                // Application-level resume and pause are forwarded for any activity, while
                // activity-level events are forwarded only for the stored activity.
                if ("onApplicationResumed".equals(event)) {
                    onResume();
                } else if ("onApplicationPaused".equals(event)) {
                    onPause();
                } else if ("onActivityResumed".equals(event)) {
                    // The null check covers events arriving after destroy has cleared mActivity.
                    if (mActivity != null && mActivity.equals(activity)) {
                        onActivityResume();
                    }
                } else if ("onActivityPaused".equals(event)) {
                    if (mActivity != null && mActivity.equals(activity)) {
                        onActivityPause();
                    }
                }
            }
        });
    }

    @Override
    public void destroy() {
        for (final IGluAppTracking appTracking : mHandlers.values()) {
            appTracking.destroy();
        }

        // Trackers are destroyed before the map is cleared; the callback then publishes its
        // destroyed notice and gives up its bus subscription.
        mHandlers.clear();
        if (mCallback != null) {
            mCallback.onDestroy();
        }

        if (mActivityLifeCycleCallbacks != null) {
            mActivityLifeCycleCallbacks.destroy();
        }
        // Dropping both references stops activity-level events from matching and releases the
        // activity.
        mActivityLifeCycleCallbacks = null;
        mActivity = null;
    }

    @Override
    public void trackRevenue(final String sku, final double price, final Map<String, Object> data) {
        for (final IGluAppTracking appTracking : mHandlers.values()) {
            appTracking.trackRevenue(sku, price, data);
        }
    }

    @Override
    public void trackRevenueInUsd(final String sku, final double price, final Map<String, Object> data) {
        for (final IGluAppTracking appTracking : mHandlers.values()) {
            appTracking.trackRevenueInUsd(sku, price, data);
        }
    }

    @Override
    public void trackRevenue(final String sku, final String currencyCode, final Map<String, Object> data) {
        for (final IGluAppTracking appTracking : mHandlers.values()) {
            appTracking.trackRevenue(sku, currencyCode, data);
        }
    }

    @Override
    public void internal_trackRevenue(final String sku, final String localizedCurrencyCode, final double localizedPrice, final double price, final Map<String, Object> data) {
        for (final IGluAppTracking appTracking : mHandlers.values()) {
            appTracking.internal_trackRevenue(sku, localizedCurrencyCode, localizedPrice, price, data);
        }
    }

    @Override
    public void logEvent(final String name) {
        for (final IGluAppTracking appTracking : mHandlers.values()) {
            appTracking.logEvent(name);
        }
    }

    @Override
    public void logEvent(final String name, final Map<String, Object> data) {
        for (final IGluAppTracking appTracking : mHandlers.values()) {
            appTracking.logEvent(name, data);
        }
    }

    @Override
    public void onPause() {
        for (final IGluAppTracking appTracking : mHandlers.values()) {
            appTracking.onPause();
        }
    }

    @Override
    public void onResume() {
        for (final IGluAppTracking appTracking : mHandlers.values()) {
            appTracking.onResume();
        }
    }

    @Override
    public void onActivityPause() {
        for (final IGluAppTracking appTracking : mHandlers.values()) {
            appTracking.onActivityPause();
        }
    }

    @Override
    public void onActivityResume() {
        for (final IGluAppTracking appTracking : mHandlers.values()) {
            appTracking.onActivityResume();
        }
    }

    @Override
    public void setPushToken(final String pushToken) {
        for (final IGluAppTracking appTracking : mHandlers.values()) {
            appTracking.setPushToken(pushToken);
        }
    }

    @Override
    public void setGlobalProperty(String key, String value, boolean overrideExisting) {
        // TextUtils.isEmpty is true for null or zero-length keys, so such a call reaches no
        // tracker.
        if (TextUtils.isEmpty(key)) return;

        for (final IGluAppTracking appTracking : mHandlers.values()) {
            appTracking.setGlobalProperty(key, value, overrideExisting);
        }
    }

    @Override
    public void setCustomProperties(Map<String, Object> properties) {
        for (final IGluAppTracking appTracking : mHandlers.values()) {
            appTracking.setCustomProperties(properties);
        }

        // Privacy is updated only when all four keys are present. For example, properties
        // containing gdprApplies, underAgeUser and teen but not eaTargetedMarketing return here
        // with no update. The trackers have already received the properties above either way.
        if (!mDisableCustomPrivacyFlags) {
            final String[] keys = {"gdprApplies", "underAgeUser", "teen", "eaTargetedMarketing"};
            for (String key : keys) {
                if (!properties.containsKey(key)) return;
            }

            // Any value ConfigUtil cannot read as a boolean falls back to false.
            final Boolean gdprApplies = ConfigUtil.getBoolean(properties, "gdprApplies", false);
            final Boolean underAgeUser = ConfigUtil.getBoolean(properties, "underAgeUser", false);
            final Boolean teen = ConfigUtil.getBoolean(properties, "teen", false);
            final Boolean eaTargetedMarketing = ConfigUtil.getBoolean(properties, "eaTargetedMarketing", false);

            // update privacy status
            internal_updatePrivacyStatus(new PrivacyStatus(gdprApplies, underAgeUser, teen, eaTargetedMarketing));
        }
    }

    @Override
    public void internal_SetRevID(final String revID) {
        for (final IGluAppTracking appTracking : mHandlers.values()) {
            appTracking.internal_SetRevID(revID);
        }
    }

    @Override
    public void setAppTrackingListener(final IAppTrackingListener listener) {
        for (final IGluAppTracking appTracking : mHandlers.values()) {
            appTracking.setAppTrackingListener(listener);
        }
    }

    @Override
    public void internal_updatePrivacyStatus(final PrivacyStatus status) {
        // Goes only to the privacy handler list, not to the trackers; null entries are skipped.
        for (final IAction1<PrivacyStatus> handler : mPrivacyStatusUpdateHandlers) {
            if (handler != null) {
                handler.apply(status);
            }
        }
    }

    @Override
    public void internal_logAdRevenueInUSD(final double rev) {
        for (final IGluAppTracking appTracking : mHandlers.values()) {
            appTracking.internal_logAdRevenueInUSD(rev);
        }
    }

    /**
     * The bus action setUserID arrives here and reaches each tracker's internal_SetUserID, while
     * the public setUserID below reaches each tracker's setUserID.
     */
    @Override
    public void internal_SetUserID(final String userId) {
        for (final IGluAppTracking appTracking : mHandlers.values()) {
            appTracking.internal_SetUserID(userId);
        }
    }

    @Override
    public void setUserID(final String userId) {
        for (final IGluAppTracking appTracking : mHandlers.values()) {
            appTracking.setUserID(userId);
        }
    }

}
