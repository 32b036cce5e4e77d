package com.lordevel.tvquiz;

import java.util.Random;

/**
 * Pure per-subject weight model: per-subject raw weights (0..MAX_WEIGHT),
 * other-subject availability, scope (单科/全科), and the effective weighting
 * used for drawing.
 *
 * <p>Weights are stored RAW and never auto-redistributed. The other-subject
 * bucket has a single gate ({@link #effective}) that is 0 whenever the bucket
 * cannot be used, and the draw re-normalizes over whatever remains.
 */
public final class SubjectWeights {

    /** Maximum weight per subject (0 = subject off). */
    public static final int MAX_WEIGHT = 5;

    /**
     * Indexed by the Subjects ids 0..COUNT-1.
     */
    private final int[] weights = new int[Subjects.COUNT];
    private boolean allSubjects; // 全科 scope
    private boolean otherAvailable = false;

    /**
     * Inputs are clamped, e.g. 7 becomes 5 and -1 becomes 0. allSubjects and otherAvailable both
     * start false, so OTHER draws nothing until both are set.
     */
    public SubjectWeights(int math, int chinese, int english, int other) {
        weights[Subjects.MATH] = clamp(math);
        weights[Subjects.CHINESE] = clamp(chinese);
        weights[Subjects.ENGLISH] = clamp(english);
        weights[Subjects.OTHER] = clamp(other);
    }

    private static int clamp(int w) {
        return w < 0 ? 0 : (w > MAX_WEIGHT ? MAX_WEIGHT : w);
    }

    /** 全科 (true) vs 单科 (false). Only the other-subject bucket depends on
        it; that bucket is also gated by {@link #setOtherAvailable}. */
    public void setAllSubjects(boolean all) {
        allSubjects = all;
    }

    /** Whether any other-subject differentiator is available right now. */
    public void setOtherAvailable(boolean available) {
        otherAvailable = available;
    }

    public boolean isAllSubjects() {
        return allSubjects;
    }

    public boolean isOtherAvailable() {
        return otherAvailable;
    }

    /** Stored raw weight for a subject (what the UI sliders show). */
    public int raw(int subject) {
        return weights[Subjects.norm(subject)];
    }

    /**
     * Weight actually used by {@link #pick}. The other-subject bucket has one
     * gate: it only participates in 全科 mode while other subjects are
     * available, and comes back at 0 otherwise. Learned subjects always use
     * their raw weight.
     */
    public int effective(int subject) {
        int s = Subjects.norm(subject);
        if (s == Subjects.OTHER && (!allSubjects || !otherAvailable)) return 0;
        return weights[s];
    }

    /** Sum of effective weights across all subjects. */
    public int total() {
        int total = 0;
        for (int s = 0; s < Subjects.COUNT; s++) {
            total += effective(s);
        }
        return total;
    }

    /**
     * Draws a subject with probability proportional to its effective weight;
     * zero-weight subjects are never drawn, and total 0 falls back to math.
     */
    public int pick(Random rng) {
        int total = total();
        // Every effective weight is 0, e.g. all sliders at 0.
        if (total <= 0) return Subjects.MATH;
        // Example: effective weights 2, 0, 3, 0 give total 5; r 0..1 picks math, r 2..4 picks
        // English. A zero weight leaves r unchanged, so that subject can never be returned.
        int r = rng.nextInt(total);
        for (int s = 0; s < Subjects.COUNT; s++) {
            r -= effective(s);
            if (r < 0) return s;
        }
        return Subjects.ENGLISH; // unreachable: r < total guarantees a hit
    }
}
