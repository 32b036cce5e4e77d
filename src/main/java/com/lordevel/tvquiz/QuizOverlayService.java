/*
 * Runs a foreground service that counts down a viewing interval once a second and, when the count
 * reaches zero, covers the screen with a full-screen quiz window that must be answered before
 * viewing continues. Commands arrive through onStartCommand as start, stop, quiz-now, reload and
 * sync actions; startGuard loads settings through reload and posts the tick runnable, and tick
 * calls showQuiz when remainSec runs out. showQuiz draws a question and adds its view through the
 * channel chosen by OverlayChannel.pick, either a window-manager overlay or the accessibility
 * service. Answers come back through the view listener into answer, which applies the unlock,
 * round and cooldown policies and then either swaps the question or calls grantUnlock, after which
 * finishQuiz hides the window and restarts the countdown. Static volatile fields publish running,
 * showing and countdown state to other components, and all timers and delayed work run on a
 * main-looper Handler.
 */
package com.lordevel.tvquiz;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;

public class QuizOverlayService extends Service {

    /**
     * Intent actions read by onStartCommand; an intent with no action, or a null intent, is
     * handled as ACTION_START.
     */
    public static final String ACTION_START = "com.lordevel.tvquiz.START";
    public static final String ACTION_STOP = "com.lordevel.tvquiz.STOP";
    public static final String ACTION_QUIZ_NOW = "com.lordevel.tvquiz.QUIZ_NOW";
    public static final String ACTION_RELOAD = "com.lordevel.tvquiz.RELOAD";
    public static final String ACTION_SYNC = "com.lordevel.tvquiz.SYNC";
    /** 拉起守护的来源 */
    public static final String EXTRA_VIA = "com.lordevel.tvquiz.VIA";
    /**
     * Carries a token from SettingsStore.issueStopToken; onStartCommand consumes it and passes
     * whether it was accepted to GuardPolicy.allowStop.
     */
    public static final String EXTRA_STOP_TOKEN = "com.lordevel.tvquiz.STOP_TOKEN";

    private static final String CHANNEL = "tvquiz_guard";
    /**
     * startForeground is called with this one id on every command, so repeated calls replace the
     * single guard notification instead of adding new ones.
     */
    private static final int NOTIF_ID = 1;
    private static final String TAG = "PoHW.Guard";
    /** 弹题窗口失去焦点时的最多重试次数（每次 200ms） */
    private static final int FOCUS_RETRY_MAX = 6;

    /**
     * Set true only in startGuard after a usable channel is found; ensureRunning reads it to skip
     * a start request when the guard is already up.
     */
    private static volatile boolean running = false;
    /**
     * Set true only after addQuizView succeeds; while it is true, tick stops counting down.
     */
    private static volatile boolean quizShowing = false;
    /**
     * Seconds left before the next quiz; tick decrements it only while no quiz is showing, and
     * showQuiz fires once it reaches zero or below.
     */
    private static volatile int remainSec = 0;
    /** 练习模式：到点不弹题，重新计时。 */
    private static volatile boolean practiceMode = false;
    /** 当前活着的实例，供静态回调 hideQuiz（通道失效时隐藏题目） */
    private static volatile QuizOverlayService serviceInstance = null;

    private SettingsStore st;
    private WindowManager wm;
    private SpeechReader speech;
    private QuizEngine engine;
    private MediaPauseController media;

    private OverlayQuizView quizView;
    /**
     * The question on screen; answer checks the chosen option against its answerIndex, and
     * swapQuestion replaces it.
     */
    private QuizEngine.Question current;
    /** 弹题所用通道，决定 add/update/remove 走哪里 */
    private int quizChannel = OverlayChannel.NONE;
    /**
     * Set by ACTION_QUIZ_NOW and consumed by the next showQuiz call, which then skips the schedule
     * check.
     */
    private boolean forceNextQuiz = false;
    /**
     * Default of 600 seconds, replaced by the stored interval on every reload.
     */
    private int interval = 600;
    /**
     * Key of the last question drawFresh returned; drawFresh rejects a draw whose key matches it,
     * so the same question never appears twice in a row.
     */
    private String lastKey = "";

    /**
     * Wall-clock time in milliseconds of the next automatic bank sync; tick compares it against
     * System.currentTimeMillis.
     */
    private long nextSyncAt = 0;
    private final Handler handler = new Handler(Looper.getMainLooper());

    // 刷题机制（由设置决定）
    private UnlockPolicy unlock = new UnlockPolicy(1);
    /**
     * 1 unlocks after a streak counted by unlock, and 2 plays a group counted by round; answer
     * unlocks on the first correct answer for any other value, while metaFor labels every value
     * except 0 and 1 as a group.
     */
    private int roundMode = 2;
    private RoundPolicy round = new RoundPolicy(RoundPolicy.DEFAULT_TARGET, RoundPolicy.DEFAULT_PASS_PERCENT);
    /**
     * Keys of questions already shown in the current group; swapQuestion redraws when it gets one
     * of these, and it is cleared when a group or quiz ends.
     */
    private final HashSet<String> usedInRound = new HashSet<>();
    /**
     * Hint kept for the delayed swap, so that the message from the wrong answer is shown when
     * pendingSwapTask finally runs.
     */
    private String pendingSwapHint = null;
    /** 答错冷却 */
    private final CooldownPolicy cooldown = new CooldownPolicy();
    private boolean strictOneShot = false;
    private boolean cooldownEnabled = false;
    private boolean knowledgeOnly = false;
    private int difficultyLevel = 0;
    /** 答对后自动继续观看，不等用户确认 */
    private boolean autoContinue = true;

