/*
 * Asks the central services channel whether a cross-promotion placement's target app is blocked,
 * and records each answer per placement. Every instance uses its own reply channel and handler id,
 * both built from the tag id. A request names that channel, and the response arriving there
 * updates the blocked set and then calls directLoad. subscribe must run before
 * loadAdOnCrossPromoTargetAppCheck or onDestroy, since both use the bus it stores.
 */
package csdk.gluads.eventbus;

import csdk.gluads.util.Common;
import csdk.gluads.util.ConfigUtil;
import csdk.gluads.util.log.YLogger;
import csdk.gluads.util.log.YLoggerFactory;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GluAdsManagerEventHandler implements GluEventBus.IEventHandler {

    private final static String PREFIX_HANDLER = "@csdk.gluAdsManager";
    private static final String CHANNEL_GLUCENTRALSERVICES = "#csdk.gluCentralServices";

    private final static String PREFIX_CHANNEL = "#csdk.gluAdsManager";
    private String mChannel;
    private String mHandler;
    private GluEventBus mEventBus;
    private Object mToken;

    /**
     * Keys are placements whose latest check answered blocked; the value stored is always true.
     */
    private ConcurrentHashMap mCrossPromotionsBlocked;

    private final YLogger mLog = YLoggerFactory.getLogger(getClass());

    protected GluAdsManagerEventHandler(String tagId) {
        mChannel = PREFIX_CHANNEL + tagId;
        mHandler = PREFIX_HANDLER + tagId;
        // Stays the global token until subscribe replaces it with the token the bus returns.
        mToken = GluEventBus.GLOBAL_TOKEN;
        mCrossPromotionsBlocked = new ConcurrentHashMap();
    }

    public void subscribe(GluEventBus eventBus) {
        mEventBus = eventBus;
        mToken = mEventBus.subscribe(
                GluEventBus.GLOBAL_TOKEN,
                mHandler,
                Arrays.asList(
                 mChannel
                ), this);

    }

    public void onDestroy() {
        mEventBus.unsubscribe( mToken );
    }

    protected void loadAdOnCrossPromoTargetAppCheck(String placement, String campaignName, Map<String, Object> extra) {
        final Map<String, Object> eventData = Common.createMap();
        eventData.put("placementName", placement);
        eventData.put("campaignName", campaignName);
        if(extra != null) {
            eventData.put("extra", extra);
        }
        // Answers are handled in handleEvent, which listens only on mChannel, the channel passed
        // here.
        GluEventBus.Event event = new GluEventBus.Event(CHANNEL_GLUCENTRALSERVICES, "requestCrossPromoTargetAppCheck", mChannel, eventData);
        mEventBus.publish(mToken, event);
    }

    protected boolean isCrossPromoBlocked(String placement) {
        return ((AbstractMap) mCrossPromotionsBlocked).keySet().contains(placement);
    }

    @Override
    public void handleEvent(GluEventBus eventBus, Object originalToken, String id, GluEventBus.Event event) throws Exception {

        if (mChannel.equals(event.channel)) {
            switch (event.action) {
                case "responseCrossPromoTargetAppCheck":
                    String placement = ConfigUtil.getString(event.data, "placementName", null);
                    Map<String, Object> extra = ConfigUtil.getMap( event.data, "extra", null );
                    // Any other status, compared ignoring case, counts as not blocked. A missing
                    // status reads as "" and also counts as not blocked.
                    Boolean blocked = ConfigUtil.getString(event.data, "status", "").equalsIgnoreCase("blocked");

                    mLog.d("GluAds: responseCrossPromoTargetAppCheck", event.data.toString());

                    // A response without a placement name changes nothing. Otherwise directLoad
                    // runs whether blocked or not, after the set is updated, so
                    // isCrossPromoBlocked already reflects this answer inside it.
                    if(placement != null) {
                        if (blocked) {
                            mCrossPromotionsBlocked.put(placement, true);
                        } else {
                            mCrossPromotionsBlocked.remove(placement);
                        }
                        directLoad(placement, extra);
                    }

                    break;
            }
        }
    }

    /**
     * Empty here; subclasses can override it to act on the checked placement.
     */
    protected void directLoad(String placement, Map<String, Object> extra) {}
}
