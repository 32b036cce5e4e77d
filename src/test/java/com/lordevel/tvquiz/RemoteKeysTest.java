/*
 * Drives the quiz overlay that the guard service pops on demand, feeding it remote-control key
 * events and checking selection, answering, speech and dismissal. Each overlay test first calls
 * startQuiz, which starts the service with the quiz-now action, takes the single overlay view and
 * its five buttons, and reads the service's current question by reflection. key then sends a
 * down/up pair into that root and drains the main looper. Selection is read from white option
 * text, and answering from whether the fifth button is visible. The last two tests call
 * AutoFitText and KeyRouter directly, without the service.
 */
package com.lordevel.tvquiz;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.text.Layout;
import android.text.StaticLayout;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** 遥控器答题——按键派发到守护弹出的答题窗口。 */
@RunWith(RobolectricTestRunner.class)
public class RemoteKeysTest {
    private Application app;
    private SettingsStore st;
    /**
     * Kept so tearDown can destroy the service; it stays null in tests that never call startQuiz.
     */
    private ServiceController<QuizOverlayService> svc;
    private View root;
    /**
     * Filled by collect in tree order. The first four are taken as options A–D and the fifth as
     * the continue button, so reordering the layout breaks selected and answered.
     */
    private final List<Button> buttons = new ArrayList<>();

