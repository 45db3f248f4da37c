// Stand-in for Google Play services' Achievements API (play-services-games, not served here).
// Called members only.
//
// Achievements are kept per id: the steps set for each and whether it is unlocked. A call on a
// client that is not connected to Games.API (no account signed in) answers a failure with
// CommonStatusCodes.SIGN_IN_REQUIRED and changes nothing. The achievements intent is a plain
// Intent with the action "com.google.android.gms.games.SHOW_ACHIEVEMENTS" that shows what is
// kept: extra "steps" is a Bundle of id to int steps, extra "unlocked" a String[] of the
// unlocked ids (sorted).
package com.google.android.gms.games.achievement;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Releasable;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public final class Achievements {

    public static final class LoadAchievementsResult implements Result, Releasable {

        private final Status status;

        private LoadAchievementsResult(Status status) {
            this.status = status;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        /** Nothing is held, so nothing to release. */
        @Override
        public void release() {
        }
    }

    public static final class UpdateAchievementResult implements Result {

        private final Status status;

        private UpdateAchievementResult(Status status) {
            this.status = status;
        }

        @Override
        public Status getStatus() {
            return status;
        }
    }

    private final Map<String, Integer> steps = new TreeMap<>();
    private final Set<String> unlocked = new TreeSet<>();

    public Achievements() {
    }

    /**
     * forceReload is ignored here; in the real API true skips the local cache and loads from the
     * server.
     */
    public PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload) {
        return new PendingResult<>(new LoadAchievementsResult(statusFor(client)));
    }

    public Intent getAchievementsIntent(GoogleApiClient client) {
        Bundle stepsById = new Bundle();
        for (Map.Entry<String, Integer> entry : steps.entrySet()) {
            stepsById.putInt(entry.getKey(), entry.getValue());
        }
        return new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS")
                .putExtra("steps", stepsById)
                .putExtra("unlocked", unlocked.toArray(new String[0]));
    }

    /** Sets the achievement to at least numSteps steps; steps never go down. */
    public PendingResult<UpdateAchievementResult> setStepsImmediate(GoogleApiClient client, String id,
            int numSteps) {
        Status status = statusFor(client);
        if (status.isSuccess()) {
            // Reaching an achievement's total steps never unlocks it here, since no totals are
            // kept; the real API unlocks it then.
            steps.merge(id, numSteps, Math::max);
        }
        return new PendingResult<>(new UpdateAchievementResult(status));
    }

    public PendingResult<UpdateAchievementResult> unlockImmediate(GoogleApiClient client, String id) {
        Status status = statusFor(client);
        if (status.isSuccess()) {
            unlocked.add(id);
        }
        return new PendingResult<>(new UpdateAchievementResult(status));
    }

    private static Status statusFor(GoogleApiClient client) {
        return client.hasConnectedApi(Games.API)
                ? Status.RESULT_SUCCESS
                : new Status(CommonStatusCodes.SIGN_IN_REQUIRED);
    }
}
