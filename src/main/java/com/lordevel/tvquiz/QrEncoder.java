/*
 * Turns a short string into a QR module matrix. versionFor picks the smallest of versions 1–4
 * whose data capacity fits the UTF-8 bytes. encode packs the data codewords through a BitBuffer
 * and appends Reed–Solomon check codewords computed with the GF(256) tables built in the static
 * block. It then draws the function patterns while marking them in a reserved grid, so that
 * drawCodewords fills and masks only the remaining cells.
 */
package com.lordevel.tvquiz;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

/**
 * 本地二维码生成：内置 QR 编码器，零第三方依赖。
 *
 * 仅支持短文本，字节模式、纠错等级 L、掩码 0，自动选版本（版本 1–4）。
 * 输出为模块矩阵（1=黑）。
 */
public final class QrEncoder {
    // 版本 1..4 的 (数据码字, 纠错码字) @ EC 等级 L
    private static final int[] DATA_CW = {0, 19, 34, 55, 80};
    /**
     * Both tables are indexed directly by version, so slot 0 is a placeholder. For example,
     * version 2 yields 34 data and 10 check codewords, 44 in all.
     */
    private static final int[] EC_CW = {0, 7, 10, 15, 20};
    // GF(256) 对数/反对数表（本原多项式 0x11d，QR 用的同一个）
    private static final int[] EXP = new int[512];
    private static final int[] LOG = new int[256];

    static {
        int v = 1;
        // Each step doubles v and, when it overflows 8 bits, reduces it with the polynomial. After
        // 255 steps every nonzero byte has appeared once, so LOG is defined for 1–255 and LOG[0]
        // is never read, because mul returns early on zero.
        for (int i = 0; i < 255; i++) {
            EXP[i] = v;
            LOG[v] = i;
            v <<= 1;
            if ((v & 0x100) != 0) v ^= 0x11d;
        }
        for (int i = 255; i < 512; i++) EXP[i] = EXP[i - 255];
    }

    private QrEncoder() {}

    /** 根据数据长度选能装下的最小版本（1–4）；装不下返回 -1。 */
    public static int versionFor(String text) {
        if (text == null || text.length() == 0) return -1;
        // Capacity is counted in UTF-8 bytes, not characters. 17 ASCII bytes plus 2 fits version
        // 1's 19 codewords, 18 bytes moves to version 2, and 78 bytes is the version 4 limit.
        int bytes = text.getBytes(Charset.forName("UTF-8")).length;
        for (int v = 1; v <= 4; v++) {
            if (bytes + 2 <= DATA_CW[v]) return v; // 字节模式开销 2（模式 4bit + 计数 8bit）
        }
        return -1;
    }

    /**
     * 生成 QR 模块矩阵。返回 M[row][col]，1=黑 0=白；调用方自行决定是否留安静区。
     * 输入空/超过表内上限返回 null。
     */
    public static int[][] encode(String text) {
        if (text == null || text.length() == 0) return null;
        int version = versionFor(text);
        if (version < 0) return null;
        byte[] bytes = text.getBytes(Charset.forName("UTF-8"));

        // 1) 数据码字：字节模式指示符 + 计数 + 数据，最多 4 个 0 终结，补到字节边界后用 0xEC/0x11 填满
        BitBuffer bb = new BitBuffer();
        bb.append(4, 4); // 0100 = 字节模式
        // An 8-bit count is enough because versionFor caps the input at 78 bytes.
        bb.append(bytes.length, 8);
        for (byte b : bytes) bb.append(b & 0xff, 8);
        int capacity = DATA_CW[version] * 8;
        // The terminator is clipped to the room left. Seventeen bytes use 4 + 8 + 136 = 148 of 152
        // bits, so exactly 4 zeros fill version 1.
        bb.append(0, Math.min(4, Math.max(0, capacity - bb.bitLength()))); // 终结 0
        while (bb.bitLength() % 8 != 0) bb.append(0, 1); // 补到字节边界
        byte[] data = bb.toBytes();
        int[] dataCw = new int[DATA_CW[version]];
        for (int i = 0; i < dataCw.length; i++) {
            // Codewords past the packed data alternate 0xEC, 0x11, starting with 0xEC. Two bytes
            // pack into 4 codewords, leaving 15 pad codewords in version 1.
            dataCw[i] = i < data.length ? (data[i] & 0xff) : ((i - data.length) % 2 == 0 ? 0xec : 0x11);
        }

        // 2) RS 纠错码字
        int ecLen = EC_CW[version];
        int[] ecCw = reedSolomon(dataCw, ecLen);

        // 3) 单块：直接数据接纠错
        int[] all = new int[dataCw.length + ecCw.length];
        // With a single block, the codeword order is simply data followed by check codewords, with
        // no interleaving.
        System.arraycopy(dataCw, 0, all, 0, dataCw.length);
        System.arraycopy(ecCw, 0, all, dataCw.length, ecCw.length);

        // Version 1 gives 21 modules per side and version 4 gives 33.
        int size = 17 + 4 * version;
        int[][] m = new int[size][size];
        boolean[][] reserved = new boolean[size][size]; // 功能图形 + 格式区占用，不参与遮罩与数据放置
        // Finders go first so drawTiming can skip their cells. Everything must be reserved before
        // drawCodewords, which fills only unreserved cells.
        drawFinders(m, reserved, size);
        drawTiming(m, reserved, size);
        if (version >= 2) drawAlignment(m, reserved, size);
        reserveFormat(m, reserved, size);
        // 格式数据 0b01000：EC=L(01)，掩码 0
        drawFormat(m, size, 8);
        drawCodewords(m, reserved, size, all);
        // Set last; its cell lies in column 8 within the range reserveFormat marks, so
        // drawCodewords never wrote it.
        m[size - 8][8] = 1; // 暗块
        return m;
    }

