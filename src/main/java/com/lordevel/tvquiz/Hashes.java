/*
 * Turns bytes into lowercase hexadecimal and computes SHA-256 digests of bytes or of UTF-8 text,
 * returned in that hex form.
 */
package com.lordevel.tvquiz;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 摘要工具：小写十六进制与 SHA-256（题目包校验、题目指纹、登录令牌、家长密码）。
 */
public final class Hashes {

    private Hashes() {}

    /** 字节转小写十六进制。 */
    public static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        // The high nibble comes first, then the low one: byte 0xA5 (-91) gives 'a' then '5', and &
        // 0xF drops the sign bits that >> copies from a negative byte.
        for (byte b : bytes) sb.append(Character.forDigit((b >> 4) & 0xF, 16))
                .append(Character.forDigit(b & 0xF, 16));
        return sb.toString();
    }

    /** 字节的 SHA-256（小写十六进制）。 */
    public static String sha256Hex(byte[] data) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** 字符串按 UTF-8 编码后的 SHA-256。 */
    public static String sha256Hex(String text) {
        return sha256Hex(text.getBytes(StandardCharsets.UTF_8));
    }
}
