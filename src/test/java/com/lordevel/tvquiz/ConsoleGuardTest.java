/*
 * Robolectric tests drive the console activity, guard service, boot and revive receivers and
 * accessibility service against a real SettingsStore. Started-service intents are not delivered
 * automatically. Each test pulls them from the shadow application and feeds them to a
 * ServiceController through deliver, keeping every controller in services for tearDown to destroy.
 * Quiz answers come from reading the service's private current question and quizView by
 * reflection, then sending digit key presses. setUp grants overlay permission, and individual
 * tests revoke it.
 */
package com.lordevel.tvquiz;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** 控制台、守护、开机与复活、无障碍通道。 */
@RunWith(RobolectricTestRunner.class)
public class ConsoleGuardTest {
    private Application app;
    private SettingsStore st;
    private final List<ServiceController<?>> services = new ArrayList<>();

    @Before public void setUp() {
        app = RuntimeEnvironment.getApplication();
        st = new SettingsStore(app);
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After public void tearDown() {
        // Destroying every created service after each test keeps QuizOverlayService's static
        // running and quiz status from carrying into the next test; the idle then runs callbacks
        // posted during destruction.
        for (ServiceController<?> c : services) c.destroy();
        idle();
    }

    /**
     * Runs the tasks already due on the paused main looper without advancing the clock.
     */
    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** 把 app 发出的下一个服务意图交给守护服务处理。 */
    private QuizOverlayService deliver(ServiceController<QuizOverlayService> c) {
        // Each call consumes one intent from the started-service queue; a null here fails the
        // test, because nothing asked to start the service.
        Intent i = shadowOf(app).getNextStartedService();
        assertNotNull(i);
        // A null controller builds and creates a new service registered for teardown. Callers read
        // it back from services by index, because this local assignment does not reach them.
        if (c == null) {
            c = Robolectric.buildService(QuizOverlayService.class, i).create();
            services.add(c);
        }
        c.withIntent(i).startCommand(0, 1);
        idle();
        return c.get();
    }

    private MainActivity console() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup moves the activity through create, start and resume, as when it is opened from the
        // launch intent.
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    /**
     * Reads a private field declared on the object's own class; getDeclaredField does not find
     * fields inherited from a superclass.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static void key(View v, int code) {
        v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    /** 按当前题答对（correct=true）或选一个错项。 */
    private static void answer(QuizOverlayService s, boolean correct) throws Exception {
        int ans = ((QuizEngine.Question) field(s, "current")).answerIndex;
        View v = ((OverlayQuizView) field(s, "quizView")).view();
        // Keys 1 to 4 pick options 0 to 3. A wrong answer picks the next option with wraparound,
        // e.g. answerIndex 3 gives key 1.
        key(v, KeyEvent.KEYCODE_1 + (correct ? ans : (ans + 1) % 4));
        idle();
    }

    @Test public void consoleStartsGuardQuizAndAnswers() throws Exception {
        st.setPin("1234");
        st.questionsPerRound(1);
        MainActivity main = console();
        ServiceController<QuizOverlayService> c = null;
        // c is null here, so deliver creates the service; the controller is read back from
        // services on the next line.
        QuizOverlayService s = deliver(c);
        c = (ServiceController<QuizOverlayService>) services.get(0);
        assertTrue(QuizOverlayService.isRunning());
        assertNotNull(shadowOf(s).getLastForegroundNotification());
        assertEquals(600, QuizOverlayService.remainSec());

        // The click queues another service intent, which deliver hands to the same controller.
        ParentSettingsTest.find(main.getWindow().getDecorView(), "立即出题").performClick();
        deliver(c);
        assertTrue(QuizOverlayService.isQuizShowing());
        ShadowAudioManager audio = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
        // Showing a quiz requests transient audio focus, and nothing has been abandoned yet, so
        // playback stays paused while the question is up.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, audio.getLastAudioFocusRequest().durationHint);
        assertNull(audio.getLastAbandonedAudioFocusListener());
        String key = ((QuizEngine.Question) field(s, "current")).key();
        long t0 = System.currentTimeMillis();
        // With one question per round, a wrong answer keeps the quiz up and is logged to the wrong
        // book on a background thread, which recorded polls for.
        answer(s, false);
        assertTrue(QuizOverlayService.isQuizShowing());
        assertTrue(recorded(key, t0));
        answer(s, true);
        assertFalse(QuizOverlayService.isQuizShowing());
        // Finishing the round restarts the countdown at the full 600 seconds.
        assertEquals(600, QuizOverlayService.remainSec());
        assertNotNull(audio.getLastAbandonedAudioFocusListener());   // 恢复播放
    }

    @Test public void autoGuardOffRestoresOnlyLastState() {
        st.setPin("1234");
        // With autoGuardOnBoot off, the console restarts the guard only when guardEnabled was left
        // true.
        st.autoGuardOnBoot(false);
        console();
        assertNull(shadowOf(app).getNextStartedService());   // 上次未开启：不拉起

        st.guardEnabled(true);                                // 上次开着，进程结束未经关闭
        console();
        assertEquals(QuizOverlayService.ACTION_START, shadowOf(app).getNextStartedService().getAction());
    }

    @Test public void practiceReloadAndSwipeRestart() {
        st.setPin("1234");
        // bootAutostart must be on so that the revive broadcast at the end starts the service
        // again.
        st.bootAutostart(true);
        MainActivity main = console();
        QuizOverlayService s = deliver(null);
        ServiceController<QuizOverlayService> c = (ServiceController<QuizOverlayService>) services.get(0);

        ParentSettingsTest.find(main.getWindow().getDecorView(), "练习模式").performClick();
        Intent practice = shadowOf(main).getNextStartedActivity();
        assertEquals(PracticeActivity.class.getName(), practice.getComponent().getClassName());
        ActivityController<PracticeActivity> p = Robolectric.buildActivity(PracticeActivity.class, practice).setup();
        app.startService(new Intent(app, QuizOverlayService.class).setAction(QuizOverlayService.ACTION_QUIZ_NOW));
        deliver(c);
        assertFalse(QuizOverlayService.isQuizShowing());   // 练习中守护不弹题
        p.destroy();

        // The new 300-second interval is applied when ACTION_RELOAD is delivered.
        st.intervalSec(300);
        app.startService(new Intent(app, QuizOverlayService.class).setAction(QuizOverlayService.ACTION_RELOAD));
        deliver(c);
        assertEquals(300, QuizOverlayService.remainSec());

        // Removing the task schedules a revive alarm. The alarm's PendingIntent is unwrapped to
        // its saved intent and handed to ReviveReceiver directly instead of waiting for the alarm.
        s.onTaskRemoved(null);
        c.destroy();
        services.clear();
        assertFalse(QuizOverlayService.isRunning());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .peekNextScheduledAlarm();
        Intent revive = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(BootPolicy.REVIVE, revive.getAction());
        new ReviveReceiver().onReceive(app, revive);
        assertEquals(QuizOverlayService.ACTION_START, shadowOf(app).getNextStartedService().getAction());
    }

    /** 错题本（后台写入）里是否已有这道题 t0 之后的记录。 */
    private boolean recorded(String key, long t0) throws InterruptedException {
        // Polls up to 100 times with 20 ms sleeps, about two seconds, because the wrong book is
        // written in the background; t0 filters out older entries for the same key.
        for (int n = 0; n < 100; n++) {
            for (WrongBook.Entry e : WrongBook.open(app).list()) {
                if (e.key.equals(key) && e.lastWrongAt >= t0) return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    @Test public void stopNeedsParentPin() {
        st.setPin("1234");
        MainActivity main = console();
        deliver(null);
        ServiceController<QuizOverlayService> c = (ServiceController<QuizOverlayService>) services.get(0);

        // A bare ACTION_STOP is ignored while a PIN is set, so the guard keeps running.
        app.startService(new Intent(app, QuizOverlayService.class).setAction(QuizOverlayService.ACTION_STOP));
        deliver(c);
        assertTrue(QuizOverlayService.isRunning());

        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        View stop = ParentSettingsTest.find(main.getWindow().getDecorView(), "关闭守护");
        stop.performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(d).getView()).setText("9999");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("密码不正确，守护未关闭", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());

        stop.performClick();
        d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(d).getView()).setText("1234");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The correct PIN queues a stop intent, and once it is delivered the guard stops and
        // guardEnabled is cleared.
        deliver(c);
        assertFalse(QuizOverlayService.isRunning());
        assertFalse(st.guardEnabled());
    }

    @Test public void streakModeNeedsCorrectAnswersInARow() throws Exception {
        st.setPin("1234");
        // Mode 1 with unlockStreak 2 requires two correct answers in a row to close the quiz.
        st.roundMode(1);
        st.unlockStreak(2);
        app.startService(new Intent(app, QuizOverlayService.class).setAction(QuizOverlayService.ACTION_QUIZ_NOW));
        QuizOverlayService s = deliver(null);
        assertTrue(QuizOverlayService.isQuizShowing());
        answer(s, true);
        answer(s, false);
        answer(s, false);                 // 两次答错换题，连对清零
        // After the reset, this correct answer reaches only 1/2, so the quiz stays up until the
        // next one.
        answer(s, true);
        assertTrue(QuizOverlayService.isQuizShowing());
        answer(s, true);
        assertFalse(QuizOverlayService.isQuizShowing());
    }

    @Test public void failedOverlayRebuildReleasesQuiz() {
        st.setPin("1234");
        app.startService(new Intent(app, QuizOverlayService.class).setAction(QuizOverlayService.ACTION_QUIZ_NOW));
        deliver(null);
        assertTrue(QuizOverlayService.isQuizShowing());
        // 关系统对话框后重建遮罩，但悬浮窗授权已撤：题收起，倒计时照走，之后照常弹题
        ShadowSettings.setCanDrawOverlays(false);
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        idle();
        assertFalse(QuizOverlayService.isQuizShowing());
        ShadowSettings.setCanDrawOverlays(true);
        // 601 seconds outlasts the 600-second countdown by one second, so the next quiz is due and
        // shows with permission restored.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(601));
        assertTrue(QuizOverlayService.isQuizShowing());
    }

    @Test public void bootAndReviveFollowAutostartSwitch() {
        st.setPin("1234");
        st.guardEnabled(true);
        // With bootAutostart off, neither boot nor revive starts the service, even though
        // guardEnabled is true.
        new BootReceiver().onReceive(app, new Intent(BootPolicy.BOOT));
        new ReviveReceiver().onReceive(app, new Intent(BootPolicy.REVIVE));
        assertNull(shadowOf(app).getNextStartedService());

        st.bootAutostart(true);
        new ReviveReceiver().onReceive(app, new Intent(BootPolicy.REVIVE));
        assertEquals(QuizOverlayService.ACTION_START, shadowOf(app).getNextStartedService().getAction());
        new QuickBootReceiver().onReceive(app, new Intent(BootPolicy.QUICKBOOT));
        assertEquals(QuizOverlayService.ACTION_START, shadowOf(app).getNextStartedService().getAction());

        // 悬浮窗授权被撤销：下次开机发撤权通知，且无通道不拉起
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // No notification exists before the revocation, so the later count of 1 comes from this
        // boot alone.
        assertEquals(0, shadowOf(nm).size());
        ShadowSettings.setCanDrawOverlays(false);
        new BootReceiver().onReceive(app, new Intent(BootPolicy.BOOT));
        assertEquals(1, shadowOf(nm).size());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test public void accessibilityHostsQuizWithoutOverlayPermission() {
        ShadowSettings.setCanDrawOverlays(false);
        st.setPin("1234");
        st.guardEnabled(true);
        // The accessibility controller occupies services index 0, which is why the guard
        // controller is read from index 1 below.
        ServiceController<GuardAccessibilityService> a = Robolectric.buildService(GuardAccessibilityService.class).create();
        services.add(a);
        // Connecting the accessibility service with guardEnabled true starts the guard, whose
        // intent deliver picks up next.
        a.get().onServiceConnected();
        deliver(null);
        assertTrue(QuizOverlayService.isRunning());
        ServiceController<QuizOverlayService> c = (ServiceController<QuizOverlayService>) services.get(1);
        app.startService(new Intent(app, QuizOverlayService.class).setAction(QuizOverlayService.ACTION_QUIZ_NOW));
        deliver(c);
        assertTrue(QuizOverlayService.isQuizShowing());
        // Losing the accessibility host closes the shown quiz; removing the controller keeps
        // tearDown from destroying it a second time.
        a.destroy();
        services.remove(a);
        assertFalse(QuizOverlayService.isQuizShowing());
    }
}
