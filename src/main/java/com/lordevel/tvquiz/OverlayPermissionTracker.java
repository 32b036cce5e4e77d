package com.lordevel.tvquiz;

/**
 * Pure detection logic for changes of the "display over other apps" permission,
 * kept free of Android {@code Context} so it can be unit-tested.
 */
public final class OverlayPermissionTracker {

    private OverlayPermissionTracker() { }

    /**
     * A revoke is detected iff the previous sample was {@code true} and the current
     * sample is {@code false}.
     */
    public static boolean revokeDetected(boolean prevGranted, boolean nowGranted) {
        // (true, false) gives true. The other three input pairs give false.
        return prevGranted && !nowGranted;
    }

    /**
     * Whether the observed grant state changed and should be recorded; re-asserting the
     * same value is a no-op.
     */
    public static boolean shouldRecord(boolean prevGranted, boolean nowGranted) {
        // True for both a revoke and a restore, and false when the state is unchanged.
        return prevGranted != nowGranted;
    }

    /**
     * Re-grant transition: previously denied, now granted. Counterpart of {@link #revokeDetected}.
     */
    public static boolean restored(boolean prevGranted, boolean nowGranted) {
        // (false, true) gives true. This can never hold at the same time as revokeDetected.
        return !prevGranted && nowGranted;
    }
}
