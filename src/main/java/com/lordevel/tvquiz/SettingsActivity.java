/*
 * Runs the parent settings page as two views inside one activity. The first is a PIN gate that
 * takes digits from an on-screen keypad or from the remote's number keys. The second is a
 * scrollable page of setting cards, shown only after the gate reports success. onCreate builds
 * both views once and swaps them with setContentView, and the inSettings flag records which one is
 * showing, which decides how keys and Back are handled. Each settings row is a button whose click
 * calls a SettingsStore setter and then refreshRows, which redraws every label from the store.
 * Bank sync and version checks run asynchronously and report back to status texts on the main
 * thread.
 */
package com.lordevel.tvquiz;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 家长设置页：先经 PIN 门禁（屏幕数字键盘或遥控器数字键），通过后进入分组设置。
 */
public class SettingsActivity extends Activity {

    /**
     * Store read and written by every row click and by refreshRows; it is created first in
     * onCreate because the bank installer, the gate and both views use it.
     */
    private SettingsStore settings;
    /**
     * Unit tables used to find how many units a grade, term and edition has, and what the unit and
     * edition labels are.
     */
    private Syllabus syllabus;
    /**
     * Gate state machine: key() feeds it input, and refreshGate reads its title, mask, message and
     * one-shot signals back out.
     */
    private PinGate gate;

    /**
     * Built once in onCreate and reused on every return to the gate, so the keypad widgets and the
     * gateFirstKey reference stay valid.
     */
    private View gateView;
    /**
     * Built eagerly in onCreate even though it is only shown after the PIN passes; refreshRows
     * expects its row fields to be set.
     */
    private View settingsView;

    // gate screen widgets
    private TextView gateTitle, gateMask, gateMsg, gateState;

    // settings screen widgets / row buttons
    private static final int GUTTER_DP = 88;  // 滚动区与页脚的左右留白
    /**
     * Width of the label column in addRow; the value button takes the remaining width through
     * layout weight 1.
     */
    private static final int LABEL_DP = 150;  // 左侧字段名栏
    /**
     * Subject rows use a narrower label column than LABEL_DP.
     */
    private static final int SUBJ_LABEL_DP = 100; // 学科行的字段名栏
    private static final int ROW_GAP_DP = 12;
    /**
     * Background colour for every card built by addCard.
     */
    private static final int CARD_BG = 0xFF161E2B;
    /**
     * Line separator used to join the lines of the bank status text in updateBankStatus.
     */
    private static final String NL = "\n";

    /**
     * Footer buttons; they stay outside the scroll view and are linked left/right to each other at
     * the end of buildSettings.
     */
    private Button btnSave, btnChangePin;
    /**
     * Online bank address field; refreshRows only overwrites it while urlDirty is false.
     */
    private EditText urlEdit;
    private TextView pinState, bankStatus;
    /**
     * Value buttons of the settings rows; refreshRows sets their text from the store after every
     * click.
     */
    private Button rowQr, rowGrade, rowReadAloud, rowInterval, rowScope, rowSource,
            rowDifficulty, rowAutoContinue, rowRoundSize, rowPassRate,
            rowStreak, rowStrict, rowCooldown, rowUnit, rowTerm, rowEdition;
    /**
     * Rows of the boot and playback card, plus the auto-sync period button that sits on the same
     * line as the manual bank check.
     */
    private Button rowBoot, rowAutoGuard, rowPause, rowResume, rowSync;
    /**
     * Auto-check toggle and install button of the version card; refreshRows only touches this
     * group once rowUpdate exists.
     */
    private Button rowUpdate, btnUpdateInstall;
    private TextView updateStatus;
    /**
     * True while a manual version check is in flight; a second press of the check button only
     * shows a toast. Every exit of checkUpdate clears it.
     */
    private boolean updateChecking = false;
    /**
     * True between the start of a download and its onDone callback, so repeated presses of the
     * install button do not start parallel downloads.
     */
    private boolean updateDownloading = false;
    /**
     * Rows of the schedule card; refreshRows updates them only when rowSchedule is not null.
     */
    private Button rowSchedule, rowSchoolWin, rowHomeWin, rowSkipHolidays,
            rowVacation, rowTodayOverride;
    /**
     * One weight button per subject, indexed by subject number and filled by addSubjectRow.
     */
    private Button[] rowWt = new Button[Subjects.COUNT];
    /**
     * Holds the manual check button at [0] and the sync period button at [1], so wireBankPair can
     * link them left and right.
     */
    private Button[] bankPair; // 手动检查(左) + 自动更新(右)，作为一行配对
    /**
     * Index of the last URL preset filled in. It starts at 0, the empty preset, so the first press
     * fills PRESETS[1].
     */
    private int presetIdx = 0;
    /**
     * Decides whether dispatchKeyEvent treats digit keys as PIN input and whether Back saves or
     * simply finishes.
     */
    private boolean inSettings = false;
    /** URL 输入框已被改动、尚未写入设置；为 true 时 refreshRows() 不覆盖输入框。 */
    private boolean urlDirty = false;
    /** 代码正在写 URL（载入/填入示例），抑制脏标记。 */
    private boolean urlProgrammatic = false;
    /** 各行可聚焦控件，按添加顺序；供 wireVerticalFocus() 串联上下焦点。 */
    private final List<View[]> focusRows = new ArrayList<>();

    /**
     * Creation order matters: the store comes first, the built-in bank is installed, then the
     * gate, then both views. enterGate runs last because it refreshes gate widgets that buildGate
     * has just created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = new SettingsStore(this);
        syllabus = SyllabusAssets.get(this);
        // 安装内置题库。
        BankRepository.installBuiltin(this, settings);
        gate = new PinGate(settings);
        gateView = buildGate();
        settingsView = buildSettings();
        enterGate(false);
    }

    /**
     * On the settings page Back runs save, which writes the URL, notifies the service and
     * finishes. On the gate Back only finishes, and nothing is written.
     */
    @Override
    public void onBackPressed() {
        if (inSettings) save();
        else finish();
    }

