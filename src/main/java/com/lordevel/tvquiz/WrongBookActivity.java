/*
 * Shows a locally stored wrong-answer book one entry at a time on a remote-driven screen, with
 * buttons to step through entries, delete one, clear all, or leave. onCreate builds the view,
 * renders a loading placeholder and starts a background load. Each load callback replaces the
 * items snapshot, pulls pos back into range, cancels any pending clear confirmation, sets loaded
 * and re-renders. Delete and clear go through WrongBook's async calls and then reload, so the list
 * shown comes from a fresh load rather than from local edits.
 */
package com.lordevel.tvquiz;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 本地错题库：
 *   - 选中题展示：题面、4 选项（正确答案 / 你选错的 / 其余）、解析、错次数、最近错的时间；
 *   - 底部按钮：上一题 / 下一题 / 删除本题 / 清空错题库 / 返回控制台；
 *   - 遥控器方向键走系统焦点；"清空"二次确认；
 *   - 数据在后台读取，读完回到主线程刷新。
 */
public class WrongBookActivity extends Activity {

    /**
     * Line separator used when building the title and detail text.
     */
    private static final String NL = "\n";

    /** 本地错题库快照。只存引用，渲染走索引即可。 */
    private final List<WrongBook.Entry> items = new ArrayList<>();
    /**
     * Main-looper handler used only to post and cancel the disarmClear timer; onDestroy drops
     * everything still queued on it.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    private TextView title;
    private TextView detail;
    private Button btnPrev;
    private Button btnNext;
    private Button btnDelete;
    private Button btnClear;
    private Button btnBack;
    /**
     * Index into items of the entry on screen, kept within 0..size-1 by the wrap-around in
     * prev/next and by the reset after each load.
     */
    private int pos = 0;
    /** 本地错题库里真实存有多少条（可能多于当前列表里的条数）。 */
    private int totalCount = 0;
    /** 清空确认：第一次点击武装，第二次才执行 —— 误触保护。 */
    private boolean clearArmed = false;
    /** 后台回调回到主线程后，确认页面未被销毁时才更新当前控件，避免 onDestroy 后异步回调漏泄或空指针。 */
    private boolean alive = false;
    /** 首次后台加载完成后为 true；加载中禁用操作，避免用户在空快照上清空旧数据。 */
    private boolean loaded = false;
    /**
     * Posted 5000 ms after the first clear press; it drops the armed state and restores the button
     * label.
     */
    private final Runnable disarmClear = new Runnable() {
        @Override public void run() {
            clearArmed = false;
            if (alive && btnClear != null) btnClear.setText("清空错题库");
        }
    };

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before render runs, because render returns early while alive is false.
        alive = true;
        setContentView(buildView());
        // Initial remote focus lands on the exit button.
        if (btnBack != null) btnBack.requestFocus();
        // loaded is still false here, so this shows the loading text and disables the four action
        // buttons.
        render();
        loadAsync();
    }

    @Override protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, while loaded is still false, so the guard
        // avoids a second load on first start; later resumes reload.
        if (loaded) loadAsync();   // 返回本页时刷新错题数据
    }

    @Override protected void onDestroy() {
        alive = false;
        // Also cancels a pending disarmClear so it cannot fire after destruction.
        ui.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void loadAsync() {
        WrongBook.refreshAsync(getApplicationContext(), new WrongBook.RefreshCallback() {
            @Override public void onLoaded(List<WrongBook.Entry> list, int total) {
                // Results arriving after onDestroy are dropped.
                if (!alive) return;
                items.clear();
                if (list != null) items.addAll(list);
                totalCount = total;
                // Example: showing index 4 of 5, a reload after deleting returns 4 entries; 4 >=
                // 4, so pos resets to 0.
                if (pos >= items.size()) pos = 0;
                // Any reload cancels a half-finished clear, so the next press arms again instead
                // of clearing.
                ui.removeCallbacks(disarmClear);
                clearArmed = false;
                if (btnClear != null) btnClear.setText("清空错题库");
                loaded = true;
                render();
            }
        });
    }

    // -------- UI --------

    private Button addButton(LinearLayout row, String text, int color, View.OnClickListener click) {
        Button b = Ui.button(this, text, color, Color.WHITE, 16);
        b.setOnClickListener(click);
        Ui.focus(b, this, color, Ui.BLUE, Color.WHITE);
        // Each button is a fixed 158x48 dp with 5 dp margins on both sides, so the five buttons
        // need 840 dp of row width.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                Ui.dp(this, 158), Ui.dp(this, 48));
        lp.setMargins(Ui.dp(this, 5), 0, Ui.dp(this, 5), 0);
        row.addView(b, lp);
        return b;
    }

    private View buildView() {
        LinearLayout v = Ui.vbox(this);
        v.setBackgroundColor(Ui.BG);
        v.setPadding(Ui.dp(this, 40), Ui.dp(this, 14), Ui.dp(this, 40), Ui.dp(this, 10));

        v.addView(Ui.tv(this, "错题库  ·  Proof of Homework", 26, Color.WHITE), Ui.fixed(this, 40));

        title = Ui.tv(this, "", 15, Ui.AMBER, Gravity.LEFT);
        v.addView(title, Ui.fixed(this, 26));

        detail = Ui.tv(this, "", 17, 0xFFE6EDF7, Gravity.LEFT);
        detail.setPadding(Ui.dp(this, 18), Ui.dp(this, 12),
                Ui.dp(this, 18), Ui.dp(this, 12));
        detail.setBackground(Ui.round(0xFF1B2432, 12, this));
        detail.setLineSpacing(0, 1.22f);
        // Long explanations scroll inside this ScrollView; fillViewport stretches short text to
        // the full height.
        ScrollView sv = new ScrollView(this);
        sv.setFillViewport(true);
        sv.addView(detail);
        v.addView(sv, Ui.fill(1));

        LinearLayout nav = Ui.hbox(this);
        btnPrev = addButton(nav, "上一题", Ui.BTN_BG, new View.OnClickListener() {
            @Override public void onClick(View x) { prev(); }
        });
        btnNext = addButton(nav, "下一题", Ui.BTN_BG, new View.OnClickListener() {
            @Override public void onClick(View x) { next(); }
        });
        btnDelete = addButton(nav, "删除本题", Ui.RED, new View.OnClickListener() {
            @Override public void onClick(View x) { deleteCurrent(); }
        });
        btnClear = addButton(nav, "清空错题库", 0xFF6C4F9E, new View.OnClickListener() {
            @Override public void onClick(View x) { clearAll(); }
        });
        btnBack = addButton(nav, "返回控制台", Ui.GREEN, new View.OnClickListener() {
            @Override public void onClick(View x) { finish(); }
        });
        v.addView(nav, Ui.fixed(this, 56));

        v.addView(Ui.tv(this,
                "遥控器方向键选中按钮后按确定；同一题答错 2 次会自动换题并记录到这里。",
                13, Ui.MUTED), Ui.fixed(this, 24));
        return v;
    }

    // -------- 交互 --------

    private void prev() {
        if (items.isEmpty()) return;
        // Adding size before the modulo keeps the result non-negative: pos 0 of 3 gives (0 - 1 +
        // 3) % 3 = 2, the last entry.
        pos = (pos - 1 + items.size()) % items.size();
        render();
    }

    private void next() {
        if (items.isEmpty()) return;
        // Wraps from the last entry to the first: pos 2 of 3 gives 0.
        pos = (pos + 1) % items.size();
        render();
    }

    private void deleteCurrent() {
        if (items.isEmpty()) return;
        // The id is read now, because a later load can replace items before the delete finishes.
        long id = items.get(pos).id;
        WrongBook.deleteAsync(getApplicationContext(), id, new Runnable() {
            @Override public void run() {
                if (!alive) return;
                // Reloading, instead of removing the entry locally, refreshes both the list and
                // totalCount from storage.
                loadAsync();
                Toast.makeText(WrongBookActivity.this, "已删除这道错题", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void clearAll() {
        if (items.isEmpty()) return;
        // The first press only arms; the clear runs only on a press made while clearArmed is still
        // true.
        if (!clearArmed) {
            clearArmed = true;
            btnClear.setText("再按一次确认清空");
            ui.removeCallbacks(disarmClear);
            // The armed state lapses after 5000 ms; removing it first keeps only one pending disarm
            // timer.
            ui.postDelayed(disarmClear, 5000);
            Toast.makeText(this, "5 秒内再按一次「清空错题库」确认", Toast.LENGTH_SHORT).show();
            return;
        }
        // clearArmed and the label are not reset here; the reload triggered after the clear resets
        // both.
        ui.removeCallbacks(disarmClear);
        WrongBook.clearAsync(getApplicationContext(), new Runnable() {
            @Override public void run() {
                if (!alive) return;
                // Resetting first makes the view open on the first entry after the reload.
                pos = 0;
                loadAsync();
                Toast.makeText(WrongBookActivity.this, "错题库已清空", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private static String ts(long t) {
        // A zero or negative timestamp is shown as "-".
        if (t <= 0) return "-";
        // Formats epoch milliseconds as month-day hour:minute, with no year.
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA);
        return sdf.format(new Date(t));
    }

    /**
     * Null checks let this run before buildView assigns the buttons; the back button is never
     * disabled here.
     */
    private void setNavEnabled(boolean prev, boolean next, boolean delete, boolean clear) {
        if (btnPrev != null) btnPrev.setEnabled(prev);
        if (btnNext != null) btnNext.setEnabled(next);
        if (btnDelete != null) btnDelete.setEnabled(delete);
        if (btnClear != null) btnClear.setEnabled(clear);
    }

    private void render() {
        // A null title means the view has not been built yet.
        if (!alive || title == null) return;
        if (!loaded) {
            title.setText("正在加载错题库…");
            detail.setText("正在读取本地错题库，请稍候。");
            setNavEnabled(false, false, false, false);
            return;
        }
        if (items.isEmpty()) {
            // Math.max keeps a negative total from being shown.
            title.setText("共 " + Math.max(totalCount, 0) + " 题 · 错题库为空");
            detail.setText("还没有错题。" + NL + NL
                    + "答题时同一题累计答错 2 次会自动换一道新题，并把原题记入错题库。" + NL
                    + "这里可以随时查看正确答案、解析和你当时选错的选项。");
            setNavEnabled(false, false, false, false);
            return;
        }
        // 有错题时才允许切页/删除。只有一条错题时，上一题/下一题会指向自己，因此禁用。
        setNavEnabled(items.size() > 1, items.size() > 1, true, true);

        WrongBook.Entry e = items.get(pos);
        int shown = items.size();
        // Never lower than the entries held: a total of 120 with 50 shown gives "共 120 题 · 只展示最近
        // 50 条", while 3 of 3 gives just "共 3 题".
        int realTotal = Math.max(totalCount, shown);
        // 列表可能只含部分条目，此时标明只展示最近的若干条。
        String countNote = realTotal > shown
                ? "共 " + realTotal + " 题 · 只展示最近 " + shown + " 条"
                : "共 " + realTotal + " 题";
        // pos + 1 gives a 1-based position.
        title.setText("错题库 · " + countNote + " · 当前第 " + (pos + 1) + " 题");

        StringBuilder sb = new StringBuilder();
        sb.append("答错 ").append(e.wrongCount).append(" 次   ·   最近 ").append(ts(e.lastWrongAt)).append(NL);
        sb.append(e.gradeLabel).append(" · ").append(e.subject).append(" · ").append(e.edition)
          .append(" · ").append(e.topic).append(NL).append(NL);
        sb.append("题目：").append(e.text).append(NL).append(NL);
        // Reads options 0 to 3. The correct mark is tested first, so when lastPick matches the
        // correct option's text that line shows as correct; any other option whose text equals
        // lastPick is marked as the user's pick.
        for (int i = 0; i < 4; i++) {
            String mark;
            if (i == e.answerIndex) mark = "✓ 正确";
            else if (e.lastPick.equals(e.options[i])) mark = "✗ 你选的";
            else mark = "      ";
            // 'A' + i yields the labels A to D.
            char label = (char)('A' + i);
            sb.append(mark).append("  ").append(label)
              .append(". ").append(e.options[i]).append(NL);
        }
        // An empty explanation shows the placeholder "（暂无）".
        sb.append(NL).append("解析：").append(e.explain.isEmpty() ? "（暂无）" : e.explain);
        detail.setText(sb.toString());
    }
}
