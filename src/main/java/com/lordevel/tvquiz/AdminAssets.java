/*
 * Serves the admin page's bundled front-end files from the app's assets/admin folder, limited to
 * three exact file names, and gives the Content-Type that matches each name.
 */
package com.lordevel.tvquiz;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/** 读取 assets/admin/ 下的离线前端资源（白名单，防路径穿越）。 */
public final class AdminAssets {

    private AdminAssets() {}

    private static final String[] ALLOWED = {"index.html", "app.js", "style.css"};

    /** 仅白名单文件；不存在/不在白名单返回 null。 */
    public static byte[] read(Context ctx, String name) {
        boolean ok = false;
        // Names must match a list entry exactly, so any other name, including one with path
        // separators, returns null before the assets are opened.
        for (String a : ALLOWED) if (a.equals(name)) ok = true;
        if (!ok) return null;
        InputStream in = null;
        try {
            in = ctx.getAssets().open("admin/" + name);
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) b.write(buf, 0, n);
            return b.toByteArray();
        } catch (Exception e) {
            return null;
        } finally {
            if (in != null) try { in.close(); } catch (Exception ignored) {}
        }
    }

    public static String type(String name) {
        // Any name not ending in .js or .css, such as index.html, is sent as HTML.
        return name.endsWith(".js") ? "application/javascript; charset=utf-8"
                : name.endsWith(".css") ? "text/css; charset=utf-8"
                : "text/html; charset=utf-8";
    }
}