    /*
     * 门禁界面直接接收数字键：KEYCODE_0..9（7~16）与 KEYCODE_NUMPAD_0..9（144~153），
     * 删除键作退格；其余按键照常分发。
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the first ACTION_DOWN of a key press is used while the gate is showing. Repeats
        // from a held key are ignored, so holding a digit enters it only once.
        if (!inSettings && event.getAction() == KeyEvent.ACTION_DOWN
                && event.getRepeatCount() == 0) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DEL:
                    // The hardware delete key sends the same backspace word to the gate; the
                    // on-screen keypad has no key for it.
                    gate.key("退格");
                    refreshGate();
                    return true;
                // No other key code is consumed here; the range checks below handle the digits.
                default:
            }
            int kc = event.getKeyCode();
            if (kc >= KeyEvent.KEYCODE_0 && kc <= KeyEvent.KEYCODE_9) {
                // Key codes in this range are consecutive, so subtracting KEYCODE_0 gives the
                // digit. For example, key code 10 minus 7 gives "3".
                gate.key(String.valueOf(kc - KeyEvent.KEYCODE_0));
                refreshGate();
                return true;
            }
            if (kc >= KeyEvent.KEYCODE_NUMPAD_0 && kc <= KeyEvent.KEYCODE_NUMPAD_9) {
                gate.key(String.valueOf(kc - KeyEvent.KEYCODE_NUMPAD_0));
                refreshGate();
                return true;
            }
        }
        // Arrow, OK and Back keys, and every key on the settings page, go through normal dispatch.
        return super.dispatchKeyEvent(event);
    }

    /** 把毫秒时间戳格式化成「MM-dd HH:mm」，无则 "-"。 */
    private static String formatTimestamp(long ms) {
        // Zero or a negative value means no timestamp was ever recorded, so the status line shows
        // "-".
        if (ms <= 0) return "-";
        return new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA)
                .format(new Date(ms));
    }

    // ---------------------------------------------------------- gate

    private View buildGate() {
        // Gate layout from top to bottom: title, masked input, message, PIN state line, then a 4×3
        // keypad and two help lines.
        LinearLayout root = Ui.vbox(this);
        root.setBackgroundColor(Ui.BG);
        root.setPadding(Ui.dp(this, 40), Ui.dp(this, 12), Ui.dp(this, 40), Ui.dp(this, 12));
        root.setGravity(Gravity.CENTER_HORIZONTAL);

        gateTitle = Ui.tv(this, "", 24, Color.WHITE);
        root.addView(gateTitle, Ui.fixed(this, 38));

        gateMask = Ui.tv(this, "", 30, Ui.AMBER);
        root.addView(gateMask, Ui.fixed(this, 44));

        gateMsg = Ui.tv(this, "", 15, Ui.AMBER);
        root.addView(gateMsg, Ui.fixed(this, 30));

        gateState = Ui.tv(this, "", 13, Ui.MUTED);
        root.addView(gateState, Ui.fixed(this, 28));

        // Keypad labels in row-major order: index r * 3 + c. For example r = 3, c = 2 gives 11,
        // the confirm key, and r = 3, c = 0 gives 9, the clear key. The labels go to gate.key
        // unchanged.
        String[] labels = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "清空", "0", "确定"};
        for (int r = 0; r < 4; r++) {
            LinearLayout row = Ui.hbox(this);
            for (int c = 0; c < 3; c++) {
                final String label = labels[r * 3 + c];
                Button k = Ui.button(this, label, Ui.BTN_BG, 0xFFF5F7FA, 20);
                // 触摸模式下不抢焦点，点一下即触发。
                k.setFocusableInTouchMode(false);
                k.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) { onKey(label); }
                });
                Ui.focus(k, this, Ui.BTN_BG, 0xFFF5F7FA);
                // Keeps the first button built, the "1" key, as the key that gets focus each time
                // the gate is entered.
                if (gateFirstKey == null) gateFirstKey = k;
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                        Ui.dp(this, 120), Ui.dp(this, 46));
                p.setMargins(Ui.dp(this, 6), Ui.dp(this, 3),
                        Ui.dp(this, 6), Ui.dp(this, 3));
                row.addView(k, p);
            }
            // Each keypad row gets a fixed height, and each key keeps fixed width and margins, so
            // the grid stays the same size whatever the label.
            root.addView(row, Ui.fixed(this, 54));
        }

        root.addView(Ui.tv(this,
                "遥控器可直接按数字键输入；也可以点屏幕键盘，输完点「确定」。", 13, Ui.MUTED),
                Ui.fixed(this, 26));
        root.addView(Ui.tv(this,
                "忘记密码请在系统「设置 → 应用管理 → PoHW」清除数据（会清空全部设置与错题库）",
                13, Ui.MUTED), Ui.fixed(this, 26));
        return root;
    }

    /**
     * Set during buildGate, which runs before enterGate, so the null check in enterGate only
     * guards an empty keypad.
     */
    private Button gateFirstKey; // focus this on entering the gate screen

    /**
     * Click path of the on-screen keypad; it matches the hardware key path in dispatchKeyEvent,
     * feeding the gate and then refreshing.
     */
    private void onKey(String k) {
        gate.key(k);
        refreshGate();
    }

    /**
     * Called after every key; it copies the gate's texts into the four gate labels. It must check
     * consumeEnterSettings last, because enterSettings replaces the content view.
     */
    private void refreshGate() {
        gateTitle.setText(gate.title());
        gateMask.setText(gate.mask());
        gateMsg.setText(gate.messageText());
        // The state line depends only on whether the store holds a PIN, so after a first-time PIN
        // is set it switches to the "already set" text on the next refresh.
        gateState.setText(settings.hasPin()
                ? "当前状态：已设置家长密码（修改密码需先验证旧密码）"
                : "当前状态：尚未设置密码，本次为首次设置");
        // 门禁给出的提示另以 Toast 弹出。
        String toast = gate.consumeToast();
        if (!toast.isEmpty()) {
            Toast.makeText(this, toast, Toast.LENGTH_SHORT).show();
        }
        // When the gate reports success, the settings page replaces the keypad in the same
        // activity.
        if (gate.consumeEnterSettings()) enterSettings();
    }

    /**
     * clearInput true calls backToGate before showing the keypad; the calls shown here all pass
     * false, so any state the gate already holds is kept.
     */
    private void enterGate(boolean clearInput) {
        if (clearInput) gate.backToGate();
        inSettings = false;
        setContentView(gateView);
        // Focus goes to the first keypad key so the remote's OK and arrow keys work at once.
        if (gateFirstKey != null) gateFirstKey.requestFocus();
        refreshGate();
    }

    /**
     * Sets inSettings first so that digit keys stop going to the gate. Then it fills every row
     * label before moving focus to the grade row.
     */
    private void enterSettings() {
        inSettings = true;
        setContentView(settingsView);
        refreshRows();
        if (rowGrade != null) rowGrade.requestFocus();
    }

    // ---------------------------------------------------------- settings

    /** 深色圆角卡片，顶部带色条与标题；返回卡片本身供放入各行。 */
    private LinearLayout addCard(LinearLayout parent, String title) {
        // A card is a vertical box with a header row: a small amber bar and the title, which takes
        // the remaining width. Callers add their rows to the returned card under the header.
        LinearLayout card = Ui.vbox(this);
        card.setBackground(Ui.round(CARD_BG, 14, this));
        card.setPadding(Ui.dp(this, 18), Ui.dp(this, 8), Ui.dp(this, 18), Ui.dp(this, 12));
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        cp.setMargins(0, Ui.dp(this, 6), 0, Ui.dp(this, 14));
        parent.addView(card, cp);
        LinearLayout head = Ui.hbox(this);
        head.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        View accent = new View(this);
        accent.setBackground(Ui.round(Ui.AMBER, 2, this));
        head.addView(accent, new LinearLayout.LayoutParams(
                Ui.dp(this, 4), Ui.dp(this, 18)));
        TextView tv = Ui.tv(this, title, 16, 0xFFF5F7FA, Gravity.LEFT);
        tv.setPadding(Ui.dp(this, 10), 0, 0, 0);
        // Weight 1 with zero width lets the title fill the header after the fixed-width accent
        // bar.
        head.addView(tv, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        head.setMinimumHeight(Ui.dp(this, 28));
        card.addView(head, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        return card;
    }

    /** 一行注释（次级灰 12sp、顶 3dp / 底 2dp）。 */
    private void note(LinearLayout parent, String text) {
        // Notes use the same row margins as buttons (rowLp) but are not tracked, so remote focus
        // skips them.
        TextView tv = Ui.tv(this, text, 12, Ui.MUTED, Gravity.LEFT);
        tv.setLineSpacing(0f, 1.15f);
        tv.setPadding(0, Ui.dp(this, 3), 0, Ui.dp(this, 2));
        parent.addView(tv, rowLp());
    }

    // ---------------------------------------------------------- focus / layout plumbing

    /** 登记一行可聚焦控件（供上下焦点串联）。空/禁用/不可聚焦项会被跳过。 */
    private void track(View... views) {
        // Filters at registration time: a null, disabled or non-focusable view never enters
        // focusRows. A call whose views are all filtered out adds no row at all.
        List<View> list = new ArrayList<>();
        for (View v : views) if (v != null && v.isEnabled() && v.isFocusable()) list.add(v);
        if (!list.isEmpty()) focusRows.add(list.toArray(new View[0]));
    }

    /** 行距：上下各 6dp。 */
    private LinearLayout.LayoutParams rowLp() {
        // A fresh LayoutParams is made on each call, because one params object must not be shared
        // between views.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        int m = Ui.dp(this, 6);
        lp.setMargins(0, m, 0, m);
        return lp;
    }

    /**
     * Builds one setting line: a fixed-width label on the left and a multi-line value button on
     * the right. The button starts with empty text, which refreshRows fills in. The button is
     * tracked as its own focus row and returned, so the caller can keep it for refreshRows.
     */
    private Button addRow(LinearLayout parent, String label, View.OnClickListener click) {
        LinearLayout row = Ui.hbox(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        TextView tv = Ui.tv(this, label, 15, 0xFFC7D2E2, Gravity.LEFT);
        row.addView(tv, new LinearLayout.LayoutParams(Ui.dp(this, LABEL_DP),
                LinearLayout.LayoutParams.WRAP_CONTENT));
        Button btn = Ui.button(this, "", Ui.BTN_BG, 0xFFF5F7FA, 14);
        btn.setSingleLine(false);
        // Up to four lines with no ellipsis, so long value texts wrap instead of being cut off.
        btn.setMaxLines(4);
        btn.setEllipsize(null);
        btn.setMinHeight(Ui.dp(this, 44));
        btn.setPadding(Ui.dp(this, 10), Ui.dp(this, 2), Ui.dp(this, 10), Ui.dp(this, 2));
        btn.setOnClickListener(click);
        Ui.focus(btn, this, Ui.BTN_BG, 0xFFF5F7FA);
        row.addView(btn, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        parent.addView(row, rowLp());
        track(btn);
        return btn;
    }

    /** 一个普通动作按钮，附统一行距置入 parent 并纳入焦点环。 */
    private void addButton(LinearLayout parent, String text, int bg, View.OnClickListener click) {
        // Unlike addRow, this adds a full-width button with its own fixed text and no label
        // column, so refreshRows never rewrites it.
        Button b = Ui.button(this, text, bg, Color.WHITE, 15);
        b.setOnClickListener(click);
        Ui.focus(b, this, bg, Color.WHITE);
        b.setMinHeight(Ui.dp(this, 44));
        parent.addView(b, rowLp());
        track(b);
    }

    /**
     * 设置主界面 = 标题 + 滚动分组区 + 常驻按钮区。
     * 滚动区只放分组卡片；标题与底部按钮区不随滚动。
     */
    private View buildSettings() {
        // Vertical stack: title, PIN state line, the scroll area with weight, and a fixed-height
        // footer. Only the middle part scrolls.
        LinearLayout root = Ui.vbox(this);
        root.setBackgroundColor(Ui.BG);
        root.setPadding(Ui.dp(this, 36), Ui.dp(this, 10), Ui.dp(this, 36), Ui.dp(this, 8));

        TextView title = Ui.tv(this, "家长设置", 24, Color.WHITE);
        root.addView(title, Ui.fixed(this, 36));

        pinState = Ui.tv(this, "", 13, Ui.MUTED, Gravity.LEFT);
        pinState.setPadding(Ui.dp(this, GUTTER_DP), 0, 0, 0);
        root.addView(pinState, Ui.fixed(this, 22));

        // ── 中部可滚动区：仅放分组卡片 ──
        ScrollView scroll = new ScrollView(this);
        // Fill-viewport stretches short content to the scroll view's height.
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(true);
        // The outer box carries the side gutters and the inner box takes the cards.
        LinearLayout sc = Ui.vbox(this);
        sc.setPadding(Ui.dp(this, GUTTER_DP), Ui.dp(this, 4), Ui.dp(this, GUTTER_DP), Ui.dp(this, 16));
        LinearLayout cont = Ui.vbox(this);
        sc.addView(cont, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        scroll.addView(sc, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));

        // ── 出题基础（出题参数分组）──
        LinearLayout gbase = addCard(cont, "01  出题基础");
        // 手机扫码管理：点开进入 PairActivity 显示二维码。
        rowQr = addRow(gbase, "手机扫码管理", new View.OnClickListener() {
            @Override public void onClick(View v) {
                startActivity(new Intent(SettingsActivity.this, PairActivity.class));
            }
        });
        rowQr.setText("点开扫码 ›");
        note(gbase, "点开即显示二维码：手机与电视连同一 WiFi，扫码后输入家长密码即可管理；默认不监听，进入本页后开启，可随时关闭。");
        rowGrade = addRow(gbase, "所在年级", new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Cycles grade 1 to 9: grade % 9 + 1 turns 3 into 4 and 9 into 1. Unlike the term
                // and edition rows, this row does not clamp unitLimit; refreshRows only clamps the
                // unit label.
                settings.grade(settings.grade() % 9 + 1);
                refreshRows();
            }
        });
        rowInterval = addRow(gbase, "出题频率", new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Steps to the next entry of the interval table and wraps: from the last index,
                // (last + 1) % length is 0.
                int next = (settings.intervalIndex() + 1) % SettingsStore.INTERVALS.length;
                settings.intervalSec(SettingsStore.INTERVALS[next]);
                refreshRows();
            }
        });
        rowScope = addRow(gbase, "出题范围", new View.OnClickListener() {
            @Override public void onClick(View v) {
                settings.allSubjects(!settings.allSubjects());
                refreshRows();
            }
        });
        rowTerm = addRow(gbase, "学习学期", new View.OnClickListener() {
            @Override public void onClick(View v) {
                // After a term change the stored unit limit is lowered to the new term's unit
                // count. For example, a limit of 7 becomes 5 when the new term has 5 units, and
                // becomes 0 when it has no unit table.
                settings.termIndex((settings.termIndex() + 1) % Syllabus.TERM_LABELS.length);
                settings.unitLimit(Math.min(settings.unitLimit(),
                        syllabus.maxUnits(settings.grade(), settings.termIndex(), settings.editionMode())));
                refreshRows();
            }
        });
        rowUnit = addRow(gbase, "已学单元", new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Unit count for the current grade, term and edition; 0 means no unit table
                // exists.
                int max = syllabus.maxUnits(settings.grade(), settings.termIndex(), settings.editionMode());
                if (max == 0) {
                    Toast.makeText(SettingsActivity.this,
                            "本年级 / 学期暂无单元进度表，仅按学期抽题", Toast.LENGTH_SHORT).show();
                    return; // 无单元表时不写 unitLimit
                }
                // Cycles 0..max, where 0 means no unit limit. With max = 8, limit 8 becomes (8 +
                // 1) % 9 = 0, and 0 becomes 1.
                settings.unitLimit((settings.unitLimit() + 1) % (max + 1));
                refreshRows();
            }
        });
        rowEdition = addRow(gbase, "教材学制", new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The new edition is passed as e to maxUnits, so the clamp uses the unit table of
                // the edition just chosen.
                int e = (settings.editionMode() + 1) % Syllabus.EDITION_LABELS.length;
                settings.editionMode(e);
                settings.unitLimit(Math.min(settings.unitLimit(),
                        syllabus.maxUnits(settings.grade(), settings.termIndex(), e)));
                refreshRows();
            }
        });
        rowStreak = addRow(gbase, "连续答对", new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Cycles the streak threshold 1 to 5: 5 % 5 + 1 gives 1, and 2 gives 3.
                settings.unlockStreak(settings.unlockStreak() % 5 + 1);
                refreshRows();
            }
        });
        rowStrict = addRow(gbase, "严格模式", new View.OnClickListener() {
            @Override public void onClick(View v) {
                settings.strictOneShot(!settings.strictOneShot());
                refreshRows();
            }
        });
        rowCooldown = addRow(gbase, "冷却惩罚", new View.OnClickListener() {
            @Override public void onClick(View v) {
                settings.cooldownEnabled(!settings.cooldownEnabled());
                refreshRows();
            }
        });
        // —— 出题偏好：0 = 全部题目，1 = 仅知识/计算题 ——
        rowSource = addRow(gbase, "出题偏好", new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Two-way switch: any stored value other than 0 is written back as 0.
                settings.questionSource(settings.questionSource() == 0 ? 1 : 0);
                refreshRows();
            }
        });
        rowDifficulty = addRow(gbase, "题目难度", new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Four levels, 0 to 3, matching the four-entry label array in refreshRows; 3 wraps
                // to 0.
                settings.difficultyLevel((settings.difficultyLevel() + 1) % 4);
                refreshRows();
            }
        });
        rowAutoContinue = addRow(gbase, "答对自动继续", new View.OnClickListener() {
            @Override public void onClick(View v) {
                settings.autoContinueOnCorrect(!settings.autoContinueOnCorrect());
                refreshRows();
            }
        });
        rowRoundSize = addRow(gbase, "每组题量", new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Steps to the option after the stored value, wrapping 10 to 3. A stored value
                // that is not in the list, such as 4, keeps the default next = opts[0], so the
                // click sets 3.
                int[] opts = new int[]{3, 5, 8, 10};
                int cur = settings.questionsPerRound();
                int next = opts[0];
                for (int i = 0; i < opts.length; i++) if (opts[i] == cur) next = opts[(i + 1) % opts.length];
                settings.questionsPerRound(next);
                refreshRows();
            }
        });
        rowPassRate = addRow(gbase, "通过正确率", new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Same cycle as the round size: 100 wraps to 60, and a value outside the list
                // resets to 60.
                int[] opts = new int[]{60, 70, 80, 100};
                int cur = settings.passPercent();
                int next = opts[0];
                for (int i = 0; i < opts.length; i++) if (opts[i] == cur) next = opts[(i + 1) % opts.length];
                settings.passPercent(next);
                refreshRows();
            }
        });
        note(gbase, "每组题量与通过正确率仅对「按组答题」生效，默认一组 5 题、答对 60% 通过；在「连续答对」行把门槛调回 1 题即可恢复旧版单题解锁。");
        note(gbase, "点击右侧取值即可循环切换，离开设置页时统一保存。");
        note(gbase, "题目难度为倾向加权（约 80% 按所选档抽题），默认「不限」不改变原有抽题行为；站点难度系数存在噪声，不保证绝对分档。");
        note(gbase, "默认：答对 1 题即过关、严格模式关、无冷却惩罚、全部题目、答对自动继续。「严格模式 / 冷却惩罚 / 出题偏好 / 题目难度」是可选开关，不动就和旧版一样。");
        note(gbase, "「答对自动继续」默认开启：达到解锁门槛后直接关闭答题页，不用再按一次「继续观看」；关掉则保留原来的确认按钮。");
        note(gbase, "出题偏好＝仅知识/计算题时，仍按所选学期与已学单元抽题，绝不串到另一册；选不到题时交参数化生成器补位。");
        note(gbase, "题库按真实教材册次与课标知识点组织：先选上 / 下册，再选已学到第几单元；「教材学制」可切自动 / 六三制 / 五四制，每套学制有独立单元表，按版本族隔离，绝不串题。选不到题时依次放宽单元 → 学期 → 年级，始终不换学科。默认自动 / 全学年 / 不限。");

        // ── 学科设置（合并权重）──
        LinearLayout gs = addCard(cont, "02  学科设置 · 题目配比");
        // One weight row per subject, in subject index order, so rowWt[s] lines up with
        // settings.weight(s).
        for (int s = 0; s < Subjects.COUNT; s++) addSubjectRow(gs, s);
        note(gs, "配比按四科权重随机抽题，0 表示该科不出题；「其他学科」配比仅在「出题范围 = 全学科」且题库确有其他学科题时生效，关闭或题库不可用时显示「未启用」/ 自动跳过，但仍可预先设置。内置离线题库按课标纲目组织。");

        // ── 开机与播放 ──
        LinearLayout gboot = addCard(cont, "03  开机与播放");
        rowBoot = addRow(gboot, "开机自启", new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Each toggle below flips one boolean in the store and redraws every label.
                settings.bootAutostart(!settings.bootAutostart());
                refreshRows();
            }
        });
        rowAutoGuard = addRow(gboot, "自动守护", new View.OnClickListener() {
            @Override public void onClick(View v) {
                settings.autoGuardOnBoot(!settings.autoGuardOnBoot());
                refreshRows();
            }
        });
        rowPause = addRow(gboot, "暂停视频", new View.OnClickListener() {
            @Override public void onClick(View v) {
                settings.pauseOnQuiz(!settings.pauseOnQuiz());
                refreshRows();
            }
        });
        rowResume = addRow(gboot, "恢复播放", new View.OnClickListener() {
            @Override public void onClick(View v) {
                settings.resumePlayback(!settings.resumePlayback());
                refreshRows();
            }
        });
        // 语音朗读：循环切换模式；非关闭时初始化语音引擎并记录其状态。
        rowReadAloud = addRow(gboot, "语音朗读", new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Advances the read mode and wraps at the number of read-mode labels, so mode 0
                // comes back after the last one.
                settings.readMode((settings.readMode() + 1) % SettingsStore.READ_MODE_LABELS.length);
                // Mode 0 means reading is off, so the speech engine is only requested for the
                // other modes. The engine's state is stored and the labels are redrawn on the main
                // thread through runOnUiThread, whichever thread reports it.
                if (settings.readMode() != 0) {
                    SpeechReader.get(SettingsActivity.this,
                            new SpeechReader.StateListener() {
                                @Override public void onState(final int state) {
                                    settings.ttsState(state);
                                    runOnUiThread(new Runnable() {
                                        @Override public void run() { refreshRows(); }
                                    });
                                }
                            });
                }
                refreshRows();
            }
        });
        note(gboot, "语音朗读需电视自带中文语音引擎；默认关闭，缺失时自动静默、不影响答题。开启后按遥控器播放键朗读当前高亮项，自动模式会在弹题时读题干。");
        addButton(gboot, "开机自启引导", 0xFF2C6E8F, new View.OnClickListener() {
            @Override public void onClick(View v) {
                BootSettings.showGuide(SettingsActivity.this);
            }
        });
        addButton(gboot, "授权悬浮窗", Ui.BTN_BG, new View.OnClickListener() {
            @Override public void onClick(View v) { openOverlaySettings(); }
        });
        note(gboot, "「启动即守护」默认开启：打开 APP 即自动进入守护；「开机自启」默认关闭，需家长自行开启并允许厂商自启动权限后，才会随开机拉起。");
        // The boot-start hint depends on the device maker reported by the platform.
        note(gboot, BootGuide.pathFor(Build.MANUFACTURER));
        note(gboot, BootGuide.fallbackHint());
        note(gboot, "暂停视频是 best-effort：靠音频焦点 + 媒体键请求播放器暂停，不保证所有视频 App 响应。");
        note(gboot, "「授权悬浮窗」原在控制台，现移至本卡片；未授权时守护与立即出题都不可用。");

        // ── 错题库 ──
        LinearLayout gw = addCard(cont, "04  错题库");
        addButton(gw, "查看错题库", 0xFFB06A2C, new View.OnClickListener() {
            @Override public void onClick(View v) {
                startActivity(new Intent(SettingsActivity.this, WrongBookActivity.class));
            }
        });
        note(gw, "同一题答错 2 次自动换题并记录。");

        // ── 在线题库（可选，默认内置离线）──
        LinearLayout gb = addCard(cont, "05  在线题库源（可选 · 需自行配置）");
        // Built by hand rather than through addRow, so the field gets its own height and a URI
        // keyboard. It is tracked as a focus row of its own.
        urlEdit = new EditText(this);
        urlEdit.setSingleLine(true);
        urlEdit.setHint("https://your-server/  (index.json 所在目录)");
        urlEdit.setTextSize(14);
        urlEdit.setTextColor(0xFFF5F7FA);
        urlEdit.setHintTextColor(0xFF7C8AA3);
        urlEdit.setBackground(Ui.round(0xFF1B2432, 8, this));
        urlEdit.setPadding(Ui.dp(this, 10), Ui.dp(this, 6),
                Ui.dp(this, 10), Ui.dp(this, 6));
        urlEdit.setInputType(InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_VARIATION_URI);
        // 用户改动即标脏，refreshRows() 不再用已存地址覆盖。
        urlEdit.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void afterTextChanged(Editable s) {
                if (!urlProgrammatic) urlDirty = true;
            }
        });
        gb.addView(urlEdit, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 42)));
        // As an EditText this row keeps its own left/right handling; wireVerticalFocus does not
        // point left/right back at the field, so the cursor can still move inside the text.
        track(urlEdit);
        addButton(gb, "填入示例地址", Ui.BTN_BG, new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Steps through the presets and wraps: after the last address the next press fills
                // the empty preset, which clears the field. The filled text counts as a user edit.
                presetIdx = (presetIdx + 1) % PRESETS.length;
                setUrlText(PRESETS[presetIdx], true);
            }
        });

        bankStatus = Ui.tv(this, "", 13, Ui.MUTED, Gravity.LEFT);
        bankStatus.setPadding(Ui.dp(this, 10), Ui.dp(this, 6), Ui.dp(this, 10), Ui.dp(this, 6));
        bankStatus.setMinHeight(Ui.dp(this, 72));
        bankStatus.setBackground(Ui.round(0xFF1B2432, 10, this));
        gb.addView(bankStatus, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // 同一行：左为手动检查题库更新，右为循环切换自动更新周期。
        LinearLayout bankPairRow = Ui.hbox(this);
        bankPairRow.setGravity(Gravity.CENTER_VERTICAL);
        final Button bankBtn = Ui.button(this, "检查题库更新", 0xFF6C4F9E, Color.WHITE, 15);
        bankBtn.setSingleLine(false);
        bankBtn.setMaxLines(4);
        bankBtn.setEllipsize(null);
        bankBtn.setMinHeight(Ui.dp(this, 44));
        bankBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Uses the text in the field rather than the stored address, so an unsaved edit is
                // saved and synced in one press. An empty field only shows a toast and writes
                // nothing.
                final String url = urlEdit.getText().toString().trim();
                if (url.isEmpty()) {
                    Toast.makeText(SettingsActivity.this,
                            "当前使用内置离线题库；如需在线源请先填写地址",
                            Toast.LENGTH_LONG).show();
                    return;
                }
                settings.bankUrl(url);
                // The field now equals the stored address, so later refreshes may write it back
                // again.
                urlDirty = false;
                bankStatus.setText("正在同步题库…");
                // The application context is passed to the sync rather than the activity. When it
                // finishes, the status box and a toast show the result, and the running quiz
                // service is asked to reload.
                BankRepository.sync(getApplicationContext(), settings, url, true,
                        new BankRepository.Callback() {
                            @Override public void onDone(BankRepository.SyncResult result) {
                                updateBankStatus();
                                Toast.makeText(SettingsActivity.this,
                                        result.message, Toast.LENGTH_LONG).show();
                                sendReload();
                            }
                        });
            }
        });
        Ui.focus(bankBtn, this, 0xFF6C4F9E, Color.WHITE);
        LinearLayout.LayoutParams bp =
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        bp.setMargins(0, 0, Ui.dp(this, 6), 0);
        bankPairRow.addView(bankBtn, bp);

        rowSync = Ui.button(this, "自动更新", Ui.BTN_BG, 0xFFF5F7FA, 14);
        rowSync.setSingleLine(false);
        rowSync.setMaxLines(4);
        rowSync.setEllipsize(null);
        rowSync.setMinHeight(Ui.dp(this, 44));
        rowSync.setPadding(Ui.dp(this, 10), Ui.dp(this, 2), Ui.dp(this, 10), Ui.dp(this, 2));
        rowSync.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Cycles the auto-sync period through the store's table and wraps to index 0. The
                // label comes from SYNC_LABELS at the same index.
                settings.syncIndex((settings.syncIndex() + 1) % SettingsStore.SYNC_HOURS.length);
                refreshRows();
            }
        });
        Ui.focus(rowSync, this, Ui.BTN_BG, 0xFFF5F7FA);
        LinearLayout.LayoutParams sp =
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        sp.setMargins(Ui.dp(this, 6), 0, 0, 0);
        bankPairRow.addView(rowSync, sp);

        // The pair is tracked as one focus row: up and down land on bankBtn as the first control,
        // and left/right is linked by wireBankPair.
        gb.addView(bankPairRow, rowLp());
        track(bankBtn, rowSync);
        bankPair = new Button[]{ bankBtn, rowSync };
        note(gb, "默认完全离线：内置全量 K12 题库，不联网；只有填写在线源地址后才会按周期联网。");
        // 打赏入口：打开 DonateActivity。
        addButton(gb, "打赏作者 · 请喝一杯咖啡", 0xFFB5762E, new View.OnClickListener() {
            @Override public void onClick(View v) {
                startActivity(new Intent(SettingsActivity.this, DonateActivity.class));
            }
        });
        note(gb, "如果觉得 PoHW 好用，可以请作者喝一杯咖啡。完全自愿、不影响任何功能；点开后可用遥控器左右键切换微信支付 / 支付宝收款码，用手机扫码即可。");

        // ── 版本更新 ──
        LinearLayout gu = addCard(cont, "06  版本更新（可选 · 默认开启检查）");
        note(gu, "联网只用于读取版本清单与下载安装包；题库、守护与答题全程离线，不上传任何设备信息。");
        rowUpdate = addRow(gu, "自动检查版本", new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Only the stored flag changes here; refreshRows shows the matching label.
                settings.autoCheckUpdate(!settings.autoCheckUpdate());
                refreshRows();
            }
        });
        addButton(gu, "立即检查版本", Ui.BLUE, new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Blocks a second check while one is running. The flag is cleared either on the
                // main thread when the result arrives, or at once if the local version cannot be
                // read.
                if (updateChecking) {
                    Toast.makeText(SettingsActivity.this, "正在检查版本，请稍候", Toast.LENGTH_SHORT).show();
                    return;
                }
                updateChecking = true;
                updateStatus.setText("正在检查版本…");
                Toast.makeText(SettingsActivity.this, "正在检查版本…", Toast.LENGTH_SHORT).show();
                checkUpdate();
            }
        });
        btnUpdateInstall = Ui.button(this, "下载并安装新版本", Ui.GREEN, Color.WHITE, 15);
        btnUpdateInstall.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Reads the update found by the last check, which checkUpdate writes. null means
                // no newer build is known, so the press only explains that.
                final UpdateConfig.Info info = UpdateState.pending;
                if (info == null) {
                    Toast.makeText(SettingsActivity.this, "当前已是最新版本；如需重新检查请点「立即检查版本」", Toast.LENGTH_LONG).show();
                    return;
                }
                if (updateDownloading) {
                    Toast.makeText(SettingsActivity.this, "正在下载，请稍候", Toast.LENGTH_SHORT).show();
                    return;
                }
                updateDownloading = true;
                updateStatus.setText("正在下载新版本…");
                Toast.makeText(SettingsActivity.this, "开始下载新版本…", Toast.LENGTH_SHORT).show();
                // Progress and completion may come from the downloader's own thread, so both post
                // to the UI thread. The completion also clears updateDownloading, whatever the
                // outcome.
                UpdateInstaller.download(SettingsActivity.this, info, new UpdateInstaller.Listener() {
                    @Override public void onProgress(final String text) {
                        runOnUiThread(new Runnable() { @Override public void run() { updateStatus.setText(text); } });
                    }
                    @Override public void onDone(final boolean ok, final String message) {
                        runOnUiThread(new Runnable() {
                            @Override public void run() {
                                updateDownloading = false;
                                updateStatus.setText(message);
                                Toast.makeText(SettingsActivity.this, message, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                });
            }
        });
        Ui.focus(btnUpdateInstall, this, Ui.GREEN, Color.WHITE);
        btnUpdateInstall.setMinHeight(Ui.dp(this, 44));
        gu.addView(btnUpdateInstall, rowLp());
        track(btnUpdateInstall);

        // Status text of the version card; refreshRows rebuilds it from UpdateState, and the
        // download callbacks overwrite it while a download runs.
        updateStatus = Ui.tv(this, "", 13, Ui.MUTED, Gravity.LEFT);
        updateStatus.setLineSpacing(0f, 1.15f);
        updateStatus.setPadding(0, Ui.dp(this, 4), 0, Ui.dp(this, 4));
        gu.addView(updateStatus, rowLp());
        note(gu, "发现新版本只会提示；下载与安装需家长主动点击，系统安装界面仍需手动确认。");

        // ── 生效时段与节假日 ──
        LinearLayout gsched = addCard(cont, "07  生效时段与节假日（可选 · 默认关闭）");
        note(gsched, "开启后只在这些时段弹题。上学日 / 在家日由内置节假日日历自动判定，含法定假日与调休补班（周末要上学）。精确日期与多段时间请在手机管理页填写；时段外只拦新题，守护服务与已弹出的题都不受影响。");
        rowSchedule = addRow(gsched, "生效时段", new View.OnClickListener() {
            @Override public void onClick(View v) {
                settings.scheduleEnabled(!settings.scheduleEnabled());
                refreshRows();
            }
        });
        rowSchoolWin = addRow(gsched, "上学日可答题", new View.OnClickListener() {
            @Override public void onClick(View v) {
                // presetIndex returns -1 for a custom value, so (-1 + 1) % length gives 0: a click
                // on a custom window set elsewhere replaces it with the first preset.
                int index = presetIndex(settings.schoolWindows(), SCHOOL_PRESETS);
                settings.schoolWindows(SCHOOL_PRESETS[(index + 1) % SCHOOL_PRESETS.length]);
                refreshRows();
            }
        });
        rowHomeWin = addRow(gsched, "在家日可答题", new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Same cycle over the home-day presets; a value that is not a preset restarts at
                // HOME_PRESETS[0].
                int index = presetIndex(settings.homeWindows(), HOME_PRESETS);
                settings.homeWindows(HOME_PRESETS[(index + 1) % HOME_PRESETS.length]);
                refreshRows();
            }
        });
        rowSkipHolidays = addRow(gsched, "智能跳过节假日", new View.OnClickListener() {
            @Override public void onClick(View v) {
                settings.skipHolidays(!settings.skipHolidays());
                refreshRows();
            }
        });
        rowVacation = addRow(gsched, "假期模式（寒暑假）", new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The options are rebuilt on each click with the current year. A range stored in
                // an earlier year no longer matches, cur stays 0, and the click selects this
                // year's summer range.
                String[] options = vacationPresets();
                int cur = 0;
                for (int i = 0; i < options.length; i++) {
                    if (options[i].equals(settings.vacationRange())) { cur = i; break; }
                }
                settings.vacationRange(options[(cur + 1) % options.length]);
                refreshRows();
            }
        });
        rowTodayOverride = addRow(gsched, "今天临时", new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Values are "" (none), today + ":allow" and today + ":block". An override stored
                // on an earlier day matches none of them, so the next click starts again with
                // allow for today.
                String today = HolidayCalendar.dateKey(Calendar.getInstance());
                String[] options = new String[]{
                        "", today + ":allow", today + ":block"};
                int cur = 0;
                for (int i = 0; i < options.length; i++) {
                    if (options[i].equals(settings.todayOverride())) { cur = i; break; }
                }
                settings.todayOverride(options[(cur + 1) % options.length]);
                refreshRows();
            }
        });

        // The scroll area is added only after all cards are built, between the PIN line and the
        // footer.
        root.addView(scroll, Ui.fill(1));  // 唯一可滚动区

        // ── 底部常驻操作区（PIN + 保存，不随滚动）──
        LinearLayout footer = Ui.hbox(this);
        footer.setGravity(Gravity.CENTER_VERTICAL);
        footer.setPadding(Ui.dp(this, GUTTER_DP), Ui.dp(this, 0), Ui.dp(this, GUTTER_DP), 0);
        btnChangePin = Ui.button(this, "修改家长密码", Ui.RED, Color.WHITE, 15);
        btnChangePin.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The gate is switched into PIN-change mode before it is shown. enterGate gets
                // false, so backToGate is not called after startChange.
                gate.startChange();
                enterGate(false);
            }
        });
        Ui.focus(btnChangePin, this, Ui.RED, Color.WHITE);

        btnSave = Ui.button(this, "保存并返回", Ui.GREEN, Color.WHITE, 15);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { save(); }
        });
        Ui.focus(btnSave, this, Ui.GREEN, Color.WHITE);
        LinearLayout.LayoutParams bl = new LinearLayout.LayoutParams(0,
                Ui.dp(this, 44), 1);
        bl.setMargins(Ui.dp(this, 5), Ui.dp(this, 4), Ui.dp(this, 5), Ui.dp(this, 4));
        footer.addView(btnChangePin, bl);
        footer.addView(btnSave, bl);
        root.addView(footer, Ui.fixed(this, 54));
        // Tracked last, so the footer is the bottom focus row and up from either button goes to
        // the last schedule row.
        track(btnChangePin, btnSave);

        // 页脚两个按钮左右互跳。
        btnChangePin.setNextFocusRightId(ensureId(btnSave));
        btnSave.setNextFocusLeftId(ensureId(btnChangePin));

        // 各行按登记顺序串联上下焦点。
        wireVerticalFocus();
        // 题库行两个按钮左右互跳。
        wireBankPair();

        return root;
    }

    /**
     * 返回配置在预设中的下标；不是预设（如手机管理页录入的自定义时段）时返回 -1。
     */
    private static int presetIndex(String windows, String[] presets) {
        // Exact string match, so two windows that differ only in format or spacing count as
        // different.
        for (int i = 0; i < presets.length; i++) {
            if (presets[i].equals(windows)) return i;
        }
        return -1;
    }

    /** 上学日 / 在家日配置的可读摘要：命中预设给档位名，否则逐段列出时间。 */
    private String windowLabel(String windows, String[] presets, String[] labels) {
        // A value that matches a preset shows that preset's label. Otherwise the windows are
        // parsed and listed, and a value that parses to nothing shows the "not set" text.
        int index = presetIndex(windows, presets);
        if (index >= 0) return labels[index];
        List<SchedulePolicy.Window> parsed = SchedulePolicy.parseWindows(windows);
        if (parsed.isEmpty()) return "未设置（点选预设）";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parsed.size(); i++) {
            if (i > 0) sb.append(" / ");
            SchedulePolicy.Window w = parsed.get(i);
            // start and end are minutes since midnight: start 450 gives 450 / 60 = 7 and 450 % 60
            // = 30, printed as "07:30".
            sb.append(String.format("%02d:%02d–%02d:%02d",
                    w.start / 60, w.start % 60, w.end / 60, w.end % 60));
        }
        return sb.toString();
    }

    /**
     * 假期模式的循环预设：关 → 今年暑假 → 跨年寒假。年份取系统当年。
     */
    private static String[] vacationPresets() {
        // Summer runs from July 1 to August 31 of this year; the winter range crosses into next
        // year, ending on February 28 of year + 1.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        return new String[]{
                "",
                year + "-07-01~" + year + "-08-31",
                year + "-12-20~" + (year + 1) + "-02-28",
        };
    }

    /** 当前出题间隔的显示文字；不在档位表中时直接显示秒数。 */
    private String intervalLabel() {
        // Looks the seconds up in the interval table. For example, a value set elsewhere that is
        // not in the table shows as "<sec> 秒".
        int sec = settings.intervalSec();
        for (int i = 0; i < SettingsStore.INTERVALS.length; i++) {
            if (SettingsStore.INTERVALS[i] == sec) return SettingsStore.INTERVAL_LABELS[i];
        }
        return sec + " 秒";
    }

    /** 「填入示例地址」循环使用的预设。 */
    private static final String[] PRESETS = {
            "",
            "http://10.0.2.2:8000/",
            "http://127.0.0.1:8000/",
    };

    /**
     * 写入 URL 文本的唯一入口：内部以 urlProgrammatic 抑制脏标记。
     * @param markDirty true = 视为用户改动（填入示例）；false = 仅刷新显示（不算改动）。
     */
    private void setUrlText(String text, boolean markDirty) {
        // Calls made before buildSettings has created the field do nothing.
        if (urlEdit == null) return; // 仅 buildSettings() 完成后可用
        urlProgrammatic = true;
        // try/finally resets the flag even if setText throws, so the watcher never stays muted.
        try {
            urlEdit.setText(text == null ? "" : text);
            // Puts the cursor at the end, so the remote's text input continues after the current
            // address.
            urlEdit.setSelection(urlEdit.getText().length());
        } finally {
            urlProgrammatic = false;
        }
        if (markDirty) urlDirty = true;
    }

    /**
     * 按登记顺序把每行控件的上/下焦点指向上一行/下一行的首个可用控件；
     * 非 EditText 控件未设左右目标时左右指向自身，防止横向跳出本行。
     */
    private void wireVerticalFocus() {
        // For each registered row, up points to the first usable control of the row before it and
        // down to the first usable control of the row after it. The first row gets no up link and
        // the last row gets no down link.
        for (int i = 0; i < focusRows.size(); i++) {
            View[] row = focusRows.get(i);
            View up = i > 0 ? firstUsable(focusRows.get(i - 1)) : null;
            View down = i < focusRows.size() - 1 ? firstUsable(focusRows.get(i + 1)) : null;
            for (View v : row) {
                // Controls are checked again here, because a view may be disabled after it was
                // tracked.
                if (v == null || !v.isEnabled() || !v.isFocusable()) continue;
                if (up != null) v.setNextFocusUpId(ensureId(up));
                if (down != null) v.setNextFocusDownId(ensureId(down));
                if (!(v instanceof EditText)) {
                    int id = ensureId(v);
                    // Only unset targets are filled. Links set earlier, such as the footer and
                    // bank pairs, survive, and later passes from refreshRows keep the links
                    // already written.
                    if (v.getNextFocusLeftId() == View.NO_ID) v.setNextFocusLeftId(id);
                    if (v.getNextFocusRightId() == View.NO_ID) v.setNextFocusRightId(id);
                }
            }
        }
    }

    /** 首个可用控件（可聚焦且未禁用），空行返回 null。 */
    private static View firstUsable(View[] row) {
        // Returns the first enabled, focusable control of the row, or null if there is none.
        for (View v : row) {
            if (v != null && v.isEnabled() && v.isFocusable()) return v;
        }
        return null;
    }

    /** 题库行：手动检查与自动更新两按钮左右互跳。 */
    private void wireBankPair() {
        // Links the pair only when both buttons exist and the sync button is enabled; otherwise
        // their left/right links stay as wireVerticalFocus left them.
        if (bankPair != null && bankPair[0] != null
                && bankPair[1] != null && bankPair[1].isEnabled()) {
            int left = ensureId(bankPair[0]);
            int right = ensureId(bankPair[1]);
            bankPair[0].setNextFocusRightId(right);
            bankPair[1].setNextFocusLeftId(left);
        }
    }

    /** 取控件 id，没有则生成一个。 */
    private static int ensureId(View v) {
        // Focus links work by id, and views built in code have no id, so one is generated on first
        // use and kept for later links.
        if (v.getId() == View.NO_ID) v.setId(View.generateViewId());
        return v.getId();
    }

    /** 一个可循环的合并权重行：四科·一个权重钮，循环 0~5（0=不出该科题）。 */
    private void addSubjectRow(LinearLayout parent, final int subject) {
        // Same layout as addRow, but with the narrower subject label column. The button is also
        // stored in rowWt so refreshRows can label it.
        LinearLayout row = Ui.hbox(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        TextView tv = Ui.tv(this, Subjects.name(subject), 14, 0xFFC7D2E2, Gravity.LEFT);
        row.addView(tv, new LinearLayout.LayoutParams(Ui.dp(this, SUBJ_LABEL_DP),
                LinearLayout.LayoutParams.WRAP_CONTENT));
        Button b = Ui.button(this, "", Ui.BTN_BG, 0xFFF5F7FA, 14);
        b.setSingleLine(false);
        b.setMaxLines(4);
        b.setEllipsize(null);
        b.setMinHeight(Ui.dp(this, 44));
        b.setPadding(Ui.dp(this, 8), Ui.dp(this, 2), Ui.dp(this, 8), Ui.dp(this, 2));
        b.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Weights cycle 0 to 5, and 5 wraps to 0; 0 means the subject gets no questions.
                settings.weight(subject, (settings.weight(subject) + 1) % 6);
                refreshRows();
            }
        });
        Ui.focus(b, this, Ui.BTN_BG, 0xFFF5F7FA);
        row.addView(b, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        track(b);
        parent.addView(row, rowLp());
        rowWt[subject] = b;
    }

    /** 打开系统悬浮窗授权页（API 23+）。 */
    private void openOverlaySettings() {
        // The overlay permission screen only exists from API 23 on, so older systems get a toast
        // instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Toast.makeText(this, "此系统版本请在系统设置中允许悬浮窗",
                    Toast.LENGTH_LONG).show();
            return;
        }
        // The package: URI opens the permission page for this app rather than the general list.
        Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + getPackageName()));
        try {
            startActivity(i);
        } catch (Exception e) {
            Toast.makeText(this, "该设备没有悬浮窗授权入口",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Redraws every row label from the store, plus the URL field, the PIN line, the bank status
     * and, once they exist, the schedule and update groups. Each click handler calls it after its
     * setter, so labels always show stored values.
     */
    private void refreshRows() {
        rowGrade.setText(settings.gradeLabel());
        // The engine state is only appended when reading is on (mode other than 0).
        rowReadAloud.setText(SettingsStore.READ_MODE_LABELS[settings.readMode()]
                + (settings.readMode() == 0 ? ""
                : " · " + SpeechReader.stateLabel(settings.ttsState())));
        rowInterval.setText(intervalLabel());
        rowStreak.setText(settings.unlockStreak() > 1
                ? "连续答对 " + settings.unlockStreak() + " 题"
                : "答对 1 题即可");
        rowStrict.setText(settings.strictOneShot() ? "开启（每题 1 次机会）" : "关闭（每题 2 次机会）");
        rowCooldown.setText(settings.cooldownEnabled() ? "开启（答错递增冷却）" : "关闭（默认不惩罚）");
        rowDifficulty.setText(new String[]{"不限（默认）", "低 · 偏易", "中", "高 · 偏难"}
                [settings.difficultyLevel()]);
        rowAutoContinue.setText(settings.autoContinueOnCorrect()
                ? "开启（答对直接继续）" : "关闭（需点继续观看）");
        rowRoundSize.setText(settings.questionsPerRound() + " 题 / 组（默认 5）");
        rowPassRate.setText(settings.passPercent() + "% 答对即通过（默认 60%）");
        rowSource.setText(settings.questionSource() == 1
                ? "仅知识/计算题" : "全部题目");
        rowScope.setText(settings.allSubjects() ? "全学科（含物理/历史等）" : "仅数 / 语 / 英");
        rowSync.setText("自动更新 · " + SettingsStore.SYNC_LABELS[settings.syncIndex()]);
        rowTerm.setText(Syllabus.TERM_LABELS[settings.termIndex()]);
        // The unit label is clamped with Math.min, so a stored limit above the current unit count,
        // for example after a grade change, shows the last unit. 0 shows the whole-book text.
        int max = syllabus.maxUnits(settings.grade(), settings.termIndex(), settings.editionMode());
        int limit = settings.unitLimit();
        if (max == 0) {
            rowUnit.setText("本册暂无进度表 · 仅学期过滤");
        } else if (limit == 0) {
            rowUnit.setText("不限（整册 " + max + " 单元）");
        } else {
            rowUnit.setText("已学到 " + syllabus.unitLabel(settings.grade(),
                    settings.termIndex(), Subjects.MATH, Math.min(limit, max), settings.editionMode()));
        }
        // 教材学制行：显示选中学制；非自动时附注全学年或本册实际生效的学制。
        int editionMode = settings.editionMode();
        String edition = syllabus.editionFor(settings.grade(), settings.termIndex(), Subjects.MATH, editionMode);
        String editionText = Syllabus.EDITION_LABELS[editionMode];
        // TERM_ALL is the whole year, so the concrete edition string is only shown for a
        // single term. An empty string means this term has no questions for the chosen edition.
        if (editionMode != Syllabus.EDITION_AUTO) {
            if (settings.termIndex() == Syllabus.TERM_ALL) {
                editionText += "（全学年）";
            } else {
                editionText += edition.isEmpty() ? "（本册暂无该学制题）" : " · " + edition;
            }
        }
        rowEdition.setText(editionText);
        for (int s = 0; s < Subjects.COUNT; s++) {
            // The row still shows the stored weight when the scope is narrow; only the "not
            // enabled" suffix is added.
            String wt = "配比 " + settings.weight(s);
            // OTHER is the "other subjects" weight. It only applies when the scope covers all
            // subjects, but it stays editable when it does not.
            if (s == Subjects.OTHER && !settings.allSubjects()) {
                wt += " · 未启用"; // 「其他学科」仅在全学科范围下生效
            }
            rowWt[s].setText(wt);
        }
        rowBoot.setText(settings.bootAutostart() ? "开启（响应开机广播）" : "关闭（需家长手动开启）");
        rowAutoGuard.setText(settings.autoGuardOnBoot()
                ? "开启（打开 APP 时自动守护）" : "关闭（仅恢复上次）");
        rowPause.setText(settings.pauseOnQuiz() ? "开启（音频焦点+媒体键）" : "关闭");
        rowResume.setText(settings.resumePlayback() ? "开启（尝试恢复）" : "关闭");
        // An edited address that has not been saved stays in the field across refreshes, and only
        // a clean field is reloaded from the store.
        if (!urlDirty) setUrlText(settings.bankUrl(), false); // 仅显示，不标脏
        pinState.setText(settings.hasPin() ? "家长密码：已设置 ✓" : "家长密码：未设置 ✗");
        updateBankStatus();
        if (rowSchedule != null) {
            // The calendar is only read to show the last year it covers in the holiday row.
            HolidayCalendar calendar = HolidayAssets.get(this);
            rowSchedule.setText(settings.scheduleEnabled()
                    ? "开启（仅生效时段内弹题）" : "关闭（全天可弹题 · 默认）");
            rowSchoolWin.setText(windowLabel(settings.schoolWindows(),
                    SCHOOL_PRESETS, SCHOOL_PRESET_LABELS));
            rowHomeWin.setText(windowLabel(settings.homeWindows(),
                    HOME_PRESETS, HOME_PRESET_LABELS));
            rowSkipHolidays.setText(settings.skipHolidays()
                    ? "开启（日历至 " + calendar.lastCoveredYear() + " 年）"
                    : "关闭（仅按星期）");
            String vacation = settings.vacationRange();
            rowVacation.setText(vacation.isEmpty() ? "未设置（点选寒暑假）"
                    : vacation.replace("~", " 至 "));
            String todayOverride = settings.todayOverride();
            // The label checks only the suffix: any non-empty value not ending in ":allow" is
            // shown as blocked, even if its date is not today.
            rowTodayOverride.setText(todayOverride.isEmpty() ? "无（按日程）"
                    : todayOverride.endsWith(":allow") ? "今天全天放行（隔天自动失效）"
                    : "今天全天屏蔽（隔天自动失效）");
        }
        if (rowUpdate != null) {
            rowUpdate.setText(settings.autoCheckUpdate()
                    ? "开启（每 24 小时检查一次）" : "关闭（仅手动检查）");
            // Without a pending update the status shows only the message line.
            String msg = UpdateState.message;
            UpdateConfig.Info pending = UpdateState.pending;
            updateStatus.setText((msg == null || msg.length() == 0 ? "尚未检查版本" : msg)
                    + (pending != null ? "\n更新内容：" + pending.notes : ""));
            btnUpdateInstall.setText(pending == null
                    ? "下载并安装新版本（暂无更新）"
                    : "下载并安装新版本 v" + pending.versionName);
            // Focus is rewired on each refresh so that it follows the controls' current enabled
            // and focusable state; links set by earlier passes are kept.
            wireVerticalFocus();
        }
    }

    /** 读取本机版本号后在后台线程拉取版本清单，回到主线程更新 UpdateState 与界面。 */
    private void checkUpdate() {
        // The local version code is read before any network call. If the package info cannot be
        // read, the check stops and clears updateChecking.
        final int localCode;
        try {
            localCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (Exception e) {
            updateChecking = false;
            updateStatus.setText("无法读取当前版本");
            Toast.makeText(this, "无法读取当前版本", Toast.LENGTH_LONG).show();
            return;
        }
        // The check time is recorded as soon as the fetch starts, before the result is known.
        settings.lastUpdateCheckMs(System.currentTimeMillis());
        final String channel = getString(R.string.update_channel);
        // The fetch runs on a named background thread. Its result is applied on the UI thread,
        // because UpdateState is also read by refreshRows and the install button.
        new Thread(new Runnable() {
            @Override public void run() {
                final UpdateConfig.Info info = UpdateChecker.fetch(channel);
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        UpdateState.checkedAt = System.currentTimeMillis();
                        // A failed fetch only changes the message; the pending update from an
                        // earlier check stays in place.
                        if (info == null) {
                            UpdateState.message = "版本检查未完成，已忽略（离线功能不受影响）";
                        } else {
                            // skipUpdateCode is passed in with the local and remote codes, so the
                            // store's skip setting can hide a newer build.
                            boolean hasUpdate = UpdateConfig.hasUpdate(localCode, info.versionCode,
                                    settings.skipUpdateCode());
                            UpdateState.pending = hasUpdate ? info : null;
                            UpdateState.message = hasUpdate
                                    ? "发现新版本 " + info.versionName + "（build " + info.versionCode + "）"
                                    : "已是最新版本 " + info.versionName;
                        }
                        // Cleared before the refresh, so the check button works again once the
                        // message is shown.
                        updateChecking = false;
                        refreshRows();
                        Toast.makeText(SettingsActivity.this, UpdateState.message, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }, "pohw-update-check").start();
    }

    // 生效时段预设；遥控器点选时在各档间循环。
    private static final String[] SCHOOL_PRESETS = {
            "17:00-21:00:1111111", "18:00-21:00:1111111",
            "19:00-22:00:1111111", "16:00-20:00:1111111",
            "00:00-23:59:1111111"};
    /**
     * Parallel to SCHOOL_PRESETS: windowLabel uses the same index in both arrays, so the two must
     * keep the same length and order.
     */
    private static final String[] SCHOOL_PRESET_LABELS = {
            "17:00–21:00", "18:00–21:00", "19:00–22:00",
            "16:00–20:00", "全天（不限）"};
    /**
     * Home-day window presets, cycled the same way as the school-day presets.
     */
    private static final String[] HOME_PRESETS = {
            "09:00-21:00:1111111", "08:00-22:00:1111111",
            "10:00-20:00:1111111", "00:00-23:59:1111111"};
    /**
     * Parallel to HOME_PRESETS, with one label per preset at the same index.
     */
    private static final String[] HOME_PRESET_LABELS = {
            "09:00–21:00", "08:00–22:00", "10:00–20:00",
            "全天（不限）"};

    private void updateBankStatus() {
        // Four lines from stored bank fields: source, version with question and pack counts,
        // update and last-check times, and the last message.
        bankStatus.setText(
                "题库来源：" + settings.bankSource() + NL +
                "版本 " + settings.bankVersion() + " · " + settings.bankQuestions()
                        + " 题 / " + settings.bankPacks() + " 包" + NL +
                "资源更新 " + settings.bankUpdated() + " · 上次检查 " + formatTimestamp(settings.bankChecked()) + NL +
                settings.bankMessage());
    }

    private void sendReload() {
        // A reload is sent only when the overlay service reports that it is running, so saving
        // never starts the service.
        if (!QuizOverlayService.isRunning()) return;
        Intent i = new Intent(this, QuizOverlayService.class);
        i.setAction("com.lordevel.tvquiz.RELOAD");
        // startService can throw, for example when the platform refuses a background start; the
        // reload is then dropped without an error.
        try { startService(i); } catch (Exception ignored) { }
    }

    private void save() {
        // The URL field is read and written here on save; the other rows already called their
        // store setters when they were clicked.
        settings.bankUrl(urlEdit.getText().toString().trim());
        urlDirty = false;
        sendReload();
        Toast.makeText(this, "设置已保存", Toast.LENGTH_SHORT).show();
        // Finishing leaves the activity, so the next visit starts again at the PIN gate from
        // onCreate.
        finish();
    }
}
