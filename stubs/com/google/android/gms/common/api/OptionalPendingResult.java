// Stand-in for Google Play services' OptionalPendingResult (play-services-base), which needs the
// Play services app (not on this host). Called members only. Like every stand-in pending result
// it is done from the start.
package com.google.android.gms.common.api;

public class OptionalPendingResult<R extends Result> extends PendingResult<R> {

    public OptionalPendingResult(R result) {
        super(result);
    }

    /**
     * Always true here, unlike the real one, which may still be waiting.
     */
    public boolean isDone() {
        return true;
    }

    public R get() {
        return result();
    }
}
