/*
 * Holds the parsed version manifest as an immutable Info value and decides whether a remote build
 * counts as an update.
 */
package com.lordevel.tvquiz;

/**
 * 版本清单的内容（纯逻辑）：版本号、版本名、更新说明，以及下载所需的安装包地址与 SHA-256。
 */
public final class UpdateConfig {

    private UpdateConfig() {}

    public static final class Info {
        public final int versionCode;
        public final String versionName;
        public final String notes;
        /** 安装包的绝对地址（已按清单地址解析） */
        public final String url;
        public final String sha256;

        public Info(int versionCode, String versionName, String notes, String url, String sha256) {
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.notes = notes;
            this.url = url;
            this.sha256 = sha256;
        }
    }

    /** 远端版本更新且不是家长选择跳过的那一版。 */
    public static boolean hasUpdate(int localCode, int remoteCode, int skipCode) {
        // Example: local 5, remote 7 and skip 7 gives false, while skip 6 gives true. A skipCode
        // at or below localCode never changes the result.
        return remoteCode > localCode && remoteCode != skipCode;
    }
}
