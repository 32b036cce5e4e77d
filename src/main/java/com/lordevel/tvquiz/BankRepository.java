/*
 * Keeps a local cache of question packs in the app's banks directory and turns it into quiz
 * questions. sync hands doSync to one background thread, which reads the remote index.json and
 * skips downloading when its version matches the cached index. Otherwise it fetches each listed
 * pack through httpGet, checks its SHA-256 and JSON shape, and stores it with writeAtomic; the
 * result is then posted to the main thread. load and countQuestions read whatever pack_*.json
 * files exist and skip any that fail to parse, and every sync branch records its outcome through
 * SettingsStore.setBankStatus.
 */
package com.lordevel.tvquiz;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 题库同步。
 * 单线程执行器：后台拉取 → 逐包校验 SHA-256 → 原子替换 banks/ 下的文件。
 * 任何失败都不删除旧缓存；无源时退化为内置题库。
 */
public final class BankRepository {

    private BankRepository() {}

    /**
     * Only sync uses this executor, so syncs queue in call order and never write the banks
     * directory concurrently.
     */
    private static final ExecutorService POOL = Executors.newSingleThreadExecutor();
    /**
     * Lets onDone run on the UI thread instead of the worker thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Enforced only in httpGet while streaming, so a response is rejected once its running total
     * passes 4,194,304 bytes, whatever length the server announces; cached files are read without
     * a cap.
     */
    private static final int MAX_BYTES = 4 * 1024 * 1024; // 单文件上限 4 MB
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * packs and version describe the index or stored status depending on the branch, questions is
     * always recounted from files on disk, and failed is nonzero only after a download pass.
     */
    public static final class SyncResult {
        public boolean ok;
        public int packs;
        public int questions;
        public String version;
        public String message;
        public int failed;
    }

    public interface Callback { void onDone(SyncResult result); }

