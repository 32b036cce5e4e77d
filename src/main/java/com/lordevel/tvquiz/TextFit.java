package com.lordevel.tvquiz;

/** Pure text-fit search, free of Android types. */
public final class TextFit {

    private TextFit() {
    }

    /**
     * Picks the value to render, walking {@code values} in preference order
     * (call it descending) and returning the first whose measured block fits
     * the budget.
     *
     * <p>The last candidate is returned when nothing fits, when the
     * measurement arrays are missing or too short, or when an axis is not yet
     * measured (a zero {@code maxWidth}/{@code maxHeight}).
     *
     * @param values preference-ordered candidates, descending
     * @param heights measured block height per candidate, parallel to values
     * @param widths measured block width per candidate, parallel to values
     * @param maxWidth available width, or 0 when unmeasured
     * @param maxHeight available height, or 0 when unmeasured
     * @return the chosen value, or 0 when values is null or empty
     */
    public static int choose(int[] values, int[] heights, int[] widths,
                             int maxWidth, int maxHeight) {
        if (values == null || values.length == 0) return 0;
        int n = values.length;
        if (heights == null || widths == null
                || heights.length < n || widths.length < n) {
            return values[n - 1];
        }
        // An unmeasured axis cannot be tested, so the last candidate, the safest in descending
        // order, is used.
        if (maxWidth <= 0 || maxHeight <= 0) return values[n - 1];
        // The first fit wins, so order decides. Example: values {32, 28, 24}, heights {120, 100,
        // 80}, maxHeight 100, all widths fitting gives 28.
        for (int i = 0; i < n; i++) {
            if (heights[i] <= maxHeight && widths[i] <= maxWidth) return values[i];
        }
        return values[n - 1];
    }
}
