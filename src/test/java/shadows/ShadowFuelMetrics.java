/*
 * Records the metrics startup, shutdown and data callbacks. The callbacks semaphore lets a test
 * block until a data callback has arrived on its own thread.
 */
package shadows;

import com.ea.fuel.metrics.FuelMetrics;

import java.util.concurrent.Semaphore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Takes the engine's calls that com.ea.fuel.metrics.FuelMetrics declares. */
@Implements(FuelMetrics.class)
public class ShadowFuelMetrics {
    /** Released once per NativeCallback, which runs on getPDataAsync's thread. */
    public static final Semaphore callbacks = new Semaphore(0);

    @Implementation
    protected static void NativeStartup() {
        EngineCalls.record("NativeStartup");
    }

    @Implementation
    protected static void NativeShutdown() {
        EngineCalls.record("NativeShutdown");
    }

    @Implementation
    protected static void NativeCallback(long listener, String pDataJSON, long elapsed) {
        EngineCalls.record("NativeCallback", listener, pDataJSON);
        // Each release lets one acquire through, so a test that acquires once per expected
        // callback waits for all of them.
        callbacks.release();
    }
}
