package com.lordevel.tvquiz;

/**
 * Stateless logic for picking which overlay channel can draw on top of other apps.
 *
 * Channels:
 *   1. APPLICATION:   the app's own overlay permission.
 *   2. ACCESSIBILITY: the accessibility service, when the app-level overlay is not
 *                     available.
 *   0. NONE:          neither channel available.
 */
public final class OverlayChannel {
    public static final int NONE = 0;
    public static final int APPLICATION = 1;
    public static final int ACCESSIBILITY = 2;

    /** Minimum SDK level for the accessibility channel. */
    public static final int MIN_A11Y_SDK = 22;

    private OverlayChannel() { }

    /**
     * Pick the overlay channel for the given inputs.
     *
     * @param appOverlayGranted app-level overlay permission snapshot
     * @param a11yEnabled       accessibility service enabled snapshot
     * @param sdkInt            the device SDK level
     * @return {@link #APPLICATION} if the app-level overlay is available;
     *         {@link #ACCESSIBILITY} if not, but the a11y service is enabled and the
     *         SDK level is at least {@link #MIN_A11Y_SDK}; otherwise {@link #NONE}.
     */
    public static int pick(boolean appOverlayGranted, boolean a11yEnabled, int sdkInt) {
        // The app-level overlay wins even when the accessibility service is enabled.
        if (appOverlayGranted) return APPLICATION;
        // For example, a11y enabled on SDK 21 returns NONE.
        if (a11yEnabled && sdkInt >= MIN_A11Y_SDK) return ACCESSIBILITY;
        return NONE;
    }

    /** True iff the channel can actually paint a window. */
    public static boolean available(int channel) {
        // Any value other than 1 or 2, including NONE, counts as unavailable.
        return channel == APPLICATION || channel == ACCESSIBILITY;
    }
}