    /** 答错冷却中：把下一题推迟到冷却结束，期间答对可直接继续 */
    private boolean pendingSwap = false;
    /**
     * Posted by answer with a delay equal to the cooldown; the swap happens only if a quiz is
     * still on screen, so a quiz finished during the wait is left alone.
     */
    private final Runnable pendingSwapTask = new Runnable() {
        @Override
        public void run() {
            pendingSwap = false;
            if (quizShowing && quizView != null) {
                String h = pendingSwapHint;
                pendingSwapHint = null;
                swapQuestion(h);
            }
        }
    };

    /** 弹题窗口焦点恢复状态 */
    private int focusRetry = 0;
    /**
     * True while the focusCheck loop is active, so further focus-lost events do not restart it and
     * reset its retry count.
     */
    private boolean focusRecovering = false;
    /**
     * Limits the focus recovery to one overlay rebuild for each shown quiz; showQuiz resets it.
     */
    private boolean overlayRebuilt = false;

    /** 系统对话框关闭（如按 Home）时重建遮罩，重新拿回焦点。 */
    private final BroadcastReceiver homeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            // Checked once here and again inside the posted runnable, because the quiz may be
            // hidden between receiving the broadcast and running the rebuild.
            if (quizShowing && quizView != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (quizShowing && quizView != null) rebuildOverlay();
                    }
                });
            }
        }
    };
    private boolean homeReceiverRegistered = false;

    /**
     * Passes the view's answer, continue, focus and speech events to the matching service methods.
     */
    private final OverlayQuizView.Listener listener = new OverlayQuizView.Listener() {
        @Override
        public void onAnswer(int index) {
            answer(index);
        }

        @Override
        public void onContinue() {
            finishQuiz();
        }

        @Override
        public void onWindowFocus(boolean hasFocus) {
            onQuizWindowFocus(hasFocus);
        }

        @Override
        public void onSpeakRequest(int optionIndex) {
            speakCurrent(optionIndex);
        }

        @Override
        public void onSpeakAll(int optionIndex) {
            speakAll(optionIndex);
        }
    };

    /**
     * Polls window focus every 200 ms, re-applying the layout params up to FOCUS_RETRY_MAX times,
     * which is about 1.2 s with 6 tries. It then rebuilds the overlay once and checks again 300 ms
     * later; if focus is still missing after that rebuild, it stops and leaves the quiz visible.
     */
    private final Runnable focusCheck = new Runnable() {
        @Override
        public void run() {
            if (!quizShowing || quizView == null) return;
            if (quizView.hasWindowFocus()) {
                focusRetry = 0;
                focusRecovering = false;
                quizView.focusFirst();
            } else {
                focusRecovering = true;
                if (focusRetry >= FOCUS_RETRY_MAX) {
                    if (!overlayRebuilt) {
                        overlayRebuilt = true;
                        // 重试用尽：重建一次遮罩
                        rebuildOverlay();
                        focusRetry = 0;
                        handler.postDelayed(this, 300);
                        return;
                    }
                    // 重建后仍拿不到焦点：保留题目显示，不再重试
                    Log.w(TAG, "cannot regain overlay window focus; keeping quiz visible");
                    focusRecovering = false;
                    return;
                }
                focusRetry++;
                try {
                    // Re-applies the layout params through the same channel the view was added on,
                    // which gives the window manager another chance to hand focus back to the
                    // view.
                    updateQuizViewLayout(quizView.view());
                } catch (Exception e) {
                    Log.w(TAG, "focus updateViewLayout failed", e);
                }
                handler.postDelayed(this, 200);
            }
        }
    };

    // ---------------- 对外状态查询 ----------------

    public static boolean isRunning() {
        return running;
    }

    public static boolean isQuizShowing() {
        return quizShowing;
    }

    public static int remainSec() {
        return remainSec;
    }

    /**
     * 按门控申请启动守护前台服务：已运行、守护未开、不允许启动或无可用弹题通道时不启动。
     */
    public static void ensureRunning(Context ctx, String via) {
        // The gates run in this order: already running, guard switch off, GuardPolicy refusing
        // because of PIN state, then no usable overlay channel; any of them ends the request
        // without starting the service.
        if (running) return;
        SettingsStore s = new SettingsStore(ctx);
        if (!s.guardEnabled()) return;
        if (!GuardPolicy.canStartGuard(s.hasPin())) return;
        // Below API 23 the overlay permission comes with installation, so Settings.canDrawOverlays
        // is only consulted from M onward.
        boolean overlayOk = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(ctx);
        if (OverlayChannel.pick(overlayOk, GuardAccessibilityService.canHost(),
                Build.VERSION.SDK_INT) == OverlayChannel.NONE) return;
        Intent i = new Intent(ctx, QuizOverlayService.class)
                .setAction(ACTION_START);
        if (via != null) i.putExtra(EXTRA_VIA, via);
        try {
            // From API 26 a background start needs startForegroundService, which requires the
            // service to call startForeground promptly; this is why onStartCommand enters the
            // foreground before anything else.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i);
            else ctx.startService(i);
            // The start source is stored only after the start call returned without throwing.
            s.lastStartVia(via == null ? "unknown" : via);
        } catch (Exception e) {
            Log.w(TAG, "revive refused: " + e.getClass().getSimpleName());
        }
    }

    /** 向服务发送关闭命令；withToken 为 true 时附带一次性关闭令牌。 */
    public static void requestStop(Context ctx, boolean withToken) {
        Intent i = new Intent(ctx, QuizOverlayService.class);
        i.setAction(ACTION_STOP);
        if (withToken) {
            SettingsStore s = new SettingsStore(ctx);
            // The token is issued and stored before the intent is sent, so the service can match
            // it when consumeStopToken runs.
            i.putExtra(EXTRA_STOP_TOKEN, s.issueStopToken());
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i);
            else ctx.startService(i);
        } catch (Exception e) {
            Toast.makeText(ctx, "关闭守护失败：" + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /** 练习模式开关：开启时到点不弹题。 */
    public static void setPracticeMode(boolean on) {
        // Held only in this static field, so the setting lasts only as long as the process.
        practiceMode = on;
    }

    public static boolean isPracticeMode() {
        return practiceMode;
    }

    // ---------------- 生命周期 ----------------

    @Override
    public void onCreate() {
        super.onCreate();
        // Published for onOverlayChannelLost and cleared again in onDestroy.
        serviceInstance = this;
        st = new SettingsStore(this);
        wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        media = new MediaPauseController(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 先进入前台，保证服务能常驻
        boolean fgOk = enterForeground();
        // A null intent, as delivered when a sticky service is restarted by the system, falls back
        // to ACTION_START.
        String act = intent != null && intent.getAction() != null
                ? intent.getAction() : ACTION_START;

        // The stop branch runs before the foreground check, so a stop request is still handled
        // when startForeground failed.
        if (ACTION_STOP.equals(act)) {
            String token = intent == null ? null : intent.getStringExtra(EXTRA_STOP_TOKEN);
            boolean unlocked = st.consumeStopToken(token);
            if (!GuardPolicy.allowStop(st.hasPin(), unlocked)) {
                Toast.makeText(this, "已设置家长密码：请在 APP 内验证后才能关闭守护",
                        Toast.LENGTH_LONG).show();
                // If the service was started only to deliver this refused stop, it leaves the
                // foreground and stops; a running guard keeps going as a sticky service.
                if (!running) {
                    leaveForeground();
                    stopSelf();
                }
                return running ? START_STICKY : START_NOT_STICKY;
            }
            stopAll();
            return START_NOT_STICKY;
        }

        if (!fgOk) {
            // 拿不到前台状态：关闭守护开关并停止服务
            Log.e(TAG, "startForeground failed, guard cannot stay resident");
            Toast.makeText(this, "前台服务启动失败，答题守护无法常驻",
                    Toast.LENGTH_LONG).show();
            // Turning the guard switch off here makes ensureRunning return early instead of
            // starting a service that cannot stay resident.
            st.guardEnabled(false);
            leaveForeground();
            stopSelf();
            return START_NOT_STICKY;
        }

        if (!GuardPolicy.canStartGuard(st.hasPin())) {
            Toast.makeText(this, "首次使用请先在 APP 内设置家长密码，再开启守护",
                    Toast.LENGTH_LONG).show();
            st.guardEnabled(false);
            leaveForeground();
            stopSelf();
            return START_NOT_STICKY;
        }

        if (!running) startGuard();
        // startGuard leaves running false when no channel is available, so this branch tears down
        // the service that was started only to try.
        if (!running) {
            leaveForeground();
            stopSelf();
            return START_NOT_STICKY;
        }

        // Bypasses the countdown and the schedule, but practice mode still skips the quiz and a
        // quiz already on screen is kept.
        if (ACTION_QUIZ_NOW.equals(act)) {
            forceNextQuiz = true;
            showQuiz();
        } else if (ACTION_RELOAD.equals(act)) {
            reload(false);
            // Only shortens the pending countdown; with remainSec 500 and a new interval of 300 it
            // becomes 300, while a longer interval takes effect after the next quiz.
            if (!quizShowing) remainSec = Math.min(remainSec, interval);
        } else if (ACTION_SYNC.equals(act)) {
            syncNow(true);
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** 用户从最近任务划掉 → 2s 后拉回 */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Asks GuardWatchdog to restart the service 2000 ms after the task is removed from
        // recents.
        GuardWatchdog.scheduleRestart(this, 2000L);
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Pending runnables are removed before hideQuiz so none of them can run against a
        // torn-down quiz; running is cleared but the stored guard switch is left on, unlike
        // stopAll.
        serviceInstance = null;
        if (homeReceiverRegistered) {
            try { unregisterReceiver(homeReceiver); } catch (Exception ignored) {}
            homeReceiverRegistered = false;
        }
        handler.removeCallbacks(tick);
        handler.removeCallbacks(focusCheck);
        handler.removeCallbacks(pendingSwapTask);
        hideQuiz();
        if (media != null) media.release();
        if (speech != null) speech.close();
        running = false;
        leaveForeground();
        super.onDestroy();
    }

    /** 进入前台。返回 false 表示 startForeground 抛异常。 */
    private boolean enterForeground() {
        try {
            startForeground(NOTIF_ID, buildNotification());
            return true;
        } catch (Exception e) {
            Log.e(TAG, "startForeground failed", e);
            return false;
        }
    }

    /** 退出前台并移除通知。 */
    private void leaveForeground() {
        try {
            // Passing true also removes the ongoing notification.
            stopForeground(true);
        } catch (Exception e) {
            Log.w(TAG, "stopForeground failed", e);
        }
    }

    private boolean canDraw() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this);
    }

    // ---------------- 启动 / 停止 ----------------

    /** 启动守护：没有可用弹题通道时拒绝启动并提示。 */
    private void startGuard() {
        // 悬浮窗与无障碍皆不可用：发通知并提示重新授权
        if (OverlayChannel.pick(canDraw(), GuardAccessibilityService.canHost(),
                Build.VERSION.SDK_INT) == OverlayChannel.NONE) {
            // The guard switch stays on even though starting is refused; running remains false, so
            // onStartCommand then stops the service.
            st.guardEnabled(true);
            st.lastStartVia("blocked_no_channel");
            GuardNotice.overlayRevoked(this);
            Toast.makeText(this,
                    "暂无可用弹题通道：请重新授权悬浮窗或开启无障碍服务",
                    Toast.LENGTH_LONG).show();
            return;
        }
        running = true;
        st.guardEnabled(true);

        // 监听系统对话框关闭，以便重建遮罩
        if (!homeReceiverRegistered) {
            try {
                registerReceiver(homeReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                homeReceiverRegistered = true;
            } catch (Exception e) {
                Log.w(TAG, "home receiver register failed", e);
            }
        }
        // Schedules both the job-based and the alarm-based GuardWatchdog paths.
        GuardWatchdog.schedule(this);
        GuardWatchdog.scheduleAlarm(this);

        // reload(true) installs the built-in bank and brings the first sync forward to 5 s; it
        // also sets cooldownEnabled, which restoreCooldown reads next, so this order is needed.
        reload(true);
        int restoredCooldown = restoreCooldown();
        // A cooldown that outlived a restart can only lengthen the first wait; with interval 600
        // and 900 s of cooldown left, the first quiz comes after 900 s.
        remainSec = Math.max(interval, restoredCooldown);
        // Removing any queued tick first keeps a repeated start from running two tick loops at
        // once.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, 1000);
        Toast.makeText(this, "答题守护已开启，切到其他应用也会按时弹题",
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Clears the guard switch so ensureRunning will not start the guard again; stopSelf then leads
     * to onDestroy, which does the remaining cleanup.
     */
    private void stopAll() {
        handler.removeCallbacks(tick);
        handler.removeCallbacks(focusCheck);
        hideQuiz();
        if (media != null) media.release();
        running = false;
        st.guardEnabled(false);
        leaveForeground();
        stopSelf();
        Toast.makeText(this, "答题守护已关闭", Toast.LENGTH_SHORT).show();
    }

    private Notification buildNotification() {
        Notification.Builder b = NotifCompat.builder(this, CHANNEL);
        b.setSmallIcon(R.drawable.ic_stat_quiz)
                .setContentTitle(getString(R.string.guard_notification_title))
                .setContentText(getString(R.string.guard_notification_text))
                .setOngoing(true);
        return b.build();
    }

    private String[] editions() {
        // 各学科统一使用"通用(课标)"版本
        String[] ed = new String[Subjects.COUNT];
        // One entry per subject index from 0 to Subjects.COUNT - 1.
        for (int i = 0; i < Subjects.COUNT; i++) ed[i] = "通用(课标)";
        return ed;
    }

    /**
     * Rebuilds every policy and the engine from the stored settings, so any streak or group
     * progress kept in those objects is lost; the persisted cooldown record is left for
     * restoreCooldown.
     */
    private void reload(boolean installBuiltin) {
        if (installBuiltin) BankRepository.installBuiltin(this, st);
        interval = st.intervalSec();
        unlock = new UnlockPolicy(st.unlockStreak());
        roundMode = st.roundMode();
        round = new RoundPolicy(st.questionsPerRound(), st.passPercent());
        strictOneShot = st.strictOneShot();
        cooldownEnabled = st.cooldownEnabled();
        knowledgeOnly = st.questionSource() == 1;
        difficultyLevel = st.difficultyLevel();
        autoContinue = st.autoContinueOnCorrect(); // 每次 reload 同步，改设置后生效
        cooldown.reset();
        engine = new QuizEngine(st.grade(), st.edition(),
                st.weight(Subjects.MATH), st.weight(Subjects.CHINESE), st.weight(Subjects.ENGLISH),
                st.weight(Subjects.OTHER));
        engine.setAllSubjects(st.allSubjects());
        engine.setKnowledgeOnly(knowledgeOnly);
        engine.setDifficultyLevel(difficultyLevel);
        engine.setStudyScope(SyllabusAssets.get(this), st.termIndex(),
                st.unitLimit());
        engine.setEditionMode(st.editionMode());
        // 题库数据库：优先使用已打开的连接
        QuizDb ready = QuizDb.peek();
        if (ready != null) {
            engine.setDb(ready);
        } else {
            // 尚未打开：在后台线程打开，完成后交给引擎
            final Context app = getApplicationContext();
            // Opening the question database and the wrong-answer book happens off the main thread;
            // the result is posted back and handed to whichever engine is current at that moment,
            // and dropped if the guard has stopped.
            new Thread(new Runnable() { public void run() {
                final QuizDb db = QuizDb.open(app);
                WrongBook.open(app);
                handler.post(new Runnable() { public void run() {
                    if (running && engine != null) engine.setDb(db);
                }});
            }}, "pohw-db-open").start();
        }
        // The bank is loaded on the calling thread, before sync scheduling.
        List<QuizEngine.Question> bank = BankRepository.load(this, st.grade(), editions());
        engine.setBank(bank);
        // 首次启动 5 秒后同步题库，否则按同步间隔
        nextSyncAt = System.currentTimeMillis() + (installBuiltin ? 5_000 : st.syncIntervalMs());
    }

    private void syncNow(boolean force) {
        // The callback either swaps in the reloaded bank or reloads everything, and in both cases
        // checks running first, because the guard may have stopped while the sync was in progress.
        BankRepository.sync(getApplicationContext(), st, st.bankUrl(), force,
                new BankRepository.Callback() {
                    @Override
                    public void onDone(BankRepository.SyncResult result) {
                        // 题在屏上时只换题库，不重置本组与连对进度
                        if (running && quizShowing) {
                            // Only the bank is replaced so the streak, the group and the cooldown
                            // survive; reload would rebuild the policies and also reschedule
                            // nextSyncAt.
                            engine.setBank(BankRepository.load(QuizOverlayService.this, st.grade(), editions()));
                        } else if (running) reload(false);
                    }
                });
    }

    /**
     * 取一道"和上一题不同、且能完整显示在电视一屏内"的题。
     * 最多尝试 12 次，取不到返回 null。
     */
    private QuizEngine.Question drawFresh() {
        // Each of the 12 attempts rejects a repeat of lastKey or a question whose stem or options
        // do not fit one TV screen; a null from the engine ends the search at once.
        for (int i = 0; i < 12; i++) {
            if (engine == null) return null;
            QuizEngine.Question q = engine.next();
            if (q == null) return null;
            String key = q.key();
            if (!key.equals(lastKey)
                    && QuizTextSizer.optionsFitTv(q.options)
                    && QuizTextSizer.questionFitTv(q.text)) {
                lastKey = key;
                return q;
            }
        }
        return null;
    }

    /**
     * Builds the grade, subject and unlock text shown above the question; with interval 600 and a
     * required streak of 3 the gate reads as three correct in a row for 600 seconds. In group mode
     * the question number is capped at the target, so with a target of 5 it shows 5 after both 4
     * and 5 answers.
     */
    private String metaFor(QuizEngine.Question q) {
        String gate;
        if (roundMode == 1) {
            int n = unlock.required();
            gate = n > 1 ? "连续答对 " + n + " 题解锁 " + interval + " 秒" : "答对解锁 " + interval + " 秒";
        } else if (roundMode == 0) {
            gate = "答对解锁 " + interval + " 秒";
        } else {
            gate = "一组 " + round.target() + " 题 · 需答对 " + round.minCorrect()
                    + " 题 · 当前第 " + Math.min(round.answered() + 1, round.target()) + " 题";
        }
        return st.gradeLabel() + " · " + Subjects.name(q.subject) + " · " + gate;
    }

    /**
     * Created lazily on first speech request; every state change is written to settings so the
     * view's read hint can show it.
     */
    private SpeechReader speechReader() {
        if (speech == null) {
            speech = SpeechReader.get(this, new SpeechReader.StateListener() {
                public void onState(int state) { st.ttsState(state); }
            });
        }
        return speech;
    }

    /**
     * Reads the stem and then the given option; an index outside 0 to 3, beyond the option array
     * or pointing at a null option reads only the stem. This path ignores readMode, unlike
     * speakCurrent.
     */
    private void speakAll(int optionIndex) {
        QuizEngine.Question q = current;
        if (q == null) return;
        SpeechReader reader = speechReader();
        if (reader.state() != SpeechReader.STATE_READY) {
            if (quizView != null) quizView.showSpeakUnavailable();
            return;
        }
        StringBuilder sb = new StringBuilder();
        if (q.text != null) sb.append(q.text);
        if (optionIndex >= 0 && optionIndex < 4
                && q.options != null
                && optionIndex < q.options.length
                && q.options[optionIndex] != null) {
            sb.append("。选项：").append(q.options[optionIndex]);
        }
        reader.speak(sb.toString());
    }

    /**
     * readMode 0 turns this off. A valid option index reads that option instead of the stem, and
     * an index of -1 reads the stem; a null or empty text and a reader that is not ready stay
     * silent.
     */
    private void speakCurrent(int optionIndex) {
        if (st.readMode() == 0) return;
        QuizEngine.Question q = current;
        if (q == null) return;
        SpeechReader reader = speechReader();
        if (reader.state() != SpeechReader.STATE_READY) return;
        String text = q.text;
        if (optionIndex >= 0 && optionIndex < 4
                && q.options != null
                && optionIndex < q.options.length) {
            text = q.options[optionIndex];
        }
        if (text != null && text.length() > 0) reader.speak(text);
    }

    // ---------------- 心跳 ----------------

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!running) return;
            // 无障碍通道失效时收起题目
            if (quizShowing && quizChannel == OverlayChannel.ACCESSIBILITY
                    && !GuardAccessibilityService.canHost()) {
                hideQuiz();
            }
            if (!quizShowing) {
                remainSec--;
                if (remainSec <= 0) showQuiz();
            }
            // 到点同步题库
            long nowMs = System.currentTimeMillis();
            // An empty bank URL turns automatic sync off; nextSyncAt is moved forward before the
            // sync starts, so a slow sync is not started again on every tick.
            if (nowMs >= nextSyncAt && !st.bankUrl().isEmpty()) {
                nextSyncAt = nowMs + st.syncIntervalMs();
                syncNow(false);
            }
            handler.postDelayed(this, 1000);
        }
    };

    // ---------------- 出题 / 作答 ----------------

    private void showQuiz() {
        // 取出并清除手动触发标记
        boolean manual = forceNextQuiz;
        forceNextQuiz = false;
        if (practiceMode) { remainSec = interval; return; } // 练习模式：本次跳过、周期照常
        // Skips the draw when a quiz is already on screen, for example after a quiz-now request.
        if (quizShowing) return;
        // 非手动触发时按作息计划判断是否允许弹题
        if (!manual && !SchedulePolicy.decide(System.currentTimeMillis(),
                TimeZone.getDefault(), st.scheduleConfig(), HolidayAssets.get(this)).allowed) {
            // Setting 1 makes the next tick decrement to 0 and call showQuiz again, so the
            // schedule is checked every second until quizzes are allowed.
            remainSec = 1;
            return;
        }
        // 没有可用通道：不弹题，下个周期再试
        if (OverlayChannel.pick(canDraw(), GuardAccessibilityService.canHost(),
                Build.VERSION.SDK_INT) == OverlayChannel.NONE) {
            st.lastStartVia("blocked_no_channel");
            GuardNotice.overlayRevoked(this);
            remainSec = interval;
            return;
        }
        // The engine is rebuilt if it is missing, before drawing.
        if (engine == null) reload(false);
        // A null result from drawFresh means no fitting question came up, so the quiz is skipped
        // for one interval.
        current = drawFresh();
        if (current == null) {
            remainSec = interval;
            Toast.makeText(this, "题库暂不可用，稍后重试", Toast.LENGTH_SHORT).show();
            return;
        }
        st.bumpQuestioned(); // 统计出题数
        final OverlayQuizView view = new OverlayQuizView(this, listener);
        view.setStrict(strictOneShot);
        // Each new quiz starts with a fresh streak, a fresh group and an empty used-key set that
        // holds only the first question.
        unlock.reset();
        round.reset();
        usedInRound.clear();
        usedInRound.add(current.key());
        pendingSwapHint = null;
        cancelPendingSwap();
        view.bind(current, metaFor(current));
        view.setReadHint(st.readMode(), st.ttsState());
        // 自动朗读模式：出题即读题干
        if (st.readMode() == 2) speakCurrent(-1);
        // Assigned before the view is added so that removeOverlayNow in the catch below can find
        // and remove it.
        quizView = view;

        // Resets all focus-recovery state from the previous quiz, including the one-rebuild limit.
        focusRetry = 0;
        focusRecovering = false;
        overlayRebuilt = false;
        handler.removeCallbacks(focusCheck);
        try {
            // A false return from addQuizView is turned into an exception so that both failure
            // paths share the cleanup below.
            if (!addQuizView(view.view())) throw new IllegalStateException("no overlay channel");
            quizShowing = true;
            // 布局完成后把焦点放到答题区
            view.view().post(new Runnable() {
                @Override
                public void run() {
                    if (quizShowing && quizView == view) view.focusFirst();
                }
            });
        } catch (Exception ex) {
            // 遮罩加不上：撤掉并提示，下个周期再试
            quizShowing = false;
            removeOverlayNow();
            remainSec = interval;
            Toast.makeText(this, "无法显示答题遮罩：" + ex.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }
        // Media is paused only after the overlay was actually added.
        if (media != null) media.quizShown(st);
    }

    /**
     * Picks TYPE_ACCESSIBILITY_OVERLAY for the accessibility channel, otherwise
     * TYPE_APPLICATION_OVERLAY from API 26 and TYPE_PHONE below it; the window is full screen and
     * dims what lies behind it.
     */
    private WindowManager.LayoutParams buildParams(int channel) {
        int type;
        if (channel == OverlayChannel.ACCESSIBILITY) {
            // 无障碍通道使用无障碍遮罩类型，无需悬浮窗权限
            type = WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY;
        } else {
            type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_PHONE;
        }
        WindowManager.LayoutParams p = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                type,
                WindowManager.LayoutParams.FLAG_DIM_BEHIND
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        // 清除 FLAG_NOT_FOCUSABLE，让遥控按键能进入答题窗口
        p.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        p.gravity = Gravity.TOP | Gravity.LEFT;
        // Dims the content behind the window to 88 percent.
        p.dimAmount = 0.88f;
        return p;
    }

    /**
     * 答题窗口焦点变化：拿到焦点就聚焦答题区；失去焦点且未在恢复中，则稍后检查并尝试恢复。
     */
    private void onQuizWindowFocus(boolean hasFocus) {
        // Ignored once the quiz is gone, which includes the moment removeOverlayNow clears
        // quizView before removing the window.
        if (!quizShowing || quizView == null) return;
        if (hasFocus) {
            handler.removeCallbacks(focusCheck); // 拿到焦点 → 停止恢复循环
            focusRetry = 0;
            focusRecovering = false;
            quizView.focusFirst();
        } else if (!focusRecovering) {
            // Removing first keeps a single pending focusCheck; a loss that arrives while recovery
            // is already running is ignored.
            handler.removeCallbacks(focusCheck);
            handler.postDelayed(focusCheck, 200);
        }
    }

    /**
     * Removes and re-adds the same view object. The removal uses the old quizChannel before
     * addQuizView picks the channel again, so the view can move to a different channel.
     */
    private void rebuildOverlay() {
        if (wm == null || quizView == null) return;
        final View v = quizView.view();
        try {
            removeQuizViewImmediate(v);
        } catch (Exception e) {
            Log.w(TAG, "rebuild remove failed", e);
        }
        try {
            if (!addQuizView(v)) throw new IllegalStateException("no overlay channel");
            // 重新加入后，下一帧把焦点放回答题区
            v.post(new Runnable() { public void run() {
                if (quizShowing && quizView != null) quizView.focusFirst();
            }});
        } catch (Exception e) {
            // 加不回去：与通道断开一样收起题目，倒计时继续
            Log.w(TAG, "rebuild add failed", e);
            // A failed re-add is handled like a lost channel: the quiz is hidden and remainSec is
            // left as it was.
            hideQuiz();
        }
    }

    /**
     * QuizFlow decides how many wrong attempts each question allows; this method turns its result
     * into progress, cooldown, a question swap or an unlock.
     */
    private void answer(int optionIndex) {
        if (!quizShowing || current == null || quizView == null) return;
        QuizFlow flow = quizView.flow();
        // IGNORE is ignored and CORRECT is treated as correct. SWAP means wrong with attempts used
        // up, and any other value means wrong with attempts left.
        int result = flow.submit(optionIndex, current.answerIndex);
        if (result == QuizFlow.IGNORE) return;
        boolean exhausted = result == QuizFlow.SWAP;

        // A correct answer drops any delayed swap and clears both the in-memory and the stored
        // cooldown before the mode rules run.
        if (result == QuizFlow.CORRECT) {
            st.bumpCorrect(); // 统计答对数
            cancelPendingSwap();
            cooldown.reset();
            st.clearCooldown();
            if (roundMode == 1) {
                // In streak mode a correct answer unlocks only once onCorrect reports the streak
                // complete; until then a new question is shown together with the progress text.
                if (!unlock.onCorrect()) { // 连对没攒够 → 换新题继续
                    swapQuestion(unlock.progress());
                    return;
                }
            } else if (roundMode == 2) { // 一组刷题：按组结算
                int act = round.onAnswer(true);
                // CONTINUE means the group goes on and FAIL means the group failed. Any other value
                // falls through to the unlock.
                if (act == RoundPolicy.CONTINUE) {
                    swapQuestion(round.progress());
                    return;
                }
                // A failed group shows its result, then starts a new group from an empty used set
                // on a new question.
                if (act == RoundPolicy.FAIL) { // 本组未通过：给出结算提示，开始新一组
                    String msg = round.result(false);
                    round.reset();
                    usedInRound.clear();
                    swapQuestion(msg);
                    return;
                }
            }
            grantUnlock("✓ 答对啦！");
            return;
        }

        // Every wrong answer is recorded, including answers that still leave attempts on the same
        // question.
        recordWrong(optionIndex); // 记入错题本
        if (roundMode == 1) unlock.onWrong(); // 连对模式答错 → 连对重来
        // A return of 0 means cooldown is off; otherwise it is the number of seconds left before
        // the next question appears.
        int cd = applyCooldown(); // 答错冷却秒数（未启用为 0）
        String hint = AnswerPolicy.wrongHint(flow.wrongAttempts(), flow.wrongLimit());

        // In group mode a question counts against the group only once its attempts are used up,
        // not on each wrong pick.
        if (exhausted && roundMode == 2) { // 一组刷题：本题作答机会用完，计为答错
            int act = round.onAnswer(false);
            if (act == RoundPolicy.CONTINUE) {
                hint = hint + " · " + round.progress(); // 组还在继续
            } else if (act == RoundPolicy.FAIL) { // 本组未通过：给出结算提示，开始新一组
                hint = round.result(false);
                round.reset();
                usedInRound.clear();
                // 继续往下：换题/冷却照常
            } else {
                grantUnlock("✓ 本组通过！");
                return;
            }
        }

        if (exhausted && cd > 0) { // 冷却中：到时再换题，期间答对可直接继续
            pendingSwap = true;
            pendingSwapHint = hint;
            quizView.cooldown("✗ 答错了，" + cd + " 秒后换新题（答对可直接继续）");
            handler.removeCallbacks(pendingSwapTask);
            // The multiplication is done in long, so a large cooldown in seconds cannot overflow
            // int milliseconds.
            handler.postDelayed(pendingSwapTask, cd * 1000L);
        } else if (exhausted) {
            swapQuestion(hint); // 作答机会用完 → 换一道新题
        } else {
            // Attempts remain, so the same question stays on screen with the wrong option marked.
            quizView.wrong(optionIndex, hint); // 还能再选
        }
    }

    /** 发放解锁：autoContinue 为 true 时显示结果后直接结束答题，否则等用户确认继续。 */
    private void grantUnlock(String prefix) {
        // finishQuiz is posted rather than called directly, so the correct-answer view is bound
        // first; the quizShowing check skips it if the quiz was hidden in the meantime.
        if (autoContinue) {
            quizView.correctAuto(prefix + "自动继续观看 " + interval + " 秒", current.explain);
            handler.post(new Runnable() {
                public void run() { if (quizShowing) finishQuiz(); }
            });
        } else {
            quizView.correct(prefix + "继续观看 " + interval + " 秒", current.explain);
        }
    }

    /**
     * Redraws at most 8 more times while the draw is already used in this group, so up to 9
     * drawFresh calls and 108 engine draws; after that a repeat is accepted.
     */
    private void swapQuestion(String hintOrNull) {
        cancelPendingSwap();
        // 一组内不重题：抽新题时跳过本组出过的
        QuizEngine.Question fresh = drawFresh();
        for (int k = 0; k < 8 && fresh != null && usedInRound.contains(fresh.key()); k++) {
            fresh = drawFresh();
        }
        // The key is recorded even when it matches the current question.
        if (fresh != null) usedInRound.add(fresh.key());
        if (fresh != null && !fresh.key().equals(current.key())) {
            current = fresh;
            st.bumpQuestioned(); // 组内换题也计入出题数
            quizView.bind(current, metaFor(current));
            if (hintOrNull != null) quizView.hint(hintOrNull);
        } else {
            // With no different question available, the current one is rebound so the view returns
            // to an answerable state, with the given hint or a note that the bank holds only this
            // question.
            quizView.bind(current, metaFor(current));
            quizView.hint(hintOrNull == null ? "题库只有这一题，继续作答吧" : hintOrNull);
        }
    }

    /** 答错记一次冷却并持久化。返回剩余冷却秒数；未启用=0。 */
    private int applyCooldown() {
        // Saves the deadline together with both the wall-clock time and
        // SystemClock.elapsedRealtime, which restoreCooldown later passes back to
        // CooldownPolicy.safeRemaining along with the wrong count.
        if (!cooldownEnabled) return 0;
        long now = System.currentTimeMillis();
        long elapsed = SystemClock.elapsedRealtime();
        long deadline = cooldown.onWrong(now);
        st.saveCooldown(deadline, now, elapsed, cooldown.wrongCount());
        return cooldown.remainingSec(now);
    }

    /** 启动守护时恢复持久化的冷却剩余秒数，然后清除记录。 */
    private int restoreCooldown() {
        // Returns 0 when cooldown is off or nothing was saved; otherwise computes the remaining
        // seconds and clears both the record and the in-memory state, so the cooldown is applied
        // only once.
        if (!cooldownEnabled) return 0;
        long deadline = st.cooldownDeadline();
        if (deadline <= 0) return 0;
        int rem = CooldownPolicy.safeRemaining(deadline,
                System.currentTimeMillis(), st.cooldownSavedWall(),
                st.cooldownSavedElapsed(), SystemClock.elapsedRealtime(),
                st.cooldownWrongCount());
        cooldown.reset();
        st.clearCooldown();
        return rem;
    }

    /**
     * Clears the flag and removes the queued task together, so a cancelled swap cannot still run.
     */
    private void cancelPendingSwap() {
        pendingSwap = false;
        handler.removeCallbacks(pendingSwapTask);
    }

    /** 把当前题和所选答案记入错题本（异步写入）。 */
    private void recordWrong(int chosen) {
        if (current == null) return;
        // The entry holds the current question, the grade, the grade label and the chosen option
        // index.
        WrongBook.Entry e = WrongBook.of(current, st.grade(), st.gradeLabel(), "", chosen);
        WrongBook.recordAsync(getApplicationContext(), e);
    }

    /**
     * The quiz must be showing; the method clears every per-quiz state, resumes media and starts a
     * full interval.
     */
    private void finishQuiz() {
        if (!quizShowing) return;
        cancelPendingSwap();
        cooldown.reset();
        st.clearCooldown();
        unlock.reset();
        round.reset();
        usedInRound.clear();
        pendingSwapHint = null;
        hideQuiz();
        if (media != null) media.quizFinished(st);
        remainSec = interval;
    }

    /**
     * remainSec is left as it was; after a quiz started by tick it is at or below zero, so the
     * next tick calls showQuiz again.
     */
    private void hideQuiz() {
        cancelPendingSwap();
        handler.removeCallbacks(focusCheck);
        focusRecovering = false;
        quizShowing = false;
        removeOverlayNow();
    }

    /**
     * 停止朗读并同步移除遮罩。先清掉引用再移除；移除失败时再异步重试一次。
     */
    private void removeOverlayNow() {
        // Speech stops first so that reading does not continue after the window is gone.
        SpeechReader s = speech;
        if (s != null) s.stop();
        OverlayQuizView ov = quizView;
        if (ov == null) return;
        final View v = ov.view();
        // The field is cleared before removal, so listener callbacks fired during removal, such as
        // losing focus, find no quiz view and return.
        quizView = null;
        try {
            removeQuizViewImmediate(v);
        } catch (Exception e) {
            Log.w(TAG, "removeViewImmediate failed, retry async", e);
            // One asynchronous retry on the main looper; a second failure is ignored.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try { removeQuizViewImmediate(v); } catch (Exception ignore) {}
                }
            });
        }
    }

    /**
     * 把 view 加进当前可用通道。通道在此确定，后续 update/remove 走同一通道。
     */
    private boolean addQuizView(View v) {
        // The channel is picked again on every add from the current permission and accessibility
        // state, and quizChannel records the choice for the later update and remove calls.
        boolean overlayOk = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this);
        int ch = OverlayChannel.pick(overlayOk, GuardAccessibilityService.canHost(),
                Build.VERSION.SDK_INT);
        if (!OverlayChannel.available(ch)) return false;
        quizChannel = ch;
        WindowManager.LayoutParams params = buildParams(ch);
        if (ch == OverlayChannel.ACCESSIBILITY) {
            // On the accessibility channel, the result of GuardAccessibilityService.addOverlay is
            // returned as the outcome of the add.
            return GuardAccessibilityService.addOverlay(v, params);
        }
        if (wm == null) return false;
        wm.addView(v, params);
        return true;
    }

    private void updateQuizViewLayout(View v) {
        // Uses quizChannel from the last add, so update goes through the same channel the view was
        // added on.
        WindowManager.LayoutParams params = buildParams(quizChannel);
        if (quizChannel == OverlayChannel.ACCESSIBILITY) {
            GuardAccessibilityService.updateOverlay(v, params);
        } else if (wm != null) {
            wm.updateViewLayout(v, params);
        }
    }

    private void removeQuizViewImmediate(View v) {
        // Removal follows quizChannel too; removing through the other channel than the one used
        // for the add would leave the view in place.
        if (quizChannel == OverlayChannel.ACCESSIBILITY) {
            GuardAccessibilityService.removeOverlay(v);
        } else if (wm != null) {
            wm.removeViewImmediate(v);
        }
    }

    /** 弹题通道断开时收起正在显示的题目。 */
    public static void onOverlayChannelLost() {
        QuizOverlayService inst = serviceInstance;
        if (inst != null && quizShowing) inst.hideQuiz();
    }
}
