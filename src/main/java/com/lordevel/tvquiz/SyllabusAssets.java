package com.lordevel.tvquiz;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Loads {@code assets/syllabus.json} once per process and only ever degrades:
 * any read, parse, or validation failure logs and hands back an empty
 * {@link Syllabus}, leaving only the term filter in effect.
 */
public final class SyllabusAssets {

    private static final String TAG = "PoHW.Syllabus";
    private static final String ASSET = "syllabus.json";

    /**
     * Guarded by the synchronized get(). Once set it is never reloaded, so a failed load stays
     * empty for the rest of the process.
     */
    private static Syllabus cached;

    private SyllabusAssets() {
    }

    public static synchronized Syllabus get(Context context) {
        if (cached != null) return cached;
        InputStream in = null;
        try {
            in = context.getApplicationContext().getAssets().open(ASSET);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // read returns -1 at end of stream; with a 4096-byte buffer it does not return 0
            // before that.
            for (int n; (n = in.read(buf)) > 0; ) {
                bytes.write(buf, 0, n);
            }
            // Parse and validation errors from fromJson fall into the catch below like read
            // errors.
            cached = Syllabus.fromJson(new String(bytes.toByteArray(), "UTF-8"));
        } catch (Exception e) {
            Log.e(TAG, "syllabus.json 读取失败，退化为仅学期过滤", e);
            cached = Syllabus.empty();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                    // Read handle on an asset stream; nothing to salvage.
                }
            }
        }
        return cached;
    }
}