    /**
     * Creates the directory on first use; if the listing later comes back null, callers treat it
     * as having no packs.
     */
    private static File dir(Context context) {
        File d = new File(context.getFilesDir(), "banks");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date());
    }

    /** 写入内置离线题库状态；已配置在线源时不覆盖。 */
    public static void installBuiltin(Context context, SettingsStore st) {
        String source = st.bankSource();
        // 若之前是“无源”状态，自动恢复为内置离线题库状态；在线源状态保留。
        boolean wasOffline = "未初始化".equals(source)
                || source.contains("示例")
                || source.contains("本地缓存");
        // An online source such as "在线题库 · host" neither starts with the built-in label nor
        // matches the offline markers, so it returns here untouched.
        if (!source.startsWith("内置离线") && !wasOffline) return;
        QuizDb db = QuizDb.open(context);
        // When the bundled database cannot be opened, the status records zero packs and questions.
        if (db == null) {
            st.setBankStatus("内置离线 SQLite", "-", "-", System.currentTimeMillis(),
                    0, 0, "内置题库加载失败，已回退到参数化生成器");
            return;
        }
        // The whole bundled database counts as one pack, and its question total comes from
        // db.count().
        st.setBankStatus("内置离线 SQLite", db.version(), "-", System.currentTimeMillis(),
                1, db.count(), "完全离线：" + db.knowledgeCount() + " 条纲目 / "
                        + db.count() + " 题 / " + db.subjectCount() + " 学科；在线源需自行配置");
    }

    /**
     * Reads until read returns 0 or -1, then closes the stream, so callers that pass a fresh
     * FileInputStream do not close it themselves.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }

    /**
     * Sums the questions arrays of all cached packs without filtering by grade or edition; a pack
     * that fails to read or parse adds nothing.
     */
    public static int countQuestions(Context context) {
        File[] files = dir(context).listFiles();
        if (files == null) return 0;
        int total = 0;
        for (File f : files) {
            if (!isPack(f)) continue;
            try {
                JSONObject o = new JSONObject(new String(readAll(new FileInputStream(f)), UTF8));
                JSONArray q = o.optJSONArray("questions");
                if (q != null) total += q.length();
            } catch (Exception ignored) {
            }
        }
        return total;
    }

    /** 加载本年级题目，所有学科共用同一版本。 */
    public static List<QuizEngine.Question> load(Context context, int grade, String edition) {
        // Fills all four subject slots with the same edition.
        return load(context, grade, new String[]{edition, edition, edition, edition});
    }

    /** 按学科取各自版态：editions[0]数学/1语文/2英语/3通识，缺省视为通用。 */
    public static List<QuizEngine.Question> load(Context context, int grade, String[] editions) {
        List<QuizEngine.Question> out = new ArrayList<QuizEngine.Question>();
        File[] files = dir(context).listFiles();
        if (files == null) return out;
        for (File f : files) {
            if (!isPack(f)) continue;
            try (FileInputStream in = new FileInputStream(f)) {
                JSONObject o = new JSONObject(new String(readAll(in), UTF8));
                // A pack without a grade field reads as 0 and matches only grade 0.
                if (o.optInt("grade", 0) != grade) continue;
                String edition = o.optString("edition", "*");
                int subjectCode = subjectOf(o.optString("subject", "数学"));
                String want = editionFor(editions, subjectCode);
                // A pack marked "*" or "通用(课标)" passes for any wanted edition; any other pack must
                // equal the edition picked for its subject.
                if (!"*".equals(edition) && !"通用(课标)".equals(edition)
                        && !edition.equals(want)) continue;
                JSONArray qa = o.optJSONArray("questions");
                if (qa == null) continue;
                for (int i = 0; i < qa.length(); i++) {
                    JSONObject q = qa.optJSONObject(i);
                    if (q == null) continue;
                    JSONArray oa = q.optJSONArray("options");
                    // Questions without exactly four options are dropped, and a missing option
                    // string becomes empty.
                    if (oa == null || oa.length() != 4) continue;
                    String[] options = new String[4];
                    for (int j = 0; j < 4; j++) options[j] = oa.optString(j, "");
                    // A missing answerIndex is passed as -1; a null result from fromBank is
                    // skipped rather than added.
                    QuizEngine.Question question = QuizEngine.Question.fromBank(
                            subjectCode,
                            q.optString("topic", "同步题库"), q.optString("text", ""),
                            options, q.optInt("answerIndex", -1), q.optString("explain", ""));
                    if (question != null) out.add(question);
                }
            } catch (Exception ignored) {
                // 单包损坏不影响其余包
            }
        }
        return out;
    }

    /**
     * Requires the pack_ prefix and .json suffix, so index.json and leftover pack_x.json.tmp files
     * are never read as packs.
     */
    private static boolean isPack(File f) {
        return f.isFile() && f.getName().startsWith("pack_") && f.getName().endsWith(".json");
    }

    /**
     * A missing subject defaults to "数学", which gives MATH. Any unknown name maps to OTHER.
     */
    private static int subjectOf(String name) {
        if ("语文".equals(name)) return Subjects.CHINESE;
        if ("英语".equals(name)) return Subjects.ENGLISH;
        if ("数学".equals(name)) return Subjects.MATH;
        return Subjects.OTHER;
    }

    /**
     * With no editions the wanted edition is "通用(课标)", so only packs marked "*" or "通用(课标)" pass
     * the check in load.
     */
    private static String editionFor(String[] editions, int subjectCode) {
        if (editions == null || editions.length == 0) return "通用(课标)";
        int s = Subjects.norm(subjectCode);
        // A normalised subject index past the end of the array falls back to slot 0.
        if (s >= editions.length) s = 0;
        String e = editions[s];
        return e != null ? e : "通用(课标)";
    }

    /** 同步入口：index.json 先读=最新版；逐包下载+SHA-256 校验+原子替换。 */
    public static void sync(final Context appContext, final SettingsStore st,
                            final String baseUrl, final boolean force, final Callback cb) {
        // Network and file work stay off the caller's thread; a null callback is allowed and
        // simply gets no result.
        POOL.execute(new Runnable() {
            @Override
            public void run() {
                final SyncResult res = doSync(appContext, st, baseUrl, force);
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        if (cb != null) cb.onDone(res);
                    }
                });
            }
        });
    }

    private static SyncResult doSync(Context context, SettingsStore st, String baseUrl, boolean force) {
        SyncResult r = new SyncResult();
        long startedAt = System.currentTimeMillis();
        // A null or blank base URL means offline mode rather than an error.
        String base = baseUrl == null ? "" : baseUrl.trim();
        if (base.isEmpty()) {
            // 完全离线优先：无题库源时就是内置题库，不需要失败提示。
            r.ok = true;
            r.version = st.bankVersion();
            r.packs = st.bankPacks();
            r.questions = countQuestions(context);
            r.message = "未配置在线题库源，当前完全离线使用内置 SQLite 题库";
            // The source is labelled "本地缓存", which installBuiltin later treats as offline and may
            // overwrite with the built-in status.
            st.setBankStatus("本地缓存", st.bankVersion(), st.bankUpdated(),
                    startedAt, r.packs, r.questions, r.message);
            return r;
        }
        try {
            byte[] indexBytes = httpGet(join(base, "index.json"));
            JSONObject index = new JSONObject(new String(indexBytes, UTF8));
            // Only schema 1 is accepted; a missing schema reads as 0 and ends in the catch block.
            if (index.optInt("schema", 0) != 1) {
                throw new IOException("index.json schema 不是 1");
            }
            // getString throws when version is missing, which also lands in the catch block.
            String version = index.getString("version");
            String updated = index.optString("updatedAt", "-");
            JSONArray packs = index.optJSONArray("packs");
            if (packs == null) throw new IOException("index.json 缺少 packs");

            // 已是本地最新版：免下载
            String local = readLocalVersion(context);
            // readLocalVersion gives "" when no index is cached or it cannot be parsed; force
            // bypasses this shortcut entirely.
            if (!force && version.equals(local)) {
                r.ok = true;
                r.version = version;
                // Here the count comes from the remote index, not from verified files.
                r.packs = packs.length();
                r.questions = countQuestions(context);
                r.message = "已是最新版本 " + version;
                st.setBankStatus("在线题库 · " + shortHost(base), version, updated,
                        startedAt, r.packs, r.questions, r.message);
                return r;
            }

            File targetDir = dir(context);
            // Holds the file names written in this run, which decides which older packs survive
            // pruning.
            List<String> current = new ArrayList<String>();
            int okPacks = 0, failed = 0;
            for (int i = 0; i < packs.length(); i++) {
                JSONObject pack = packs.optJSONObject(i);
                if (pack == null) { failed++; continue; }
                String id = pack.optString("id", "");
                String url = pack.optString("url", "");
                if (id.isEmpty() || url.isEmpty()) { failed++; continue; }
                try {
                    byte[] body = httpGet(join(base, url));
                    String expect = pack.optString("sha256", "");
                    // A hash that is absent or not 64 characters fails the pack before any
                    // comparison; the hex comparison ignores case.
                    if (expect.length() != 64) throw new IOException("题目包缺少 sha256");
                    if (!expect.equalsIgnoreCase(Hashes.sha256Hex(body))) {
                        throw new IOException("SHA-256 校验不通过");
                    }
                    // 坏包拒绝，旧缓存不受影响
                    JSONObject one = new JSONObject(new String(body, UTF8));
                    JSONArray qa = one.optJSONArray("questions");
                    if (qa == null) throw new IOException("题目包缺少 questions");
                    // Anything outside letters, digits, underscore and hyphen becomes an
                    // underscore, e.g. id "math/g3 v2" is stored as pack_math_g3_v2.json.
                    String safeId = id.replaceAll("[^A-Za-z0-9_-]", "_");
                    writeAtomic(new File(targetDir, "pack_" + safeId + ".json"), body);
                    current.add("pack_" + safeId + ".json");
                    okPacks++;
                } catch (Exception packError) {
                    failed++; // 单包失败不阻断其余包
                }
            }
            // When a pack fails, index.json is not rewritten. The old local version stays, so
            // the next sync downloads again.
            if (okPacks == 0) throw new IOException("所有题目包下载或校验失败（" + failed + " 个）");
            // 全部结束后才更新索引，保证索引与包的一致性；新索引不再列出的旧包随之删除
            if (failed == 0) {
                writeAtomic(new File(targetDir, "index.json"), indexBytes);
                // Pruning runs only after a clean pass: if pack_a and pack_b are cached and the
                // new index lists a and c, both succeeding, pack_b is deleted.
                for (File f : targetDir.listFiles()) if (isPack(f) && !current.contains(f.getName())) f.delete();
            }
            r.ok = true;
            r.version = version;
            // packs counts this run's successes, while questions also includes older pack files
            // that were kept after failures.
            r.packs = okPacks;
            r.questions = countQuestions(context);
            r.failed = failed;
            r.message = "更新到 " + version + "，成功 " + okPacks + " 个包"
                    + (failed > 0 ? "，失败 " + failed + " 个（沿用旧缓存）" : "");
            st.setBankStatus("在线题库 · " + shortHost(base), version, updated,
                    startedAt, r.packs, r.questions, r.message);
        } catch (Exception e) {
            r.ok = false;
            r.version = st.bankVersion();
            r.packs = st.bankPacks();
            r.questions = countQuestions(context);
            r.message = "同步失败（已保留旧缓存）：" + e.getClass().getSimpleName() + ": " + e.getMessage();
            st.setBankStatus(st.bankSource(), st.bankVersion(), st.bankUpdated(),
                    startedAt, r.packs, r.questions, r.message);
        }
        return r;
    }

    private static String readLocalVersion(Context context) {
        File idx = new File(dir(context), "index.json");
        if (!idx.exists()) return "";
        try {
            return new JSONObject(new String(readAll(new FileInputStream(idx)), UTF8)).optString("version", "");
        } catch (Exception e) {
            return "";
        }
    }

    private static String shortHost(String baseUrl) {
        try {
            // Supplies the host for the status label; a malformed URL gets a fixed fallback label.
            return new URL(baseUrl).getHost();
        } catch (Exception e) {
            return "自定义";
        }
    }

    /** 相对路径拼接到基址；绝对地址必须与基址同主机，否则拒绝。 */
    private static String join(String base, String relative) throws IOException {
        // An absolute pack URL must have the same host as the base; a base whose host cannot be
        // parsed rejects every absolute URL.
        if (relative.startsWith("http://") || relative.startsWith("https://")) {
            String baseHost = hostOf(base), relHost = hostOf(relative);
            if (baseHost.isEmpty() || !baseHost.equals(relHost)) {
                throw new IOException("题目包跨主机地址被拒绝");
            }
            return relative;
        }
        String b = base.endsWith("/") ? base : base + "/";
        return b + (relative.startsWith("/") ? relative.substring(1) : relative);
    }

    private static String hostOf(String url) {
        try {
            // Returns "" for a malformed URL, which makes every host comparison fail.
            return new URL(url).getHost();
        } catch (Exception e) {
            return "";
        }
    }

    /** 连接 8 秒 / 读取 15 秒超时 + 最多 3 次同主机重定向 + 4MB 封顶。 */
    private static byte[] httpGet(String url) throws IOException {
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            throw new IOException("仅支持 http/https 题库源");
        }
        String originHost = hostOf(url);
        // Allows at most four requests: the first plus three redirects. A redirect received on hop
        // 3 throws instead.
        for (int hop = 0; hop <= 3; hop++) {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            InputStream in = null;
            try {
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(15000);
                conn.setRequestMethod("GET");
                // Redirects are followed by hand so each target host can be checked before it is
                // contacted.
                conn.setInstanceFollowRedirects(false);
                conn.setRequestProperty("Accept", "application/json");
                int code = conn.getResponseCode();
                if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
                    if (hop == 3) throw new IOException("重定向次数超过 3 次");
                    String location = conn.getHeaderField("Location");
                    if (location == null || location.isEmpty()) throw new IOException("重定向缺少 Location");
                    // A relative Location resolves against the current URL, and the new host must
                    // equal the first request's host, not just the previous hop's.
                    url = new URL(new URL(url), location).toString();
                    if (originHost.isEmpty() || !originHost.equals(hostOf(url))) {
                        throw new IOException("重定向跨主机地址被拒绝");
                    }
                    continue;
                }
                // Any other status, including other 2xx codes, fails the download.
                if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code);
                in = conn.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int total = 0, n;
                while ((n = in.read(buf)) > 0) {
                    total += n;
                    if (total > MAX_BYTES) throw new IOException("文件超过 4MB");
                    out.write(buf, 0, n);
                }
                return out.toByteArray();
            } finally {
                if (in != null) try { in.close(); } catch (Exception ignored) {}
                conn.disconnect();
            }
        }
        throw new IOException("重定向次数超过 3 次");
    }

    /** 原子替换：先写同目录 .tmp + fsync，再 rename（同卷原子）；失败不破坏旧文件。 */
    private static void writeAtomic(File target, byte[] data) throws IOException {
        // The temp file sits beside the target so the rename stays on the same volume.
        File tmp = new File(target.getParentFile(), target.getName() + ".tmp");
        try {
            try (FileOutputStream fos = new FileOutputStream(tmp)) {
                fos.write(data);
                fos.flush();
                fos.getFD().sync();
            }
            // The old file is removed first, so for a short moment the target does not exist on
            // disk.
            if (target.exists() && !target.delete()) {
                throw new IOException("无法替换旧缓存");
            }
            if (!tmp.renameTo(target)) {
                // 重命名失败时回退：直接写目标文件再删除临时文件
                try (FileOutputStream out = new FileOutputStream(target)) {
                    out.write(data);
                    out.flush();
                }
                tmp.delete();
            }
        } catch (Throwable e) {
            tmp.delete();
            throw e;
        }
    }
}
