package com.lordevel.tvquiz;

/**
 * Pure auto-guard launch decision, kept as a plain function so it can be unit-tested.
 */
public final class LaunchPolicy {

    private LaunchPolicy() { }

    /**
     * True iff guard mode should be engaged automatically for the given inputs.
     *
     * @param guardEnabled  user intent
     * @param topInstalled  must be {@code true}
     * @param overlayOk     overlay permission snapshot at decision time
     * @param guardRunning  current run state; an already-running guard short-circuits
     * @return {@code true} only when the first three inputs are {@code true} and the
     *         guard is not already running.
     */
    public static boolean shouldAutoGuard(
            boolean guardEnabled,
            boolean topInstalled,
            boolean overlayOk,
            boolean guardRunning) {
        // All three preconditions must be true. A running guard always yields false, so engaging
        // it again cannot be triggered from here.
        return guardEnabled && topInstalled && overlayOk && !guardRunning;
    }
}
