/*
 * Drives SettingsActivity through its parent PIN gate with simulated number-key presses, then
 * checks both the screen and the values persisted in SettingsStore. Controls are found by walking
 * the decor view for a TextView with exactly matching text. The presence of the save button counts
 * as proof that the gate has opened. Each open() builds a fresh activity, so every check starts
 * locked, while the stored PIN carries across activities within a test.
 */
package com.lordevel.tvquiz;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** 家长密码门禁、设置项持久化。 */
@RunWith(RobolectricTestRunner.class)
public class ParentSettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Maps each digit character to its key code by offset from KEYCODE_0, so '7' becomes
     * KEYCODE_7. Every digit is sent as a down then an up event because the gate reacts to key
     * events, not typed text.
     */
    private static void type(Activity a, String digits) {
        for (char c : digits.toCharArray()) {
            int code = KeyEvent.KEYCODE_0 + (c - '0');
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
    }

    /**
     * Depth-first search that returns the first TextView, including subclasses such as buttons,
     * whose text equals the argument exactly, or null when nothing matches.
     */
    static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    private static boolean inSettings(Activity a) {
        return find(a.getWindow().getDecorView(), "保存并返回") != null;
    }

    private SettingsActivity open() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /**
     * With no PIN stored, the gate asks for a new PIN twice; a mismatching confirmation stores
     * nothing and starts over. The second activity then checks the stored PIN and uses the
     * change-PIN button: a wrong old PIN is rejected, and the right one is followed by the new PIN
     * entered twice.
     */
    @Test public void firstPinWrongPinAndChange() {
        SettingsActivity a = open();
        assertFalse(new SettingsStore(app).hasPin());
        type(a, "1357");
        type(a, "2468");                       // 确认不一致：重来
        assertFalse(inSettings(a));
        assertFalse(new SettingsStore(app).hasPin());
        type(a, "1357");
        type(a, "1357");
        assertTrue(inSettings(a));
        assertTrue(new SettingsStore(app).checkPin("1357"));

        SettingsActivity b = open();
        type(b, "0000");
        assertFalse(inSettings(b));
        type(b, "1357");
        assertTrue(inSettings(b));
        find(b.getWindow().getDecorView(), "修改家长密码").performClick();
        type(b, "0000");                       // 旧密码错
        type(b, "1357");
        type(b, "9753");
        type(b, "9753");
        assertTrue(inSettings(b));

        // A third activity proves the change was persisted: the old PIN 1357 no longer opens the
        // gate, and 9753 does.
        SettingsActivity c = open();
        type(c, "1357");
        assertFalse(inSettings(c));
        type(c, "9753");
        assertTrue(inSettings(c));
    }

    /**
     * Clicking a row labelled with its current value advances that value: the grade row moves from
     * 1 to 2 and the autostart row turns autostart on. The values are read back through a new
     * SettingsStore after saving, so they must have been persisted, not just held by the activity.
     */
    @Test public void rowsPersistAndSaveStoresBankUrl() {
        new SettingsStore(app).setPin("1234");
        ActivityController<SettingsActivity> ctl = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity a = ctl.get();
        type(a, "1234");
        View root = a.getWindow().getDecorView();
        find(root, "一年级").performClick();
        find(root, "关闭（需家长手动开启）").performClick();
        ((EditText) findEdit(root)).setText("http://127.0.0.1:8000/");
        find(root, "保存并返回").performClick();
        // Saving both persists the settings and finishes the activity.
        assertTrue(a.isFinishing());
        SettingsStore fresh = new SettingsStore(app);
        assertEquals(2, fresh.grade());
        assertTrue(fresh.bootAutostart());
        assertEquals("http://127.0.0.1:8000/", fresh.bankUrl());
    }

    private static View findEdit(View v) {
        if (v instanceof EditText) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = findEdit(((ViewGroup) v).getChildAt(i));
                if (f != null) return f;
            }
        }
        return null;
    }

    /**
     * Each issued stop token can be consumed once. Null and unknown strings are refused, and
     * issuing a new token invalidates an earlier one that was never consumed.
     */
    @Test public void stopTokenIsSingleUse() {
        SettingsStore s = new SettingsStore(app);
        String t = s.issueStopToken();
        assertFalse(s.consumeStopToken(null));
        assertFalse(s.consumeStopToken("forged"));
        assertTrue(s.consumeStopToken(t));
        assertFalse(s.consumeStopToken(t));
        String old = s.issueStopToken();
        String last = s.issueStopToken();
        assertFalse(s.consumeStopToken(old));
        assertTrue(s.consumeStopToken(last));
    }
}