    // ---- 版面 ----

    private static void set(int[][] m, boolean[][] r, int x, int y, int v) {
        // The matrix is row-major, so the y coordinate selects the row.
        m[y][x] = v;
        r[y][x] = true;
    }

    private static void drawFinders(int[][] m, boolean[][] r, int size) {
        drawFinder(m, r, 0, 0, size);
        drawFinder(m, r, size - 7, 0, size);
        drawFinder(m, r, 0, size - 7, size);
    }

    /**
     * Covers a 9×9 area: the 7×7 ring and 3×3 core, plus a white separator one module outside,
     * clipped where it would leave the grid.
     */
    private static void drawFinder(int[][] m, boolean[][] r, int x0, int y0, int size) {
        for (int dy = -1; dy <= 7; dy++) {
            for (int dx = -1; dx <= 7; dx++) {
                int x = x0 + dx, y = y0 + dy;
                if (x < 0 || y < 0 || x >= size || y >= size) continue; // 分隔白环外缘越界跳过
                boolean on = (dx >= 0 && dx <= 6 && (dy == 0 || dy == 6))
                        || (dy >= 0 && dy <= 6 && (dx == 0 || dx == 6))
                        || (dx >= 2 && dx <= 4 && dy >= 2 && dy <= 4);
                set(m, r, x, y, on ? 1 : 0);
            }
        }
    }

    private static void drawTiming(int[][] m, boolean[][] r, int size) {
        for (int i = 0; i < size; i++) {
            // Alternates starting dark at index 0 and skips cells already reserved by finders, so
            // only the span between finders is drawn.
            if (!r[6][i]) set(m, r, i, 6, i % 2 == 0 ? 1 : 0);
            if (!r[i][6]) set(m, r, 6, i, i % 2 == 0 ? 1 : 0);
        }
    }

    private static void drawAlignment(int[][] m, boolean[][] r, int size) {
        // Only one centre is needed for the versions produced here. Version 2 has size 25, so the
        // centre is (18, 18): distance 1 is white and the centre and outer ring are dark.
        int c = size - 7; // 单一对齐中心
        for (int dy = -2; dy <= 2; dy++)
            for (int dx = -2; dx <= 2; dx++)
                set(m, r, c + dx, c + dy, Math.max(Math.abs(dx), Math.abs(dy)) == 1 ? 0 : 1);
    }

    private static void reserveFormat(int[][] m, boolean[][] r, int size) {
        // Index 6 is skipped because those cells hold the timing patterns drawn earlier.
        for (int i = 0; i <= 8; i++) {
            if (i != 6) {
                r[8][i] = true;                 // 横（左上）
                r[i][8] = true;
            }
        }
        for (int i = size - 8; i < size; i++) {
            r[8][i] = true;                     // 横（右上段）
            r[i][8] = true;
        }
    }

