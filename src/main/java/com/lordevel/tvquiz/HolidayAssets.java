/*
 * Loads the holiday calendar from the app's assets on the first call and hands every later caller
 * that same instance. The synchronized get reads the whole asset into memory, decodes it as UTF-8
 * and parses it. On any exception it stores the empty calendar instead.
 */
package com.lordevel.tvquiz;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * 每个进程只读取一次 {@code assets/holidays.txt}；读取或解析失败记日志并返回不可用的日历，
 * 日程退回按星期判断。
 */
public final class HolidayAssets {

    private static final String TAG = "PoHW.Holiday";
    private static final String ASSET = "holidays.txt";

    /** 由 synchronized get() 保护；设置后不再重读，失败也保持不可用。 */
    private static HolidayCalendar cached;

    private HolidayAssets() {
    }

    public static synchronized HolidayCalendar get(Context context) {
        if (cached != null) return cached;
        InputStream in = null;
        try {
            in = context.getApplicationContext().getAssets().open(ASSET);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // read returns -1 at end of stream, which ends the loop. The bytes are collected
            // before decoding so that a multibyte UTF-8 character split across two 4096-byte reads
            // still decodes whole.
            for (int n; (n = in.read(buf)) > 0; ) {
                bytes.write(buf, 0, n);
            }
            cached = HolidayCalendar.parse(new String(bytes.toByteArray(), "UTF-8"));
        } catch (Exception e) {
            Log.e(TAG, "holidays.txt 读取失败，退化为仅按星期", e);
            cached = HolidayCalendar.empty();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                    // 资产流的读句柄，无需处理。
                }
            }
        }
        return cached;
    }
}
