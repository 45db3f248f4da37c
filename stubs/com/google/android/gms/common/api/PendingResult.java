// Stand-in for Google Play services' PendingResult (play-services-base), which needs the Play
// services app (not on this host). Called members only. The stand-in services answer at once, so
// a pending result already holds its result and hands it to the callback as soon as one is set,
// unless the result was cancelled first.
package com.google.android.gms.common.api;

public class PendingResult<R extends Result> {

    private final R result;
    private boolean canceled;

    public PendingResult(R result) {
        this.result = result;
    }

    /**
     * A second call delivers the result again here; the real one throws once the result has been
     * consumed.
     */
    public void setResultCallback(ResultCallback<? super R> callback) {
        if (!canceled) {
            callback.onResult(result);
        }
    }

    public void cancel() {
        canceled = true;
    }

    public boolean isCanceled() {
        return canceled;
    }

    R result() {
        return result;
    }
}
