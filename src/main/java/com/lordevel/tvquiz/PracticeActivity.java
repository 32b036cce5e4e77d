/*
 * Runs a self-paced quiz screen. On creation it pauses the overlay's pop-ups, builds the layout in
 * code, opens the QuizDb and creates a QuizEngine from the PracticeConfig settings, then shows the
 * first question. Taps and number keys go to submit, which asks QuizFlow to judge the choice and
 * updates PracticeConfig's counters. A correct or SWAP outcome schedules nextTask on the
 * main-thread handler to draw the next question. onDestroy cancels any pending task and resumes
 * pop-ups.
 */
package com.lordevel.tvquiz;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 自由练习：孩子遥控器选科目年级 → 做题 → 对了自动下一题 / 错了禁用该选项接着选。
 * 做题期间守护已暂停弹题（{@link QuizOverlayService#setPracticeMode}）；返回即恢复。
 */
public class PracticeActivity extends Activity {
    /**
     * Bound to the main looper so the delayed nextTask runs on the UI thread, where it is allowed
     * to touch the views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Outlives engine rebuilds, so the asked, correct and streak counters survive subject, grade
     * and difficulty changes.
     */
    private final PracticeConfig cfg = new PracticeConfig();
    /**
     * Reset for every drawn question, so any per-question answer state it keeps starts fresh.
     */
    private final QuizFlow flow = new QuizFlow();

    /**
     * Replaced by rebuildEngine on every settings change and read only through nextFrom in
     * drawQuestion.
     */
    private QuizEngine engine;
    /**
     * Null when no question could be drawn; submit then ignores all input.
     */
    private QuizEngine.Question current;
    private QuizDb db;

    // 顶部按钮
    private Button rowSubject;
    private Button rowGrade;
    private Button rowDiff;
    // 题面与状态
    private TextView meta;
    private TextView text;
    private final Button[] opts = new Button[4];
    private TextView result;
    private TextView explain;
    private TextView stats;

    /**
     * Cleared in onDestroy so that drawQuestion and submit stop touching views after the screen is
     * gone.
     */
    private boolean alive;
    /**
     * True while nextTask is pending, so extra taps or key presses during the 700–800 ms delay are
     * dropped instead of being judged again.
     */
    private boolean autoAdvancing;

    /**
     * Clears the flag before drawing; drawQuestion(true) counts the new question in cfg.
     */
    private final Runnable nextTask = new Runnable() {
        @Override
        public void run() {
            autoAdvancing = false;
            drawQuestion(true);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        alive = true;
        QuizOverlayService.setPracticeMode(true);   // 暂停守护弹题
        // The views must exist before rebuildEngine, because it writes the three picker labels.
        setContentView(buildView());
        // Opened before rebuildEngine so that the first engine receives the database through
        // setDb.
        db = QuizDb.open(this);
        rebuildEngine();
        drawQuestion(true);
    }

    @Override
    protected void onDestroy() {
        alive = false;
        // Removing the pending nextTask keeps a scheduled auto-advance from redrawing after the
        // activity is destroyed.
        handler.removeCallbacks(nextTask);
        QuizOverlayService.setPracticeMode(false);  // 恢复守护弹题
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // finish leads to onDestroy, which is where pop-ups are turned back on.
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 数字键 1–4 对应选项 A–D
        if (keyCode >= KeyEvent.KEYCODE_1 && keyCode <= KeyEvent.KEYCODE_4) {
            // The key codes are consecutive, so KEYCODE_3 minus KEYCODE_1 gives 2, which is option
            // C.
            submit(keyCode - KeyEvent.KEYCODE_1);
            return true;
        }
        if (keyCode >= KeyEvent.KEYCODE_NUMPAD_1 && keyCode <= KeyEvent.KEYCODE_NUMPAD_4) {
            submit(keyCode - KeyEvent.KEYCODE_NUMPAD_1);
            return true;
        }
        // Other keys, such as the D-pad, keep their default handling so focus can still move
        // between buttons.
        return super.onKeyDown(keyCode, event);
    }

    private View buildView() {
        LinearLayout page = Ui.vbox(this);
        page.setBackgroundColor(Ui.BG);   // 深色背景
        page.setPadding(Ui.dp(this, 24), Ui.dp(this, 16), Ui.dp(this, 24), Ui.dp(this, 16));

        page.addView(Ui.tv(this, "练习模式 · 守护已暂停弹题，返回后自动恢复", 15, Ui.AMBER),
                Ui.fixed(this, 26));
        page.addView(Ui.tv(this, "自由答题练习", 26, Color.WHITE), Ui.fixed(this, 38));

        // —— 顶部选择行 ——
        LinearLayout pickRow = Ui.hbox(this);
        rowSubject = setupButton(pickRow, "学科");
        rowGrade = setupButton(pickRow, "年级");
        rowDiff = setupButton(pickRow, "难度");
        page.addView(pickRow, Ui.fixed(this, 50));
        rowSubject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting changes redraw with false, so the asked count does not grow and the
                // mixed-subject rotation does not advance.
                cfg.cycleSubject();
                rebuildEngine();
                drawQuestion(false);
            }
        });
        rowGrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cfg.cycleGrade();
                rebuildEngine();
                drawQuestion(false);
            }
        });
        rowDiff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cfg.cycleDifficulty();
                rebuildEngine();
                drawQuestion(false);
            }
        });

        // —— 题目卡片 ——
        LinearLayout card = Ui.vbox(this);
        card.setBackground(Ui.round(Ui.CARD, 18, this));
        card.setPadding(Ui.dp(this, 20), Ui.dp(this, 12), Ui.dp(this, 20), Ui.dp(this, 12));
        meta = Ui.tv(this, "", 14, Ui.MUTED);
        card.addView(meta, Ui.fixed(this, 24));
        text = Ui.tv(this, "", 22, Ui.TEXT);
        text.setMinHeight(Ui.dp(this, 66));
        card.addView(text, Ui.fill(3));
        for (int r = 0; r < 2; r++) {
            LinearLayout row = Ui.hbox(this);
            // idx is recomputed after each column step, so row 0 holds indices 0 and 1 and row 1
            // holds 2 and 3, which puts A and B above C and D.
            for (int c = 0, idx = r * 2 + c; c < 2; c++, idx = r * 2 + c) {
                // Final copy so each click listener submits its own index.
                final int i = idx;
                Button b = Ui.button(this, "", Ui.BLUE_LIGHT, Ui.TEXT, 18);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, Ui.dp(this, 56), 1f);
                lp.setMargins(Ui.dp(this, 4), Ui.dp(this, 4), Ui.dp(this, 4), Ui.dp(this, 4));
                b.setLayoutParams(lp);
                Ui.focus(b, this, Ui.BLUE_LIGHT, Ui.TEXT);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) { submit(i); }
                });
                opts[i] = b;
                row.addView(b);
            }
            card.addView(row, Ui.fixed(this, 64));
        }
        result = Ui.tv(this, "", 20, Ui.GREEN);
        card.addView(result, Ui.fixed(this, 28));
        explain = Ui.tv(this, "", 15, Ui.MUTED);
        explain.setMinHeight(Ui.dp(this, 30));
        card.addView(explain, Ui.fill(1));
        page.addView(card, Ui.fill(1));

        // —— 底部：统计 + 换一题 + 返回 ——
        LinearLayout bottom = Ui.hbox(this);
        stats = Ui.tv(this, "", 16, Color.WHITE);
        bottom.addView(stats, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
        Button next = Ui.button(this, "换一题", Ui.BTN_BG, Color.WHITE, 16);
        next.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(this, 130), Ui.dp(this, 44)));
        Ui.focus(next, this, Ui.BTN_BG, Color.WHITE);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { drawQuestion(false); }
        });
        bottom.addView(next);
        Button back = Ui.button(this, "返回控制台", Ui.BLUE, Color.WHITE, 16);
        back.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(this, 160), Ui.dp(this, 44)));
        Ui.focus(back, this, Ui.BLUE, Color.WHITE);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { finish(); }
        });
        bottom.addView(back);
        page.addView(bottom, Ui.fixed(this, 50));
        return page;
    }

    /**
     * Each picker gets weight 1 and zero width, so the three buttons share the row equally.
     */
    private Button setupButton(LinearLayout row, String label) {
        Button b = Ui.button(this, label, Ui.BTN_BG, Color.WHITE, 16);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, Ui.dp(this, 44), 1f);
        lp.setMargins(Ui.dp(this, 4), 0, Ui.dp(this, 4), 0);
        b.setLayoutParams(lp);
        Ui.focus(b, this, Ui.BTN_BG, Color.WHITE);
        row.addView(b);
        return b;
    }

    private void rebuildEngine() {
        // 学科轮询（subject=3）交给 subjectForDraw 处理，引擎绑定当前年级
        engine = new QuizEngine(cfg.grade(), "", 1, 1, 1, 0);
        engine.setDb(db);
        engine.setDifficultyLevel(cfg.difficulty());
        rowSubject.setText("学科：" + cfg.subjectLabel());
        rowGrade.setText("年级：" + cfg.grade() + " 年级");
        rowDiff.setText("难度：" + cfg.difficultyLabel());
    }

    /**
     * When advanceCounter is true, the asked count rises before the draw, and subjectForDraw reads
     * it. With MIXED, the first draw moves asked from 0 to 1 and picks subject 1, then 2, then 3 %
     * 3 = 0, and so on.
     */
    private void drawQuestion(boolean advanceCounter) {
        if (!alive) return;
        // Cancelling here means a manual redraw is never followed by a leftover auto-advance.
        handler.removeCallbacks(nextTask);
        autoAdvancing = false;
        flow.reset();
        if (advanceCounter) cfg.onAsked();
        current = engine == null ? null : engine.nextFrom(cfg.subjectForDraw());
        // This happens when the engine is missing or has no question. Options are blanked and
        // disabled, and submit already rejects a null current.
        if (current == null) {
            meta.setText("");
            text.setText("题库暂不可用，请返回控制台检查内置题库。");
            for (Button b : opts) { b.setText(""); b.setEnabled(false); }
            result.setText("");
            explain.setText("");
            stats.setText(cfg.summary());
            return;
        }
        meta.setText(Subjects.name(current.subject) + " · " + cfg.grade() + " 年级 · "
                + (current.topic == null ? "" : current.topic));
        text.setText(current.text);
        String[] letters = {"A", "B", "C", "D"};
        for (int i = 0; i < 4; i++) {
            // A null or short options array leaves the missing slots as just the letter.
            String opt = current.options != null && i < current.options.length ? current.options[i] : "";
            opts[i].setText(letters[i] + "  " + opt);
            opts[i].setEnabled(true);
        }
        result.setText("");
        explain.setText("");
        stats.setText(cfg.summary());
        // Initial focus on A lets a remote user start answering right away.
        opts[0].requestFocus();
    }

    /** 孩子作答：对→自动下一题；错→禁用该选项，结果为 SWAP 时稍后自动下一题。 */
    private void submit(int chosen) {
        // Rejects input after destruction, with no question, or during a pending advance.
        if (!alive || current == null || autoAdvancing) return;
        if (chosen < 0 || chosen > 3) return;
        // Only the codes are interpreted here: IGNORE changes nothing and CORRECT is correct. SWAP
        // is wrong and then auto-advances. Any other value is wrong and answering continues.
        int outcome = flow.submit(chosen, current.answerIndex);
        if (outcome == QuizFlow.IGNORE) return;
        boolean right = outcome == QuizFlow.CORRECT;
        boolean locked = outcome == QuizFlow.SWAP;
        if (right) {
            cfg.onCorrect();
            result.setTextColor(Ui.GREEN);
            result.setText("✓ 答对啦！自动出下一题");
            explain.setText(current.explain == null ? "" : current.explain);
            // All options are disabled after a correct answer, and number keys are held off by
            // autoAdvancing until nextTask runs.
            for (Button b : opts) b.setEnabled(false);
            stats.setText(cfg.summary());
            autoAdvancing = true;
            // The short pause keeps the correct result and explanation visible before the next
            // question is drawn and counted.
            handler.postDelayed(nextTask, 800);
        } else {
            cfg.onWrong();
            // Only the chosen option is disabled, so the other options stay selectable for another
            // try.
            opts[chosen].setEnabled(false);
            result.setTextColor(Ui.RED);
            result.setText("✗ 再想想");
            stats.setText(cfg.summary());
            if (locked) {
                // 稍等后自动下一题
                autoAdvancing = true;
                // Slightly shorter pause than after a correct answer, with no explanation shown.
                handler.postDelayed(nextTask, 700);
            }
        }
    }
}