    @Before public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Granted up front because startQuiz expects the overlay to reach the WindowManager.
        ShadowSettings.setCanDrawOverlays(true);
        st = new SettingsStore(app);
        st.setPin("1234");
        st.roundMode(0);                 // 单题解锁：答对不换题
        st.autoContinueOnCorrect(false); // 答对后停在「继续观看」
    }

    @After public void tearDown() {
        if (svc != null) svc.destroy();
    }

    /** 守护收到立即出题：答题窗口加入 WindowManager。 */
    private QuizEngine.Question startQuiz() throws Exception {
        Intent i = new Intent(app, QuizOverlayService.class).setAction(QuizOverlayService.ACTION_QUIZ_NOW);
        // startCommand(0, 1) delivers the intent as the first start. Idling the main looper lets
        // posted work add the window before it is inspected.
        svc = Robolectric.buildService(QuizOverlayService.class, i).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        WindowManager wm = (WindowManager) svc.get().getSystemService(Application.WINDOW_SERVICE);
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
        assertEquals(1, views.size());
        root = views.get(0);
        collect(root);
        assertEquals(5, buttons.size()); // A B C D + 继续观看
        // Read by reflection from the private field current, so renaming that field fails here
        // with NoSuchFieldException rather than at compile time.
        Field f = QuizOverlayService.class.getDeclaredField("current");
        f.setAccessible(true);
        return (QuizEngine.Question) f.get(svc.get());
    }

    private void collect(View v) {
        // Depth-first with children in index order, so button order follows the view tree.
        if (v instanceof Button) buttons.add((Button) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i));
    }

    private boolean key(int code, int repeat) {
        // Only the ACTION_DOWN result is returned, and the matching ACTION_UP always has repeat 0.
        // The looper is drained so posted UI updates land before the next assertion.
        boolean consumed = root.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, repeat));
        root.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, code, 0));
        shadowOf(Looper.getMainLooper()).idle();
        return consumed;
    }

    private boolean key(int code) { return key(code, 0); }

    /** 选中项以白字高亮。 */
    private int selected() {
        int sel = -1;
        // Fails if more than one option is white; -1 means no option is highlighted.
        for (int i = 0; i < 4; i++) if (buttons.get(i).getCurrentTextColor() == 0xFFFFFFFF) { assertEquals(-1, sel); sel = i; }
        return sel;
    }

    private boolean answered() { return buttons.get(4).getVisibility() == View.VISIBLE; }

    @Test public void dpadMovesSkipsDisabledAndOkAnswers() throws Exception {
        // The options form a 2×2 grid with index/2 as the column and index%2 as the row. RIGHT
        // takes 0 to 2, and DOWN takes 0 to 1.
        int a = startQuiz().answerIndex;
        assertEquals(0, selected());
        assertTrue(key(KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(2, selected());
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(0, selected());

        // 数字键答错一个与 0 同行/同列的选项，再朝它移动：越过它落到对角
        int wrong = a == 2 ? 1 : 2;
        key(KeyEvent.KEYCODE_1 + wrong);
        assertFalse(buttons.get(wrong).isEnabled());
        // A wrong digit only disables that option. The selection stays on 0 and the overlay is not
        // yet answered.
        assertFalse(answered());
        assertEquals(0, selected());
        key(wrong == 2 ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(3, selected());

        // Steers from s toward a, column first and then row, for at most four steps. Example: with
        // s=3 and a=0 the columns differ, so LEFT gives 1; then the rows differ, so UP gives 0.
        for (int n = 0; n < 4 && selected() != a; n++) {
            int s = selected();
            key(s / 2 != a / 2 ? (a / 2 < s / 2 ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT)
                    : (a % 2 < s % 2 ? KeyEvent.KEYCODE_DPAD_UP : KeyEvent.KEYCODE_DPAD_DOWN));
        }
        assertEquals(a, selected());
        assertTrue(key(KeyEvent.KEYCODE_DPAD_CENTER));
        assertTrue(answered());
        // 按住确定键的重复不会接着「继续观看」关窗
        key(KeyEvent.KEYCODE_DPAD_CENTER, 1);
        assertTrue(QuizOverlayService.isQuizShowing());
        // A fresh ENTER with repeat 0 triggers continue and closes the overlay.
        key(KeyEvent.KEYCODE_ENTER);
        assertFalse(QuizOverlayService.isQuizShowing());
    }

    @Test public void digitBackAndVolumeKeys() throws Exception {
        int a = startQuiz().answerIndex;
        // BACK and MEDIA_NEXT are consumed but change nothing. VOLUME_UP is not consumed and so
        // goes on to the system. The checks below confirm that the selection, the enabled options
        // and the overlay are untouched.
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(key(KeyEvent.KEYCODE_BACK));
        assertTrue(key(KeyEvent.KEYCODE_MEDIA_NEXT));
        assertFalse(key(KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(1, selected());
        for (Button b : buttons.subList(0, 4)) assertTrue(b.isEnabled());
        assertTrue(QuizOverlayService.isQuizShowing());

        assertTrue(key(KeyEvent.KEYCODE_3)); // 数字 3 = 选项 C
        // Digits answer directly, whatever is selected: a correct C answers the quiz, and a wrong
        // C disables only C.
        if (a == 2) {
            assertTrue(answered());
        } else {
            assertFalse(answered());
            for (int i = 0; i < 4; i++) assertEquals(i != 2, buttons.get(i).isEnabled());
        }
    }

    @Test public void playReadsOptionMenuReadsQuestion() throws Exception {
        // Manual read mode with an available Chinese locale. The shadow engine reports init only
        // when the test calls its listener.
        st.readMode(1); // 语音朗读：手动
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINA);
        QuizEngine.Question q = startQuiz();
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE); // 首次按键才创建引擎
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Nothing is spoken before init succeeds, so the first PLAY_PAUSE only builds the engine.
        assertNull(tts.getLastSpokenText());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(SpeechReader.STATE_READY, st.ttsState());

        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        // With option 2 selected, PLAY_PAUSE speaks that button's own text, while MENU speaks the
        // question followed by the selected option.
        assertEquals(buttons.get(2).getText().toString(), tts.getLastSpokenText());
        assertTrue(key(KeyEvent.KEYCODE_MENU));
        assertEquals(q.text + "。选项：" + q.options[2], tts.getLastSpokenText());
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void fitKeepsTextInsideWithLargeFontScale() {
        // NATIVE graphics mode gives real glyph measurement, so the re-measure below checks the
        // text size that fit() actually left on the paint.
        RuntimeEnvironment.setFontScale(2f);   // 系统设置里放大了字体
        TextView v = new TextView(app);
        v.setText("The quick brown fox jumps over the lazy dog");
        v.layout(0, 0, 400, 200);
        AutoFitText.fit(v, 40, 2, 1.0f);
        // A fresh StaticLayout at the same 400 px width as the view, with no extra spacing, stands
        // in for how the view will wrap.
        StaticLayout l = new StaticLayout(v.getText(), v.getPaint(), 400, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0f, false);
        assertTrue(l.getLineCount() + " lines", l.getLineCount() <= 2);
        assertTrue(l.getHeight() <= 200);
    }

    @Test public void routerGridEdgesAndVolumeRelease() {
        boolean[] none = new boolean[4];
        // The signature is move(index, direction, disabled), here with every cell enabled. Each of
        // these five calls expects the index unchanged, that is, a step off the edge of the grid.
        assertEquals(0, KeyRouter.move(0, 0, none));
        assertEquals(0, KeyRouter.move(0, 2, none));
        assertEquals(1, KeyRouter.move(1, 3, none));
        assertEquals(3, KeyRouter.move(3, 1, none));
        assertEquals(2, KeyRouter.move(2, 2, none));
        // When the only cells in the chosen direction are disabled, the index stays put rather
        // than jumping further.
        assertEquals(0, KeyRouter.move(0, 1, new boolean[]{false, false, true, true}));
        assertEquals(2, KeyRouter.move(2, 3, new boolean[]{false, true, false, true}));
        // 音量键抬起与长按重复也交回系统
        assertEquals(0, KeyRouter.decide(KeyEvent.ACTION_UP, 0, 3, 0).action);
        assertEquals(0, KeyRouter.decide(KeyEvent.ACTION_DOWN, 5, 3, 0).action);
    }
}
