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
     * measurement arrays are missing or too short, or when a budget is not yet
     * known (a zero {@code maxHeight}/{@code maxLines}).
     *
     * @param values preference-ordered candidates, descending
     * @param lineCounts measured line count per candidate, parallel to values
     * @param heights measured block height per candidate, parallel to values
     * @param maxHeight available height, or 0 when unmeasured
     * @param maxLines allowed line count, or 0 when unknown
     * @return the chosen value, or 0 when values is null or empty
     */
    public static int choose(int[] values, int[] lineCounts, int[] heights,
                             int maxHeight, int maxLines) {
        if (values == null || values.length == 0) return 0;
        int n = values.length;
        if (lineCounts == null || heights == null
                || lineCounts.length < n || heights.length < n) {
            return values[n - 1];
        }
        // An unknown budget cannot be tested, so the last candidate, the safest in descending
        // order, is used.
        if (maxHeight <= 0 || maxLines <= 0) return values[n - 1];
        // The first fit wins, so order decides. Example: values {32, 28, 24}, heights {120, 100,
        // 80}, maxHeight 100, all line counts fitting gives 28.
        for (int i = 0; i < n; i++) {
            if (lineCounts[i] <= maxLines && heights[i] <= maxHeight) return values[i];
        }
        return values[n - 1];
    }
}