    private static void drawFormat(int[][] m, int size, int formatData) {
        // 15 位格式信息：5 位格式数据 + BCH(15,5) 余数，再异或固定掩码 0x5412
        int rem = formatData << 10;
        // Long division over GF(2): each set bit from 14 down to 10 cancels with a shifted 0x537,
        // leaving a 10-bit remainder.
        for (int i = 14; i >= 10; i--) if (((rem >> i) & 1) != 0) rem ^= (0x537 << (i - 10));
        int bits = ((formatData << 10) | rem) ^ 0x5412;
        // 左上：绕 (8,8) 的竖+横
        for (int i = 0; i <= 5; i++) m[i][8] = bit(bits, i);
        m[7][8] = bit(bits, 6);
        m[8][8] = bit(bits, 7);
        m[8][7] = bit(bits, 8);
        // Skips the timing cell at (8, 6).
        for (int i = 9; i < 15; i++) m[8][14 - i] = bit(bits, i);
        // 第二份：右上横段（bit0..7）、左下竖段（bit8..14）
        for (int i = 0; i < 8; i++) m[8][size - 1 - i] = bit(bits, i);
        for (int i = 8; i < 15; i++) m[size - 15 + i][8] = bit(bits, i);
    }

    private static int bit(int v, int i) {
        return (v >> i) & 1;
    }

    private static void drawCodewords(int[][] m, boolean[][] r, int size, int[] cw) {
        int bitCount = cw.length * 8;
        int bitIdx = 0;
        boolean up = true;
        // Strips two columns wide move right to left and alternate between upward and downward.
        // Reserved cells are passed over without consuming a bit.
        for (int col = size - 1; col >= 1; col -= 2) {
            // At column 6 the strip shifts to 5, so the last strips are (5,4), (3,2) and (1,0).
            if (col == 6) col = 5; // 跳过竖向定时列
            for (int i = 0; i < size; i++) {
                int row = up ? size - 1 - i : i;
                for (int k = 0; k < 2; k++) {
                    int x = col - k;
                    if (r[row][x]) continue;
                    int v = 0;
                    if (bitIdx < bitCount) {
                        // bitIdx >> 3 selects the codeword, and 7 - (bitIdx & 7) reads its bits
                        // from most significant first.
                        v = (cw[bitIdx >> 3] >> (7 - (bitIdx & 7))) & 1;
                        bitIdx++;
                    }
                    // Cells beyond the last codeword bit still get 0 and are masked like the rest.
                    if (((x + row) % 2) == 0) v ^= 1; // 掩码 0: (row+col)%2==0 取反
                    m[row][x] = v;
                }
            }
            up = !up;
        }
    }

    // ---- Reed–Solomon（GF(256)，生成多项式 ∏(x-α^i)）----

    private static int mul(int a, int b) {
        if (a == 0 || b == 0) return 0;
        // Multiplication becomes addition of logarithms.
        return EXP[LOG[a] + LOG[b]];
    }

    private static int[] reedSolomon(int[] data, int ecLen) {
        // Builds the generator one factor (x − α^i) at a time, with coefficients stored highest
        // degree first, so gen[0] is always 1.
        int[] gen = {1};
        for (int i = 0; i < ecLen; i++) {
            int[] ng = new int[gen.length + 1];
            for (int j = 0; j < gen.length; j++) {
                ng[j] ^= gen[j];
                ng[j + 1] ^= mul(gen[j], EXP[i]);
            }
            gen = ng;
        }
        int[] err = new int[ecLen];
        // Shift-register division: each data codeword XOR the leading remainder term gives the
        // factor, and the shifted remainder absorbs factor times the generator's lower terms.
        for (int d : data) {
            int factor = d ^ err[0];
            System.arraycopy(err, 1, err, 0, ecLen - 1);
            err[ecLen - 1] = 0;
            for (int j = 0; j < ecLen; j++) err[j] ^= mul(gen[j + 1], factor);
        }
        return err;
    }

    /**
     * Packs bits most significant first. A partial byte waits in cur and used, and toBytes returns
     * only whole bytes, which is why encode pads to a byte boundary first.
     */
    private static final class BitBuffer {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private int cur = 0, used = 0;

        void append(int value, int n) {
            for (int i = n - 1; i >= 0; i--) {
                cur = (cur << 1) | ((value >> i) & 1);
                if (++used == 8) {
                    out.write(cur);
                    cur = 0;
                    used = 0;
                }
            }
        }

        int bitLength() {
            return out.size() * 8 + used;
        }

        byte[] toBytes() {
            return out.toByteArray();
        }
    }
}
